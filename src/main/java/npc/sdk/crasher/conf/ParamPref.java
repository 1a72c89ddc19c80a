/*
 * Stores the server's settings as ints and strings in one private SharedPreferences file. Each
 * getter returns a fixed default until its setter has run.
 */
package npc.sdk.crasher.conf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings that the crash server hands out at registration, kept in SharedPreferences.
 */
public class ParamPref {
    private static final String FILE = "CrashReporterParam";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, int value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after already sees the new value.
        prefs(context).edit().putInt(key, value).apply();
    }

    /** Milliseconds. */
    public static void setTimeout(Context context, int timeout) {
        put(context, "timeout", timeout);
    }

    public static int getTimeout(Context context) {
        // Default 30000, used by the uploader as its post timeout.
        return prefs(context).getInt("timeout", 30000);
    }

    public static void setPolicy(Context context, int policy) {
        put(context, "policy", policy);
    }

    /** The crash type stored with each record: the server's policy. */
    public static int getCrashType(Context context) {
        return prefs(context).getInt("policy", 0);
    }

    public static void setRetryCount(Context context, int count) {
        put(context, "retryCount", count);
    }

    /** How often a crash record is sent before it is dropped, and how many are kept. */
    public static int maxCrashAnnalNum(Context context) {
        // Reads the same key as maxUploadNum, so setRetryCount sets both limits; default 3.
        return prefs(context).getInt("retryCount", 3);
    }

    /** How often a start record is sent before it is dropped. */
    public static int maxUploadNum(Context context) {
        return prefs(context).getInt("retryCount", 3);
    }

    public static void setMaxCount(Context context, int count) {
        put(context, "maxCount", count);
    }

    /** The most handled exceptions, repeats counted, that are kept. */
    public static int getMaxExceptionNum(Context context) {
        // Default 50 until setMaxCount runs.
        return prefs(context).getInt("maxCount", 50);
    }

    public static void setExceptionPolicy(Context context, int policy) {
        put(context, "exceptionPolicy", policy);
    }

    public static void setLogTag(Context context, String level, String tag) {
        // Both strings go in one edit, so they are written together.
        prefs(context).edit().putString("logLevel", level).putString("logTag", tag).apply();
    }
}
