package org.alvanex;

/**
 * The logging calls shared by DelegatingLogger, its queueing stand-in and NopLogger.
 */
public interface Logger {

    /**
     * QueueingLogger answers with its DelegatingLogger's name.
     */
    String getName();

    void trace(String message);

    void trace(String message, Throwable t);

    void debug(String message);

    void debug(String message, Throwable t);

    void info(String message);
}
