/*
 * Builds a set of named global variables, each stored as a type and value pair, and flattens it to
 * a String array that starts with the "InitializeConfig" marker. addArgsFromArray parses that same
 * name, type, value layout back, so an array from toArray can be merged into another config.
 * Adding a name again replaces its earlier type and value.
 */
package platform.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackInitializeConfig {

	/**
	 * Name maps to {valueType, value}; because this is a HashMap, the order of toArray output is
	 * not fixed.
	 */
	Map<String, String[]> _args = new HashMap<String, String[]>();

	/*添加全局变量
	 * @param	String name:变量名称
	 * @param	String valueType:值类型
	 * @param	String value:值
	 * */
	public void addGlobalVar(String name, String valueType, String value) {
		_args.put(name, new String[] { valueType, value });
	}
	//设置是否需要在代码中验证订单
	public void AppNeedPayOrder(boolean AppNeedPayOrder){addGlobalVar("AppNeedPayOrder", "Boolean", AppNeedPayOrder+"");}
	//设置是否要确认退出
	public void AppWillCheckExit(boolean AppWillCheckExit){addGlobalVar("AppWillCheckExit", "Boolean", AppWillCheckExit+"");}
	//设置是否支持外接渠道管理游戏帐号
	public void AppNPCLogin(boolean NPCSdk){addGlobalVar("NPC_SDK", "Boolean", NPCSdk+"");}
	//设置游戏是否从未登录状态能取消登录
	public void HadLoginCacel(boolean HadLoginCacel){addGlobalVar("HadLoginCacel", "Boolean", HadLoginCacel+"");}
	//强制让sdk中的登陆界面可以直接点击关闭，不弹出退出确认框
	public void AppOutLine(boolean AppOutLine){addGlobalVar("Outline", "Boolean", AppOutLine+"");}

	/*渠道编号
	 * @param	String Channel：渠道
	 * @return	PackInitializeConfig
	 * */
	public PackInitializeConfig setChannel(String Channel) {
		// The type is stored as "Number", but the string is not checked for being numeric.
		addGlobalVar("Channel", "Number", Channel);
		return this;
	}

	/*Agent编号
	 * @param	String Agent：agent
	 * @return	PackInitializeConfig
	 * */
	public PackInitializeConfig setAgent(String agent) {
		addGlobalVar("Agent", "Number", agent);
		return this;
	}

	/*激活插件
	 * @param	void
	 * @return	PackInitializeConfig
	 * */
	public PackInitializeConfig setExtractPlugin() {
		// Always stores the fixed value "true".
		addGlobalVar("HasPluginInSdk", "Boolean", "true");
		return this;
	}

	/*从数组中导入参数
	 * @param	String[] argsArr：参数数组
	 * @noute	①参数的有效项为：变量名称+变量类型+变量值 ②每一参数需要为index为3x(x从0开始)的值
	 * @return	PackInitializeConfig
	 * */
	public PackInitializeConfig addArgsFromArray(String[] argsArr) {
		//为空或长度为0，返回
		if (argsArr == null || argsArr.length == 0) {
			return this;
		}
		// Every element equal to the marker is dropped wherever it appears, and the rest are
		// trimmed; a null element throws NullPointerException at equals.
		List<String> list = new ArrayList<String>();
		for (String arg : argsArr) {
			if (!arg.equals("InitializeConfig")) {
				list.add(arg.trim());
			}
		}
		// The count is checked after the markers are removed, but the message reports the original
		// array length, markers included.
		if (list.size() % 3 != 0) {
			throw new IllegalArgumentException("the length of array should be 3x but the act length is :: " + argsArr.length);
		}
		// Reads triples in order: name, type, value.
		for (int i = 0; i < list.size();) {
			addGlobalVar(list.get(i), list.get(i + 1), list.get(i + 2));
			i += 3;
		}
		return this;
	}

	/*转换为String[]
	 * @param	void
	 * @return	String[]变量数组
	 * */
	public String[] toArray() {
		List<String> list = new ArrayList<String>();
		// Example: a config holding only Channel=7 gives
		// ["InitializeConfig","Channel","Number","7"].
		list.add("InitializeConfig");
		for (Map.Entry<String, String[]> e : _args.entrySet()) {
			list.add(e.getKey());
			list.add(e.getValue()[0]);
			list.add(e.getValue()[1]);
		}
		return list.toArray(new String[] {});
	}
}
