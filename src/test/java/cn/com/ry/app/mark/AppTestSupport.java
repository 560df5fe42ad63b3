package cn.com.ry.app.mark;

import android.os.Looper;

import org.junit.BeforeClass;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import markserver.MarkServer;

/**
 * Base of the app's tests: starts the stand-in marking server once on loopback and points the app
 * at it through the mark.api.url setting before Robolectric creates App.
 */
public abstract class AppTestSupport {
    protected static MarkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = MarkServer.start(0);
            System.setProperty("mark.api.url", server.url());
        }
    }

    /** Runs the main looper until the condition holds; network answers arrive from other threads. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
