/*
 * Static helpers that scripts call for a config flag, the app's version name, device info, one
 * entry of an in-memory zip, and opening a URL in another app.
 */
package game.extension;

import adapter.AdaIO;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import common.ScriptObj;

import engine.Config;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import platform.Platform;

/**
 * The app and device facts that the scripts ask for.
 */
public class PlatformUtil {
    /** Whether the socket session outlives a restart of the game. */
    public static boolean isKeepAlive() {
        return Config.getBoolean("KeepAlive");
    }

    public static String getVersion() {
        Context context = AdaIO.getContext();
        try {
            // The version name comes from the package manager; the method returns an empty string
            // when the lookup throws.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** The device value of that key, nil when there is none. */
    public static ScriptObj query(String key) {
        // Platform.deviceInfo is read as it stands at the time of the call.
        return new ScriptObj(Platform.deviceInfo.get(key));
    }

    /** The text of the named entry of a zip, null when there is no such entry. */
    public static String extract(byte[] zip, String name) throws Exception {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        try {
            // Entries are scanned in order, and the first one with exactly that name is read to
            // its end as UTF-8.
            for (ZipEntry e; (e = in.getNextEntry()) != null;)
                if (e.getName().equals(name))
                    return new String(in.readAllBytes(), "UTF-8");
            return null;
        } finally {
            // Closed on every path, including the early return with a match.
            in.close();
        }
    }

    public static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the activity start even when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AdaIO.getContext().startActivity(intent);
    }
}
