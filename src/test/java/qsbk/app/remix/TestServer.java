package qsbk.app.remix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

import qsbk.app.core.d.n;
import qsbk.app.core.model.User;
import qsbk.app.remix.a.f;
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
        n.instance().putString("server_url", server.url());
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
        f.getInstance().setToken(server.store.login(u));
        User user = AppController.fromJson(server.store.userJson(u, u, server.url()).toString(), User.class);
        f.getInstance().setUser(user);
        return user;
    }
}
