package qsbk.app.remix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

import qsbk.app.core.d.PreferenceManager;
import qsbk.app.core.model.User;
import qsbk.app.remix.a.UserManager;

import stub.server.Server;

/**
 * The stand-in server for a test, on a free port, with the app's "server_url" setting pointed at
 * it; also waits for the app's requests to come back.
 */
public class TestServer extends ExternalResource {

    public Server server;

    @Override
    protected void before() throws Throwable {
        server = new Server(Server.seed()).start(0);
        PreferenceManager.instance().putString("server_url", server.url());
        // The user has swiped a video pager before, so the swipe-up hint (a fade that repeats
        // until the first swipe) stays off: Robolectric runs a view animation even where Android
        // draws nothing (a hidden tab), and its idle() then runs the hint's frames without end.
        // The pagers are the hot tab and the untagged ones (a user's videos, recommended videos).
        PreferenceManager.instance().putBoolean("hot_show_up_slide_tips", false);
        PreferenceManager.instance().putBoolean("null_show_up_slide_tips", false);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until done holds (10 s at most). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Signs the app in as the seeded user with this id, as the login screen would. */
    public User loginAs(long id) {
        JsonObject u = server.store.user(id);
        UserManager.getInstance().setToken(server.store.login(u));
        User user = AppController.fromJson(server.store.userJson(u, u, server.url()).toString(), User.class);
        UserManager.getInstance().setUser(user);
        return user;
    }
}
