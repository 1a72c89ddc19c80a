/*
 * Copies a file synchronously, or copies an asset to a storage path on a new background thread and
 * reports the outcome on the main thread. getInstance returns a new object on every call, so a
 * callback serves only the copies started through that same instance. The result is posted to the
 * main thread later, so a callback set in the same main-thread step as copyAssetsToSD is already
 * in place when the result arrives.
 */
package com.zenravio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files, and assets out to storage on a thread of its own; the callback comes on the main
 * thread.
 */
public class FileUtils {
    public interface FileOperateCallback {
        void onSuccess();

        void onFailed(String error);
    }

    private final Context context;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread started the
     * copy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read on the main thread when the result is delivered, not when the copy starts.
     */
    private FileOperateCallback callback;

    private FileUtils(Context context) {
        this.context = context;
    }

    public static FileUtils getInstance(Context context) {
        return new FileUtils(context);
    }

    /**
     * Creates dst's parent directories and streams the source in 8 KB chunks; both streams are
     * closed only when the copy completes.
     */
    private static void copy(InputStream in, String dst) throws Exception {
        File file = new File(dst);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        out.close();
        in.close();
    }

    /** false when the source is missing or the copy fails. */
    public static boolean copyFile(String src, String dst) {
        try {
            copy(new FileInputStream(src), dst);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public FileUtils copyAssetsToSD(final String asset, final String dst) {
        new Thread() {
            @Override
            public void run() {
                String error = null;
                try {
                    // Any failure, including a missing asset, reaches the main thread as its
                    // message text.
                    copy(context.getAssets().open(asset), dst);
                } catch (Exception e) {
                    // String.valueOf turns a null message into the text "null", so failure is
                    // still non-null and onFailed is still chosen.
                    error = String.valueOf(e.getMessage());
                }
                final String failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no callback set, the outcome is dropped.
                        if (callback == null)
                            return;
                        if (failure == null)
                            callback.onSuccess();
                        else
                            callback.onFailed(failure);
                    }
                });
            }
        }.start();
        // Returned at once, before the copy ends, so setFileOperateCallback can be chained.
        return this;
    }

    public void setFileOperateCallback(FileOperateCallback callback) {
        this.callback = callback;
    }
}
