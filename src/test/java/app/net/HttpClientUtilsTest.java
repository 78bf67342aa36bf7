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
            while (!events.contains("finish") && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return events;
        }
    }

    static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    @Test
    public void buildTokenEncryptsStoredTokenUnderMd5OfTimestampAndNonce() throws Exception {
        assertEquals("", HttpClientUtils.buildToken("1700000000000", "abc"));

        TokenStore.setToken("login-token");
        String token = HttpClientUtils.buildToken("1700000000000", "abc");
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest("1700000000000abc".getBytes(StandardCharsets.UTF_8))) {
            md5.append(String.format("%02x", b));
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"));
        assertEquals("login-token", new String(cipher.doFinal(Base64.decode(token, Base64.DEFAULT)), StandardCharsets.UTF_8));
    }

    @Test
    public void generateSignGives32HexDigits() {
        assertTrue(HttpClientUtils.generateSign("1700000000000").matches("[0-9a-f]{32}"));
    }

    @Test
    public void readStreamKeepsUtf8TextLongerThanItsBuffer() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 500; i++) {
            text.append("张三");
        }
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        assertTrue(bytes.length > 1024);
        assertEquals(text.toString(), HttpClientUtils.readStream(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void getSendsParamsAsQueryAndDeliversBody() throws Exception {
        Recorder recorder = new Recorder();
        HttpClientUtils.getInstance().get(params("a", "1", "b", "2"), echo, recorder);
        List<String> events = recorder.await();
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("success:GET /echo?a=1&b=2\n"));
        assertEquals("finish", events.get(1));
    }

    @Test
    public void postSendsJsonBodyAndSigningHeaders() throws Exception {
        ClientInfo.AppParams.version = "1.2.3";
        ClientInfo.AppParams.deviceId = "device-1";
        ClientInfo.AppParams.userAgent = "agent-1";
        Recorder recorder = new Recorder();
        HttpClientUtils.getInstance().post("{\"name\":\"张三\"}", echo, recorder);
        String data = recorder.await().get(0);
        assertTrue(data, data.startsWith("success:POST /echo\n"));
        assertTrue(data, data.endsWith("\n\n{\"name\":\"张三\"}"));
        assertTrue(data, data.contains("timestamp: " + HttpClientUtils.timestamp + "\nnonce: " + HttpClientUtils.nonce
                + "\nos: 1\nversion: 1.2.3\ndeviceId: device-1\nuserAgent: agent-1\nContent-Type: application/json\n"));

        TokenStore.setToken("login-token");
        recorder = new Recorder();
        HttpClientUtils.getInstance().post("{}", echo, recorder);
        data = recorder.await().get(0);
        assertTrue(data, data.contains("token: " + HttpClientUtils.buildToken(HttpClientUtils.timestamp, HttpClientUtils.nonce) + "\n"));
    }

    @Test
    public void postFormSendsFieldsUrlEncodedForm() throws Exception {
        Recorder recorder = new Recorder();
        HttpClientUtils.getInstance().postForm(params("user", "tom", "age", "3"), echo, recorder);
        String data = recorder.await().get(0);
        assertTrue(data, data.startsWith("success:POST /echo\n"));
        assertTrue(data, data.contains("Content-Type: application/x-www-form-urlencoded\n"));
        assertFalse(data, data.contains("token:"));
        assertTrue(data, data.endsWith("\n\nuser=tom&age=3"));
    }

    @Test
    public void errorAnswerReachesOnErrorThenOnFinish() throws Exception {
        Recorder recorder = new Recorder();
        HttpClientUtils.getInstance().get(params("a", "1"), EchoServer.base(server) + "/missing", recorder);
        assertEquals(List.of("error:ResponseCode:404", "finish"), recorder.await());
    }
}
