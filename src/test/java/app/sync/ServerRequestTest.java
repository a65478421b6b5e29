package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.ui.ParentApiHelper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    private final AtomicInteger error = new AtomicInteger();

    /** Posts through ServerRequest and waits for ServerCallTask's answer on the main looper. */
    private JSONObject post(String url, Map<String, String> params) throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        new ServerRequest(context, url, params, new ServerCallTask(false) {
            @Override
            public void onSuccess(JSONObject jObject) {
                answer.set(jObject);
            }

            @Override
            public void onError(int errorCode) {
                error.set(errorCode);
            }
        });
        long end = System.currentTimeMillis() + 15000;
        while (answer.get() == null && error.get() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer.get();
    }

    @Test
    public void registerThenLoginThenWrongPassword() throws Exception {
        JSONObject reg = post("/app_php/register.php",
                ParentApiHelper.buildLoginParams(context, "carl", "pass12", "carl@example.com", false));
        assertEquals("regok", reg.getString("respon_type"));
        assertEquals("carl@example.com", reg.getString("user_email"));

        JSONObject login = post("/app_php/register.php",
                ParentApiHelper.buildLoginParams(context, "carl", "pass12", null, false));
        assertEquals("loginok", login.getString("respon_type"));
        assertEquals(reg.getString("user_id"), login.getString("user_id"));

        JSONObject wrong = post("/app_php/register.php",
                ParentApiHelper.buildLoginParams(context, "carl", "pass13", null, false));
        assertEquals("falselogin", wrong.getString("respon_type"));
    }

    @Test
    public void noServerGivesNetworkError() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        System.setProperty("parent.server.url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
        assertNull(post("/app_php/register.php",
                ParentApiHelper.buildLoginParams(context, "carl", "pass12", null, false)));
        assertEquals(1, error.get());
    }
}
