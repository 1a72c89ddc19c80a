/*
 * Sends HTTP GET requests through HttpURLConnection with ten-second connect and read timeouts and
 * optional extra headers. sendGet returns the body as UTF-8 text only on status 200, and turns any
 * other status or any exception into null. getNetState returns true whenever a status comes back
 * at all.
 */
package utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Plain GET requests for the data tracking and the network check.
 */
public class HttpsHandler {
    /**
     * The connection is not opened yet here, so request properties can still be added. This is why
     * sendGet can set sign after this call but before getResponseCode.
     */
    private static HttpURLConnection open(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        if (headers != null)
            for (Map.Entry<String, String> e : headers.entrySet())
                conn.setRequestProperty(e.getKey(), e.getValue());
        return conn;
    }

    /** The body of a 200 answer, or null; sign goes in the "sign" header. */
    public static String sendGet(String url, Map<String, String> headers, String sign) {
        try {
            HttpURLConnection conn = open(url, headers);
            if (sign != null)
                conn.setRequestProperty("sign", sign);
            // getResponseCode sends the request. Any status other than 200, including redirects
            // that were not followed, returns null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies 4096-byte chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
            in.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the url answers at all. */
    public static boolean getNetState(String url, Map<String, String> headers) {
        try {
            HttpURLConnection conn = open(url, headers);
            // Any status, even 404 or 500, counts as an answer. Only an exception, such as a
            // timeout or a refused connection, gives false.
            conn.getResponseCode();
            conn.disconnect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
