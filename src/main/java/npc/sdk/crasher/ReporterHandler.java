/*
 * Boots crash reporting on a background thread. It checks the required permissions, installs
 * CrashExceptionHandler as the process-wide uncaught-exception handler, fills the shared
 * GlobalValue with network and app metadata, and starts the CacheUploader. register separately
 * posts app metadata to a server and stores the returned policy values through ParamPref. It keeps
 * the payload in StartDB whenever the call or its reply fails. start must run before
 * checkPermission, since only start assigns the context field that checkPermission reads.
 */
package npc.sdk.crasher;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import npc.sdk.crasher.conf.NetConfig;
import npc.sdk.crasher.conf.ParamPref;
import npc.sdk.crasher.db.StartDB;
import npc.sdk.crasher.proto.AppInfo;
import npc.sdk.crasher.proto.NetInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ReporterHandler {
    private static final String TAG = "ReporterHandler";
    private Context context;
    private static final String[] checkPermissions = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE", "android.permission.GET_TASKS"};

    /**
     * Each info object is built only if GlobalValue holds none yet, so the first call fixes the
     * values and later calls leave them unchanged.
     */
    public static void initData(Context ctx) {
        CrashUtil.addThreadMonitor(null);
        if (GlobalValue.getInstance().getNetInfo() == null) {
            initNetInfo(ctx);
        }
        if (GlobalValue.getInstance().getAppInfo() == null) {
            initAppInfo(ctx);
        }
    }

    public static void initNetInfo(Context context) {
        NetInfo netInfo = new NetInfo();
        netInfo.setIsp(NetConfig.getIsp(context));
        netInfo.setNt(String.valueOf(NetConfig.netConnected(context)));
        GlobalValue.getInstance().setNetInfo(netInfo);
    }

    public static void initAppInfo(Context context) {
        AppInfo appInfo = new AppInfo();
        appInfo.setUnd("");
        appInfo.setAv(CrashUtil.versionName(context));
        appInfo.setVersionCode(CrashUtil.versionCode(context));
        appInfo.setOn("1");
        appInfo.setPgn(context.getPackageName());
        appInfo.setOV(Build.VERSION.RELEASE);
        appInfo.setMt(Build.BRAND + "/" + Build.MODEL);
        // The protocol and SDK version strings are fixed constants here rather than read from the
        // package.
        appInfo.setPro("5.1");
        appInfo.setSv("1.7.4");
        appInfo.setChannel(GlobalValue.getInstance().channel);
        appInfo.setAppArgs(GlobalValue.getInstance().appArgs);
        GlobalValue.getInstance().setAppInfo(appInfo);
    }

    /**
     * Returns false at the first permission CrashUtil reports as not held, so all four are
     * required for start to install anything.
     */
    public boolean checkPermission() {
        for (int i = 0; i < checkPermissions.length; i++) {
            if (!CrashUtil.permission(context, checkPermissions[i])) {
                return false;
            }
        }
        return true;
    }

    public void register(Context context) {
        String crashContent = CrashUtil.metaData(context);
        LogUtil.Info("sdki", "register:========" + crashContent);
        StartDB db = new StartDB(context);
        // With no network nothing is sent or stored, unlike the failure paths below, which keep
        // the payload in StartDB.
        if (!NetConfig.netConnected(context)) {
            LogUtil.Info("sdki", "Current network is disconnected or disabled");
            return;
        }
        // Any "submore" in the URL built for the crash path is replaced by "register" to form the
        // registration endpoint.
        String url = NetConfig.hostProtocol("/cpi/crash").replace("submore", "register");
        String r = HttpHandler.report(url, crashContent, "register", 30000);
        LogUtil.Info("sdki", r);
        if (TextUtils.isEmpty(r)) {
            db.store(crashContent);
            return;
        }
        try {
            JSONObject o = new JSONObject(r);
            // An en value of 0 marks success, and a missing en also reads as 0 through optInt.
            // Each setting is written only when its key is present, so absent keys keep their
            // earlier stored values.
            if (o.optInt("en") == 0) {
                if (o.has("to")) {
                    // The received value is multiplied by 1000 before storing, so to=30 stores
                    // 30000.
                    ParamPref.setTimeout(context, o.optInt("to") * 1000);
                }
                if (o.has("po")) {
                    ParamPref.setPolicy(context, o.optInt("po"));
                }
                if (o.has("rc")) {
                    ParamPref.setRetryCount(context, o.optInt("rc"));
                }
                if (o.has("mc")) {
                    ParamPref.setMaxCount(context, o.optInt("mc"));
                }
                if (o.has("ep")) {
                    ParamPref.setExceptionPolicy(context, o.optInt("ep"));
                }
                if (o.has("tag") && o.has("lv")) {
                    ParamPref.setLogTag(context, o.getString("lv"), o.getString("tag"));
                }
            } else {
                db.store(crashContent);
                LogUtil.Info(TAG, "Regist failed " + o.optString("ms"));
            }
        } catch (JSONException e) {
            db.store(crashContent);
            CrashExceptionHandler.reportException(e);
        }
    }

    public void start(Context ctx) {
        this.context = ctx;
        new Thread() {
            @Override
            public void run() {
                // The thread publishes the context into GlobalValue before anything else, because
                // initData and the uploader run after it.
                GlobalValue.getInstance().context = ReporterHandler.this.context;
                if (ReporterHandler.this.checkPermission()) {
                    Thread.setDefaultUncaughtExceptionHandler(CrashExceptionHandler.get(ReporterHandler.this.context));
                    ReporterHandler.initData(ReporterHandler.this.context);
                    ReporterHandler.this.startCacheUploader(ReporterHandler.this.context);
                    LogUtil.Log("CrashReporter init Succeed!");
                    super.run();
                    return;
                }
                LogUtil.Log("CrashReporter init failed!");
            }
        }.start();
    }

    public void startCacheUploader(Context context) {
        CacheUploader uploader = CacheUploader.getUploader(context);
        uploader.start();
    }
}
