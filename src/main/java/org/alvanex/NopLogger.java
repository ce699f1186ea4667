/*
 * Provides a shared logger that drops every trace, debug and info call. The level methods are
 * final, so subclasses cannot bring output back. The protected constructor leaves INSTANCE as the
 * usual way to get one, and getName always returns "NOP".
 */
package org.alvanex;

/**
 * No-operation logger. This logger discards all log events.
 */
public class NopLogger extends AbstractLogger {

    public static final NopLogger INSTANCE = new NopLogger();

    protected NopLogger() {
    }

    @Override
    public String getName() {
        return "NOP";
    }

    @Override
    public final void trace(final String message) {

        // Ignored.

    }

    @Override
    public final void trace(final String message, final Throwable t) {

        // Ignored.

    }

    @Override
    public final void debug(final String message) {

        // Ignored.

    }

    @Override
    public final void debug(final String message, final Throwable t) {

        // Ignored.

    }

    @Override
    public final void info(final String message) {

        // Ignored.

    }

}
