/*
 * Runs real requests through RequestManager against the TestServer rule and checks which
 * ResponseCallback methods fire, in what order and with what data. Calls records each callback,
 * and the get and post helpers block until onFinished has been recorded, so every assertion reads
 * a finished request. The tests cover a parsed success, an error code with its message, a
 * logged-in post whose effect is read back, and a call made after logout.
 */
package qsbk.app.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.model.User;
import qsbk.app.remix.model.Video;

/** The app's client against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Rule
    public TestServer server = new TestServer();

    /** Records the callbacks of one request, in order. */
    static class Calls extends ResponseCallback {
        /**
         * Callback names in arrival order; tests compare the whole list, so an extra, missing or
         * reordered callback fails.
         */
        final List<String> order = new ArrayList<>();
        final Map<String, String> params;
        /**
         * Set only by onSuccess, while err and msg are set only by onFailed, so on the other path
         * they stay null and 0.
         */
        BaseResponse response;
        int err;
        String msg;

        Calls(Map<String, String> params) {
            this.params = params;
        }

        @Override
        public Map<String, String> getParams() {
            return params;
        }

        @Override
        public void onPreExecute() {
            order.add("pre");
        }

        @Override
        public void onSuccess(BaseResponse r) {
            order.add("success");
            response = r;
        }

        @Override
        public void onFailed(int code, String message) {
            order.add("failed");
            err = code;
            msg = message;
        }

        @Override
        public void onFinished() {
            order.add("finished");
        }

        /**
         * Polls until "finished" is recorded; onFinished comes last in every expected order, so
         * the earlier callbacks are already recorded by then.
         */
        Calls await() {
            TestServer.await(() -> order.contains("finished"));
            return this;
        }
    }

    static Calls get(String url, Map<String, String> params) {
        Calls calls = new Calls(params);
        RequestManager.getInstance().get(url, calls);
        return calls.await();
    }

    static Calls post(String url, Map<String, String> params) {
        Calls calls = new Calls(params);
        RequestManager.getInstance().post(url, calls, "test", true);
        return calls.await();
    }

    @Test
    public void successReachesOnSuccessWithTheParsedData() {
        // Video 103 must come back as a success whose "feed" field parses into a Video with its id
        // and author.
        Calls calls = get(String.format(ApiUrls.VIDEO_DETAIL, 103), null);
        assertEquals(List.of("pre", "success", "finished"), calls.order);
        Video video = calls.response.getResponse("feed", new TypeToken<Video>() {});
        assertEquals(103, video.id);
        assertEquals("猫小姐", video.author.name);
    }

    @Test
    public void errReachesOnFailedWithItsCodeAndMessage() {
        // Id 999 is answered with error -303 and a message, and both must reach onFailed
        // unchanged.
        Calls calls = get(String.format(ApiUrls.VIDEO_DETAIL, 999), null);
        assertEquals(List.of("pre", "failed", "finished"), calls.order);
        assertEquals(-303, calls.err);
        assertEquals("视频已被删除", calls.msg);
    }

    @Test
    public void paramsAndTokenReachTheServer() {
        server.loginAs(1);
        // The like goes out with user 1's session; the detail read afterwards must show the vote
        // count that the like produced.
        assertEquals(List.of("pre", "success", "finished"), post(String.format(ApiUrls.LIKE, 101), null).order);
        Calls detail = get(String.format(ApiUrls.VIDEO_DETAIL, 101), null);
        assertEquals(36, detail.response.getResponse("feed", new TypeToken<Video>() {}).vote_count);

        // Following user 1005, then listing user 1's follows (page 1, 20 per page), must put that
        // user's name first.
        post(ApiUrls.USER_FOLLOW_NEW, Map.of("f_source", "2", "f_uid", "1005"));
        List<User> follows = get(String.format(ApiUrls.USER_FOLLOW_LIST, 1), Map.of("page", "1", "count", "20"))
                .response.getListResponse("data", new TypeToken<List<User>>() {});
        assertEquals("猫小姐", follows.get(0).name);
    }

    @Test
    public void aCallAfterLogoutGetsMinus20() {
        server.loginAs(1);
        assertEquals(List.of("pre", "success", "finished"), post(ApiUrls.LOGOUT, Collections.emptyMap()).order);
        // After logout the balance call fails with -20; only the presence of "failed" is checked,
        // not the full order.
        Calls calls = get(ApiUrls.GET_BALANCE, null);
        assertEquals(-20, calls.err);
        assertTrue(calls.order.contains("failed"));
    }
}
