/*
 * Fetches a URL into a local file asynchronously with okhttp and reports start, byte progress,
 * finish or failure through a DownloadListener. The response body is streamed to disk in 8 KB
 * chunks, and a partly written file is deleted on any error. The timeouts are read from the static
 * fields on every call.
 */
package com.net.retrofit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads files with okhttp; a relative URL is taken from under the base URL, an absolute one
 * as it is. The timeouts are in seconds.
 */
public class DownLoadPatch {
    /**
     * Read each time downloadFile builds its client, so a change applies only to later downloads.
     */
    public static int ConnectTimeout = 15;
    public static int WriteTimeout = 15;
    public static int ReadTimeout = 15;

    private final String baseUrl;

    public DownLoadPatch(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Fetches url into the file savePath on okhttp's thread. */
    public void downloadFile(final String url, final String savePath, final DownloadListener listener) {
        // If baseUrl does not parse, url must be absolute by itself. Otherwise resolve follows URL
        // rules: a base ending in /dir/ and the url b.zip give .../dir/b.zip.
        HttpUrl target = HttpUrl.parse(baseUrl) == null ? HttpUrl.parse(url) : HttpUrl.parse(baseUrl).resolve(url);
        // An unparseable target fails at once on the caller's thread, before any network work.
        if (target == null) {
            listener.onFailure();
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(ConnectTimeout, TimeUnit.SECONDS)
                .writeTimeout(WriteTimeout, TimeUnit.SECONDS)
                .readTimeout(ReadTimeout, TimeUnit.SECONDS)
                .build();
        client.newCall(new Request.Builder().url(target).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, java.io.IOException e) {
                listener.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(savePath);
                try {
                    // A non-2xx status becomes an exception, so it takes the same failure path as
                    // an I/O error.
                    if (!response.isSuccessful())
                        throw new java.io.IOException("HTTP " + response.code());
                    listener.onStart();
                    // okhttp gives -1 when the server sent no length, so listeners must accept an
                    // unknown total.
                    long total = response.body().contentLength();
                    // A savePath without a parent directory throws here and ends in onFailure.
                    file.getParentFile().mkdirs();
                    InputStream in = response.body().byteStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buf = new byte[8192];
                    long done = 0;
                    for (int n; (n = in.read(buf)) > 0;) {
                        out.write(buf, 0, n);
                        done += n;
                        // Called after every chunk on okhttp's thread, with the running byte
                        // total.
                        listener.onProgress(done, total);
                    }
                    out.close();
                    in.close();
                } catch (Exception e) {
                    // Removes the partial file, so a failed download leaves nothing at savePath.
                    file.delete();
                    listener.onFailure();
                    return;
                } finally {
                    // Runs on both success and failure and releases the connection.
                    response.close();
                }
                // Reached only after a full copy; the path reported is savePath as given.
                listener.onFinish(file.getPath());
            }
        });
    }
}
