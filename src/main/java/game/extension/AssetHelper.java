/*
 * Reads bundled assets as UTF-8 text and caches each text by name in a concurrent map until clear
 * is called. A missing asset is never cached, so every later get tries to open it again.
 */
package game.extension;

import adapter.AdaIO;

import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's bundled assets as text, each kept after its first read.
 */
public class AssetHelper {
    /**
     * Shared across threads. Two threads that miss the same name may both read the asset; the
     * later put stores equal text.
     */
    private static final ConcurrentHashMap<String, String> texts = new ConcurrentHashMap<String, String>();

    public static boolean exists(String name) {
        try {
            // Opening and closing the asset is enough to test that it is present; nothing is read.
            AdaIO.getContext().getAssets().open(name).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The asset's text, null when there is no such asset. */
    public static String get(String name) {
        String text = texts.get(name);
        if (text == null) {
            try {
                InputStream in = AdaIO.getContext().getAssets().open(name);
                text = new String(in.readAllBytes(), "UTF-8");
                in.close();
                texts.put(name, text);
            } catch (Exception e) {
                return null;
            }
        }
        return text;
    }

    public static void clear() {
        texts.clear();
    }
}
