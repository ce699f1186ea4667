package org.alvanex.event;

import java.util.Queue;

import org.alvanex.DelegatingLogger;
import org.alvanex.Logger;

/**
 * Records each call as a LogEntry in the queue, under the name of the DelegatingLogger it stands
 * in for, so the entries can be replayed once a delegate is set.
 */
public class QueueingLogger implements Logger {

    private final DelegatingLogger logger;

    private final Queue<LogEntry> queue;

    /**
     * Keeps the given queue itself, so entries land where the caller reads them.
     */
    public QueueingLogger(final DelegatingLogger logger, final Queue<LogEntry> queue) {
        this.logger = logger;
        this.queue = queue;
    }

    private void record(final String level, final String message, final Throwable t) {
        // The name is read at each call, so an entry carries the name current when it was
        // recorded. This class only adds; it never takes entries out.
        queue.add(new LogEntry(level, logger.getName(), message, t));
    }

    @Override
    public String getName() {
        return logger.getName();
    }

    @Override
    public void trace(final String message) {
        record("TRACE", message, null);
    }

    @Override
    public void trace(final String message, final Throwable t) {
        record("TRACE", message, t);
    }

    @Override
    public void debug(final String message) {
        record("DEBUG", message, null);
    }

    @Override
    public void debug(final String message, final Throwable t) {
        record("DEBUG", message, t);
    }

    @Override
    public void info(final String message) {
        // Logger has no info overload with a Throwable, so info entries always hold null.
        record("INFO", message, null);
    }
}
