package tv.zenmetor.logging;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Process-wide logger of the CDN library. Every message goes to logcat and to a text buffer; reset
 * and close empty the buffer, and the logger stays usable after close. It needs no Looper, so the
 * library's worker threads may log.
 */
public class Logger {

    private static Logger instance = null;
    private static final String TAG = "RedirectorCDNManager";
    private final StringBuilder buffer = new StringBuilder();

    private Logger() { }

    /**
     * Synchronized so two threads making the first call still share a single instance.
     */
    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    private synchronized void log(int priority, String level, String message) {
        // The buffer is emptied whole once it passes 40000 characters, as in tv.zenmetor.log.Logger.
        if (buffer.length() > 40000) {
            // The buffer is cleared before the append, so the newest line always survives a reset.
            buffer.setLength(0);
        }
        // Day-month and 24-hour time with no year; the fixed locale keeps the text the same on
        // every device.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM HH:mm:ss", Locale.FRANCE);
        buffer.append(format.format(new Date())).append(" : [").append(level).append("] : ").append(message).append("\n");
        // Logcat gets the message alone; the timestamp and level label go only to the buffer.
        Log.println(priority, TAG, message);
    }

    public void verbose(String message) {
        log(Log.VERBOSE, "verbose", message);
    }

    public void debug(String message) {
        log(Log.DEBUG, "debug", message);
    }

    public void info(String message) {
        log(Log.INFO, "info", message);
    }

    public void warn(String message) {
        log(Log.WARN, "warn", message);
    }

    public void warning(String message) {
        // An alias; its lines are labelled "warn".
        warn(message);
    }

    public void error(String message) {
        log(Log.ERROR, "error", message);
    }

    public void critical(String message) {
        // Critical and fatal use logcat's ERROR priority, so only the buffer label tells them
        // apart from error.
        log(Log.ERROR, "critical", message);
    }

    public void fatal(String message) {
        log(Log.ERROR, "fatal", message);
    }

    /** Empties the buffer; called at each session start. */
    public synchronized void reset() {
        buffer.setLength(0);
    }

    /** Empties the buffer at the library's stop. */
    public synchronized void close() {
        buffer.setLength(0);
    }
}
