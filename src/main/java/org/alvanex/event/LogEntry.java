/*
 * Holds one logging call in fields set once by the constructor and read back through the LogEvent
 * getters. QueueingLogger creates one entry per call, with the level as text (TRACE, DEBUG or
 * INFO), the logger's name, and a throwable that is null when the call carried none.
 */
package org.alvanex.event;

/**
 * A logging call recorded by QueueingLogger while no delegate is set.
 */
public class LogEntry implements LogEvent {

    private final String level;

    private final String loggerName;

    private final String message;

    private final Throwable throwable;

    public LogEntry(final String level, final String loggerName, final String message, final Throwable throwable) {
        this.level = level;
        this.loggerName = loggerName;
        this.message = message;
        this.throwable = throwable;
    }

    @Override
    public String getLevel() {
        return level;
    }

    @Override
    public String getLoggerName() {
        return loggerName;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }
}
