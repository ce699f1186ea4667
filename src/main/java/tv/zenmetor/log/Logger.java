/*
 * Records messages under two tags, redirectorTag and metricTag. Every call appends a timestamped
 * "[tag]" line to an in-memory buffer. Most calls also print to the Android log at a severity that
 * depends on the current level. Buffer writes and clears are synchronized on the single instance,
 * while printing to the Android log is not. debugMetric and verboseMetric print only at the
 * verbose level, the other printing methods at any level above none, and logMetric and
 * logRedirector only buffer.
 */
package tv.zenmetor.log;

import android.os.Handler;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

    private static Logger instance = null;
    /**
     * Guarded by the instance lock through appendEntry and clearBuffer.
     */
    private StringBuilder buffer = new StringBuilder();
    /**
     * Starts at Verbose (1), so every printing method prints.
     */
    private int level = LogLevel.BPLogLevelVerbose.getValue();
    /**
     * new Handler() binds to the Looper of the thread that first initializes this class, and
     * throws if that thread has none.
     */
    public static final Handler handler = new Handler();

    public static String redirectorTag = "RedirectorCDNManager";
    public static String metricTag = "MetricManager";

    private Logger() { }

    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }

        return instance;
    }

    private synchronized void appendEntry(String message, String tag) {
        // A new formatter on each call; entries read "dd-MM HH:mm:ss : [tag] : message" with a
        // trailing newline and no year.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM HH:mm:ss", Locale.FRANCE);

        String entry = new StringBuilder().
            append(simpleDateFormat.format(new Date())).
            append(" : ").append("[").append(tag).append("] : ").
            append(message).
            append("\n").
            toString();

        // The size check runs before appending, so the buffer can exceed 40000 by one entry. When
        // it does, the whole history is dropped rather than trimmed; for example, at length 40010
        // the buffer is cleared and then holds only the new entry.
        if (buffer.length() > 40000) {
            clearBuffer();
        }

        buffer.append(entry);
    }

    private void emitRedirector(String message, LogSeverity severity) {
        switch (severity) {
            case BPVerbose:
                Log.v(redirectorTag, message + "\n");
                break;
            case BPDebug:
                Log.d(redirectorTag, message + "\n");
                break;
            case BPInfo:
                Log.i(redirectorTag, message + "\n");
                break;
            case BPWarn:
                Log.w(redirectorTag, message + "\n");
                break;
            case BPError:
                Log.e(redirectorTag, message + "\n");
                break;
            default:
                break;
        }
    }

    private void emitMetric(String message, LogSeverity severity) {
        switch (severity) {
            case BPVerbose:
                Log.v(metricTag, message + "\n");
                break;
            case BPDebug:
                Log.d(metricTag, message + "\n");
                break;
            case BPInfo:
                Log.i(metricTag, message + "\n");
                break;
            case BPWarn:
                Log.w(metricTag, message + "\n");
                break;
            case BPError:
                Log.e(metricTag, message + "\n");
                break;
            default:
                break;
        }
    }

    /**
     * Buffers only; nothing is printed.
     */
    protected void logRedirector(String message) {
        appendEntry(message, redirectorTag);
    }

    /**
     * Buffers only, so the player errors that ExoPlayerMetricManager passes here are kept but
     * never printed.
     */
    public void logMetric(String message) {
        appendEntry(message, metricTag);
    }

    /**
     * Shares the instance lock with appendEntry, so a clear never interleaves with an append.
     */
    public synchronized void clearBuffer() {
        buffer.setLength(0);
    }

    public void debug(String message) {
        logRedirector(message);
        // With Verbose 1, Basic 0 and None -1, debug prints only at Verbose. error, info and warn
        // print at Basic or Verbose and stay silent only at None.
        if (level < LogLevel.BPLogLevelVerbose.getValue()) {
            return;
        }
        emitRedirector(message, LogSeverity.BPDebug);
    }

    public void error(String message) {
        logRedirector(message);
        if (level <= LogLevel.BPLogLevelNone.getValue()) {
            return;
        }
        emitRedirector(message, LogSeverity.BPError);
    }

    public void info(String message) {
        logRedirector(message);
        if (level <= LogLevel.BPLogLevelNone.getValue()) {
            return;
        }
        emitRedirector(message, LogSeverity.BPInfo);
    }

    public void warn(String message) {
        logRedirector(message);
        if (level <= LogLevel.BPLogLevelNone.getValue()) {
            return;
        }
        emitRedirector(message, LogSeverity.BPWarn);
    }

    public void debugMetric(String message) {
        logMetric(message);
        if (level < LogLevel.BPLogLevelVerbose.getValue()) {
            return;
        }
        emitMetric(message, LogSeverity.BPDebug);
    }

    public void errorMetric(String message) {
        logMetric(message);
        if (level <= LogLevel.BPLogLevelNone.getValue()) {
            return;
        }
        emitMetric(message, LogSeverity.BPError);
    }

    public void infoMetric(String message) {
        logMetric(message);
        if (level <= LogLevel.BPLogLevelNone.getValue()) {
            return;
        }
        emitMetric(message, LogSeverity.BPInfo);
    }

    public void warnMetric(String message) {
        logMetric(message);
        if (level <= LogLevel.BPLogLevelNone.getValue()) {
            return;
        }
        emitMetric(message, LogSeverity.BPWarn);
    }

    public void verboseMetric(String message) {
        logMetric(message);
        if (level < LogLevel.BPLogLevelVerbose.getValue()) {
            return;
        }
        emitMetric(message, LogSeverity.BPVerbose);
    }

    public enum LogSeverity {
        BPVerbose(0),
        BPDebug(1),
        BPInfo(2),
        BPWarn(3),
        BPError(4);

        private int value;

        LogSeverity(int val) {
            value = val;
        }
    }

    /**
     * A higher value means more output, which the level comparisons in the printing methods depend
     * on.
     */
    public enum LogLevel {
        BPLogLevelVerbose(1),
        BPLogLevelBasic(0),
        BPLogLevelNone(-1);

        private int value;

        LogLevel(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }
}
