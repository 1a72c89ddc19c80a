/*
 * Looks up app resources by name and lists the method names a class declares itself, with a small
 * nested class pair whose listing testGetNamesOfMethod logs.
 */
package platform;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class CommonTool {

	/**
	 * 功能: 资源文件
	 */
	public static int getID(Context context,String name,String type) {
		// getIdentifier returns 0 when no resource of that name and type exists in the app's
		// package.
		return context.getResources().getIdentifier(name, type,context.getPackageName());
	}
	
	
	public static String getString(Context context,String name){
		Resources resources = context.getResources();
		int id = resources.getIdentifier(name, "string", context.getPackageName());
		// If the name is not found, id is 0 and Resources.getString throws
		// Resources.NotFoundException.
		String result = resources.getString(id);
		return result;
	}

	
	abstract static class SuperTestClass {

		void method0() {

		}

		abstract void method1();
	}

	static class SubTestClass extends SuperTestClass {

		public SubTestClass() {
		}

		@Override
		void method1() {
		}

		void method2() {
		}
	}

	/**
	 * 获取一个类c定义的方法名称（包括private和public方法不包括父类的方法）
	 */
	public static Set<String> getNamesOfMethodImplementedBy(Class<?> c) {
		Set<String> result = new HashSet<String>();
		// getDeclaredMethods excludes inherited methods and constructors, and the HashSet folds
		// overloads into one name.
		Method[] methods = c.getDeclaredMethods();
		for (Method m : methods)
			result.add(m.getName());
		return result;
	}

	public static void testGetNamesOfMethod() {
		Log.i("SdkInvoker", "testGetNamesOfMethod");
		// Logs the names SubTestClass declares, method1 and method2. method0, inherited from
		// SuperTestClass, is not listed.
		Class<?> c = new SubTestClass().getClass();
		Log.i("SdkInvoker", "" + getNamesOfMethodImplementedBy(c).toString());
	}
}
