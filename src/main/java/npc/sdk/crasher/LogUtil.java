/*
 * Routes SDK diagnostics to Android's Log, gated by one static switch. It also formats a stored
 * crash or exception Record into a multi-line block on the SdkInvoker tag. The four one-line
 * wrappers and logRecord all do nothing once setDebug(false) has been called. logRecord
 * additionally needs GlobalValue's printCrashLog flag, and for native crashes it needs
 * GlobalValue's context to read saved UUID data.
 */
package npc.sdk.crasher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import npc.sdk.crasher.db.Record;

public class LogUtil {
    private static final String TAG = "SdkInvoker";
    /**
     * Starts true, so every wrapper logs until setDebug(false) is called; it is a plain static
     * with no synchronization.
     */
    private static boolean debug_ = true;

    public static void Debug(String tag, String msg) {
        if (debug_) {
            Log.d(tag, msg);
        }
    }

    public static void Err(String tag, String msg) {
        if (debug_) {
            Log.e(tag, msg);
        }
    }

    public static void Info(String tag, String msg) {
        if (debug_) {
            Log.i(tag, msg);
        }
    }

    public static void Log(String msg) {
        if (debug_) {
            Log.i(TAG, msg);
        }
    }

    /**
     * postType picks the layout: 10 splits the stack text into a reason and a trace, while 11 uses
     * tag as the reason and prints stack whole. Any exception, such as a stack with no newline or
     * a non-numeric CrashUtil value, is swallowed. Since all parsing happens before the first
     * Log.e, nothing at all is printed in that case.
     */
    public static void logRecord(Context context, int crashType, int postType, String tag, String stack, Record record) {
        if (!debug_) {
            return;
        }
        try {
            if (GlobalValue.getInstance().printCrashLog) {
                String type = "";
                String uuid = "";
                String reason = "";
                String crashStack = stack;
                if (postType == 10) {
                    if (crashType == 0) {
                        type = "Java crash";
                        // For example, "java.lang.NullPointerException\n\tat A.b" gives reason
                        // "java.lang.NullPointerException" and a trace that keeps its leading
                        // newline, "\n\tat A.b".
                        int index = stack.indexOf("\n");
                        reason = stack.substring(0, index);
                        crashStack = stack.substring(index, stack.length());
                    } else if (crashType == 1) {
                        type = "NDK crash";
                        // skip the fixed-length prefixes of the native crash report
                        String stack2 = stack.substring(15, stack.length());
                        int index1 = stack2.indexOf("\n");
                        String reason1 = stack2.substring(0, index1);
                        String rest = stack2.substring(index1, stack2.length());
                        // rest starts at the newline that ends the first reason line, so skipping
                        // 7 characters drops that newline plus the next 6 before the second reason
                        // line is cut.
                        String stack3 = rest.substring(7, rest.length());
                        int index2 = stack3.indexOf("\n");
                        String reason2 = stack3.substring(0, index2);
                        crashStack = stack3.substring(index2, stack3.length());
                        reason = reason1 + "\n" + reason2;
                        // Only the native-crash branch reads the saved UUID; it is printed further
                        // down only when non-empty.
                        SharedPreferences prefs = GlobalValue.getInstance().context.getSharedPreferences("ReporterCrash", 0);
                        uuid = prefs.getString("uuidInfo", "");
                    }
                } else if (postType == 11) {
                    reason = tag;
                    // A crashType outside the listed values leaves type as an empty string in the
                    // header line.
                    if (crashType == 3) {
                        type = "Lua exception";
                    } else if (crashType == 4) {
                        type = "JavaScript exception";
                    } else if (crashType == 5) {
                        type = "C# exception";
                    } else if (crashType == 0) {
                        type = "user-handled exception";
                    }
                }
                String pkg = record.getAppInfo();
                String deviceInfo = record.getTAG();
                String osVer = Build.VERSION.RELEASE;
                String appVersion = record.getTime();
                String packName = record.getAppInfo();
                String activity = CrashUtil.activityName(context);
                // Byte counts become whole megabytes by integer division by 1048576 (2^20), which
                // truncates: 2147483648 bytes prints as 2048 and 1048575 as 0.
                String ttlDataMem = "" + (Long.parseLong(CrashUtil.ttldatasize()) / 1048576);
                String avlDataMem = "" + (Long.parseLong(CrashUtil.avldatasize()) / 1048576);
                String ttlSDMem = "" + (Long.parseLong(CrashUtil.ttlstorage()) / 1048576);
                String avlSDMem = "" + (Long.parseLong(CrashUtil.avlstorage()) / 1048576);
                // CPU usage is a fraction scaled to a percent, so "0.25" prints as "25.0".
                String cpuStatu = "" + (Float.parseFloat(CrashUtil.cpuStatu()) * 100.0f);
                String memStatu = "" + (Long.parseLong(CrashUtil.menStatu()) / 1048576);
                Log.e(TAG, "****************************************\n");
                Log.e(TAG, "A " + type + " caught by TestinAgent, pkg=" + pkg + " \n");
                Log.e(TAG, "----------------------------------------\n");
                Log.e(TAG, "reason: " + reason + " \n");
                Log.e(TAG, "----------------------------------------\n");
                Log.e(TAG, "stacktrace: \n" + crashStack);
                Log.e(TAG, "----------------------------------------\n");
                String deviceInfo2 = "deviceinfo: \n\tDevice: " + deviceInfo + "\n\tOS: " + osVer + "\n\tAppVersion: " + appVersion + "\n\tPackageName: " + packName + "\n\tActivity: " + activity + "\n\tTotal Disk Space: " + ttlDataMem + " MB ; Free Disk Space: " + avlDataMem + " MB \n\tTotal SD Space: " + ttlSDMem + " MB ; Free SD Space: " + avlSDMem + " MB \n\tCPU Usage: " + cpuStatu + " % \n\tMemory Usage: " + memStatu + " MB\n\tUserinfo: " + GlobalValue.getInstance().userinfo + " \n";
                Log.e(TAG, deviceInfo2);
                if (!TextUtils.isEmpty(uuid)) {
                    String msg = "\tUUIDinfo: " + uuid + "\n";
                    Log.e(TAG, msg);
                }
                Log.e(TAG, "****************************************\n");
            }
        } catch (Exception e) {
        }
    }

    public static void setDebug(boolean debug) {
        debug_ = debug;
    }
}
