package org.alvanex.event;

/**
 * One recorded logging call, as handed to a delegate's public log(LogEvent) method.
 */
public interface LogEvent {

    String getLevel();

    String getLoggerName();

    String getMessage();

    /**
     * May be null; QueueingLogger records null for calls without one.
     */
    Throwable getThrowable();
}
