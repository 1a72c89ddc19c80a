/*
 * The callbacks of DownLoadPatch; all of them run on okhttp's worker thread except an onFailure
 * for an unparseable URL.
 */
package com.net.retrofit;

/**
 * What a download reports while it runs.
 */
public interface DownloadListener {
    void onStart();

    void onProgress(long currentBytes, long totalBytes);

    void onFinish(String path);

    void onFailure();
}
