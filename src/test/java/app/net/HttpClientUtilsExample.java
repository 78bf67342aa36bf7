/*
 * Runs the HTTP client's three request styles against a local echo server and prints what each
 * callback receives. It first fills the shared client info and token, which the tests show travel
 * as request headers. It then fires a query get, a JSON post, a form post and a get to a path the
 * server answers with 404. Each onFinish bumps a counter, and the wait loop stops once all four
 * calls have ended.
 */
package app.net;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.backend.EchoServer;
import app.prefs.ClientInfo;
import app.prefs.TokenStore;

import com.sun.net.httpserver.HttpServer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run under Robolectric as its Android host:
 * mvn -B test -Dtest=HttpClientUtilsExample
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientUtilsExample {

    /**
     * Not synchronized: it is only written in onFinish and read by the loop, both on the test
     * thread while the main looper is idled.
     */
    int finished;

    HttpClientUtils.Callback print(final String job) {
        return new HttpClientUtils.Callback() {
            public void onSuccess(String data) {
                System.out.println("== " + job + " onSuccess:\n" + data);
            }

            public void onError(Exception e) {
                System.out.println("== " + job + " onError: " + e.getMessage());
            }

            public void onFinish() {
                System.out.println("== " + job + " onFinish");
                finished++;
            }
        };
    }

    @Test
    public void run() throws Exception {
        HttpServer server = EchoServer.start(0);
        String url = EchoServer.base(server) + "/echo";
        ClientInfo.AppParams.version = "1.0";
        ClientInfo.AppParams.deviceId = "example-device";
        ClientInfo.AppParams.userAgent = "example-agent";
        TokenStore.setToken("example-token");

        Map<String, String> params = new LinkedHashMap<>();
        params.put("page", "1");
        params.put("size", "20");
        HttpClientUtils.getInstance().get(params, url, print("get"));
        HttpClientUtils.getInstance().post("{\"name\":\"张三\"}", url, print("post"));
        HttpClientUtils.getInstance().postForm(params, url, print("postForm"));
        HttpClientUtils.getInstance().get(params, EchoServer.base(server) + "/missing", print("get 404"));

        long end = System.currentTimeMillis() + 10000;
        // Waits at most 10 s for four onFinish calls. The method asserts nothing, so a call that
        // never finishes only shortens the printed output.
        while (finished < 4 && System.currentTimeMillis() < end) {
            // Runs whatever is queued on Robolectric's main looper; callbacks delivered through it
            // would never fire without this.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.stop(0);
    }
}
