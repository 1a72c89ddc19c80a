/*
 * Reads and writes string values by file name and key, opening the private preferences file on
 * each call.
 */
package platform;

import android.content.Context;

/**
 * Text values in named SharedPreferences files.
 */
public class SharedPreferencesUtil {
    /** null when the key is absent. */
    public static String find(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void save(Context context, String file, String key, String value) {
        // commit writes synchronously, so the value is on disk when save returns.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
