/*
 * Exit callback: reports whether a third-party exit screen exists.
 */
package platform.sdk;

public interface NPCExitListener {

	void onNo3rdExiterProvide(); //无第三方退出界面
	void onHas3rdExiterProvide(int wait);
}
