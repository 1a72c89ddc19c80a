/*
 * Gathers the values that go into crash and registration records: package versions, permissions,
 * the top activity, storage and heap sizes, the CPU share, every thread's stack and recent logcat
 * lines. Most methods answer with strings, and failures become "", "0" or "{}" rather than
 * exceptions. A JSON failure is passed to CrashExceptionHandler.reportException. metaData first
 * fills GlobalValue through ReporterHandler.initData, and cpuStatu reads the CPU counters kept
 * there.
 */
package npc.sdk.crasher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import npc.sdk.crasher.util.CommitUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facts about the app, the device and its threads for the crash records.
 */
public class CrashUtil {
    /** Watches the given thread, or the calling one for null. */
    public static void addThreadMonitor(Thread thread) {
        // Stores the thread id, not the thread, in GlobalValue's threads.
        GlobalValue.getInstance().threads.add((thread == null ? Thread.currentThread() : thread).getId());
    }

    /**
     * An unknown package yields an empty PackageInfo, so versionName becomes "null" and
     * versionCode "0".
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }

    public static String versionName(Context context) {
        return String.valueOf(packageInfo(context).versionName);
    }

    public static String versionCode(Context context) {
        return String.valueOf(packageInfo(context).versionCode);
    }

    public static boolean permission(Context context, String permission) {
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /** What registration sends: the message header with the app and network descriptions. */
    public static String metaData(Context context) {
        // initData must run before the header and the app and network descriptions are read.
        ReporterHandler.initData(context);
        try {
            JSONObject o = new JSONObject(CommitUtil.messageHeader("register"));
            o.put("dei", GlobalValue.getInstance().getAppInfo().toJson());
            o.put("nwt", GlobalValue.getInstance().getNetInfo().toJson());
            return o.toString();
        } catch (JSONException e) {
            CrashExceptionHandler.reportException(e);
            return "{}";
        }
    }

    /** The class of the activity on top, or "" when it can't be told. */
    public static String activityName(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the front task is asked for; any exception, including one from a null top
            // activity, gives "".
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            return tasks.isEmpty() ? "" : tasks.get(0).topActivity.getClassName();
        } catch (Exception e) {
            return "";
        }
    }

    private static String bytes(StatFs fs, boolean total) {
        // Total or available bytes of the filesystem fs describes, as a decimal string.
        return String.valueOf(total ? fs.getTotalBytes() : fs.getAvailableBytes());
    }

    public static String ttldatasize() {
        return bytes(new StatFs(Environment.getDataDirectory().getPath()), true);
    }

    public static String avldatasize() {
        return bytes(new StatFs(Environment.getDataDirectory().getPath()), false);
    }

    public static String ttlstorage() {
        return bytes(new StatFs(Environment.getExternalStorageDirectory().getPath()), true);
    }

    public static String avlstorage() {
        return bytes(new StatFs(Environment.getExternalStorageDirectory().getPath()), false);
    }

    /** Heap bytes in use. */
    public static String menStatu() {
        Runtime rt = Runtime.getRuntime();
        // Heap in use is allocated minus free: 64 MB allocated with 16 MB free gives 48 MB,
        // returned as a byte count.
        return String.valueOf(rt.totalMemory() - rt.freeMemory());
    }

    /** The process's share of the CPU time in the last sample, 0 before one is taken. */
    public static String cpuStatu() {
        GlobalValue value = GlobalValue.getInstance();
        // Without this check a zero total would divide to Infinity or NaN. Example: self 25 and
        // total 100 give "0.25".
        if (value.total_cpu == null || value.total_cpu == 0)
            return "0";
        return String.valueOf((float) value.self_cpu / value.total_cpu);
    }

    public static JSONObject deviceStatu(Context context) {
        JSONObject o = new JSONObject();
        // Keys put before a failure stay, so a half-filled object can come back.
        try {
            o.put("asd", avldatasize());
            o.put("assd", avlstorage());
            o.put("tsd", ttldatasize());
            o.put("tssd", ttlstorage());
            o.put("mem", menStatu());
        } catch (Exception e) {
            CrashExceptionHandler.reportException(e);
        }
        return o;
    }

    /** Each thread's name and stack. */
    public static JSONArray threadStatckTraces() {
        JSONArray traces = new JSONArray();
        // Each frame ends with a newline; a thread whose entry fails to build is skipped and the
        // others are kept.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StringBuilder stack = new StringBuilder();
            for (StackTraceElement element : e.getValue())
                stack.append(element).append('\n');
            JSONObject o = new JSONObject();
            try {
                o.put("name", e.getKey().getName());
                o.put("stack", stack.toString());
            } catch (JSONException ex) {
                continue;
            }
            traces.put(o);
        }
        return traces;
    }

    /** The recent log lines, or "" where logcat can't be run. */
    public static String fecthLog(Context context) {
        StringBuilder log = new StringBuilder();
        try {
            // -d dumps the buffer and exits, so the read ends; -t 200 keeps the last 200 lines, in
            // time format.
            Process p = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time", "-t", "200"});
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String line; (line = in.readLine()) != null;)
                log.append(line).append('\n');
            in.close();
        } catch (Exception e) {
            return "";
        }
        return log.toString();
    }
}
