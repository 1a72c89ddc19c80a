/*
 * Bridges Platform's SDK calls to the LYSDK singleton. A login sets Platform's state to doing, and
 * the shared callback later sets it to success with the returned data as the only result, or to
 * fail. Initialize, reInitialize and logout report success at once. Role and game events are
 * forwarded as named extra data, carrying either the arguments as Arrays.toString text or the role
 * id. Every activity lifecycle call is passed on by its name.
 */
package com.sdk.agent;

import android.content.Intent;

import com.ly.sdk.LYSDK;

import platform.sdk.NPCExitListener;
import platform.sdk.PackInitializeConfig;
import platform.sdk.SdkInterface;
import platform.sdk.model.NPCPayInfo;
import platform.sdk.model.NPCRoleInfo;

/**
 * The channel adapter that Platform loads by name: it hands sign-in, payment and the lifecycle to
 * the channel SDK and reports the answers through Platform's state.
 */
public class Agent_impl extends SdkInterface {
    /**
     * Shared by login and switchAccount. When ok is true, data is stored as a one-element result
     * before success is set, so anything that reads the result after seeing success finds it.
     */
    private final LYSDK.Callback answer = new LYSDK.Callback() {
        @Override
        public void onResult(boolean ok, String data) {
            if (ok) {
                platform.setStateResult(new Object[]{data});
                platform.setStateSuccess();
            } else {
                platform.setStateFail();
            }
        }
    };
    // Platform's Pay reports once the order is handed on; the answer that comes later only prints.
    private final LYSDK.Callback payAnswer = new LYSDK.Callback() {
        @Override
        public void onResult(boolean ok, String data) {
            System.out.println("pay " + data + (ok ? " paid" : " unpaid"));
        }
    };

    @Override
    public String[] getGlobalVarStr(PackInitializeConfig config, String agent, String channel) {
        // Sets the agent and channel on the config and returns the config as strings.
        return config.setAgent(agent).setChannel(channel).toArray();
    }

    @Override
    public void doAction(String call, Object[] obj) {
    }

    @Override
    public void Initialize(Object[] _object) {
        // Success is set as soon as init returns; no SDK callback is waited for.
        LYSDK.getInstance().init(activity);
        platform.setStateSuccess();
    }

    @Override
    public void reInitialize() {
        platform.setStateSuccess();
    }

    @Override
    public void login() {
        platform.setStateDoing();
        LYSDK.getInstance().login(activity, answer);
    }

    @Override
    public void switchAccount() {
        // Switching account is a fresh login, with the same callback and the same state handling.
        login();
    }

    @Override
    public void logout() {
        LYSDK.getInstance().logout();
        platform.setStateSuccess();
    }

    @Override
    public void SelectService(Object[] _object) {
        // The arguments go as their Arrays.toString text, for example [1, s1].
        LYSDK.getInstance().submitExtraData("SelectServer", java.util.Arrays.toString(_object));
    }

    @Override
    public void CreateRole(Object[] _object) {
        LYSDK.getInstance().submitExtraData("CreateRole", java.util.Arrays.toString(_object));
    }

    @Override
    public void RoleNameChange(Object[] _object) {
        LYSDK.getInstance().submitExtraData("NameChange", java.util.Arrays.toString(_object));
    }

    @Override
    public void pay(NPCPayInfo payParamsObj) {
        // Platform's state is not touched here; the outcome goes only to payAnswer.
        LYSDK.getInstance().pay(activity, payParamsObj.getOrderId(), payParamsObj.getPrice(), payAnswer);
    }

    @Override
    public void submitGameInfo(NPCRoleInfo gameData) {
        LYSDK.getInstance().submitExtraData("submitGameInfo", gameData.getRoleId());
    }

    @Override
    public void exit(NPCExitListener npcExitListener) {
        // Always answers through onNo3rdExiterProvide, without asking the SDK.
        npcExitListener.onNo3rdExiterProvide();
    }

    @Override
    public void onCreateRole(NPCRoleInfo gameData) {
        LYSDK.getInstance().submitExtraData("onCreateRole", gameData.getRoleId());
    }

    @Override
    public void onLevelUP(NPCRoleInfo gameData) {
        // The role id and level are joined by a colon, for example 1001:12.
        LYSDK.getInstance().submitExtraData("onLevelUP", gameData.getRoleId() + ":" + gameData.getRoleLevel());
    }

    @Override
    public void SetPlatfromExtra(Object[] _object) {
        LYSDK.getInstance().submitExtraData("SetPlatfromExtra", java.util.Arrays.toString(_object));
    }

    @Override
    public void GuidEnd(Object[] _object) {
        LYSDK.getInstance().submitExtraData("GuidEnd", java.util.Arrays.toString(_object));
    }

    @Override
    public void onBackPressed() {
        LYSDK.getInstance().onLifecycle("onBackPressed");
    }

    @Override
    public void onNewIntent(Intent intent) {
        LYSDK.getInstance().onNewIntent(intent);
    }

    @Override
    public void onStart() {
        LYSDK.getInstance().onLifecycle("onStart");
    }

    @Override
    public void onResume() {
        LYSDK.getInstance().onLifecycle("onResume");
    }

    @Override
    public void onPause() {
        LYSDK.getInstance().onLifecycle("onPause");
    }

    @Override
    public void onStop() {
        LYSDK.getInstance().onLifecycle("onStop");
    }

    @Override
    public void onDestroy() {
        LYSDK.getInstance().onLifecycle("onDestroy");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The focus flag is appended to the event name, for example onWindowFocusChanged true.
        LYSDK.getInstance().onLifecycle("onWindowFocusChanged " + hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LYSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
