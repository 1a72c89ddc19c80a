/*
 * Abstract base that each channel SDK adapter extends. The platform calls its abstract methods for
 * initialization, login, account switching, payment, role reporting and exit. It forwards activity
 * lifecycle and result callbacks to hooks that are empty here, so an adapter overrides only the
 * ones it needs. appAttachBaseContext and appOnCreate store the activity and platform in public
 * fields that subclasses then use.
 */
package platform.sdk;

import android.app.Activity;
import android.content.Intent;

import platform.Platform;
import platform.sdk.model.NPCPayInfo;
import platform.sdk.model.NPCRoleInfo;

public abstract class SdkInterface {

	public static final String TAG = "SdkInvoker";
	/**
	 * Null until appOnCreate sets it.
	 */
	public Platform platform;
	/**
	 * Null until appAttachBaseContext sets it.
	 */
	public Activity activity;
	//初始化参数
	public abstract String[] getGlobalVarStr(PackInitializeConfig config, String pfConfig, String extraInitParam);
	//老api调用
  	public abstract void doAction(String call, Object[] obj);

  	/**
	 * 仅用于覆写底层doAction
	 */
  	public boolean doAction_cover(String call, Object[] obj) {
		// The base class returns false for every call; adapters that intercept particular calls
		// override this.
		return false;
	}

	//NPC用户信息变更回调 非登入登出
	public void onRegister(Object[] _object) {}
  	//NPC初始化
  	public abstract void Initialize(Object[] _object);
  	//NPC重新初始化
  	public abstract void reInitialize();
  	//NPC登入
  	public abstract void login();
  	//NPC切换账号
  	public abstract void switchAccount();
  	//NPC退出账号
  	public abstract void logout();
  	//NPC选服
  	public abstract void SelectService(Object[] _object);
  	//NPC创建角色
  	public abstract void CreateRole(Object[] _object);
  	//NPC角色名称改变
	public abstract void RoleNameChange(Object[] _object);
	//充值
	public abstract void pay(NPCPayInfo payParamsObj);
	//上传玩家数据
	public abstract void submitGameInfo(NPCRoleInfo gameData);
	//退出游戏
	public abstract void exit(NPCExitListener npcExitListener);
	//角色创建
	public abstract void onCreateRole(NPCRoleInfo gameData);
	//角色升级
	public abstract void onLevelUP(NPCRoleInfo gameData);
    //平台特殊设置
    public abstract void SetPlatfromExtra(Object[] _object);
	//引导结束
	public abstract void GuidEnd(Object[] _object);
	//后退键
	public abstract void onBackPressed();


	/**
	 * These lifecycle hooks are deliberately empty.
	 */
	public void onNewIntent(Intent intent) {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onCreate() {
	}

	public void onRestart(){}
	

    public void appAttachBaseContext(Activity activity){
    	this.activity = activity;
	}

	public void appOnCreate(Platform platform) {
		this.platform = platform;
	}

	/**
	 * Empty here; adapters that launch activities override it to receive their results.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){}
	public void onWindowFocusChanged(boolean hasFocus){}
}
