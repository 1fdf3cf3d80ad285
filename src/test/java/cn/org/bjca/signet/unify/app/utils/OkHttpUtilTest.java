/*
 * Exercises OkHttpUtil.postRequestAsync against a MockWebServer: each test queues replies, posts a
 * fixed JSON body and reads the single result the callback records. Success hands back a parsed
 * ResponseBase and every failure hands back a message string, and both go into the shared results
 * list. The post helper waits for a result, checks that exactly one came, and removes it. This
 * leaves the list empty for the next post in the same test.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import cn.org.bjca.signet.unify.app.callback.HttpResultCallBack;
import cn.org.bjca.signet.unify.app.protocol.ResponseBase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import stubserver.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OkHttpUtilTest {

    /**
     * As a JUnit rule, the server starts before each test and shuts down after it, so every test
     * gets its own port and reply queue.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    private static final String BODY = "{\"accessToken\":\"t1\"}";
    private Context context;
    private final List<Object> results = new ArrayList<>();
    /**
     * Both outcomes go into one list, and the element type tells which path ran: ResponseBase for
     * success, String for failure.
     */
    private final HttpResultCallBack<ResponseBase> callBack = new HttpResultCallBack<ResponseBase>() {
        @Override
        public void onSuccess(ResponseBase response) {
            results.add(response);
        }

        @Override
        public void onFailure(String e) {
            results.add(e);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** Posts and waits for the one answer, which comes on the main looper. */
    private Object post(String url) {
        OkHttpUtil.postRequestAsync(context, url, BODY, ResponseBase.class, callBack);
        StubServerRule.await(() -> !results.isEmpty());
        // A second callback for the same request would make this size check fail.
        assertEquals(1, results.size());
        return results.remove(0);
    }

    @Test
    public void aTwoHundredReplyIsParsedIntoTheBean() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":200,\"message\":\"ok\"}"));
        ResponseBase reply = (ResponseBase) post(server.url("/mobile/v1/login").toString());
        // The numeric status 200 in the reply is read back as the string "200".
        assertEquals("200", reply.getStatus());
        assertEquals("ok", reply.getMessage());

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/mobile/v1/login", request.getPath());
        assertEquals(BODY, request.getBody().readUtf8());
        // startsWith allows a charset suffix after the media type.
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
    }

    @Test
    public void aBodyStillArrivingDoesNotHoldUpTheMainThread() throws Exception {
        // throttleBody sends 8 bytes per second, so this 29-byte body takes about four seconds to
        // arrive in full.
        server.enqueue(new MockResponse().setBody("{\"status\":200,\"message\":\"ok\"}").throttleBody(8, 1, TimeUnit.SECONDS));
        OkHttpUtil.postRequestAsync(context, server.url("/mobile/v1/login").toString(), BODY, ResponseBase.class, callBack);
        long longest = 0;
        // Drains the main looper every 5 ms for up to 10 s and records the longest single drain; a
        // body read on the main thread would make one drain last seconds.
        for (long end = System.currentTimeMillis() + 10000; results.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            long start = System.currentTimeMillis();
            ShadowLooper.idleMainLooper();
            longest = Math.max(longest, System.currentTimeMillis() - start);
        }
        assertEquals("ok", ((ResponseBase) results.get(0)).getMessage());
        // The 1500 ms bound is well under the roughly four-second delivery, so passing means the
        // body was read off the main thread.
        assertTrue(longest + " ms on the main thread", longest < 1500);
    }

    @Test
    public void anotherStatusOrAnEmptyReplyFails() throws Exception {
        // A 500 code fails even though the body would parse, and the failure message carries the
        // code.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"status\":200}"));
        // Replies are served in queue order, so the first post gets the 500 and the second gets
        // the empty body.
        server.enqueue(new MockResponse().setBody(""));
        String url = server.url("/mobile/v1/login").toString();
        assertEquals("连接服务异常，状态码[500]", post(url));
        assertEquals("服务器返回数据为空", post(url));
    }

    @Test
    public void noAnswerOrNoNetworkFails() throws Exception {
        String url = server.url("/mobile/v1/login").toString();
        // With the server shut down the connection fails; the message only has a fixed prefix, so
        // only the prefix is checked.
        server.shutdown();
        assertTrue(((String) post(url)).startsWith("网络异常："));

        // With no active network the failure is reported inside postRequestAsync itself, which is
        // why results is read right after the call without waiting.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        OkHttpUtil.postRequestAsync(context, url, BODY, ResponseBase.class, callBack);
        assertEquals(1, results.size());
        assertEquals("当前无网络，请检查网络设置", results.get(0));
    }
}
