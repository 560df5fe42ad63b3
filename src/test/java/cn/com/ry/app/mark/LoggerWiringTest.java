/*
 * Checks that an RxJava error with nowhere to go reaches the process-wide Logger, as captured by
 * ShadowLog under the test adapter's tag. It also checks that App's own adapter writes nothing
 * under the app-name tag, and how LogConfig forms tags and appends stack frames.
 */
package cn.com.ry.app.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.alvanex.logger.LogConfig;
import com.alvanex.logger.Logger;
import com.alvanex.logger.LoggerAdapter;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.List;

/** App's logger (logs nothing) and its RxJava error route, with a LogConfig adapter added as App adds its own. */
@RunWith(RobolectricTestRunner.class)
public class LoggerWiringTest extends AppTestSupport {

    @Test
    public void unhandledRxErrorsGoToTheLoggerAndAppsAdapterStaysSilent() {
        String appTag = RuntimeEnvironment.getApplication().getString(R.string.mark_app_name);
        // A one-element array lets the anonymous adapter read a flag that the finally block can
        // switch off.
        final boolean[] active = {true};
        // Logger is process-wide: this adapter goes quiet after the test.
        Logger.addAdapter(new LoggerAdapter(LogConfig.newBuilder().methodCount(2).tag("t1log").build()) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return active[0];
            }
        });
        try {
            // RxJavaPlugins.onError wraps an exception like this IOException in
            // UndeliverableException before it calls the installed handler.
            RxJavaPlugins.onError(new IOException("disk full"));
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("t1log");
            assertEquals(2, logs.size());
            String first = logs.get(0).msg;
            assertTrue(first, first.startsWith("rxjava throwable: io.reactivex.exceptions.UndeliverableException"));
            // The first frame after the logger's own frames belongs to App, where the error
            // handler is.
            assertTrue(first, first.contains("java.io.IOException: disk full\n    at " + App.class.getName()));
            // methodCount 2 appends exactly two frames, each one preceded by "\n    at".
            assertEquals(2, first.split("\n    at ").length - 1);
            assertTrue(logs.get(1).msg.startsWith("rxjava throwable cause: java.io.IOException: disk full\n"));
            assertEquals(Log.DEBUG, logs.get(1).type);
            assertTrue(ShadowLog.getLogsForTag(appTag).isEmpty());

            // A one-off tag is joined to the configured tag with '-', and methodCount 0 leaves the
            // message without frames.
            LogConfig.newBuilder().methodCount(0).tag("t1log").build().log(Log.WARN, "net", "once");
            assertEquals("once", ShadowLog.getLogsForTag("t1log-net").get(0).msg);
        } finally {
            // Logger offers no removal here, so the adapter stays registered but refuses every
            // message from now on.
            active[0] = false;
        }
    }
}
