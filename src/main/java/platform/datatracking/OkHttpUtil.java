/*
 * Wraps OkHttp for GET and POST calls that return a response body as a string, return a
 * body-plus-headers pair, or pass the body to an IOkHttpClientCallBack. Most methods share one
 * lazily built OkHttpClient from getInstance, and whichever call builds it first fixes its
 * timeouts. The HTTPS methods instead build a new client on each call, with a TLS socket factory
 * from createSSLSocketFactory. Map parameters become key=value text through concatParams, or a
 * FormBody in the form methods. The String-returning enqueue variants block the caller on a new
 * zero-permit Semaphore that the callback releases, so they behave synchronously while OkHttp runs
 * the call on its own threads.
 */
package platform.datatracking;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.JSONObject;

public class OkHttpUtil {

    /**
     * Default timeout in milliseconds. getInstance substitutes it for a timeOut of exactly 3000,
     * and createHttpGet overwrites it with its timeout argument before building the call, so the
     * new value persists for later callers.
     */
    static int connectTimeOut = 5000;

    /**
     * 读取数据Timeout时长
     */
    static int readTimeout = 5000;

    /**
     * 写入数据Timeout时长
     */
    static int writeTimeout = 5000;

    /**
     * 避免重复创建okHttp对象
     */
    private static volatile OkHttpClient okHttpClient;

    /**
     * 信号量, 保证同步
     */
    private static volatile Semaphore semaphore;

    /**
     * MEDIA_TYPE_JSON字符串
     */
    private static String MEDIA_TYPE_JSON = "application/x-www-form-urlencoded; charset=utf-8";

    /**
     * @return 当前类名
     */
    public static String getCurrentClassName() {
        // Used as the prefix of the log lines written by the failure callbacks.
        return OkHttpUtil.class.getName();
    }

    /**
     * 根据请求方法创建okHttpClient对象 变成单例（保证同步，不出现多个okHttpCient对象）
     * 
     * @param timeOut 超时时间
     * @return 网络通信访问类
     */
    public static OkHttpClient getInstance(int timeOut) {
        // Only a timeOut of exactly 3000 is swapped for the current connectTimeOut; any other
        // value goes to the builder unchanged, and only if this call is the one that creates the
        // client.
        if (TextUtils.isEmpty(String.valueOf(timeOut)) || timeOut == 3000) {
            timeOut = connectTimeOut;
        }
        // Double-checked locking on the volatile field: the outer check skips the lock once the
        // client exists, and the inner one stops two threads that both saw null from building two
        // clients. Later calls get the same client whatever they pass, e.g. getInstance(8000)
        // after getInstance(2000) still returns a client with 2000 ms timeouts.
        if (okHttpClient == null) {
            synchronized (OkHttpUtil.class) {
                if (okHttpClient == null) {
                    // 设置链接、读取、写入数据超市时长
                    OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
                    // Connect, read and write timeouts all get the same value, in milliseconds.
                    okHttpClient = builder.
                            connectTimeout(timeOut, TimeUnit.MILLISECONDS).
                            readTimeout(timeOut, TimeUnit.MILLISECONDS).
                            writeTimeout(timeOut, TimeUnit.MILLISECONDS).
                            build();
                }
            }
        }
        return okHttpClient;
    }

    /**
     * 锁，保证主体步骤代码同步
     * 
     * @return 信号量
     */
    public static Semaphore getSemaphoreInstance() {
        // Every call takes the class lock, the same one getInstance uses, so concurrent first
        // callers all receive one shared instance.
        synchronized (OkHttpUtil.class) {
            if (semaphore == null) {
                // The semaphore starts with zero permits, so acquire() blocks until some callback
                // calls release(). The blocking methods each make their own, so one call's
                // answer can't wake another.
                semaphore = new Semaphore(0);
            }
        }
        return semaphore;
    }

    /**
     * 创建请求体body对象
     * 
     * @param mediaType 请求类型
     * @param paramMap 用key=value拼接的参数集合
     * @return 请求body
     */
    private static RequestBody createRequestBody(String mediaType, Map<String, Object> paramMap) {
        // The body text is always the concatParams output, so even with a JSON media type the body
        // is key=value pairs joined by &, not a JSON document.
        return RequestBody.create(MediaType.parse(mediaType), concatParams(paramMap).toString());
    }

    /**
     * 拼接字符串
     * 
     * @param params 参数集合
     * @return 格式化后的参数对象
     */
    private static StringBuilder concatParams(Map<String, Object> params) {
        StringBuilder urlParams = new StringBuilder("");
        if (isNotEmptyMap(params)) {
            Set<String> set = params.keySet();
            int i = 0;
            for (String key : set) {
                Object value = params.get(key);
                // Pairs are joined as key=value with "&" between them, in the map's keySet
                // iteration order. For example {a=1, b=x} gives "a=1&b=x". Values are URL-encoded,
                // and a null value becomes "null". A null or empty map gives "".
                String link = (i == 0) ? "" : "&";
                urlParams.append(link);
                // URLEncoder.encode without a charset uses the platform default encoding. Keys are
                // appended without encoding.
                urlParams.append(key + "=" + URLEncoder.encode(String.valueOf(value)));
                i++;
            }
        }
        return urlParams;

    }

    /**
     * 创建okHttp的get方法请求
     */
    public static String createHttpGet(String url, Map<String, Object> params, int timeout) {
        // Writes the shared static, so the value stays for later calls; it reaches the client only
        // if the getInstance inside createCall is the call that builds it.
        connectTimeOut = timeout;
        Response execute = null;
        try {
            // execute() blocks the calling thread until a response or an IOException. Non-2xx
            // responses and IOExceptions both end at the empty-string return.
            execute = createCall(url, params).execute();
            if (execute != null && execute.isSuccessful()) {
                if (isNotEmpty(execute.body())) {
                    // The result keeps convertToString's trailing \r per line, so a body with
                    // lines a and b comes back as "a\rb\r".
                    return convertToString(execute.body().byteStream());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 创建okHttp的get方法异步请求
     * 
     * @return 请求结果
     */
    public static String createAsycHttpGet(String url, Map<String, Object> params, final String contentType) {

        final StringBuilder buffer = new StringBuilder("");
        final Semaphore semaphore = new Semaphore(0);
        Call call = createCall(url, params);
        try {
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    String insertLog = getCurrentClassName() + "#createHttpGet,请求异常，异常信息为:" + e.getMessage();
                    LogUtil.info("Sdk", "@see " + insertLog);
                    // Released on failure as well; otherwise acquire below would wait forever and
                    // the caller would hang.
                    semaphore.release();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response != null && response.isSuccessful()) {
                        // string() reads the whole body and closes it. The buffer is written on an
                        // OkHttp thread and read by the caller after acquire returns, and the
                        // semaphore release/acquire pair orders that write before the read.
                        String value = response.body().string();
                        buffer.append(value);
                    }
                    // Released for every response, successful or not, so a non-2xx answer yields
                    // an empty string.
                    semaphore.release();
                }
            });

            // This blocks the calling thread until the call ends; a failure leaves the buffer
            // empty.
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // If the wait is interrupted, this returns whatever the buffer holds at that moment while
        // the call keeps running.
        return buffer.toString();
    }

    /**
     * 创建okHttp的get方法异步请求(callBack)
     */
    public static void createAsycHttpGet(String url, Map<String, Object> params, final String contentType, final IOkHttpClientCallBack okHttpClientCall) {
        // Returns at once; the callback fires later on an OkHttp thread, not the caller's.
        Call call = createCall(url, params);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Failure is only logged and okHttpClientCall is not told, so a caller waiting on
                // it gets no signal.
                String insertLog = getCurrentClassName() + "#createHttpGet,请求异常，异常信息为:" + e.getMessage();
                LogUtil.info("Sdk", "@see " + insertLog);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null && response.isSuccessful()) {
                    String value = response.body().string();
                    // Called only for a 2xx response; non-2xx responses are dropped without a log
                    // line.
                    okHttpClientCall.onSuccessful(value);
                }
            }
        });
    }

    private static Call createCall(String url, Map<String, Object> params) {
        StringBuilder buffer = concatParams(params);
        // The query is always added after "?": url u with {a=1, b=2} gives "u?a=1&b=2", and an
        // empty or null map gives "u?".
        url = String.format("%s?%s", url, buffer.toString());
        Request request = new Request.Builder().url(url).build();
        // Takes connectTimeOut, which only matters if this call creates the shared client.
        Call call = getInstance(connectTimeOut).newCall(request);
        return call;
    }

    /**
     * 创建okHttp的post方法请求
     * 
     * @param mediaType "application/x-www-form-urlencoded; charset=utf-8"||"application/json; charset=utf-8"
     * @return 请求结果
     */
    public static String[] createHttpPost(String url, Map<String, Object> params, final String mediaType, int timeout) {
        Response execute = null;
        RequestBody requestBody = createRequestBody(mediaType, params);
        Request request = new Request.Builder().url(url).post(requestBody).build();
        try {
            // Blocking call on the caller's thread using the shared client; timeout only counts if
            // this call creates it.
            execute = getInstance(timeout).newCall(request).execute();
            if (execute != null && execute.isSuccessful()) {
                if (isNotEmpty(execute) && execute.isSuccessful()) {
                    if (isNotEmpty(execute.body())) {
                        try {
                            Headers headers = execute.headers();
                            JSONObject heads = new JSONObject();
                            // Copies each response header into a JSON object; a repeated header
                            // name keeps only its last value, because put replaces the earlier
                            // one.
                            for (int i = 0; i < headers.size(); i++) {
                                String key = headers.name(i);
                                String header = headers.value(i);
                                heads.put(key, header);
                            }
                            // convertToString ends each line with \r, and these replaces strip
                            // that together with tabs and newlines, so lines are joined with
                            // nothing between: a body of lines a and b becomes "ab".
                            String result = convertToString(execute.body().byteStream()).
                                    replace("\t", "").replace("\r", "").replace("\n", "");
                            // Index 0 holds the flattened body and index 1 the header JSON text;
                            // every other path returns null.
                            String[] returnStr = new String[2];
                            returnStr[0] = result;
                            returnStr[1] = heads.toString();
                            return returnStr;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }

                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 创建okHttp的post方法异步请求
     * 
     * @param mediaType "application/x-www-form-urlencoded; charset=utf-8"||"application/json; charset=utf-8"
     */
    public static String createAsycHttpPost(String url, Map<String, Object> params, String
            mediaType, int timeout) {
        final StringBuilder buffer = new StringBuilder("");
        final Semaphore semaphore = new Semaphore(0);
        try {

            RequestBody requestBody = createRequestBody(mediaType, params);
            Request request = new Request.Builder().url(url).post(requestBody).build();
            getInstance(timeout).newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    String insertLog = getCurrentClassName() + "#createHttpPost,请求异常，异常信息为:" + e.getMessage();
                    // Logged at error level, where the GET variants log at info.
                    LogUtil.error("Sdk", "@see " + insertLog);
                    semaphore.release();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The buffer is filled only when the response is 2xx and has a body; the
                    // release below runs in every case so acquire can return.
                    if (isNotEmpty(response) && response.isSuccessful()) {
                        if (isNotEmpty(response.body())) {

                            String result = response.body().string();
                            buffer.append(result);
                        }
                    }
                    semaphore.release();
                }
            });
            // This blocks until the call ends; only a successful response with a non-null body
            // fills the buffer. Any exception thrown while building the request is
            // caught, and then "" is returned.
            semaphore.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    /**
     * 创建okHttp的post方法异步请求(callBack)
     */
    public static void createAsycHttpPost(String url, Map<String, Object> params, String mediaType, final IOkHttpClientCallBack okHttpClientCall, int timeout) {
        // Returns at once; onSuccessful runs on an OkHttp thread only for a 2xx response with a
        // body, and failures are only logged.
        RequestBody requestBody = createRequestBody(mediaType, params);
        Request request = new Request.Builder().url(url).post(requestBody).build();
        // Parameter order differs from the blocking overload: the callback comes before timeout.
        getInstance(timeout).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String insertLog = getCurrentClassName() + "#createHttpPost,请求异常，异常信息为:" + e.getMessage();
                LogUtil.error("Sdk", "@see " + insertLog);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isNotEmpty(response) && response.isSuccessful()) {
                    if (isNotEmpty(response.body())) {
                        String result = response.body().string();
                        okHttpClientCall.onSuccessful(result);
                    }
                }
            }
        });
    }

    /**
     * 按行读取inputStream，每行后加"\r"，读完后关闭流
     */
    public static String convertToString(InputStream inputStream) {
        // InputStreamReader without a charset decodes with the platform default charset.
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder buffer = new StringBuilder();
        String line = "";
        try {
            // readLine drops \n, \r\n or \r line endings, and each line gets a single \r back, so
            // input "a\r\nb" yields "a\rb\r".
            while ((line = in.readLine()) != null) {
                buffer.append(line + "\r");
            }
        } catch (IOException e) {
            // A read failure keeps the lines read so far and returns them.
            e.printStackTrace();
        } finally {
            try {
                // Closing in finally closes the raw stream even after a read error, which also
                // ends the response body it came from.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buffer.toString();
    }

    /**
     * 将inputStream转为字节输出流，再转为String字符串
     * 
     * @param is 输入流
     * @return 转换成String对象
     * @throws IOException 输入流读取异常
     */
    public static String convertStr(InputStream is) throws IOException {
        // Reads one byte at a time until -1; ByteArrayOutputStream.toString decodes with the
        // platform default charset. The stream is left open for the caller to close.
        OutputStream fillStream = new ByteArrayOutputStream();
        int read = 0;
        while ((read = is.read()) != -1) {
            fillStream.write(read);
        }
        return fillStream.toString();
    }

    /**
     * 封装Map或集合是否为空（isNotEmpty）
     * 
     * @param map Map集合
     * @return Map不为null且不为空时返回true
     */
    private static boolean isNotEmptyMap(Map<String, Object> map) {
        // Null and empty maps both count as empty, so concatParams returns "" for either.
        return map != null && map.size() != 0;
    }

    /**
     * 封装指定对象是否为空(isNotEmpty)
     * 
     * @param obj 对象
     * @return obj对象是否为空
     */
    private static boolean isNotEmpty(Object obj) {
        return obj != null;
    }

    public interface IOkHttpClientCallBack {
        /**
         * Receives the raw body text of a successful response; the callback methods in this class
         * skip it on failure.
         */
        void onSuccessful(String result);     // 接口,回调函数
    }

    /**
     * post方式请求表单
     */
    public static String createPostByAsynWithForm(String url, Map<String, Object> params, int timeout) {
        final StringBuilder buffer = new StringBuilder("");
        final Semaphore semaphore = new Semaphore(0);
        try {
            FormBody.Builder builder = new FormBody.Builder();
            // params must be non-null and every value non-null: toString() on a null throws
            // NullPointerException, which escapes to the caller because only InterruptedException
            // is caught.
            Set<String> keySet = params.keySet();
            for (String key : keySet) {
                // FormBody.Builder form-encodes each name and value itself, so values are added as
                // plain toString() text.
                builder.add(key, params.get(key).toString());
            }
            FormBody requestBody = builder.build();

            // Logs the url and the body object before the request is sent.
            LogUtil.info("Sdk", "@see" + getCurrentClassName() + "请求url" + url + ",请求参数:" + requestBody);

            Request request = new Request.Builder().url(url).post(requestBody).build();
            getInstance(timeout).newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    String insertLog = getCurrentClassName() + "#createPostByAsynWithForm,请求异常，异常信息为:" + e.getMessage();
                    LogUtil.error("Sdk", "@see " + insertLog);
                    semaphore.release();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response != null && response.isSuccessful()) {
                        String value = response.body().string();
                        buffer.append(value);
                    }
                    // Released for every response, so a non-2xx answer returns "".
                    semaphore.release();
                }
            });
            // This blocks until the call ends; only a successful response fills the buffer.
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    public static void createPostByAsynWithForm(String url, Map<String, Object> params, final IOkHttpClientCallBack okHttpClientCall, int timeout) {
        FormBody.Builder builder = new FormBody.Builder();
        // Same rule as the blocking form method: a null map or null value throws
        // NullPointerException here, before any request is sent.
        Set<String> keySet = params.keySet();
        for (String key : keySet) {
            builder.add(key, params.get(key).toString());
        }
        FormBody requestBody = builder.build();
        LogUtil.info("Sdk", "@see" + getCurrentClassName() + "请求url" + url + ",请求参数:" + requestBody);
        Request request = new Request.Builder().url(url).post(requestBody).build();
        getInstance(timeout).newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                String insertLog = getCurrentClassName() + "#createPostByAsynWithForm,请求异常，异常信息为:" + e.getMessage();
                LogUtil.error("Sdk", "@see " + insertLog);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null && response.isSuccessful()) {
                    String value = response.body().string();
                    // Called only for a 2xx response; failures are only logged and non-2xx
                    // responses are dropped.
                    okHttpClientCall.onSuccessful(value);
                }
            }
        });
    }

    /**
     * https访问
     */
    public static String createHttpsPost(String url, Map<String, Object> params, String mediaType) {
        final StringBuilder buffer = new StringBuilder("");
        final Semaphore semaphore = new Semaphore(0);
        // A new client per call rather than the shared one, so getInstance's timeouts don't apply
        // and OkHttp's default timeouts do.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .sslSocketFactory(createSSLSocketFactory())
                .hostnameVerifier(new TrustAllHostnameVerifier()).build();
        // Body is the concatParams text under the given media type.
        RequestBody requestBody = createRequestBody(mediaType, params);
        Request request = new Request.Builder().url(url).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure only the semaphore is released, with no log, so the method returns
                // "".
                semaphore.release();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Unlike the shared-client methods, the body is appended without checking
                // isSuccessful, so an error response's text comes back as the result.
                String value = response.body().string();
                buffer.append(value);
                semaphore.release();
            }
        });
        try {
            // Waits for this call's callback; an interrupt returns whatever is buffered so far.
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    /**
     * Sends content as is under the form-urlencoded type held in MEDIA_TYPE_JSON; the flow
     * otherwise matches the map overload, including returning non-2xx bodies.
     */
    public static String createHttpsPost(String url, String content) {
        final StringBuilder buffer = new StringBuilder("");
        final Semaphore semaphore = new Semaphore(0);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .sslSocketFactory(createSSLSocketFactory())
                .hostnameVerifier(new TrustAllHostnameVerifier()).build();
        RequestBody requestBody = RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON), content);
        Request request = new Request.Builder().url(url).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                semaphore.release();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String value = response.body().string();
                buffer.append(value);
                semaphore.release();
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    /**
     * Sends stringBuild under an application/json type; the rest follows the other HTTPS posts,
     * returning any response body and "" on failure.
     */
    public static String createHttpsPostByjson(String url, String stringBuild, String header) {
        final StringBuilder buffer = new StringBuilder("");
        final Semaphore semaphore = new Semaphore(0);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .sslSocketFactory(createSSLSocketFactory())
                .hostnameVerifier(new TrustAllHostnameVerifier()).build();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), stringBuild);
        Request request = new Request.Builder().url(url).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                semaphore.release();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String value = response.body().string();
                buffer.append(value);
                semaphore.release();
            }

        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    /**
     * Checks the hostname against the certificate, as OkHttp does by default
     */
    private static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
        }
    }

    /**
     * @return 使用系统默认证书校验的SSLSocketFactory，创建失败时为null
     */
    private static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Passing null for both the key and trust manager arrays is what makes SSLContext use
            // the installed default managers; an exception leaves the factory null.
            sc.init(null, null, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }
        return ssfFactory;
    }

    public static String[] createHttpGet(String url, String mediaType, int timeout, Map<String, String> headerInfo) {

        Response execute = null;
        Request request = null;
        try {
            // A plain GET is built first and kept when no headers are given.
            request = new Request.Builder().url(url).build();
            // With at least one header, the request is rebuilt on a new builder carrying the same
            // url plus every header, in the map's iteration order.
            if (headerInfo != null && headerInfo.size() > 0) {
                Request.Builder headerBuilder = new Request.Builder();
                List<String> keyMaps = new ArrayList<String>(headerInfo.keySet());
                for (int i = 0; i < headerInfo.keySet().size(); i++) {
                    String key = keyMaps.get(i);
                    headerBuilder.addHeader(key, headerInfo.get(key));
                }
                headerBuilder.url(url);
                request = headerBuilder.build();
            }
            // Blocking call with the shared client; timeout only counts if this call creates it.
            execute = getInstance(timeout).newCall(request).execute();
            // Returns {flattened body, header JSON} for a 2xx response with a body, built the same
            // way as in createHttpPost; anything else gives null.
            if (execute != null && execute.isSuccessful() && isNotEmpty(execute.body())) {
                try {
                    Headers headers = execute.headers();
                    JSONObject heads = new JSONObject();
                    for (int i = 0; i < headers.size(); i++) {
                        String key = headers.name(i);
                        String header = headers.value(i);
                        heads.put(key, header);
                    }
                    String result = convertToString(execute.body().byteStream()).
                            replace("\t", "").replace("\r", "").replace("\n", "");
                    String[] returnStr = new String[2];
                    returnStr[0] = result;
                    returnStr[1] = heads.toString();
                    return returnStr;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String[] createHttpPost(String url, String jsonStr, int timeout, Map<String, String> headerInfo) {
        Response execute = null;
        try {
            // jsonStr is sent as is under the form-urlencoded type held in MEDIA_TYPE_JSON, not as
            // application/json.
            RequestBody requestBody = RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON), jsonStr);
            Request request = new Request.Builder().url(url).post(requestBody).build();
            // Any non-null headerInfo, even an empty one, rebuilds the request on a new builder.
            // That builder defaults to GET, which is why post(requestBody) is set again.
            if (headerInfo != null) {
                Request.Builder headerBuilder = new Request.Builder();
                List<String> keyMaps = new ArrayList<String>(headerInfo.keySet());
                for (int i = 0; i < headerInfo.keySet().size(); i++) {
                    String key = keyMaps.get(i);
                    headerBuilder.addHeader(key, headerInfo.get(key));
                }
                headerBuilder.url(url);
                headerBuilder.post(requestBody);
                request = headerBuilder.build();
            }
            execute = getInstance(timeout).newCall(request).execute();
            if (execute != null && execute.isSuccessful()) {
                if (isNotEmpty(execute) && execute.isSuccessful()) {
                    if (isNotEmpty(execute.body())) {
                        try {
                            Headers headers = execute.headers();
                            JSONObject heads = new JSONObject();
                            for (int i = 0; i < headers.size(); i++) {
                                String key = headers.name(i);
                                String header = headers.value(i);
                                heads.put(key, header);
                            }
                            String result = convertToString(execute.body().byteStream()).
                                    replace("\t", "").replace("\r", "").replace("\n", "");
                            String[] returnStr = new String[2];
                            returnStr[0] = result;
                            returnStr[1] = heads.toString();
                            return returnStr;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }

                    }
                }
            }
            // Reached for a non-2xx response or a 2xx response with no body: logs the status code
            // and message, then returns null.
            LogUtil.info("SdkInvoker", "------------" + execute.code() + " msg:" + execute.message());

        } catch (IOException e) {
            // Only IOException is caught here; exceptions while reading headers or the body are
            // handled by the inner catch, which returns null.
            e.printStackTrace();
        }
        return null;

    }
}
