/*
 * Runs HTTP GET or POST requests on the AdaTask worker pool and reports the result through a
 * callback. Each request is a Downloader queued with AdaTask.appendTask. Its run builds the URL,
 * connects through the first system proxy that has an address, checks the response, reads exactly
 * the announced Content-Length and then calls onProgress, onSuccess or onFail. An AdaHTTP instance
 * is its own callback, so a caller can poll getState, getRSize, getCSize and getContent while the
 * worker updates them. The static httpDownload and httpNotify queue one-off requests without
 * keeping an instance.
 */
package adapter;

import core.HttpCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.List;

public final class AdaHTTP implements HttpCallback {
    /**
     * Every state but success is negative, so state >= 0 means a finished download.
     */
    public static final int State_Prepare = -3;
    public static final int State_Progress = -2;
    public static final int State_Fail = -1;
    public static final int State_Success = 0;

    /**
     * Ignores every event; httpNotify uses it when nobody reads the response.
     */
    private static class EmptyCallback implements HttpCallback {
        public void onProgress(int rs, int cs) {
        }

        public void onSuccess(byte[] data) {
        }

        public void onFail() {
        }
    }

    /**
     * Volatile because the worker writes it while another thread polls getState. onSuccess assigns
     * content before this field, so a reader that sees State_Success also sees the content.
     */
    private volatile int state = State_Prepare;
    private byte[] content;
    private Downloader downloader;
    private int rSize;
    private int cSize;

    private static class Downloader implements Runnable {
        private String args;
        private byte[] data;
        private String httpURL;
        private HttpCallback cb;
        private boolean post;
        private Proxy proxy;
        /**
         * Kept as fields so close can tear down the request in progress from another thread.
         */
        private HttpURLConnection connection;
        private InputStream is;

        public Downloader(String url, HttpCallback cb) {
            httpURL = url;
            this.cb = cb;

            // The proxy is chosen once, from the URL before any arguments are appended.
            proxy = AdaHTTP.detectProxy(url);
        }

        public void close() {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
                is = null;
            }
        }

        public void run() {
            // Each run starts from the URL and body it was given, so a queued request can run again.
            String httpURL = this.httpURL;
            byte[] data = this.data;
            // Arguments go into the query string for GET, and for POST when a raw body is set. A
            // POST with only args sends them as the body instead. Example: path p?a=1 with args
            // b=2 becomes p?a=1&b=2.
            if ((!post || data != null) && args != null) {
                if (httpURL.lastIndexOf("?") == -1)
                    httpURL = httpURL + "?" + args;
                else
                    httpURL = httpURL + "&" + args;
            }
            System.out.println(httpURL);

            try {
                if (proxy != null)
                    connection = (HttpURLConnection) (new URL(httpURL)).openConnection(proxy);
                else
                    connection = (HttpURLConnection) (new URL(httpURL)).openConnection();
                connection.setRequestProperty("ContentType", "multipart/form-data");
                // Identity asks for an uncompressed body, so the Content-Length checked below
                // matches the bytes read.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setUseCaches(false);
                connection.setDoInput(true);

                if (post) {
                    if (args != null || data != null) {
                        // Content-Length is the UTF-8 byte count, not the character count of args.
                        data = (data != null) ? data : args.getBytes("utf-8");
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Length", String.valueOf(data.length));
                        connection.connect();

                        OutputStream os = connection.getOutputStream();
                        os.write(data);
                        os.close();
                    } else {
                        // A POST with neither args nor data falls back to a plain GET.
                        connection.setRequestMethod("GET");
                        connection.connect();
                    }
                } else {
                    connection.setRequestMethod("GET");
                    connection.connect();
                }

                // Any status other than 200 ends in onFail through the catch below.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new RuntimeException();

                // A response without Content-Length reports -1 and fails, because the loop below
                // needs the exact size.
                int size = connection.getContentLength();
                if (size < 0)
                    throw new RuntimeException();

                cb.onProgress(0, size);

                is = connection.getInputStream();

                // The initial capacity is capped at 64 KiB and the stream grows for larger bodies.
                // A size of 0 skips the loop and succeeds with an empty array.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(size, 65536));
                byte[] chunk = new byte[8192];
                int index = 0;
                while (index < size) {
                    // Reads at most the remaining bytes, so index never passes size. For example,
                    // size 10000 reads 8192 and then 1808.
                    int read = is.read(chunk, 0, Math.min(chunk.length, size - index));
                    // stream ended before the announced length arrived
                    if (read < 0)
                        throw new RuntimeException();

                    bos.write(chunk, 0, read);
                    index += read;
                    cb.onProgress(index, size);
                }

                cb.onSuccess(bos.toByteArray());
            } catch (Exception e) {
                // Every exception, including timeouts and the RuntimeExceptions thrown above,
                // becomes one onFail with no detail.
                cb.onFail();
            } finally {
                // Runs after onSuccess or onFail, so the callback gets the data before the
                // connection is dropped.
                close();
            }
        }

        public void setRequest(String args, boolean post) {
            this.args = args;
            this.post = post;
        }

        public void setRequest(String args, byte[] data) {
            this.args = args;
            this.data = data;
            this.post = true;
        }
    }

    /**
     * Setting java.net.useSystemProxies here is process-wide. Returns the first proxy with an
     * address (DIRECT has none), or null when there is none or the URL fails to parse.
     */
    public static Proxy detectProxy(String strURL) {
        try {
            System.setProperty("java.net.useSystemProxies", "true");
            List<Proxy> proxies = ProxySelector.getDefault().select(new URI(strURL));
            for (int i = 0; i < proxies.size(); i++) {
                Proxy proxy = proxies.get(i);
                if (proxy.address() != null)
                    return proxy;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static void httpDownload(String url, HttpCallback callback) {
        Downloader rHttpDownloader = new Downloader(url, callback);
        AdaTask.appendTask(rHttpDownloader);
    }

    public static void httpNotify(String url) {
        Downloader rHttpDownloader = new Downloader(url, new EmptyCallback());
        AdaTask.appendTask(rHttpDownloader);
    }

    public void close() {
        downloader.close();
    }

    public int getCSize() {
        return cSize;
    }

    public byte[] getContent() {
        return content;
    }

    public int getRSize() {
        return rSize;
    }

    public int getState() {
        return state;
    }

    public void onFail() {
        state = State_Fail;
    }

    /**
     * Called first with rs 0 and cs set to the content length, then again after each chunk.
     */
    public void onProgress(int rs, int cs) {
        state = State_Progress;
        this.rSize = rs;
        this.cSize = cs;
    }

    public void onSuccess(byte[] data) {
        content = data;
        state = State_Success;
    }

    public AdaHTTP(String url) {
        System.out.println("Create connect httpURL=" + url);
        downloader = new Downloader(url, this);
    }

    /**
     * Each call queues the same Downloader again, so calling twice runs the request twice with the
     * latest arguments.
     */
    public void setRequest(String args, boolean post) {
        System.out.println("args=" + args + " post=" + post);
        downloader.setRequest(args, post);
        AdaTask.appendTask(downloader);
    }

    /**
     * Always a POST. With non-null data, args go into the query string and data is the body.
     */
    public void setRequest(String args, byte[] data) {
        downloader.setRequest(args, data);
        AdaTask.appendTask(downloader);
    }
}
