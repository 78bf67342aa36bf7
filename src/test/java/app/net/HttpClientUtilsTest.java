/*
 * Checks the HTTP client end to end: the token and signature helpers, reading a stream, and how
 * get, post and postForm requests arrive at a local echo server. Each test starts a fresh server
 * on a free port and clears the shared login token. Requests complete asynchronously, so a
 * Recorder collects the callback events and await pumps the main looper until "finish" appears.
 * Assertions then parse the echoed request text: the method line, the echoed headers, a blank
 * line, then the body.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import app.backend.EchoServer;
import app.prefs.ClientInfo;
import app.prefs.TokenStore;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientUtilsTest {

    HttpServer server;
    String echo;

    @Before
    public void setUp() throws Exception {
        server = EchoServer.start(0);
        echo = EchoServer.base(server) + "/echo";
        // TokenStore is static and outlives each test. A token left from one test would put a
        // token header into the next, which postForm asserts is absent.
        TokenStore.setToken("");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Records what reaches the callback, in order: "success:...", "error:...", "finish". */
    static class Recorder implements HttpClientUtils.Callback {
        final List<String> events = new ArrayList<>();

        public void onSuccess(String data) { events.add("success:" + data); }

        public void onError(Exception e) { events.add("error:" + e.getMessage()); }

        public void onFinish() { events.add("finish"); }

        List<String> await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            // Stops at "finish" or after 10 s and returns whatever was recorded. A callback that
            // never arrives therefore fails on the assertions instead of hanging the run.
            while (!events.contains("finish") && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return events;
        }
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException.
     * LinkedHashMap keeps insertion order, so params("a", "1", "q", "x") always yields a before q
     * in the query string.
     */
    static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    static String header(String echo, String name) {
        // The name is used as a regex without escaping. The leading "\n" skips the method line,
        // and find returns the first header line, for example "1700000000000" from "\ntimestamp:
        // 1700000000000\n", or null if there is none.
        Matcher matcher = Pattern.compile("\n" + name + ": (.*)\n").matcher(echo);
        return matcher.find() ? matcher.group(1) : null;
    }

    static String longChinese() {
        StringBuilder text = new StringBuilder();
        // Each of the 1000 characters takes three UTF-8 bytes, giving 3000 bytes. Since 1024 is
        // not a multiple of 3, a 1024-byte read buffer would split a character at a chunk
        // boundary.
        for (int i = 0; i < 500; i++) {
            text.append("张三");
        }
        return text.toString();
    }

    @Test
    public void buildTokenEncryptsStoredTokenUnderMd5OfTimestampAndNonce() throws Exception {
        // setUp cleared the token, so no encryption happens and the result is empty.
        assertEquals("", HttpClientUtils.buildToken("1700000000000", "abc"));

        TokenStore.setToken("login-token");
        String token = HttpClientUtils.buildToken("1700000000000", "abc");
        StringBuilder md5 = new StringBuilder();
        // Rebuilds the key: take the MD5 hex of timestamp plus nonce ("1700000000000abc"), then
        // use its first 16 characters as 16 UTF-8 bytes, an AES-128 key. Decrypting back to
        // "login-token" proves both the key and the cipher mode.
        for (byte b : MessageDigest.getInstance("MD5").digest("1700000000000abc".getBytes(StandardCharsets.UTF_8))) {
            md5.append(String.format("%02x", b));
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"));
        assertEquals("login-token", new String(cipher.doFinal(Base64.decode(token, Base64.DEFAULT)), StandardCharsets.UTF_8));
    }

    @Test
    public void generateSignGives32HexDigits() {
        // Only the format is checked; the value depends on more than the timestamp and is not
        // pinned.
        assertTrue(HttpClientUtils.generateSign("1700000000000").matches("[0-9a-f]{32}"));
    }

    @Test
    public void readStreamKeepsUtf8TextLongerThanItsBuffer() {
        byte[] bytes = longChinese().getBytes(StandardCharsets.UTF_8);
        assertTrue(bytes.length > 1024);
        assertEquals(longChinese(), HttpClientUtils.readStream(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void getSendsParamsAsQueryAndDeliversBody() throws Exception {
        Recorder recorder = new Recorder();
        HttpClientUtils.getInstance().get(params("a", "1", "q", "a b&c=张三"), echo, recorder);
        List<String> events = recorder.await();
        assertEquals(2, events.size());
        // The query keeps map order. The space becomes "+", "&" and "=" become %26 and %3D, and
        // the non-ASCII text becomes percent-encoded UTF-8 bytes.
        assertTrue(events.get(0), events.get(0).startsWith("success:GET /echo?a=1&q=a+b%26c%3D%E5%BC%A0%E4%B8%89\n"));
        assertEquals("finish", events.get(1));
    }

    @Test
    public void postSendsJsonBodyAndFreshSigningHeaders() throws Exception {
        ClientInfo.AppParams.version = "1.2.3";
        ClientInfo.AppParams.deviceId = "device-1";
        ClientInfo.AppParams.userAgent = "agent-1";
        HttpClientUtils.getInstance();
        // The 5 ms pause after creating the instance means a timestamp fixed at creation would
        // fall before "before". This proves the header is taken per request.
        Thread.sleep(5);
        long before = System.currentTimeMillis();
        String json = "{\"name\":\"" + longChinese() + "\"}";
        Recorder recorder = new Recorder();
        HttpClientUtils.getInstance().post(json, echo, recorder);
        String data = recorder.await().get(0);
        assertTrue(data, data.startsWith("success:POST /echo\n"));
        // The echo puts the body after a blank line, so 3000 bytes of Chinese must arrive
        // unchanged as UTF-8.
        assertTrue(data, data.endsWith("\n\n" + json));
        assertTrue(data, Long.parseLong(header(data, "timestamp")) >= before);
        assertTrue(data, header(data, "nonce").matches("[0-9a-f]{32}"));
        // Headers are echoed in the server's fixed order, not the order they were sent. Because
        // userAgent is followed directly by Content-Type, this also proves no token header was
        // sent while the token was empty.
        assertTrue(data, data.contains("\nos: 1\nversion: 1.2.3\ndeviceId: device-1\nuserAgent: agent-1\nContent-Type: application/json\n"));

        TokenStore.setToken("login-token");
        recorder = new Recorder();
        HttpClientUtils.getInstance().post("{}", echo, recorder);
        data = recorder.await().get(0);
        // Recomputing the token from the echoed timestamp and nonce ties the token header to that
        // request's own pair.
        assertEquals(data, HttpClientUtils.buildToken(header(data, "timestamp"), header(data, "nonce")), header(data, "token"));
    }

    @Test
    public void postFormSendsFieldsUrlEncodedForm() throws Exception {
        Recorder recorder = new Recorder();
        HttpClientUtils.getInstance().postForm(params("user", "tom", "note", "a b&c=" + longChinese()), echo, recorder);
        String data = recorder.await().get(0);
        assertTrue(data, data.startsWith("success:POST /echo\n"));
        assertTrue(data, data.contains("Content-Type: application/x-www-form-urlencoded\n"));
        assertFalse(data, data.contains("token:"));
        // The server splits form fields on "&" and "=" and decodes each value. The note arriving
        // whole therefore shows the client encoded those characters.
        assertTrue(data, data.endsWith("\n\nuser=tom\nnote=a b&c=" + longChinese() + "\n"));
    }

    @Test
    public void errorAnswerReachesOnErrorThenOnFinish() throws Exception {
        Recorder recorder = new Recorder();
        HttpClientUtils.getInstance().get(params("a", "1"), EchoServer.base(server) + "/missing", recorder);
        // /missing has no handler, so the server's 404 produces only an error event, with no
        // success event, followed by finish.
        assertEquals(List.of("error:ResponseCode:404", "finish"), recorder.await());
    }
}
