/*
 * Checks that DelegatingLogger keeps log calls made before it has a delegate and hands them on
 * once one is set. Without a delegate, each call becomes a LogEntry in the queue passed to the
 * constructor, unless its third argument is true, in which case calls are dropped and NopLogger
 * stands in. Replay is done by the caller, who drains the queue through logEvent, which passes
 * each event to the delegate's log(LogEvent); calls made after setDelegate go to the delegate's
 * level methods directly.
 */
package org.alvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.alvanex.event.LogEntry;
import org.alvanex.event.LogEvent;
import org.junit.Test;

public class DelegatingLoggerTest {

    /** A delegate with the public log(LogEvent) that DelegatingLogger.logEvent looks up. */
    public static class Recorder implements Logger {
        final List<String> lines = new ArrayList<>();

        public void log(LogEvent e) {
            // The "replay" prefix tells events replayed from the queue apart from direct calls,
            // whose lines start with the level.
            lines.add("replay " + e.getLevel() + " " + e.getLoggerName() + " " + e.getMessage()
                    + (e.getThrowable() != null ? " " + e.getThrowable().getMessage() : ""));
        }

        @Override public String getName() { return "rec"; }
        @Override public void trace(String m) { lines.add("TRACE " + m); }
        @Override public void trace(String m, Throwable t) { lines.add("TRACE " + m); }
        @Override public void debug(String m) { lines.add("DEBUG " + m); }
        @Override public void debug(String m, Throwable t) { lines.add("DEBUG " + m + " " + t.getMessage()); }
        @Override public void info(String m) { lines.add("INFO " + m); }
    }

    @Test
    public void queuesUntilDelegateIsSetThenReplaysAndForwards() {
        Queue<LogEntry> queue = new ArrayDeque<>();
        DelegatingLogger logger = new DelegatingLogger("app", queue, false);
        logger.info("early");
        logger.debug("failed", new RuntimeException("boom"));
        // One entry per call; the second keeps its throwable, which reappears as "boom" on replay.
        assertEquals(2, queue.size());
        assertTrue(logger.isDelegateUnset());

        Recorder recorder = new Recorder();
        logger.setDelegate(recorder);
        // ArrayDeque.poll drains first in, first out, so events are replayed in the order they
        // were logged.
        while (!queue.isEmpty()) {
            logger.logEvent(queue.poll());
        }
        logger.trace("late");

        // "late" arrives through trace(String), not log(LogEvent), showing the call went straight
        // to the delegate.
        assertEquals("[replay INFO app early, replay DEBUG app failed boom, TRACE late]", recorder.lines.toString());
        assertTrue(queue.isEmpty());
    }

    @Test
    public void discardsWhileUnsetWhenAsked() {
        Queue<LogEntry> queue = new ArrayDeque<>();
        DelegatingLogger logger = new DelegatingLogger("app", queue, true);
        logger.info("dropped");
        assertTrue(queue.isEmpty());
        // In discard mode the unset logger reports NopLogger.INSTANCE as its delegate.
        assertSame(NopLogger.INSTANCE, logger.getDelegate());
    }
}
