/*
 * Sends HTTP GET, JSON POST and form POST requests, each on a newly started Thread, and reports
 * the outcome through a Callback on the main looper. A public method such as get, post or postForm
 * builds a worker thread that holds the Callback. The thread's run opens an HttpURLConnection and
 * treats only status 200 as success. It reads the body as UTF-8, posts onSuccess or onError, and
 * then always posts onFinish, all through the shared mainHandler. Both POST paths also add signing
 * headers: a fresh millisecond timestamp, a nonce from generateSign, client fields from
 * ClientInfo, and a token from buildToken when one can be built.
 */
package app.net;

import app.prefs.ClientInfo;
import app.prefs.Encryptor;
import app.prefs.Md5Util;
import app.prefs.TokenStore;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.vantop.loginsdk.login.UrsSdk;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * http请求工具类
 */
public class HttpClientUtils {

    /**
     * Lazily created by getInstance; volatile so that the double-checked lock hands other threads
     * a fully constructed object.
     */
    public static volatile HttpClientUtils instance;
    /**
     * timestamp and nonce are set once, in the static block, when the class loads; the POST
     * threads compute their own per-request values in locals of the same names.
     */
    public static String timestamp;
    public static String nonce;
    /**
     * Bound to the main looper, so every Runnable the worker threads post, and therefore every
     * Callback method, runs on the main thread in the order it was posted.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final String TAG = "HttpClientUtils";

    static {
        timestamp = System.currentTimeMillis() + "";
        nonce = generateSign(timestamp);//加签名
    }

    /**
     * Double-checked locking: the unlocked check skips the lock once the instance exists, and the
     * second check inside the lock keeps two racing threads from each creating one.
     */
    public static HttpClientUtils getInstance() {
        if (instance == null) {
            synchronized (HttpClientUtils.class) {
                if (instance == null) {
                    instance = new HttpClientUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 将二进制流洗成字符串
     *
     * @param inputStream 二进制
     * @return 字符串
     * @throws IOException 异常
     */
    public static String readStream(InputStream inputStream) {
        // Reads to the end of the stream in 1024-byte chunks and decodes all bytes at once as
        // UTF-8, so a multi-byte character split across chunks still decodes correctly; the stream
        // itself is not closed here, and any failure is rethrown unchanged.
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = inputStream.read(buffer)) != -1) {
                bout.write(buffer, 0, len);
            }
            bout.flush();
            bout.close();
            return new String(bout.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            // sneakyThrow always throws; writing throw here only tells the compiler that the
            // method cannot fall through, and it lets a checked IOException leave a method that
            // declares none.
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns Md5Util.md5 of the timestamp followed by a random number from randomNumber(0, 1000);
     * for example, timestamp "1000" with random 42 hashes the text "100042". An empty string is
     * returned when Md5Util gives null.
     */
    public static String generateSign(String timestamp) {
        String sign = "";
        String key = timestamp + randomNumber(0, 1000);
        sign = Md5Util.md5(key, "UTF-8");
        if (sign == null)
            sign = "";
        return sign;
    }

    /**
     * 获取从start到end的随机数
     */
    public static String randomNumber(int start, int end) {
        // Takes nextInt(end), reduces it modulo end - start + 1 and adds start; if nextInt(end)
        // yields 0 to end - 1, as java.util.Random does, then start 0 and end 1000 give 0 to 999,
        // because the modulo 1001 never changes the draw.
        return String.valueOf(UrsSdk.getRandom().nextInt(end) % (end - start + 1) + start);
    }

    /**
     * 用timestamp+nonce的md5前16位加密本地token，得到请求头中的token
     */
    public static String buildToken(String timestamp, String nonce) {
        // Both POST threads pass the same timestamp and nonce that they send as headers, so the
        // encryption key here is derived from exactly the header values of that request.
        String key = timestamp + nonce;
        Log.i("CommonParamsInterceptor", "head  key= " + key);
        String md5Key = Md5Util.md5(key, "UTF-8");
        Log.i("CommonParamsInterceptor", "head  md5Key= " + md5Key);
        String nativeToken = TokenStore.getToken();
        String token = "";
        // Yields an empty string, which makes the callers leave out the token header, when no
        // token is stored, when the hash is empty or shorter than 16 characters, or when
        // encryption returns null.
        if (!TextUtils.isEmpty(nativeToken) && !TextUtils.isEmpty(md5Key) && md5Key.length() >= 16) {
            String encryptKey = md5Key.substring(0, 16);
            Log.i("CommonParamsInterceptor", "head  substring= " + encryptKey);
            String encryptedToken = Encryptor.getInstance().encrypt(nativeToken, encryptKey);
            if (encryptedToken != null)
                token = encryptedToken;
        }
        return token;
    }

    /**
     * Gives the worker threads and their nested Runnables one shared Handler on the main looper.
     */
    public static Handler getHandler() {
        return mainHandler;
    }

    /**
     * 访问结果回调接口
     */
    public interface Callback {
        /**
         * Each request calls exactly one of onSuccess or onError and then onFinish, all on the
         * main thread; onError also receives the status-code exception thrown for non-200
         * responses.
         */
        void onSuccess(String data);

        void onError(Exception e);

        void onFinish();
    }


    /**
     * get访问
     *
     * @param params   map格式的参数
     * @param url      连接
     * @param callback 回调接口实例
     */
    public void get(Map<String, String> params, String url, Callback callback) {
        // Returns at once; the request runs on a new GetThread and the result reaches callback
        // later, and each call starts a separate thread.
        GetThread getThread = new GetThread(this, url, params, callback);
        getThread.start();
    }

    /**
     * Keeps the request inputs in final fields so that the posted Runnables can reach callback
     * through their parent reference after run has moved on.
     */
    public static class GetThread extends Thread {

        final HttpClientUtils outer;
        final String url;
        final Map params;
        final Callback callback;

        public GetThread(HttpClientUtils outer, String url, Map params, Callback callback) {
            this.outer = outer;
            this.url = url;
            this.params = params;
            this.callback = callback;
        }

        @Override
        public void run() {
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            try {
                // Builds url?k1=v1&k2=v2 with keys and values URL-encoded as UTF-8; a null value
                // becomes the text null through string concatenation, so {q: "a b"} gives
                // url?q=a+b, and a null map throws at keySet and is reported through onError.
                StringBuilder stringBuilder = new StringBuilder(url);
                stringBuilder.append("?");
                for (Object key:params.keySet()){
                    stringBuilder.append(URLEncoder.encode(key+"", "UTF-8")+"="+URLEncoder.encode(params.get(key)+"", "UTF-8")+"&");
                }
                // Drops the trailing '&'; with an empty map the removed character is the '?', so
                // the bare url is requested.
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                URL url = new URL(stringBuilder.toString());
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(10000);
                // Only 200 counts as success; any other status, including other 2xx codes, becomes
                // an exception carrying the code, so it reaches the same onError path as I/O
                // failures.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = urlConnection.getInputStream();
                    final String res = readStream(inputStream);
                    // The response text travels inside a Runnable so that onSuccess runs on the
                    // main looper rather than on this worker thread.
                    getHandler().post(new OnGetSuccessRunnable(this, res));
                } else {
                    throw new Exception("ResponseCode:" + urlConnection.getResponseCode());
                }
            } catch (final Exception e) {
                e.printStackTrace();
                // Only Exception is caught, so an Error from readStream leaves run without
                // onError, although the finally block still posts onFinish.
                getHandler().post(new OnGetErrorRunnable(this,e));
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Posted last from finally, so onFinish always follows onSuccess or onError for
                // this request on the main thread, even when the request failed.
                getHandler().post(new OnGetFinishRunnable(this));
            }
        }


        /**
         * Carries the response text to the main thread; parent supplies the callback to invoke.
         */
        public static class OnGetSuccessRunnable implements Runnable {

            final GetThread parent;
            final String res;

            public OnGetSuccessRunnable(GetThread parent, String res) {
                this.parent = parent;
                this.res = res;
            }

            @Override
            public void run() {
                parent.callback.onSuccess(res);
            }
        }

        /**
         * Carries the failure to the main thread so that onError runs there.
         */
        public static class OnGetErrorRunnable implements Runnable {

            final GetThread parent;
            final Exception e;

            public OnGetErrorRunnable(GetThread parent, Exception e) {
                this.parent = parent;
                this.e = e;
            }

            @Override
            public void run() {
                parent.callback.onError(e);
            }
        }

        /**
         * Posted from finally, so it runs after whichever of the success or error Runnables was
         * queued.
         */
        public static class OnGetFinishRunnable implements Runnable {

            final GetThread parent;

            public OnGetFinishRunnable(GetThread parent) {
                this.parent = parent;
            }

            @Override
            public void run() {
                parent.callback.onFinish();
            }
        }

    }

    /**
     * 通过Post方式访问网络
     *
     * @param jsonData json格式的参数
     * @param url      连接
     * @param callback 回调接口实例
     */
    public void post(String jsonData, String url, Callback callback) {
        // Same threading as get: it returns immediately and jsonData is sent unchanged as the
        // request body by a new PostJsonThread.
        PostJsonThread postJsonThread = new PostJsonThread(this, url, jsonData, callback);
        postJsonThread.start();
    }

    /**
     * Sends body as an application/json POST with the signing headers and reports the result like
     * GetThread, except that failures are not printed.
     */
    public static class PostJsonThread extends Thread {

        final HttpClientUtils outer;
        final String url;
        final String body;
        final Callback callback;

        public PostJsonThread(HttpClientUtils outer, String url, String body, Callback callback) {
            this.outer = outer;
            this.url = url;
            this.body = body;
            this.callback = callback;
        }

        @Override
        public void run() {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            HttpURLConnection connection = null;
            try {
                URL urlObject = new URL(url);
                /*创建HttpURLConnection实例*/
                connection = (HttpURLConnection) urlObject.openConnection();
                /*设置请求方法为Post*/
                connection.setRequestMethod("POST");
                /*设置连接超时为10秒*/
                connection.setConnectTimeout(10000);
                /*连接有数据输出*/
                connection.setDoOutput(true);
                /*连接有数据输入*/
                connection.setDoInput(true);
                /*不使用缓存*/
                connection.setUseCaches(false);
                /*设置请求头*/
                connection.setRequestProperty("Content-Type", "application/json");
                /*设置可接受字符集为utf-8*/
                connection.setRequestProperty("Accept-Charset", "utf-8");
                /*设置请求字符集为utf-8*/
                connection.setRequestProperty("Charset", "utf-8");
                /*添加请求验证参数，每个请求各取一次timestamp和nonce*/
                String timestamp = System.currentTimeMillis() + "";
                // A fresh pair for every request; the same timestamp and nonce go into the headers
                // and into buildToken, so the token key matches what is sent.
                String nonce = generateSign(timestamp);
                connection.setRequestProperty("timestamp", timestamp);
                connection.setRequestProperty("nonce", nonce);
                // os is always sent as 1; version, deviceId and userAgent are read from
                // ClientInfo.AppParams as they stand when the request starts.
                connection.setRequestProperty("os", "1");
                connection.setRequestProperty("version", ClientInfo.AppParams.version);
                connection.setRequestProperty("deviceId", ClientInfo.AppParams.deviceId);
                connection.setRequestProperty("userAgent", ClientInfo.AppParams.userAgent);
                Log.e("httpurl", "timestamp:   " + timestamp);
                Log.e("httpurl", "nonce   " + nonce);
                Log.e("httpurl", "os   1");
                Log.e("httpurl", "version   " + ClientInfo.AppParams.version);
                Log.e("httpurl", "deviceId   " + ClientInfo.AppParams.deviceId);
                Log.e("httpurl", "userAgent  " + ClientInfo.AppParams.userAgent);
                String token = buildToken(timestamp, nonce);
                // The token header is left out entirely when buildToken returns an empty string,
                // for example when no token is stored.
                if (!TextUtils.isEmpty(token)) {
                    connection.setRequestProperty("token", token);
                }

                /*连接，上面对urlConnection的配置必须要在connect之前完成*/
                connection.connect();
                /*得到输出流*/
                outputStream = connection.getOutputStream();
                /*将请求内容输出流*/
                DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
                // A null body throws NullPointerException here, before anything is written, and
                // the catch turns it into onError.
                dataOutputStream.write(body.getBytes("UTF-8"));
                /*刷新输出流*/
                dataOutputStream.flush();
                /*关闭输出流*/
                dataOutputStream.close();

                // Only 200 counts as success; the body is then read inline in 1024-byte chunks, in
                // the same way readStream does.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    /*得到输入流*/
                    inputStream = connection.getInputStream();
                    /*获得返回的结果*/
                    byte[] resultBytes = new byte[1024];
                    int length = -1;
                    ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
                    while ((length = inputStream.read(resultBytes)) != -1) {
                        resultStream.write(resultBytes, 0, length);
                    }
                    // Decodes the whole buffered body at once, so multi-byte UTF-8 characters
                    // split across reads stay intact.
                    final String res = resultStream.toString("UTF-8");
                    getHandler().post(new OnPostSuccessRunnable(this, res));
                } else {
                    throw new Exception("ResponseCode:" + connection.getResponseCode());
                }
            } catch (Exception e) {
                // Every Exception, including the status-code one thrown above, is delivered only
                // through onError, with nothing printed.
                getHandler().post(new OnPostErrorRunnable(this, e));
            } finally {
                /*关闭连接*/
                if (connection != null) {
                    connection.disconnect();
                }
                // On the normal path the output stream was already closed through
                // dataOutputStream; this close covers the case where the write failed first.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Posted last, so onFinish follows onSuccess or onError on the main thread.
                getHandler().post(new OnPostFinishRunnable(this));
            }
        }

        /**
         * Carries the JSON response text to the main thread for onSuccess.
         */
        public static class OnPostSuccessRunnable implements Runnable {

            final PostJsonThread parent;
            final String res;

            public OnPostSuccessRunnable(PostJsonThread parent, String res) {
                this.parent = parent;
                this.res = res;
            }

            @Override
            public void run() {
                parent.callback.onSuccess(res);
            }
        }

        /**
         * Carries the failure to the main thread for onError.
         */
        public static class OnPostErrorRunnable implements Runnable {

            final PostJsonThread parent;
            final Exception e;

            public OnPostErrorRunnable(PostJsonThread parent, Exception e) {
                this.parent = parent;
                this.e = e;
            }

            @Override
            public void run() {
                parent.callback.onError(e);
            }
        }

        /**
         * Queued after the success or error Runnable, so it runs last.
         */
        public static class OnPostFinishRunnable implements Runnable {

            final PostJsonThread parent;

            public OnPostFinishRunnable(PostJsonThread parent) {
                this.parent = parent;
            }

            @Override
            public void run() {
                parent.callback.onFinish();
            }
        }
    }

    /**
     * 通过Post方式访问网络
     *
     * @param params   form格式的参数
     * @param url      连接
     * @param callback 回调接口实例
     */
    public void postForm(Map<String, String> params, String url, Callback callback) {
        // Returns immediately; params are form-encoded into the body by a new PostFormThread,
        // which uses the same headers and callback order as post.
        PostFormThread postFormThread = new PostFormThread(this, params, url, callback);
        postFormThread.start();
    }

    /**
     * Same flow as PostJsonThread, but the body is built from the params map as URL-encoded form
     * data.
     */
    public static class PostFormThread extends Thread {

        final HttpClientUtils outer;
        final Map params;
        final String url;
        final Callback callback;

        public PostFormThread(HttpClientUtils outer, Map params, String url, Callback callback) {
            this.outer = outer;
            this.params = params;
            this.url = url;
            this.callback = callback;
        }

        @Override
        public void run() {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            HttpURLConnection connection = null;
            try {
                StringBuilder stringBuilder = new StringBuilder();
                /*将map返回成key＝value&key＝value形式的string，key和value按UTF-8做URL编码*/
                for(Object key :params.keySet()) {
                    // Uses the same encoding as GetThread's query string, but here the result
                    // becomes the request body; {a: "1", b: "x y"} gives a=1&b=x+y, with the pair
                    // order following map iteration.
                    stringBuilder.append(URLEncoder.encode(key+"", "UTF-8")+"="+URLEncoder.encode(params.get(key)+"", "UTF-8")+"&");
                }
                // Needed because an empty map leaves no trailing '&' to drop; the body is then
                // empty.
                if (stringBuilder.length() > 0)
                    stringBuilder.deleteCharAt(stringBuilder.length()-1);
                URL urlObject = new URL(url);
                /*创建HttpURLConnection实例*/
                connection = (HttpURLConnection) urlObject.openConnection();
                /*设置请求方法为Post*/
                connection.setRequestMethod("POST");
                /*设置连接超时为10秒*/
                connection.setConnectTimeout(10000);
                /*连接有数据输出*/
                connection.setDoOutput(true);
                /*连接有数据输入*/
                connection.setDoInput(true);
                /*不使用缓存*/
                connection.setUseCaches(false);
                /*设置请求头*/
                connection.setRequestProperty("Content-type", "text/html");
                connection.setRequestProperty("Accept-Charset", "utf-8");
                // The form content type matches the key=value&key=value body written after
                // connect.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Charset", "utf-8");
                /*添加请求验证参数，每个请求各取一次timestamp和nonce*/
                String timestamp = System.currentTimeMillis() + "";
                // A fresh timestamp and nonce per request; both feed the headers and buildToken,
                // as in PostJsonThread.
                String nonce = generateSign(timestamp);
                connection.setRequestProperty("timestamp", timestamp);
                connection.setRequestProperty("nonce", nonce);
                connection.setRequestProperty("os", "1");
                connection.setRequestProperty("version", ClientInfo.AppParams.version);
                connection.setRequestProperty("deviceId", ClientInfo.AppParams.deviceId);
                connection.setRequestProperty("userAgent", ClientInfo.AppParams.userAgent);
                Log.e("httpurl", "timestamp:   " + timestamp);
                Log.e("httpurl", "nonce   " + nonce);
                Log.e("httpurl", "os   1");
                Log.e("httpurl", "version   " + ClientInfo.AppParams.version);
                Log.e("httpurl", "deviceId   " + ClientInfo.AppParams.deviceId);
                Log.e("httpurl", "userAgent  " + ClientInfo.AppParams.userAgent);
                // The token is added only when not empty, with the same conditions as in the JSON
                // path.
                String token = buildToken(timestamp, nonce);
                if (!TextUtils.isEmpty(token)) {
                    connection.setRequestProperty("token", token);
                }
                /*连接，上面对urlConnection的配置必须要在connect之前完成*/
                connection.connect();

                /*得到输出流*/
                outputStream = connection.getOutputStream();
                /*将请求内容输出流*/
                outputStream.write(stringBuilder.toString().getBytes("UTF-8"));
                /*刷新输出流*/
                outputStream.flush();

                // Unlike the JSON path, the output stream is only flushed before reading the
                // status; it is closed in finally.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    /*得到输入流*/
                    inputStream = connection.getInputStream();
                    /*获得返回的结果*/
                    byte[] resultBytes = new byte[1024];
                    int length = -1;
                    ByteArrayOutputStream totalresult = new ByteArrayOutputStream();
                    while ((length = inputStream.read(resultBytes)) != -1) {
                        totalresult.write(resultBytes, 0, length);
                    }
                    // Whole-buffer UTF-8 decode, so characters split across 1024-byte reads are
                    // kept intact.
                    final String res = totalresult.toString("UTF-8");
                    getHandler().post(new OnFormSuccessRunnable(this, res));
                } else {
                    throw new Exception("ResponseCode:" + connection.getResponseCode());
                }
            } catch (Exception e) {
                // Failures, including non-200 status codes, reach the caller only through onError.
                getHandler().post(new OnFormErrorRunnable(this, e));
            } finally {
                /*关闭连接*/
                if (connection != null) {
                    connection.disconnect();
                }
                // Closes the output stream that was left open after the body was written, on both
                // success and failure.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Posted last from finally, so onFinish always closes out the request on the main
                // thread.
                getHandler().post(new OnFormFinishRunnable(this));
            }
        }


        /**
         * Carries the form response text to the main thread for onSuccess.
         */
        public static class OnFormSuccessRunnable implements Runnable {

            final PostFormThread parent;
            final String res;

            public OnFormSuccessRunnable(PostFormThread parent, String res) {
                this.parent = parent;
                this.res = res;
            }

            @Override
            public void run() {
                parent.callback.onSuccess(res);
            }
        }

        /**
         * Carries the failure to the main thread for onError.
         */
        public static class OnFormErrorRunnable implements Runnable {

            final PostFormThread parent;
            final Exception e;

            public OnFormErrorRunnable(PostFormThread parent, Exception e) {
                this.parent = parent;
                this.e = e;
            }

            @Override
            public void run() {
                parent.callback.onError(e);
            }
        }

        /**
         * Runs after the success or error Runnable, because both go through the same Handler.
         */
        public static class OnFormFinishRunnable implements Runnable {

            final PostFormThread parent;

            public OnFormFinishRunnable(PostFormThread parent) {
                this.parent = parent;
            }

            @Override
            public void run() {
                parent.callback.onFinish();
            }
        }
    }
    /**
     * Casts t to the type parameter T, which is inferred as an unchecked type at the call site, so
     * the compiler asks for no throws clause and t is thrown as it is; the RuntimeException return
     * type lets callers write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static
    <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
