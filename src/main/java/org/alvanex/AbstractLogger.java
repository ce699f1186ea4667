package org.alvanex;

/**
 * Base for concrete loggers such as NopLogger.
 */
public abstract class AbstractLogger implements Logger {
}
