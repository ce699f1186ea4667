/*
 * Sends each logging call to a delegate Logger that is chosen on every call. A delegate set
 * through setDelegate takes priority. Without one, calls go either to the shared NopLogger or to a
 * QueueingLogger built once over the given queue, depending on the constructor flag. logEvent
 * reaches a public log(LogEvent) method on the delegate through reflection, and the lookup result
 * is cached after the first check. Equality and hashing use only the name, so two instances with
 * the same name match as map or set keys.
 */
package org.alvanex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Queue;

import org.alvanex.Logger;
import org.alvanex.event.LogEntry;
import org.alvanex.event.LogEvent;
import org.alvanex.event.QueueingLogger;

public class DelegatingLogger implements Logger {

    private final String name;

    /**
     * Handed to the QueueingLogger when it is first built; calls land there only while no delegate
     * is set and discardWhenUnset is false.
     */
    private Queue<LogEntry> queue;

    private final boolean discardWhenUnset;

    /**
     * Built on the first call to getQueueingDelegate and reused by later calls.
     */
    private Logger queueingDelegate;

    /**
     * Volatile so a delegate set on one thread is seen by logging calls on other threads; null
     * means no delegate has been set.
     */
    private volatile Logger delegate;

    /**
     * Null until the first isLogMethodPresent call, then true or false; it caches the reflective
     * lookup so it runs once.
     */
    private Boolean logMethodPresent;

    /**
     * Assigned only when the lookup finds a matching method.
     */
    private Method logMethod;

    public DelegatingLogger(final String name, final Queue<LogEntry> queue, final boolean discardWhenUnset) {
        this.name = name;
        this.queue = queue;
        this.discardWhenUnset = discardWhenUnset;
    }

    /**
     * Builds the QueueingLogger lazily, passing this logger and the queue, so loggers that never
     * fall back to queueing never create one.
     */
    private Logger getQueueingDelegate() {
        if (this.queueingDelegate == null) {
            this.queueingDelegate = new QueueingLogger(this, queue);
        }
        return this.queueingDelegate;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void trace(final String message) {
        getDelegate().trace(message);
    }

    @Override
    public void trace(final String message, final Throwable t) {
        getDelegate().trace(message, t);
    }
    
    /**
     * Does nothing when the delegate has no public log(LogEvent). Any exception thrown inside the
     * delegate's log arrives wrapped in InvocationTargetException and is swallowed, along with
     * access and argument failures, so logEvent never throws them to its caller.
     */
    public void logEvent(LogEvent logEvent) {
        if (isLogMethodPresent()) {
            try {
                logMethod.invoke(delegate, logEvent);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            }
        }
    }

    public void setDelegate(final Logger delegate) {
        this.delegate = delegate;
    }

    /**
     * Checks in a fixed order: a set delegate, then the discard flag, then the queue. For example,
     * with discardWhenUnset true and no delegate, debug("x") goes to NopLogger and is lost; with
     * the flag false, the same call goes to the QueueingLogger.
     */
    Logger getDelegate() {
        if (this.delegate != null) {
            return this.delegate;
        }
        if (this.discardWhenUnset) {
            return NopLogger.INSTANCE;
        }
        return getQueueingDelegate();
    }

    @Override
    public void debug(final String message) {
        getDelegate().debug(message);
    }

    @Override
    public void debug(final String message, final Throwable t) {
        getDelegate().debug(message, t);
    }

    @Override
    public void info(final String message) {
        getDelegate().info(message);
    }
    
    /**
     * Reads the cached Boolean into a local and returns it when set. Otherwise getMethod looks for
     * a public method named log, declared or inherited, whose single parameter type is exactly
     * LogEvent.
     */
    public boolean isLogMethodPresent() {
        final Boolean present = this.logMethodPresent;
        if (present != null) {
            return present;
        }
        try {
            this.logMethod = this.delegate.getClass().getMethod("log", LogEvent.class);
            this.logMethodPresent = true;
        } catch (NoSuchMethodException e) {
            this.logMethodPresent = false;
        }
        return this.logMethodPresent;
    }
    
    public boolean isDelegateUnset() {
        return this.delegate == null;
    }

    /**
     * Returns true only for a NopLogger or subclass that was set through setDelegate; the fallback
     * NopLogger used when no delegate is set is never stored, so this returns false then.
     */
    public boolean isNopDelegate() {
        return this.delegate instanceof NopLogger;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares classes rather than using instanceof, so a subclass instance never equals a
        // plain DelegatingLogger even with the same name.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        final DelegatingLogger other = (DelegatingLogger) o;
        if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only the name, matching equals.
        return name.hashCode();
    }

}
