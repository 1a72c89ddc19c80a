/*
 * Routes named actions and reports their status and result to a polling caller. Only "login",
 * compared case-insensitively, is handled; it is passed to GameLoginToken. The stored action name
 * decides where getResult and getState look, so they only reflect the most recent doAction call.
 */
package game.platform;

import java.util.Arrays;

public class ActionManager {
	

	/**
	 * Status codes shared with GameLoginToken; the value 4 is not assigned.
	 */
	static public int  ActionStatusUnkown	= 0; // 未执行
	static public int  ActionStatusDoing	= 1; // 执行中
	static public int  ActionStatusSucced	= 2; // 执行成功
	static public int  ActionStatusFail		= 3; // 执行失败
	static public int  ActionStatusTimeOut	= 5; // 超时
	
	// socket检测
	static public int  SocketCanWrite 		= 6; // 可写
	static public int  SocketSDKVersionFail	= 7; // SDK版本不符合最低要求
	  
	
	private static String currentAction = "";

	private static String loginAction = "login";
	
	
	public static synchronized void doAction(String action, Object[] args)
	{
		System.out.println(String.format("action:%s param:%s", action, Arrays.toString(args)));
		ActionManager.currentAction = action;
		
		if (action.equalsIgnoreCase(ActionManager.loginAction))
		{
			// args[0] must be the login page address as a String. requestToken returns once its
			// worker thread starts, so callers poll getState.
			GameLoginToken.requestToken((String)args[0]);
		}
	}
	
	public static synchronized Object[] getResult()
	{
		if (currentAction.equalsIgnoreCase(ActionManager.loginAction))
			return GameLoginToken.getResult();
		
		// Any action other than login has no result.
		return null;
	}
	
	public static synchronized int getState()
	{
		if (currentAction.equalsIgnoreCase(ActionManager.loginAction))
			return GameLoginToken.getState();
		
		return ActionStatusUnkown;
	}
}
