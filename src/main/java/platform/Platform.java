/*
 * Bridges a game engine to a pluggable SDK on Android: callers pass an action name and an Object[]
 * to doAction, which first lets the reflectively loaded SdkInterface observe or take over the call
 * and otherwise dispatches to a handler here. Handlers report through the shared result_state (1
 * doing, 2 success, 3 fail) and result fields, which the caller polls with getState and getResult
 * instead of receiving return values. UI and SDK work is posted to the main looper through
 * runInThread, while downloads, unzipping and network probes run on new threads and finish by
 * setting the same state. The constructor must run first, because it resolves agent, channel, app
 * id, the storage directory, the network receiver, data tracking and crash reporting that later
 * actions rely on.
 */
package platform;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.net.retrofit.DownLoadPatch;
import com.net.retrofit.DownloadListener;
import com.zenravio.FileUtils;
import com.zenravio.VideoActivity;
import com.zenravio.library_npc.R;
import com.zenravio.qrcode.QrCodeTools;

import encrytion.DES;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import npc.sdk.crasher.CrashReporterApi;
import npc.sdk.crasher.GlobalValue;
import npc.sdk.crasher.conf.NetConfig;
import npc.sdk.receiver.NetBroadcastReceiver;

import org.xml.sax.InputSource;

import platform.datatracking.CAConstants;
import platform.datatracking.DeviceInfo;
import platform.datatracking.DeviceState;
import platform.datatracking.LogUtil;
import platform.datatracking.NewDataTracking;
import platform.datatracking.OkHttpUtil;
import platform.sdk.ExitDialog;
import platform.sdk.FileManager;
import platform.sdk.FileRecord;
import platform.sdk.FileRecord2;
import platform.sdk.NPCExitListener;
import platform.sdk.PackInitializeConfig;
import platform.sdk.ScreenShot;
import platform.sdk.SdkInterface;
import platform.sdk.model.NPCPayInfo;
import platform.sdk.model.NPCRoleInfo;
import platform.sdk.model.SetGameMsg;

import utils.HttpsHandler;

public class Platform {

    static String TAG = "SdkInvoker";
    public static final int GAME_fanren = 6;
    /**
     * Starts at 1 and becomes GAME_fanren in the constructor only when the package_app string
     * resource trims to "fanren"; it is static, so the last constructed instance decides it.
     */
    public static int GAME_TYPE = 1;
    /**
     * Both are static and are overwritten by every construction, so static helpers such as
     * ScreenShot and getCountryZipCode act on the most recently built instance and its activity.
     */
    static public Platform _this;
    static public Activity activity;
    public SdkInterface sdk;
    /**
     * Output of the last action that produced one; handlers replace the whole array, and the
     * caller reads it with getResult alongside result_state.
     */
    public Object[] result;
    /**
     * Starts at 2 (State_Success), so a poll before any action reports success; handlers write
     * State_Doing, State_Success or State_Fail here, sometimes from the main thread or a worker
     * thread after doAction has already returned.
     */
    public int result_state = 2;
    public Object[] curArgs;
    /**
     * These defaults are replaced during construction in order: string resources, then the assets
     * "agent" file, then any non-null value from SetGameMsg, so the last source present wins.
     */
    public String AppId = "168";
    public String agent = "500";
    public String channel = "2";
    public String build;
    /**
     * Replaced later by a non-null SetGameMsg value, SetPayUrl or SetGameUrl, whichever ran last.
     */
    public String payUrl = "";
    public String activityUrl;
    public String crashUrl;
    /**
     * Bytes downloaded so far, written by downloadListener.onProgress and reset to 0 after a
     * successful unzip in RunThird; the (int) cast wraps for sizes above Integer.MAX_VALUE bytes.
     */
    public int rsize = 0;
    /**
     * Makes Initialize call sdk.Initialize on the first dispatch and sdk.reInitialize on every
     * later one.
     */
    public boolean initialized = false;
    /**
     * When true, runInThread posts work to the main looper; when false, the work runs inline on
     * the calling thread.
     */
    public boolean enableHandler = true;
    NetBroadcastReceiver netBroadcastReceiver;

    /**
     * Looked up by key in DeviceInfo, initDataTracking and the crash initialisers; this class only
     * reads it, so a missing key yields null (DeviceInfo then fails, the crash reporter receives
     * null values).
     */
    public static Map<String, String> deviceInfo = new HashMap<String, String>();

    /**
     * Created with the no-argument constructor during field initialisation, so it binds to the
     * Looper of the thread that constructs Platform and needs that thread to have one.
     */
    Handler handler = new Handler();
    /**
     * Retries failed tracking reports and schedules itself again every 10 minutes (600000 ms) for
     * as long as NewDataTracking.hadFaildRecord stays true after the retry.
     */
    Runnable checkFailedReportRunnable = new Runnable() {
        @Override
        public void run() {
            NewDataTracking.checkFailedReportedData();
            if (NewDataTracking.hadFaildRecord) {
                handler.postDelayed(checkFailedReportRunnable, 10 * 60 * 1000);
            }
        }
    };

    /**
     * Written by openCrashAlertView from its first argument as text and its second as a parsed
     * integer.
     */
    public String isOpenCrashView = "true";
    public int crashNum = 999;

    /**
     * Action names matched by the switch in doAction; several map to the same handler.
     */
    public static final String DeviceInfo_2 = "DeviceInfo";
    public static final String DataTracking1 = "DataTracking";
    public static final String Initialize = "Initialize";
    public static final String Login = "Login";
    public static final String NPCLogin = "NPCLogin";
    public static final String Logout = "Logout";
    public static final String Pay = "Pay";
    public static final String Exit = "Exit";
    public static final String CreateRole = "CreateRole";
    public static final String CreateRole2 = "CreateRole2";
    /**
     * Two spellings route to Level_up: the constant Level_up holds "LevelUp" and the constant
     * Levelup holds "Level_up".
     */
    public static final String Level_up = "LevelUp";
    public static final String Levelup = "Level_up";
    public static final String Pause = "Pause";
    public static final String Resume = "Resume";
    public static final String Stop = "Stop";
    public static final String Destroy = "Destroy";
    public static final String Intent = "Intent";
    public static final String Start = "Start";
    public static final String Result = "Result";

    public static final String submit = "submit";
    public static final String submitGameInfo = "submitGameInfo";
    public static final String ReconnectGame = "ReconnectGame";
    public static final String Register = "Register";
    public static final String GetCopy = "GetCopy";
    public static final String SetCopy = "SetCopy";
    public static final String SwitchAccount = "SwitchAccount";
    public static final String NetState = "getNetState";
    public static final String GetPackVersion = "GetPackVersion";
    public static final String GetPackName = "GetPackageName";
    public static final String GetPackageSign = "GetPackageSign";
    public static final String ResourceRepair = "ResourceRepair";
    public static final String ShowUrlView = "ShowUrlView";
    public static final String SetState = "SetState";

    public static final String UpzipPatch = "upzipPatch";
    public static final String playGC = "playGC";
    public static final String MicroFileUpdate = "MicroFileUpdate";//微更包下载
    public static final String SetPlatfromExtra = "SetPlatfromExtra";
    public static final String saveAppRecord = "saveAppRecord";
    public static final String readAppRecord = "readAppRecord";
    public static final String AESEncode = "AESEncode";
    public static final String AESDecode = "AESDecode";
    public static final String SetPayUrl = "SetPayUrl";
    public static final String IsOpenCrash = "IsOpenCrash";

    public static final String SetActiveUrl = "SetActiveUrl";
    public static final String initializeCrash = "initializeCrash";
    public static final String setClipboardTxt = "SetClipboardTxt";//设置复制板
    public static final String openCrashAlertView = "openCrashAlertView";//设置闪退提示
    public static final String screenShot = "ScreenShot";//截屏
    public static final String SetVersionJson = "SetVersionJson";
    public static final String isNetAddressable = "isNetAddressable";
    public static final String SetTimeOut = "SetTimeOut";
    public static final String SetGameUrl = "SetGameUrl";
    public static final String requestGetData = "requestGetData";
    public static final String requestPostData = "requestPostData";
    /**
     * These instance finals are initialised with literals, so Java treats them as constant
     * variables and allows them as case labels in doAction.
     */
    final String SelectService = "SelectServer";
    final String NameChange = "NameChange";
    final String GuideEnd = "GuidEnd";
    /**
     * Also used as the SharedPreferences file name by saveAppRecord and readAppRecord.
     */
    final String gameRecod = "gameRecod";
    public static final String setInsideTest = "setInsideTest";
    public static final String ToSystemSetting = "SystemSetting";
    public static final String deleteDir = "deleteDir";

    public static final String GetQrCode = "getQrInfo";//二维码
    /**
     * Guards initializeCrash(); it is set by initCrashReporterApi and cleared only by IsOpenCrash
     * with "false".
     */
    boolean init_crash_ = false;

    public Runnable checkNavigationBar = new Runnable() {
        @Override
        public void run() {
            // Reposts itself before hiding the bar, so the navigation bar is hidden again every
            // 2000 ms until Destroy removes the callback.
            handler.postDelayed(checkNavigationBar, 2000);
            DeviceInfo.hideNavigationBar(activity);
        }
    };
    /**
     * Values stored in result_state; SetState accepts the same numbers as text ("1", "2", "3").
     */
    public static final int State_Unknow = 0;
    public static final int State_Doing = 1;
    public static final int State_Success = 2;
    public static final int State_Fail = 3;

    /**
     * Order matters here: storage dir, identifiers, receiver and SDK must be ready before the
     * global variables are pushed to actionable and before tracking and crash reporting start.
     */
    public Platform(Activity ac, Actionable actionable) {
        LogUtil.setLogLevel(ac);
        // The app_name_en string resource must exist; getIdentifier returns 0 for a missing name
        // and getString(0) then throws out of the constructor.
        String app_name_en = ac.getString(ac.getResources().getIdentifier("app_name_en", "string", ac.getPackageName()));
        // Apps targeting below API 23 keep data under the shared external storage root; newer
        // targets use the app-specific external directory, and requireNonNull throws if that
        // directory is unavailable.
        if (ac.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
            gameBaseDir = Environment.getExternalStorageDirectory() + "/" + app_name_en + "/";
        } else {
            gameBaseDir = Objects.requireNonNull(ac.getExternalFilesDir(app_name_en)).getAbsolutePath() + "/";
        }
        // Assigns the static fields, replacing any previous instance.
        this.activity = ac;
        this.actionable = actionable;
        this._this = this;

        npcRoleInfo = new NPCRoleInfo();
        npcPayInfo = new NPCPayInfo();
        setGameMsg = new SetGameMsg();
        // initGameMsg runs before the agent, channel, app id and pay URL getters are consulted
        // below.
        setGameMsg.initGameMsg();

        // Resources are read in order package_app, channel, agent, URL_Realname_gameId; the first
        // missing one throws, and everything after it keeps its default.
        try {
            String packageApp = getString(ac, "package_app", "string");
            channel = getString(ac, "channel", "string");
            agent = getString(ac, "agent", "string");
            AppId = getString(ac, "URL_Realname_gameId", "string");
            if (packageApp.trim().equals("fanren")) {
                GAME_TYPE = GAME_fanren;
                sdkAccDir = "data";
                sdkAccFile = "fr_" + agent + ".bin";
                if (AppId == null) {
                    AppId = "168";  //默认值
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "platform error");
            e.printStackTrace();
        }
        try {
            // An optional assets file named "agent" overrides the resource values; its absence is
            // logged and ignored.
            InputStream open = ac.getAssets().open("agent");
            // Reads the whole asset in a single read sized by available().
            byte[] buffer = new byte[open.available()];
            open.read(buffer);
            open.close();
            LogUtil.info(TAG, "agent:" + new String(buffer).trim());
            // The text is split on commas, for example "12,3" gives agent "12" and channel "3";
            // with only one field, agent is already replaced when split[1] throws and channel
            // keeps its earlier value.
            String[] split = new String(buffer).trim().split(",");
            agent = split[0];
            channel = split[1];
        } catch (Exception e) {
            Log.d(TAG, "agent文件不存在");
        }
        // SetGameMsg has the final word for each value it returns non-null; build comes only from
        // it and stays null otherwise.
        agent = (setGameMsg.getAgent() == null) ? agent : setGameMsg.getAgent();
        channel = (setGameMsg.getChannel() == null) ? channel : setGameMsg.getChannel();
        AppId = (setGameMsg.getAppid() == null) ? AppId : setGameMsg.getAppid();
        payUrl = (setGameMsg.getPayUrl() == null) ? payUrl : setGameMsg.getPayUrl();
        build = setGameMsg.getBuild();

        // Set after agent is final, overwriting the values from the "fanren" branch; with agent
        // "12" the tracking file becomes "fr_12.bin".
        sdkAccDir = "data";
        sdkAccFile = "fr_" + agent + ".bin";

        // Registered before the SDK loads so getNetState and isNetAddressable have a receiver;
        // Destroy unregisters it.
        registerNetReceiver();
        CAConstants.initParams(ac);
        new DeviceState().initState(ac);
        try {
            // agentClass is a field initialiser and so is already set when the constructor body
            // runs; the class is loaded by name and created with its no-argument constructor.
            sdk = (SdkInterface) Class.forName(agentClass).newInstance();
            // attachBaseContext, appOnCreate and then onCreate are called in the order an
            // Application and Activity would receive them.
            sdk.appAttachBaseContext(ac);//sdk的application的attachBaseContext方法
            sdk.appOnCreate(this);
        } catch (Exception e) {
            Log.e(TAG, "platform error：" + e);
        }
        sdk.onCreate();
        handler.postDelayed(checkNavigationBar, 2000);
        // Global variables come from the SDK via getGlobalVarStr, get a Build.Number entry when
        // build is known, and are sent to the engine through actionable.putAction.
        PackInitializeConfig config = new PackInitializeConfig();
        config.addArgsFromArray(sdk.getGlobalVarStr(new PackInitializeConfig(), agent, channel));
        if (build != null) config.addGlobalVar("Build", "Number", build);
        LogUtil.info(TAG, "初始化全局变量:" + Arrays.toString(config.toArray()));
        LogUtil.info(TAG, "A:" + agent + " C:" + channel + " AI:" + AppId + " PU:" + payUrl);
        actionable.putAction(config.toArray());

        // Tracking starts after sdkAccDir and sdkAccFile are final, and crash reporting after
        // that.
        initDataTracking();
        initializeCrash();
    }


    /**
     * args[0] is the key and args[1] the ciphertext; decryption goes through DES.decryptDES and
     * the plaintext becomes the single result element, while any exception, including missing
     * arguments, sets Fail.
     */
    private void AESDecode(String action, Object[] args) {
        setStateDoing();
        try {
            String key = String.valueOf(args[0]);
            String decode_str = String.valueOf(args[1]);
            String d_str = DES.decryptDES(decode_str, key);
            setStateResult(new Object[]{d_str});
            setStateSuccess();
        } catch (Exception e) {
            setStateFail();
        }
    }

    /**
     * args[0] is the key and args[1] the plaintext; encryption goes through DES.encryptDES and the
     * ciphertext becomes the single result element, while any exception sets Fail.
     */
    private void AESEncode(String action, Object[] args) {
        setStateDoing();
        try {
            String key = String.valueOf(args[0]);
            String encode_str = String.valueOf(args[1]);
            String e_str = DES.encryptDES(encode_str, key);
            setStateResult(new Object[]{e_str});
            setStateSuccess();
        } catch (Exception e) {
            setStateFail();
        }
    }

    /**
     * Forwards a tracking event; a "CreateRole" event, matched case-insensitively, is also passed
     * to sdk.CreateRole before it is tracked.
     */
    private void DataTracking(String action, Object[] args) {
        // 统一处理create_role
        if (String.valueOf(args[0]).equalsIgnoreCase("CreateRole")) {
            sdk.CreateRole(args);
        }
        // args : {actionType, hasPayDialog, 其余参数...}
        String actionType = (String) args[0];
        // Both casts need String arguments; anything else throws ClassCastException, which
        // doAction turns into Fail.
        String hasPayDialog = (String) args[1];
        Object[] othersParams = {};
        // Arrays.copyOfRange exists from API 9; below that the extra parameters are sent as an
        // empty array.
        if (Build.VERSION.SDK_INT >= 9) {
            // Drops the first two elements, for example {"Pay", "true", "a", "b"} sends actionType
            // "Pay", a pay dialog flag of true and extras {"a", "b"}.
            othersParams = Arrays.copyOfRange(args, 2, args.length);
        }
        String devid = deviceInfo.get("devid");
        NewDataTracking.data_common(activity, "true".equals(hasPayDialog), actionType, agent, channel, devid, othersParams);
    }

    /**
     * Returns one value from the static deviceInfo map for the key in args[0]; a key with no entry
     * sets Fail and leaves result unchanged.
     */
    private void DeviceInfo(String action, Object[] args) {
        // The temp directory under gameBaseDir is deleted on every call, whatever key is
        // requested.
        boolean deleteTemp = FileManager.deleteDirs(gameBaseDir + "/temp");
        LogUtil.info(TAG, "deleteTemp:" + deleteTemp);
        setStateDoing();
        String deviceId_p = (String) args[0];
        String deviceId_result = deviceInfo.get(deviceId_p);
        if (deviceId_result == null) {
            setStateFail();
            return;
        }
        result = new Object[]{deviceId_result + ""};
        LogUtil.info(TAG, deviceId_p + " " + deviceId_result);
        setStateSuccess();
    }

    /**
     * Uses the current process name as the package name; it is "" when the process is not found in
     * the running list.
     */
    private void GetPackName() {
        setStateDoing();
        String packageName = getAppProcessName(activity);
        setStateResult(new Object[]{packageName});
        setStateSuccess();
    }

    /**
     * The result holds the version code as text first and the version name second, for example
     * {"42", "1.2.0"}.
     */
    private void GetPackVersion() {
        setStateDoing();
        try {
            String packageName = activity.getPackageName();
            String versionName = activity.getPackageManager()
                    .getPackageInfo(packageName, 0).versionName;
            int versionCode = activity.getPackageManager()
                    .getPackageInfo(packageName, 0).versionCode;
            Logs("versionName:" + versionName
                    + "  versionCode:" + versionCode);
            setStateResult(new Object[]{"" + versionCode, "" + versionName});
            setStateSuccess();
        } catch (Exception e) {
            setStateFail();
        }
    }

    /**
     * Hashes each signing certificate with SHA, encodes it as Base64 and returns {processName,
     * encodedHash}; an unknown process name ("" included) gives NameNotFoundException and Fail.
     */
    private void GetPackageSign() {
        setStateDoing();
        try {
            String appProcessName = getAppProcessName(activity);
            PackageManager packageManager = activity.getPackageManager();
            // The result is overwritten on each pass, so with several signatures the last one is
            // what the caller reads.
            for (Signature sig : packageManager.getPackageInfo(appProcessName,
                    PackageManager.GET_SIGNATURES).signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(sig.toByteArray());
                // Base64.DEFAULT inserts line breaks, which are removed before URL-encoding;
                // URLEncoder then percent-encodes '+', '/' and '=', so "ab+/=" becomes
                // "ab%2B%2F%3D".
                String base64 = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Logs(base64);
                setStateResult(new Object[]{appProcessName, URLEncoder.encode(base64.replace("\n", ""))});
                setStateSuccess();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            setStateFail();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            setStateFail();
        }
    }

    /**
     * Success only means sdk.GuidEnd returned without throwing.
     */
    private void GuideEnd(String action, Object[] args) {
        setStateDoing();
        try {
            sdk.GuidEnd(args);
            setStateSuccess();
        } catch (Exception e) {
            setStateFail();
            e.printStackTrace();
        }
    }

    /**
     * Only the text "false" clears init_crash_, which lets a later initializeCrash() initialise
     * the reporter again; any other value leaves the flag unchanged.
     */
    private void IsOpenCrash(String action, Object[] args) {
        if (args == null) return;
        if ((args[0]).equals("false")) {
            init_crash_ = false;
        }
    }

    /**
     * args[0] is the download URL, args[1] the file name under gameBaseDir, and optional
     * args[2..4] the connect, write and read timeouts, parsed as integers.
     */
    private void MicroFileUpdate(String action, Object[] args) {
        FileManager.deleteDirs(gameBaseDir + "/temp");
        temp = String.valueOf(args[1]);
        if (args.length >= 5) {
            // The timeouts are static on DownLoadPatch, so they apply to every later download as
            // well.
            DownLoadPatch.ConnectTimeout = Integer.parseInt("" + args[2]);
            DownLoadPatch.WriteTimeout = Integer.parseInt("" + args[3]);
            DownLoadPatch.ReadTimeout = Integer.parseInt("" + args[4]);
        }
        // The downloader is built once from the first URL plus "/" and reused for later calls.
        if (downLoadPatch == null) {
            String content = args[0] + "/";
            downLoadPatch = new DownLoadPatch(content);
        }
        needRestart = false;
        setStateDoing();
        // The queue holds only this URL; downloadPatchQueue starts it and the listener's onFinish
        // calls it again, which reports needRestart once the queue is empty.
        downPatchQueue.clear();
        downPatchQueue.add((String) args[0]);
        downloadPatchQueue(temp);
    }

    /**
     * Success only means sdk.RoleNameChange returned without throwing.
     */
    private void RoleNameChange(String action, Object[] args) {
        setStateDoing();
        try {
            sdk.RoleNameChange(args);
            setStateSuccess();
        } catch (Exception e) {
            setStateFail();
            e.printStackTrace();
        }
    }

    /**
     * Static, so it reports state through _this; success is set right after the capture is
     * started.
     */
    private static void ScreenShot(String action, Object[] args) {
        _this.setStateDoing();
        ScreenShot.startShotScrenn(activity, String.valueOf(args[0]));
        _this.setStateSuccess();
    }

    /**
     * The try only covers posting the runnable; an exception thrown inside sdk.SelectService
     * happens later on the main thread and does not reach this catch.
     */
    private void SelectService(final String action, final Object[] args) {
        setStateDoing();
        try {
            runInThread(new Runnable() {
                @Override
                public void run() {
                    sdk.SelectService(args);
                    setStateSuccess();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            setStateFail();
        }
    }

    /**
     * Stores args[0] and args[1] in static NewDataTracking fields, so they apply to all later
     * tracking calls.
     */
    private void SetActiveUrl(String action, Object[] args) {
        setStateDoing();
        NewDataTracking.ActiveUrl = String.valueOf(args[0]);
        NewDataTracking.ActionUrl = String.valueOf(args[1]);
        setStateSuccess();
    }

    /**
     * Needs three arguments, in order pay, activity and report URLs; fewer sets Fail and keeps the
     * previous values.
     */
    private void SetGameUrl(String action, Object[] args) {
        setStateDoing();
        if (args == null || args.length < 3) {
            setStateFail();
            return;
        }
        payUrl = String.valueOf(args[0]);//支付域名
        activityUrl = String.valueOf(args[1]);//活动域名
        crashUrl = String.valueOf(args[2]);//上报域名
        setStateSuccess();
    }

    /**
     * A null args array throws on the length check and doAction sets Fail.
     */
    private void SetPayUrl(String action, Object[] args) {
        setStateDoing();
        if (args.length < 1) {
            setStateFail();
            return;
        }
        payUrl = String.valueOf(args[0]);
        setStateSuccess();
    }

    private void SetPlatfromExtra(String action, Object[] args) {
        setStateDoing();
        sdk.SetPlatfromExtra(args);
        setStateSuccess();
    }

    /**
     * Lets the caller set the shared state directly; values other than "1", "2" or "3" are treated
     * as Fail.
     */
    private void SetState(String action, Object[] args) {
        String state = String.valueOf(args[0]);
        switch (state) {
            case "1":
                setStateDoing();
                break;
            case "2":
                setStateSuccess();
                break;
            case "3":
                setStateFail();
                break;
            default:
                setStateFail();
        }
    }

    /**
     * Opens the system screen that lists installed applications.
     */
    private void SetSystemSetting(String action, Object[] args) {
        setStateDoing();
        Intent intent = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
        activity.startActivity(intent);
        setStateSuccess();
    }

    private void SetTimeOut(String action, Object[] args) {
        setStateDoing();
        setStateSuccess();
    }

    /**
     * 过滤并写入version.json
     * args 0 字符串传入
     * args 1 版本文件名
     */
    private void SetVersionJson(String action, Object[] args) {
        // On any failure nothing is written and the state ends as Fail.
        setStateDoing();
        try {
            if (args.length < 1)
                throw new Exception();
            String json = String.valueOf(args[0]);
            String version_name = "version.json";
            if (args.length >= 2) version_name = String.valueOf(args[1]);
            String navigationFilePath = gameBaseDir + "/" + version_name;
            JSONObject navigationJsonObj = JSONObject.parseObject(json);
            // Keys are copied into a list first, because removing entries while iterating the live
            // keySet would throw.
            Set<String> keys_1 = navigationJsonObj.keySet();
            List<String> keys = new ArrayList<String>(keys_1);
            if (!keys.contains("version"))
                throw new Exception();
            // 只保留值为数组的数字键和"version"键，其余全部移除
            for (int i = 0; i < keys.size(); i++) {

                // A key is kept only if it parses as an integer and getJSONArray accepts its
                // value, or if it is "version"; for {"version":[...], "3":[...], "4":"x", "foo":1}
                // only "version" and "3" remain.
                String index = keys.get(i);
                try {
                    Integer.parseInt(index);
                    try {
                        navigationJsonObj.getJSONArray(index);
                        continue;
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                    if (index.equalsIgnoreCase("version")) {
                        // If "version" is not an array this throws out of the catch into the outer
                        // handler, so the method fails without writing.
                        navigationJsonObj.getJSONArray(index);
                        continue;
                    }
                    navigationJsonObj.remove(index);
                    continue;
                }
                // Reached only by numeric keys whose value getJSONArray rejects.
                navigationJsonObj.remove(index);
            }
            boolean success = FileRecord2.writeFile(navigationJsonObj.toJSONString(), navigationFilePath);
            if (!success)
                throw new Exception();
            LogUtil.info(TAG, "write success");
            setStateSuccess();
        } catch (Exception e) {
            LogUtil.info(TAG, "version error");
            setStateFail();
        }
    }

    /**
     * args[0] is the URL or QR content and args[1] the type key; the literal "jsnull" is rejected
     * with Fail.
     */
    private void ShowUrlView(String action, Object[] args) {
        setStateDoing();
        int paycase = 0;
        try {
            String url = (String) args[0];
            if (url.equalsIgnoreCase("jsnull")) {
                setStateFail();
                return;
            }
            String typekey = String.valueOf(args[1]);
            // Unrecognised keys leave paycase at 0, so they open the web dialog like "wxpay".
            switch (typekey) {
                case "wxpay":
                    paycase = 0;
                    break;
                case "alipay":
                    paycase = 1;
                    break;
                case "wxpayqrcode":
                    paycase = 2;
                    break;
                case "alipayqrcode":
                    paycase = 3;
                    break;
            }
            switch (paycase) {
                case 0:
                    showUrl(args, url);
                    break;
                case 1:
                    showUrl(args, url);
                    break;
                case 2:
                    CreateQrCode(action, args);
                    break;
                case 3:
                    CreateQrCode(action, args);
                    break;
                default:
                    showUrl(args, url);
                    break;
            }
            // Success is set right after dispatch; the web dialog and QR dialog are shown later on
            // the main thread.
            setStateSuccess();
        } catch (Exception e) {
            setStateFail();
        }
    }

    /**
     * Leaves the state at Doing; nothing in this method moves it on.
     */
    private void SwitchAccount() {
        setStateDoing();
        sdk.switchAccount();
    }

    /**
     * A non-empty version copies from gameBaseDir/comm/<version>/ and plays at once; an empty
     * version copies the file from assets asynchronously and plays on success, and either failure
     * sets videoEnd to 2.
     */
    private void copyAssetsWeFile(String version, String fileName) {
        final String mp4Name = fileName;
        if (!version.equalsIgnoreCase("")) {
            // Every "we" in the name becomes "mp4", so "intro.we" becomes "intro.mp4" and "we1.we"
            // becomes "mp41.mp4"; playVideo applies the same mapping to find the file.
            boolean isSucc = FileUtils.copyFile(gameBaseDir + "comm/" + version + "/" + fileName, gameBaseDir + "/" + fileName.replace("we", "mp4"));
            if (isSucc) {
                playVideo(fileName);
            } else {
                LogUtil.info(TAG, "更新视频文件不存在");
                videoEnd = 2;
            }
        } else {
            FileUtils.getInstance(activity).copyAssetsToSD(mp4Name, gameBaseDir + fileName.replace("we", "mp4")).setFileOperateCallback(new FileUtils.FileOperateCallback() {
                @Override
                public void onSuccess() {
                    playVideo(mp4Name);
                }

                @Override
                public void onFailed(String error) {
                    videoEnd = 2;
                }
            });
        }

    }

    /**
     * args[0] is a path relative to gameBaseDir; an empty string therefore deletes the whole game
     * directory.
     */
    private void deleteDir(String action, Object[] args) {
        setStateDoing();
        if (args == null) {
            setStateFail();
            return;
        }
        String path = String.valueOf(args[0]);
        boolean deleteDirs = FileManager.deleteDirs(gameBaseDir + path);
        if (deleteDirs) {
            Logs("delete File success");
            setStateSuccess();
        } else {
            setStateFail();
        }
    }

    /**
     * Single entry point for the engine: records the arguments, logs them, then dispatches;
     * handlers such as Pause, Resume, Start, Stop, Destroy, Intent, Result, Exit, Login, Logout
     * and Initialize never touch result_state, so getState still reports the previous action.
     */
    public void doAction(String action, Object[] args) {
        try {
            this.curArgs = args;
            LogUtil.info("SdkInvoker", "doAction " + action);
            if (args != null)
                LogUtil.info("SdkInvoker", "args:" + Arrays.toString(args));
            // The SDK sees every action first, whether or not it also takes it over.
            sdk.doAction(action, args);
            // When the SDK reports that it handled the action, none of the handlers below run and
            // the state is whatever the SDK left.
            if (sdk.doAction_cover(action, args))
                return;
            switch (action) {
                case Initialize:
                    Initialize(action, args);
                    break;
                case NPCLogin:
                    NPCLogin(action, args);
                    break;
                case Login:
                    Login(action, args);
                    break;
                case Exit:
                    Exit(action, args);
                    break;
                case Logout:
                    Logout(action, args);
                    break;
                case ShowUrlView:
                    ShowUrlView(action, args);
                    break;
                case submitGameInfo:
                    submitGameInfo(action, args);
                    break;
                case CreateRole:
                    CreateRole(action, args);
                    break;
                case CreateRole2:
                    CreateRole(action, args);
                    break;
                case Register:
                    Register(action, args);
                    break;
                case Level_up:
                    Level_up(action, args);
                    break;
                case Levelup:
                    Level_up(action, args);
                    break;
                case Pause:
                    Pause(action, args);
                    break;
                case Resume:
                    Resume(action, args);
                    break;
                case Stop:
                    Stop(action, args);
                    break;
                case Destroy:
                    Destroy(action, args);
                    break;
                case Intent:
                    Intent(action, args);
                    break;
                case Start:
                    Start(action, args);
                    break;
                case Result:
                    Result(action, args);
                    break;
                case DeviceInfo_2:
                    DeviceInfo(action, args);
                    break;
                case submit:
                    submitGameInfo(action, args);
                    break;
                case DataTracking1:
                    DataTracking(action, args);
                    break;
                case Pay:
                    Pay(action, args);
                    break;
                case ReconnectGame:
                    ReconnectGame(action, args);
                    break;
                case UpzipPatch:
                    UpzipPatch(action, args);
                    break;
                case screenShot:
                    ScreenShot(action, args);
                    break;
                case ResourceRepair:
                    ResourceRepair(action, args);
                    break;
                case NetState:
                    getNetState(action, args);
                    break;
                case GetCopy:
                    getCopy(action, args);
                    break;
                case SetCopy:
                    setCopy(action, args);
                    break;
                case GetPackageSign:
                    GetPackageSign();
                    break;
                case SwitchAccount:
                    SwitchAccount();
                    break;
                case GetPackVersion:
                    GetPackVersion();
                    break;
                case GetPackName:
                    GetPackName();
                    break;
                case SetState:
                    SetState(action, args);
                    break;
                case requestGetData:
                    requestGetData(action, args);
                    break;
                case requestPostData:
                    requestPostData(action, args);
                    break;
                case deleteDir:
                    deleteDir(action, args);
                    break;
                case initializeCrash:
                    initializeCrash(action, args);
                    break;
                case setClipboardTxt:
                    SetClipboardTxt(action, args);
                    break;
                case MicroFileUpdate:
                    MicroFileUpdate(action, args);
                    break;
                case playGC:
                    playGC(action, args);
                    break;
                case SetPlatfromExtra:
                    SetPlatfromExtra(action, args);
                    break;
                case SelectService:
                    SelectService(action, args);
                    break;
                case NameChange:
                    RoleNameChange(action, args);
                    break;
                case GuideEnd:
                    GuideEnd(action, args);
                    break;
                case saveAppRecord:
                    saveAppRecord(action, args);
                    break;
                case readAppRecord:
                    readAppRecord(action, args);
                    break;
                case AESDecode:
                    AESDecode(action, args);
                    break;
                case AESEncode:
                    AESEncode(action, args);
                    break;
                case SetPayUrl:
                    SetPayUrl(action, args);
                    break;
                case SetVersionJson:
                    SetVersionJson(action, args);
                    break;
                case SetActiveUrl:
                    SetActiveUrl(action, args);
                    break;
                case SetTimeOut:
                    SetTimeOut(action, args);
                    break;
                case isNetAddressable:
                    isNetAddressable(action, args);
                    break;
                case SetGameUrl:
                    SetGameUrl(action, args);
                    break;
                case ToSystemSetting:
                    SetSystemSetting(action, args);
                    break;
                case openCrashAlertView:
                    openCrashAlertView(action, args);
                    break;
                case IsOpenCrash:
                    IsOpenCrash(action, args);
                    break;
                case GetQrCode://扫描二维码
                    GetQrCode(action, args);
                    break;
                // Unknown action names set Fail.
                default:
                    setStateFail();
            }
        } catch (Exception e) {
            LogUtil.info(TAG, "doaction error:" + e.getMessage());
            setStateFail();
            e.printStackTrace();
        }
    }

    /**
     * Starts the next queued URL, writing to gameBaseDir + fileName; with an empty queue the
     * result is needRestart as text ("true" once a download has started) and the state becomes
     * Success.
     */
    private void downloadPatchQueue(final String fileName) {
        if (downPatchQueue.size() > 0) {
            String url = downPatchQueue.poll();
            downLoadPatch.downloadFile(url, gameBaseDir + fileName, downloadListener);
        } else {
            setStateResult(new Object[]{needRestart + ""});
            setStateSuccess();
        }
    }


    /**
     * Runs the SDK's exit flow on the main thread; the state is never changed.
     */
    public void Exit(String action, final Object[] args) {
        runInThread(new Runnable() {
            @Override
            public void run() {
                sdk.exit(new NPCExitListener() {
                    @Override
                    public void onNo3rdExiterProvide() {
                        // Without an SDK exit screen, a local dialog asks the user; confirming
                        // finishes the activity and ends the VM, cancelling does nothing.
                        new ExitDialog(activity, new ExitDialog.Callback() {
                            @Override
                            public void cannelListen() {
                            }

                            @Override
                            public void exitListen() {
                                activity.finish();
                                System.exit(0);
                            }
                        }).show();
                    }

                    @Override
                    public void onHas3rdExiterProvide(int code) {
                        // With an SDK exit screen, only code 4 finishes the activity and kills the
                        // process; other codes leave the app running.
                        if (code == 4) {
                            activity.finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                });
            }
        });
    }


    /**
     * 通过进程号拿到进程名称
     */
    public static String getAppProcessName(Context context) {
        // 当前应用pid
        try {
            // Returns "" when no running process matches this pid or the lookup throws; for the
            // default process the name equals the package name.
            int pid = android.os.Process.myPid();
            // 任务管理类
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // 遍历所有应用运行信息
            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the locale's country code, or "CN" when reading it throws; both paths set Success on
     * _this.
     */
    public static String getCountryZipCode(Context context) {
        _this.setStateDoing();
        try {
            String CountryZipCode = context.getResources().getConfiguration().locale.getCountry();
            _this.setStateSuccess();
            return CountryZipCode;
        } catch (Exception e) {
            e.printStackTrace();
            _this.setStateSuccess();
            return "CN";
        }
    }

    /**
     * Reads version.json under filePath and picks as GCVersion a key whose value, read as text,
     * contains fileName, then copies and plays; for {"3":"intro.we,a.we"} and "intro.we" GCVersion
     * becomes "3".
     */
    private void getGcVersion(String filePath, String fileName) {
        String content = FileRecord.readFileRecord1(filePath + "/version.json");
        if (content != null) {
            try {
                org.json.JSONObject jsonObject = new org.json.JSONObject(content);
                Iterator<String> iter = jsonObject.keys();
                // Iteration continues after a match, so when several keys match, the last one
                // visited wins.
                while (iter.hasNext()) {
                    String key = iter.next();
                    boolean contains = jsonObject.getString(key).contains(fileName);
                    if (contains) {
                        GCVersion = key;
                    }
                }
                LogUtil.info(TAG, "GCVersion:" + GCVersion + fileName);
                startGC(GCVersion, fileName);
            } catch (Exception e) {
                // A missing file or a parse error still plays, using whatever GCVersion was left
                // by an earlier call ("" at first, meaning assets).
                startGC(GCVersion, fileName);
            }
        } else {
            startGC(GCVersion, fileName);
        }
    }

    /**
     * The result is the text returned by the receiver's NetState; an exception, for example before
     * the receiver exists, sets Fail.
     */
    private void getNetState(String action, Object[] args) {
        setStateDoing();
        String state = "1";
        try {
            state = netBroadcastReceiver.NetState(activity);
            LogUtil.info(TAG, "NETSTATE>>>" + state);
            setStateResult(new Object[]{state});
            setStateSuccess();
        } catch (Exception e) {
            setStateFail();
        }
    }

    /**
     * Resolves a resource by name; a missing name gives id 0, and getString then throws
     * Resources.NotFoundException.
     */
    public static String getString(Context ctx, String name, String type) {
        Context context = ctx;
        Resources resources = context.getResources();
        int strId = resources.getIdentifier(name, type, context.getPackageName());
        String string = context.getString(strId);
        return string;
    }

    /**
     * Initialises tracking with sdkAccDir and sdkAccFile, retries failed reports at once,
     * schedules further retries, and sends the activation event only when hadSendActive reports it
     * has not been sent for this agent and channel.
     */
    private void initDataTracking() {
        try {
            NewDataTracking.init(activity, sdkAccDir, sdkAccFile);
            NewDataTracking.checkFailedReportedData();
            startCheckFailedReportTimer();
            boolean hadSendActive = NewDataTracking.hadSendActive(activity, agent, channel);
            LogUtil.info(TAG, "hadSendActive:" + hadSendActive);
            if (!hadSendActive) {
                String devid = deviceInfo.get("devid");
                NewDataTracking.data_active(activity, agent, channel, devid);
            }
        } catch (Exception e) {
            LogUtil.info(TAG, "DataTracking error:" + e);
        }
    }

    /**
     * Reached from doAction; unlike initCrashReporterApi it neither checks nor sets init_crash_,
     * so every dispatch calls CrashReporterApi.init again with the resource values.
     */
    private void initializeCrash(String action, Object[] args) {
        String crashUrl = getString(activity, "URL_listenCrash", "string");
        String AppId = getString(activity, "URL_Realname_gameId", "string");
        String id = getString(activity, "agent", "string");
        Log.i(TAG, "crashUrl:" + crashUrl);
        String devid = deviceInfo.get("devid");
        String imei = deviceInfo.get("imei");
        String mac = deviceInfo.get("mac");
        String resolution = deviceInfo.get("resolution");
        String[] deviceArgs = {"devid", devid, "imei", imei,
                "mac", mac, "resolution", resolution};
        CrashReporterApi.init(activity.getApplicationContext(), AppId, id, crashUrl, true,
                deviceArgs);
    }

    /**
     * Probes a URL on a new thread, args[0] or a fixed default when no argument is given; the
     * result is "true" or "false" and arrives after doAction has returned.
     */
    private void isNetAddressable(String action, Object[] args) {
        setStateDoing();
        LogUtil.info(TAG, netBroadcastReceiver.NetState(activity));
        final String url = (args == null || args.length == 0) ? "https://www.baidu.com" : String.valueOf(args[0]);
        runInSysThread(new Runnable() {
                           @Override
                           public void run() {
                               boolean isConnect = false;
                               try {
                                   isConnect = HttpsHandler.getNetState(url, null);
                                   LogUtil.info(TAG, "isConnect:" + isConnect);
                                   setStateResult(new Object[]{isConnect + ""});
                                   setStateSuccess();
                               } catch (Exception e) {
                                   setStateFail();
                               }
                           }
                       }
        );

    }

    /**
     * Needs two arguments; a non-numeric second one throws NumberFormatException, which doAction
     * turns into Fail, and success leaves the state unchanged.
     */
    private void openCrashAlertView(String action, Object[] args) {
        if (args == null || args.length < 2) return;
        isOpenCrashView = String.valueOf(args[0]);
        crashNum = Integer.parseInt(args[1] + "");
    }

    /**
     * Starts locating, copying and playing the named video, then leaves the state at Doing; the
     * video outcome is reported through videoEnd instead.
     */
    private void playGC(String action, Object[] args) {
        LogUtil.info(TAG, "---------------------------");
        String fileName = args[0] + "";
        getGcVersion(gameBaseDir, fileName);
        _this.setStateDoing();
    }

    /**
     * 播放GC文件
     */
    private void playVideo(String gc) {
        // The file looked for is the copied one, with "we" replaced by "mp4" under gameBaseDir.
        boolean exists = new File(gameBaseDir + gc.replace("we", "mp4")).exists();
        if (!exists) {
            Logs("GC文件不存在");
            videoEnd = 2;
            return;
        }
        // Set to 1 before the video activity starts; only the failure paths in this class set 2.
        videoEnd = 1;
        Intent intent = new Intent();
        intent.setClass(activity, VideoActivity.class);
        intent.putExtra("videoName", gc.replace("we", "mp4"));
        // The result comes back through onActivityResult with request code 1045, and
        // overridePendingTransition(0, 0) removes the transition animation.
        activity.startActivityForResult(intent, 1045);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Returns the stored value for args[0] from the gameRecod preferences as a single-element
     * result.
     */
    private void readAppRecord(String action, Object[] args) {
        setStateDoing();
        try {
            if (args.length == 0) {
                setStateFail();
                return;
            }
            String key = String.valueOf(args[0]);
            String val = SharedPreferencesUtil.find(activity, gameRecod, key);
            setStateResult(new Object[]{val});
            setStateSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(TAG, e.toString());
            setStateFail();
        }

    }

    /**
     * args[4] 为请求参数个数，从 args[5] 起按 key、value 成对排列
     */
    public static Map<String, String> reqDatatoMap(Object[] args) {
        // Returns null for null or empty input and an empty map when there is no count or the
        // count is "0".
        if (args == null || args.length < 1)
            return null;
        String current = null;
        if (args.length >= 5)
            current = String.valueOf(args[4]);
        try {
            Map<String, String> data = new HashMap<String, String>();
            if (!(current == null || current.equalsIgnoreCase("0"))) {
                // The count is the number of elements after index 4, not of pairs: "4" with
                // args[5..8] = k1, v1, k2, v2 gives reqLen 9 and reads pairs at 5 and 7; an odd
                // count or too few elements throws and returns null.
                int reqLen = Integer.parseInt(current);
                reqLen += 5;
                for (int i = 5; i < reqLen; i += 2) {
                    data.put(String.valueOf(args[i]), String.valueOf(args[i + 1]));
                }
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * args are URL, message, response type and optional timeout in ms (5000 by default), followed
     * by the key/value block read by reqDatatoMap.
     */
    private void requestGetData(String action, Object[] args) {
        setStateDoing();
        try {
            // action is never empty when called from doAction, so in practice this only rejects a
            // null array; fewer than three arguments fail on the index access below.
            if (args == null || (args.length < 2 && TextUtils.isEmpty(action))) {
                throw new Exception();
            }
            String url = String.valueOf(args[0]);
            String msg = String.valueOf(args[1]);
            String type = String.valueOf(args[2]);
            int timeOut = 5 * 1000;
            if (args.length >= 4) timeOut = Integer.parseInt("" + args[3]);
            String[] result = OkHttpUtil.createHttpGet(url, msg, timeOut, reqDatatoMap(args));
            if (result == null) throw new Exception();
            // A "json" or "xml" type only validates the first element of the response; a parse
            // failure sets Fail, and other types pass unchecked.
            if ("json".equalsIgnoreCase(type)) {
                try {
                    new org.json.JSONObject(result[0]);
                } catch (Exception e) {
                    throw e;
                }
            } else if ("xml".equalsIgnoreCase(type)) {
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    try {
                        // External general and parameter entities are turned off so a parsed
                        // response cannot pull in outside content; parsers that reject these
                        // features are still used.
                        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException ignored) {
                        // 部分解析器不支持这些特性
                    }
                    dbf.setExpandEntityReferences(false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    db.parse(new InputSource(new StringReader(result[0])));
                } catch (Exception e) {
                    throw e;
                }
            }
            // The whole response array becomes the result, unchanged by the validation.
            setStateResult(result);
            LogUtil.info(TAG, "requestGetData:" + Arrays.toString(result));
            setStateSuccess();
        } catch (Exception e) {
            setStateFail();
            LogUtil.info("SdkInvoker", "GET NULL");
        }
    }

    private void requestPostData(String action, Object[] args) {
        setStateDoing();
        try {
            if (args == null || (args.length < 1 && TextUtils.isEmpty(action)))
                throw new Exception();
            String url = String.valueOf(args[0]);
            String msg = String.valueOf(args[1]);
            String type = String.valueOf(args[2]);
            int timeOut = 5 * 1000;
            if (args.length > 3) timeOut = Integer.parseInt("" + args[3]);
            Map<String, String> map = new HashMap<String, String>();
            // Form fields from reqDatatoMap are sent only when the type is "array"; otherwise the
            // map is empty, and a null return from reqDatatoMap is passed on as is.
            if (type.equalsIgnoreCase("array")) {
                map = reqDatatoMap(args);
            }
            String[] result = OkHttpUtil.createHttpPost(url, msg, timeOut, map);
            if (result == null) throw new Exception();
            if ("json".equalsIgnoreCase(type)) {
                try {
                    new org.json.JSONObject(result[0]);
                } catch (Exception e) {
                    throw e;
                }
            } else if ("xml".equalsIgnoreCase(type)) {
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    try {
                        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException ignored) {
                        // 部分解析器不支持这些特性
                    }
                    dbf.setExpandEntityReferences(false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    db.parse(new InputSource(new StringReader(result[0])));
                } catch (Exception e) {
                    throw e;
                }
            }
            setStateResult(result);
            LogUtil.info("SdkInvoker", "requestPostData:" + Arrays.toString(result));
            setStateSuccess();
        } catch (Exception e) {
            setStateFail();
        }
    }

    /**
     * Needs a key in args[0] and a value in args[1]; with only a key the index access throws and
     * the state becomes Fail.
     */
    private void saveAppRecord(String action, Object[] args) {
        setStateDoing();
        try {
            if (args.length == 0) {
                setStateFail();
                return;
            }
            String key = String.valueOf(args[0]);
            String val = String.valueOf(args[1]);
            SharedPreferencesUtil.save(activity, gameRecod, key, val);
            setStateSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            setStateFail();
            LogUtil.error(TAG, e.toString());
        }
    }

    /**
     * Schedules the first delayed retry only if the immediate retry in initDataTracking left
     * failed records; the runnable then keeps itself going.
     */
    private void startCheckFailedReportTimer() {
        LogUtil.info(TAG, "startCheckFailedReportTimer");
        if (NewDataTracking.hadFaildRecord) {
            handler.postDelayed(checkFailedReportRunnable, 10 * 60 * 1000);
        }
    }

    /**
     * 拷贝GC文件并播放
     *
     * @param version GC文件所在的版本目录，空串表示从assets拷贝
     */
    private void startGC(String version, String fileName) {
        // Exceptions thrown while starting the copy are only printed, so videoEnd keeps its
        // earlier value in that case.
        try {
            copyAssetsWeFile(version, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports videoEnd: 1 while a video is pending or playing, 2 when its file could not be found
     * or copied.
     */
    public int AndroidGetVideoData() {
        return videoEnd;
    }

    /**
     * args[0] becomes the QR content; the bitmap and dialog are built on the main thread, and
     * Success is set only after the dialog is shown.
     */
    public void CreateQrCode(String action, final Object[] args) {
        setStateDoing();
        Log.d(TAG, "CreateQrCode: " + args[0]);
        runInThread(new Runnable() {
            @Override
            public void run() {
                Bitmap qrCodeBitmap = QrCodeTools.getInstance().createQrCode(activity, (String) args[0]);//二维码参数
                View view = LayoutInflater.from(activity).inflate(R.layout.dialog_qrcode_view, null);
                ((ImageView) view.findViewById(R.id.image_QrCode)).setImageBitmap(qrCodeBitmap);
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("").setView(view).create();
                dialog.show();
                setStateSuccess();
            }
        });
    }

    /**
     * The role data is copied into npcRoleInfo on the calling thread; the SDK call and Success
     * happen later on the main thread.
     */
    public void CreateRole(String action, Object[] args) {
        setStateDoing();
        npcRoleInfo.setCreatRole(args);
        runInThread(new Runnable() {
            @Override
            public void run() {
                sdk.onCreateRole(npcRoleInfo);
                setStateSuccess();
            }
        });
    }

    /**
     * Stops the navigation-bar loop and unregisters the receiver registered in the constructor.
     */
    public void Destroy(String action, Object[] args) {
        sdk.onDestroy();
        handler.removeCallbacks(checkNavigationBar);
        activity.unregisterReceiver(netBroadcastReceiver);
    }

    /**
     * Sets result_state directly: 1 while scanning, then the callback sets 2 with the scanned text
     * as result, or 3 after showing the error as a toast.
     */
    public void GetQrCode(String action, Object[] args) {
        result_state = 1;
        QrCodeTools.getInstance().getQrcode(activity, new QrCodeTools.Callback() {
            @Override
            public void error(String error) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                result_state = 3;
            }

            @Override
            public void succer(String qrInfo) {
                result = new Object[]{qrInfo};
                result_state = 2;
            }
        });
    }

    /**
     * Directory and file name given to NewDataTracking.init; both are fixed in the constructor
     * from the final agent.
     */
    String sdkAccDir;

    /**
     * The flag is set before posting, so a second call always goes to reInitialize even if the
     * first has not run yet.
     */
    public void Initialize(final String action, final Object[] args) {
        if (initialized) {
            runInThread(new Runnable() {
                @Override
                public void run() {
                    sdk.reInitialize();
                }
            });
            return;
        }
        initialized = true;
        runInThread(new Runnable() {
            @Override
            public void run() {
                sdk.Initialize(args);
            }
        });

    }

    /**
     * args[0] must be an Intent; anything else throws ClassCastException, which doAction turns
     * into Fail.
     */
    public void Intent(String action, Object[] args) {
        sdk.onNewIntent((Intent) args[0]);
    }

    /**
     * Copies the level data into npcRoleInfo now; the SDK call and Success follow on the main
     * thread.
     */
    public void Level_up(String action, Object[] args) {
        setStateDoing();
        npcRoleInfo.setLevelUp(args);
        runInThread(new Runnable() {
            @Override
            public void run() {
                sdk.onLevelUP(npcRoleInfo);
                setStateSuccess();
            }
        });
    }

    /**
     * wxlogin、qqlogin 转到 NPCLogin，其余调用sdk登录
     */
    public void Login(String action, Object[] args) {
        // args[0] is the login type, compared case-insensitively.
        String LoginTypeKey = String.valueOf(args[0]);
        if (LoginTypeKey.equalsIgnoreCase("wxlogin") || LoginTypeKey.equalsIgnoreCase("qqlogin")) {
            NPCLogin(action, args);
        } else {
            runInThread(new Runnable() {
                @Override
                public void run() {
                    sdk.login();
                }
            });
        }
    }

    /**
     * Shared with the SDK calls: the setters fill these objects on the calling thread and the
     * posted runnables pass them to the SDK later, so a second call before the first runs
     * overwrites the data.
     */
    SetGameMsg setGameMsg;
    NPCRoleInfo npcRoleInfo;
    NPCPayInfo npcPayInfo;

    /**
     * isLogout is set on the main thread just before sdk.logout runs.
     */
    public void Logout(String action, Object[] args) {
        runInThread(new Runnable() {
            @Override
            public void run() {
                isLogout = true;
                sdk.logout();
            }
        });
    }

    public void Logs(String msg) {
        LogUtil.info(TAG, msg);
    }

    /**
     * Receives the global variables at construction and the restart request from restartGame.
     */
    Actionable actionable;


    public void NPCLogin(String action, final Object[] args) {

    }

    /**
     * isPause stays true until Resume, which is what ReconnectGame checks.
     */
    public void Pause(String action, Object[] args) {
        sdk.onPause();
        LogUtil.info(TAG, "onPause");
        isPause = true;
    }

    /**
     * setPayInfo validates and stores the arguments; false sets Fail at once, otherwise payment
     * starts on the main thread and Success follows.
     */
    public void Pay(String action, Object[] args) {
        setStateDoing();
        boolean isSuccess = npcPayInfo.setPayInfo(args);
        if (isSuccess) {
            runInThread(new Runnable() {
                @Override
                public void run() {
                    sdk.pay(npcPayInfo);
                    setStateSuccess();
                }
            });
        } else {
            setStateFail();
        }
    }

    boolean isPause = false;
    public boolean isLogout = false;

    /**
     * Succeeds only while the app is between Pause and Resume.
     */
    public void ReconnectGame(String action, Object[] args) {
        setStateDoing();
        if (isPause) {
            setStateSuccess();
        } else {
            setStateFail();
        }
    }

    /**
     * Success is set right after sdk.onRegister returns.
     */
    public void Register(String action, Object[] args) {
        setStateDoing();
        sdk.onRegister(args);
        setStateSuccess();
    }

    /**
     * Deletes the whole gameBaseDir; the state reflects whether FileManager.deleteDirs reported
     * success.
     */
    public void ResourceRepair(String action, Object[] args) {
        setStateDoing();
        boolean deleteDirs = FileManager.deleteDirs(gameBaseDir);
        if (deleteDirs) {
            setStateSuccess();
        } else {
            setStateFail();
        }
    }

    /**
     * args are requestCode, resultCode and data; the SDK always sees them, then the screenshot or
     * QR code helper handles its own request code.
     */
    public void Result(String action, Object[] args) {
        sdk.onActivityResult((Integer) args[0], (Integer) args[1], (Intent) args[2]);
        LogUtil.info("SdkInvoker", "" + args[0]);
        if ((Integer) args[0] == ScreenShot.EVENT_SCREENSHOT) {
            ScreenShot.screenShot((Integer) args[0], (Integer) args[1], (Intent) args[2], activity);
        } else if ((Integer) args[0] == QrCodeTools.REQUEST_CODE) {
            QrCodeTools.onActivityResult(activity, (Integer) args[0], (Integer) args[1], (Intent) args[2]);
        }
    }

    public void Resume(String action, Object[] args) {
        sdk.onResume();
        isPause = false;
    }

    public SdkInterface getSdk() {
        return sdk;
    }

    /**
     * Fully qualified name of the SdkInterface implementation loaded by reflection in the
     * constructor.
     */
    String agentClass = "com.sdk.agent.Agent_impl";

    /**
     * File name for the current patch download, set by MicroFileUpdate and read again by the
     * listener's onFinish.
     */
    String temp = "";
    /**
     * Always ends with "/", so callers append relative paths directly.
     */
    public String gameBaseDir;

    /**
     * args[0] is the zip path relative to gameBaseDir and args[1] its expected MD5; for
     * "res/12/p.zip" it unpacks into gameBaseDir + "res/12", and a path with fewer than two
     * segments throws and fails.
     */
    public void RunThird(String action, Object[] args) {
        if (args != null && args.length != 0) {
            try {
                String patchName = String.valueOf(args[0]);
                String zipPath = gameBaseDir + args[0];
                String fileName = patchName.split("/")[0] + "/" + patchName.split("/")[1];
                String filePath = gameBaseDir + fileName;
                String md5 = FileManager.getFileMD5(zipPath);
                // The MD5 check ignores case; on a match the result is the unzip outcome as text
                // with state 2, on a mismatch the zip is deleted and the result is "false" with
                // state 3.
                if (md5.equalsIgnoreCase(String.valueOf(args[1]))) {
                    boolean res = FileManager.unZipFile(zipPath, filePath, gameBaseDir, true);
                    result = new Object[]{res + ""};
                    rsize = 0;
                    result_state = 2;
                } else {
                    FileManager.deleteDirs(zipPath);
                    result = new Object[]{"false"};
                    result_state = 3;
                }
            } catch (Exception e) {
                setStateFail();
            }
        } else {
            result = new Object[]{"false"};
            setStateFail();
        }
    }

    /**
     * Polled by the engine during a patch download to show progress in bytes.
     */
    public int SdkGetRSize() {
        return rsize;
    }

    /**
     * Copies trimmed text to the clipboard through the older setText API; errors are only printed
     * and result_state is never changed.
     */
    public void SetClipboardTxt(String action, Object[] args) {
        try {
            String txt = (String) args[0];
            Logs("Product Model: " + android.os.Build.MODEL + "," + Build.VERSION.SDK_INT + "," + Build.VERSION.RELEASE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(txt.trim());
            } else {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(txt.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public Object[] getResult() {
        return result;
    }

    public int getState() {
        return result_state;
    }

    /**
     * The globalvar resource has its quotes removed and is split on commas, so "\"a\",\"b\""
     * becomes {"a", "b"}.
     */
    public String[] getGlobalvar() {
        String string = getString(activity, "globalvar", "string");
        return string.replace("\"", "").split(",");
    }

    /**
     * Same lookup as the static getString, but on the stored activity.
     */
    public String getString(String name, String type) {
        int strId = activity.getResources().getIdentifier(name, type, activity.getPackageName());
        return activity.getString(strId);
    }

    String sdkAccFile;

    public void setStateDoing() {
        result_state = State_Doing;
    }

    public void setStateFail() {
        result_state = State_Fail;
    }

    public void setStateResult(Object[] result) {
        this.result = result;
    }

    public void setStateSuccess() {
        result_state = State_Success;
    }

    public void Start(String action, Object[] args) {
        sdk.onStart();
    }

    public void Stop(String action, Object[] args) {
        sdk.onStop();
    }

    /**
     * Sets Doing at once and unzips on a new thread; the caller polls for the outcome RunThird
     * writes.
     */
    public void UpzipPatch(final String action, final Object[] args) throws IOException {
        result_state = 1;
        runInSysThread(new Runnable() {
            @Override
            public void run() {
                RunThird(action, args);
            }
        });
    }

    /**
     * 闪退初始化
     */
    public void initializeCrash(){
        // Initialises only while init_crash_ is false; once initCrashReporterApi has set it,
        // further calls return at once.
        if (init_crash_) return;
        initCrashReporterApi();
    }

    /**
     * On the first run it sets init_crash_ and initialises the reporter with device details; once
     * the flag is set, a direct call only refreshes the URL, app key and channel and turns on the
     * reporter's debug logging.
     */
    public void initCrashReporterApi() {
        String crashUrl = getString(activity, "URL_listenCrash", "string");
        String AppId = getString(activity, "URL_Realname_gameId", "string");
        String id = getString(activity, "agent", "string");
        if (init_crash_) {
            NetConfig.setProtocol(crashUrl);
            GlobalValue.getInstance().appkey = AppId;
            GlobalValue.getInstance().channel = id;
            npc.sdk.crasher.LogUtil.setDebug(true);
            return;
        }
        init_crash_ = true;
        Log.i(TAG, "crashUrl:" + crashUrl);
        String devid = deviceInfo.get("devid");
        String imei = deviceInfo.get("imei");
        String mac = deviceInfo.get("mac");
        String resolution = deviceInfo.get("resolution");
        String[] deviceArgs = {"devid", devid, "imei", imei,
                "mac", mac, "resolution", resolution};
        CrashReporterApi.init(activity.getApplicationContext(), AppId, id, crashUrl, true,
                deviceArgs);
    }

    /**
     * Listens for Wi-Fi state and connectivity broadcasts; the receiver is kept so getNetState can
     * query it and Destroy can unregister it.
     */
    public void registerNetReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        netBroadcastReceiver = new NetBroadcastReceiver();
        activity.registerReceiver(netBroadcastReceiver, filter);
    }

    public void restartGame() {
        // Sends the single action "RestartGame" back to the engine.
        actionable.putAction(new String[]{"RestartGame"});
    }

    public void runInSysThread(Runnable runnable) {
        // Each call starts a new, unpooled thread.
        new Thread(runnable).start();
    }

    /**
     * enableHandler 为 true 时投递到主线程执行，否则直接在当前线程执行
     */
    public void runInThread(Runnable runnable) {
        // Posting returns before the runnable runs, so any state it sets arrives after doAction
        // has returned and the caller must poll.
        if (enableHandler) {
            new Handler(activity.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Returns the text of the first clip item; an empty clipboard sets Fail, and a non-text item
     * makes getText null, which throws and also sets Fail.
     */
    public void getCopy(String action, Object[] args) {
        try {
            setStateDoing();
            ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = cmb.getPrimaryClip();
            ClipData.Item item;
            if (clipData == null || clipData.getItemCount() <= 0) {
                setStateFail();
                return;
            }
            item = clipData.getItemAt(0);
            String text = item.getText().toString();
            setStateResult(new Object[]{text});
            setStateSuccess();
        } catch (Exception e) {
            setStateFail();
        }

    }

    /**
     * An empty string sets Fail; otherwise args[0] is stored as a plain-text clip with no label.
     */
    public void setCopy(String action, Object[] args) {
        try {
            setStateDoing();
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
            String copy = String.valueOf(args[0]);
            if (copy.equalsIgnoreCase("")) {
                setStateFail();
                return;
            } else {
                ClipData clip = ClipData.newPlainText(null, String.valueOf(args[0]));
                clipboard.setPrimaryClip(clip);
                setStateSuccess();
            }
        } catch (Exception e) {
            setStateFail();
        }
    }

    /**
     * Passes args to WebDialog.setDimensions before posting, then shows the dialog on the main
     * thread.
     */
    public void showUrl(Object[] args, final String url) {
        try {
            WebDialog.setDimensions(args);
            new Handler(activity.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.info(TAG, url);
                    new WebDialog(activity, url).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the role data now and reports it to the SDK on the main thread, where Success is then
     * set.
     */
    public void submitGameInfo(String action, Object[] args) {
        setStateDoing();
        npcRoleInfo.setSubmitRoleInfo(args);
        runInThread(new Runnable() {
            @Override
            public void run() {
                sdk.submitGameInfo(npcRoleInfo);
                setStateSuccess();
            }
        });
    }

    /**
     * Static status read by AndroidGetVideoData; it starts at 1.
     */
    public static int videoEnd = 1;
    /**
     * Keeps the last version picked by getGcVersion across calls; "" selects the assets copy.
     */
    String GCVersion = "";
    DownLoadPatch downLoadPatch = null;
    DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onStart() {
            Logs("onStart");
            // Marks that at least one download started, which becomes the "true" result reported
            // once the queue empties.
            needRestart = true;
        }

        @Override
        public void onProgress(long currentBytes, long totalBytes) {
            rsize = (int) currentBytes;
        }

        @Override
        public void onFinish(String result) {
            Logs("onFinish:" + result);
            // The next queue step runs on a new thread rather than inside the downloader's
            // callback.
            runInSysThread(new Runnable() {
                @Override
                public void run() {
                    downloadPatchQueue(temp);
                }
            });
        }

        @Override
        public void onFailure() {
            // A failed download sets Fail and does not continue with the queue.
            Logs("onFailure");
            setStateFail();
        }
    };
    /**
     * Pending download URLs; MicroFileUpdate clears it and adds a single one per call.
     */
    Queue<String> downPatchQueue = new ArrayDeque<>();
    boolean needRestart = false;
}
