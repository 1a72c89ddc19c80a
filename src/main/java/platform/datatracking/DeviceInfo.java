/*
 * Static helpers read device, app, network, storage and memory facts from the Android framework
 * for the tracking SDK, mostly as strings ready to report. Most helpers catch failures and return
 * a fixed fallback such as "", "0", "-1" or a placeholder id instead of throwing. getImei and
 * getDeviceId both go through getAndroidId, which falls back to NewDataTracking.getInstallId. The
 * session id and the browser user agent are built once and kept in static fields for the life of
 * the process.
 */
package platform.datatracking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.UUID;

public class DeviceInfo {

    public static final String TAG = "SdkInvoker";

    public final static String Network_UNKNOWN = "unknown";
    public final static String Network_NONE = "none";
    public final static String Network_WWAN = "移动网络";
    public final static String Network_WIFI = "wifi";

    public static String getPackageName(Activity activity) {
        try {
            return activity.getPackageName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The method starts from the wifi label, so an active network whose type name is neither
     * "mobile" nor "wifi" (ethernet, for example) is reported as wifi, and no active network gives
     * unknown. Nothing is caught here, so a failing system service call reaches the caller.
     */
    public static String getNetwrokState(Activity activity) {
        // 获取当前网络连接类型
        String connName = Network_WIFI;
        ConnectivityManager conMan = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = conMan.getActiveNetworkInfo();
        if (net != null) {
            if ("mobile".equalsIgnoreCase(net.getTypeName())) {
                connName = Network_WWAN;
            } else if ("wifi".equalsIgnoreCase(net.getTypeName())) {
                connName = Network_WIFI;
            }
        } else {
            connName=Network_UNKNOWN;
            // 当网络没有连接时,给连接类型取默认值
        }
        return connName;
    }

    public static int getFullScrrenState() {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        return uiOptions;
    }

    public static void hideNavigationBar(Activity activity) {
        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists from API 19, so older devices are left untouched.
        if (Build.VERSION.SDK_INT >= 19) {
            int state = activity.getWindow().getDecorView().getSystemUiVisibility();
            int flags = getFullScrrenState();
            // The visibility is written only when it differs from the exact flag set, so repeated
            // calls don't reset the decor view; any extra or missing bit causes a rewrite.
            if (state != flags) {
                LogUtil.info("SdkInvode", "getstate:" + state + ",flags:" + flags);
                activity.getWindow().getDecorView().setSystemUiVisibility(flags);
            }
        }
    }

    public static String getPhoneType(Activity activity) {
        // Fields are joined with "||", so SDK 30 with release 11 gives "BRAND||MODEL||30||11".
        return Build.BRAND + "||" + Build.MODEL + "||" + Build.VERSION.SDK_INT + "||" + Build.VERSION.RELEASE;
    }

    public static String getSystemVersion(Activity activity) {
        String sys = "";
        try {
            sys = android.os.Build.VERSION.RELEASE;
        } catch (Exception e) {
            sys = "";
        }
        return sys;
    }

    public static String getSystemModel() {
        String m = "";
        try {
            m = android.os.Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m;
    }

    public static String getDeviceName(Activity activity) {
        // Reads the bluetooth_name secure setting; a null, empty or unreadable value leaves the
        // Chinese placeholder for unknown.
        String name = "未知";
        try {
            String nm = Settings.Secure.getString(activity.getContentResolver(), "bluetooth_name");
            if (nm != null && !nm.equalsIgnoreCase("")) {
                name = nm;
            }
        } catch (Exception ex) {
        }
        return name;
    }

    /**
     * Calls the hidden android.os.SystemProperties.get through reflection to read
     * ro.build.date.utc; any reflection or lookup failure returns "-1" instead of throwing.
     */
    public static String getPhoneProductionTime() {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            return (String) get.invoke(null, "ro.build.date.utc");
        } catch (Exception e) {
            return "-1";
        }
    }

    public static String getPhoneResolution(Activity activity) {
        try {
            DisplayMetrics displaysMetrices = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaysMetrices);
            return displaysMetrices.widthPixels + "*" + displaysMetrices.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Whole megabytes, truncated
    public static String  bytes2kb(long bytes) {
        // Integer division by 1048576 (2^20) happens before formatting, so 1,572,864 bytes gives
        // "1"; the ### pattern adds no grouping, so 5000 MB prints as "5000".
        return new DecimalFormat("###").format(bytes / 1048576L);
    }
    /**
     * Reports the whole external storage volume as block count times block size, in megabytes
     * through bytes2kb; any failure leaves "0".
     */
    public static String getROMTotalSize(Context context) {
        String romsize="0";
        try {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            // Both factors are already long, so the product cannot overflow int: 4096-byte blocks
            // times 8,000,000 blocks is 32,768,000,000 bytes, far past the int range.
            long kb=totalBlocks * blockSize;

            return bytes2kb(kb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return romsize;
    }

    public static String getRAMTotalMemorySize(Context context) {
        try {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            return bytes2kb(info.totalMem);
        } catch (Exception e) {
            return "0";
        }
    }

    // 获取APP版本名
    public static String getPackageVersionName(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    // 获取APP版本号
    public static String getPackageVersionCode(Activity activity) {
        try {
            // The package is resolved through getPackageName, so if that returns "" the lookup
            // fails with NameNotFoundException and this returns "".
            int v = activity.getPackageManager().getPackageInfo(getPackageName(activity), 0).versionCode;
            return v + "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @SuppressLint("NewApi")
    public static int checkOp(Context context, int op) {
        final int version = Build.VERSION.SDK_INT;
        if (version >= 19) {
            Object object = context.getSystemService(Context.APP_OPS_SERVICE);
            Class c = object.getClass();
            try {
                Class[] cArg = new Class[3];
                cArg[0] = int.class;
                cArg[1] = int.class;
                cArg[2] = String.class;
                Method lMethod = c.getDeclaredMethod("checkOp", cArg);
                return (Integer) lMethod.invoke(object, op, Binder.getCallingUid(), context.getPackageName());
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Public and mutable; getApplicationSessionId fills it on first use, giving one UUID per
     * process unless other code overwrites it.
     */
    public static String applicationSessionId = null;

    public static String getApplicationSessionId() {
        // Check, lock, recheck: concurrent first callers serialize on NewDataTracking.class, and
        // only the first to enter creates the UUID.
        if (applicationSessionId == null) {
            synchronized (NewDataTracking.class) {
                if (applicationSessionId == null) {
                    applicationSessionId = UUID.randomUUID().toString();
                }
            }
        }
        return applicationSessionId;
    }

    private static String imei;
    private static String androidId;
    private static String mac;

    public static String getImei(Activity activity) {
        try {
            return getAndroidId(activity);
        } catch (Exception ex) {
            return "0000-0000-0000-000";
        }
    }

    /**
     * Returns androidId when it is set, otherwise NewDataTracking.getInstallId. If that throws,
     * the catch calls it once more, and a second failure propagates; getImei and getDeviceId turn
     * that into the placeholder id.
     */
    public static String getAndroidId(Activity activity) {
        try {
            if (androidId != null) {
                return androidId;
            } else {
                return NewDataTracking.getInstallId(activity);
            }
        } catch (Exception ex) {
            return NewDataTracking.getInstallId(activity);
        }

    }

    public static String BrowserUA = null;

    public static String getBrowserUserAgent(Activity activity) {
        if (BrowserUA != null) {
            return BrowserUA;
        }
        // A WebView has to be created on the main thread, so the first call must come from it; the
        // view is used only to read its default user agent string.
        WebView lWebView = new WebView(activity);
        lWebView.layout(0, 0, 0, 0);
        BrowserUA = lWebView.getSettings().getUserAgentString();
        return BrowserUA;
    }

    public static String getDeviceId(Activity activity) {
        String deviceid = null;
        try {
            deviceid = getAndroidId(activity);
        } catch (Exception e) {
            deviceid = "0000-0000-0000-000";
        }
        return deviceid;
    }

    public static String getMac(Activity activity) {
        return "00:00:00:00:00:00";
    }

    /**
     * Returns true only when su exists at /system/bin or /system/xbin and isExecutable confirms
     * the owner execute bit; other su locations are not checked.
     */
    public static boolean isRoot(){
        boolean rootbool=false;
        if((new File("/system/bin/su").exists()&& isExecutable("/system/bin/su"))||(new File("/system/xbin/su").exists()&& isExecutable("/system/xbin/su"))){
            rootbool=true;

        }else{
            rootbool=false;
        }
        return rootbool;
    }

    // Reads the owner execute flag from the "ls -l" listing
    private static boolean isExecutable(String filePath) {
        Process process = null;
        BufferedReader bufRead = null;
        try{
            // A typical first line is "-rwsr-xr-x root root ... su", where index 3 is the owner
            // execute slot and 's' means setuid plus execute. A shorter line, no output or an
            // IOException gives false, and the process is destroyed in every case.
            process = Runtime.getRuntime().exec("ls -l " + filePath);
            bufRead = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String lineTxt = bufRead.readLine();
            if(lineTxt != null && lineTxt.length() >= 4){
                char flag = lineTxt.charAt(3);
                if(flag == 's' || flag == 'x')
                    return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            if(process != null)
                process.destroy();
        }
        return false;
    }

}
