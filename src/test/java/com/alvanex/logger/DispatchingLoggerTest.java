package com.alvanex.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** How the dispatcher behind Logger builds each message and hands it to the adapters. */
public class DispatchingLoggerTest {
    private final List<String> lines = new ArrayList<>();
    private final List<String> silent = new ArrayList<>();

    private DispatchingLogger logger() {
        DispatchingLogger logger = new DispatchingLogger();
        logger.addAdapter(new LoggerAdapter((priority, tag, message) -> lines.add(priority + "|" + tag + "|" + message)));
        // Like App's adapter: never loggable, so it must never be handed a message.
        logger.addAdapter(new LoggerAdapter((priority, tag, message) -> silent.add(message)) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });
        return logger;
    }

    @Test
    public void messagesAreFormattedAndDispatched() {
        DispatchingLogger logger = logger();
        logger.log("100% done %d");
        logger.log("");
        logger.log(null);
        logger.log(new Object[]{1, new int[]{2, 3}, "x"});
        assertEquals("3|null|100% done %d", lines.get(0));
        assertEquals("3|null|Empty/NULL log message", lines.get(1));
        assertEquals("3|null|null", lines.get(2));
        assertEquals("3|null|[1, [2, 3], x]", lines.get(3));

        logger.printToAdapters(6, "net", "request failed", new IOException("down"));
        logger.printToAdapters(5, null, null, new IllegalStateException("bad"));
        logger.printToAdapters(4, "t", null, null);
        assertTrue(lines.get(4), lines.get(4).startsWith("6|net|request failed : java.io.IOException: down\n"));
        assertTrue(lines.get(4).contains("\tat " + getClass().getName()));
        assertTrue(lines.get(5), lines.get(5).startsWith("5|null|java.lang.IllegalStateException: bad\n"));
        assertEquals("4|t|Empty/NULL log message", lines.get(6));
        assertEquals(7, lines.size());
        assertTrue(silent.isEmpty());
    }
}
