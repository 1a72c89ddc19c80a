/*
 * Handles a few script-callable functions ahead of ZExtend, but only while FuncitonManager has no
 * registered platform function. Each call name is hashed with String.hashCode and matched against
 * fixed constants. Arguments arrive as a ScriptObj array and results are written into the caller's
 * ScriptObj. Matched cases call DES or the Platform singleton and return true. Unmatched names,
 * and every name once a platform function is registered, fall through to ZExtend.invokeFunction.
 */
package game;

import common.ScriptObj;

import core.ObjVector;

import encrytion.DES;

import engine.GsVM;

import game.platform.FuncitonManager;

import platform.Platform;
import platform.datatracking.LogUtil;

public class GameExtend extends ZExtend {
	private static final String TAG = "SdkInvoker";
	
	
	/**
	 * Only a script array (type 5) is converted, each element by its toString form, so numbers
	 * arrive as text; any other type gives null, which is then passed to doAction as the parameter
	 * list.
	 */
	private static Object[] parseGameScriptObj(ScriptObj script) {
		if (script.type() == 5) {
			ObjVector vector = script.getAry();
			Object[] result = new Object[vector.size()];
			for(int i = 0; i < vector.size(); i++) {
				result[i] = ((ScriptObj)vector.get(i)).toString();
			}
			return result;
		}else {
			return null;
		}
	}
	
	/**
	 * Wraps each element in a string ScriptObj to build a script array; an element that is not a
	 * String throws ClassCastException at the cast.
	 */
	private static ScriptObj parseRetScriptObj(Object[] result) {
		ObjVector vector = new ObjVector();
		for(int i = 0; i < result.length; i++) {
			vector.append(new ScriptObj((String)result[i]));
		}
		
		return new ScriptObj(vector);
	}
	
	
	
	@Override
	public boolean invokeFunction(GsVM machine, String functionName, Object argsObject, Object retObject) {
		ScriptObj[] args = (ScriptObj[])argsObject;
		ScriptObj ret = (ScriptObj)retObject;
		String text,key;
		int h1;
		h1 = functionName.hashCode();
		// 仅在没有注册平台功能时由本类处理
		if (FuncitonManager.get() == null) {
			switch(h1) {
				case -571663376:
					// DES:Decrypt
					text = args[0].getStr();
					key = args[1].getStr();
					ret.setStr(DES.decryptDES(text, key));
					return true;

				case 568745496:
					// DES:Encrypt
					text = args[0].getStr();
					key = args[1].getStr();
					ret.setStr(DES.encryptDES(text, key));
					return true;

				case 1748943368:
					ret.setNum(Platform._this.SdkGetRSize());
					return true;

				case -2059439812:
					return true;
				case 1878335171:// SdkPlayGC
					Platform._this.doAction("playGC", new Object[] {args[0].getStr()});
					return true;
				case -65120089:
					// The first argument names the platform action and the second carries its
					// parameters, so functionName is reused here; it is not read again because
					// this case returns.
					functionName = args[0].getStr();
					Object[] params = parseGameScriptObj(args[1]);
					Platform._this.doAction(functionName, params);
					return true;
				case -542156326: // getResult
					Object[] result = Platform._this.getResult();
					if(result != null) {
						ret.set(parseRetScriptObj(result));
					}else {
						ret.set(null);
					}
					LogUtil.info(TAG, ret.toString());
					return true;
				case -1626702538: // getState
					ret.setNum(Platform._this.getState());
					return true;
					
				case -205956049:
					//AndroidGetVideoData
					ret.setNum(Platform._this.AndroidGetVideoData());
					return true;
			}
		}
		
		return super.invokeFunction(machine, functionName, argsObject, retObject);
	}
}
