/*
 * Filters each line by level, sends it to android.util.Log and, when file logging is on, adds a
 * timestamped copy to an in-memory buffer that flush appends to files/mce/sdk.log. Level and file
 * settings live in static fields set by initialize, so lines logged before it use the error level
 * and no file. The many public methods are aliases that differ only in the level they pass to
 * write and whether they take a throwable or tags. flush rotates the file into numbered copies
 * once it is older than the configured iteration length.
 */
package app.net;

import android.content.Context;
import android.util.Log;

import app.mce.SdkConfiguration;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's log. Lines go to android.util.Log when their level is within the configured one, and
 * also to a log file when the configuration asks for it (see initialize).
 */
public class Logger {

    public static final String TAG = "MceSdk";
    /**
     * Public and mutable; setLocationConfiguration, setProperty, logEvent and metric log under it.
     */
    public static String defaultTag = TAG;

    /**
     * Ordered from the least to the most verbose.
     */
    public enum LogLevel {
        /**
         * write compares ordinals, so with level none every line is dropped: error, the lowest
         * level a line gets, has ordinal 1, above none's 0.
         */
        none, error, warn, info, debug, verbose;

        /**
         * Case-insensitive; "warning" is taken as warn. An unknown or empty name gives error.
         */
        public static LogLevel parse(String name) {
            if (name != null) {
                // Locale.US keeps lower-casing independent of the device locale, so " DEBUG "
                // gives debug everywhere.
                String n = name.trim().toLowerCase(Locale.US);
                if ("warning".equals(n)) {
                    return warn;
                }
                for (LogLevel level : values()) {
                    if (level.name().equals(n)) {
                        return level;
                    }
                }
            }
            // Reached for null as well as for unknown names.
            return error;
        }
    }

    public enum Type {SDK_REG}

    public enum LogEvent {DEVICE_BOOT_COMPLETE}

    public enum MetricType {MCE_SEND_EVENTS}

    /**
     * Holds until initialize or setLogLevel changes it.
     */
    private static LogLevel level = LogLevel.error;
    private static File logFile;
    /**
     * With 1, every line that reaches the buffer is flushed at once.
     */
    private static int bufferSize = 1;
    private static int iterations = 1;
    private static long iterationMillis;
    private static long begun;
    /**
     * Guarded by the Logger.class lock, which write takes explicitly and the static synchronized
     * methods take implicitly.
     */
    private static final List<String> buffer = new ArrayList<>();

    /**
     * Applies the configured level; with logFile set, lines are also written, logBufferSize at a
     * time, to files/mce/sdk.log, kept as logIterations files of logIterationDurationInHours each.
     */
    public static synchronized boolean initialize(Context context, SdkConfiguration config) {
        // A null level in the configuration gives error.
        level = config.getLogLevel() != null ? config.getLogLevel() : LogLevel.error;
        if (!config.isLogFile()) {
            // From here write adds nothing to the buffer and flush returns at once.
            logFile = null;
            return true;
        }
        File dir = new File(context.getFilesDir(), "mce");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            // The level set above still holds when this returns false.
            return false;
        }
        logFile = new File(dir, "sdk.log");
        // a file left by an earlier run counts from its last write; a new one from its first line
        begun = logFile.lastModified();
        // Not clamped: 0 or less still flushes every line, since the size check passes after each
        // add.
        bufferSize = config.getLogBufferSize();
        iterations = Math.max(1, config.getLogIterations());
        // Hours to milliseconds, for example 24 gives 86,400,000; 0 or less turns rotation off
        // because flush checks for a positive value.
        iterationMillis = config.getLogIterationDurationInHours() * 3600000L;
        return true;
    }

    public static void setLogLevel(LogLevel logLevel) {
        // Null is ignored and the current level kept.
        if (logLevel != null) {
            level = logLevel;
        }
    }

    public static LogLevel getLogLevel() {
        return level;
    }

    public static void setLocationConfiguration(SdkConfiguration.LocationConfiguration configuration) {
        // Logged at debug, so it shows only when the level is debug or verbose.
        log(defaultTag, "Location configuration: " + configuration);
    }

    /**
     * Written to the log file as a line of its own.
     */
    public static void setProperty(String name, String value) {
        // Goes through write at info, so it is dropped when the level is warn or lower.
        write(LogLevel.info, defaultTag, "property " + name + "=" + value, null);
    }

    /**
     * Writes the buffered lines to the log file.
     */
    public static synchronized void flush() {
        if (logFile == null || buffer.isEmpty()) {
            return;
        }
        // A missing file, whether new or deleted, starts its age now.
        if (!logFile.exists()) {
            begun = System.currentTimeMillis();
        } else if (iterationMillis > 0 && System.currentTimeMillis() - begun > iterationMillis) {
            // With 3 iterations, i = 2 renames sdk.log.1 to sdk.log.2, then i = 1 renames sdk.log
            // to sdk.log.1, and the lines below start a new sdk.log.
            for (int i = iterations - 1; i > 0; i--) {
                File from = i == 1 ? logFile : new File(logFile.getPath() + "." + (i - 1));
                from.renameTo(new File(logFile.getPath() + "." + i));
            }
            // One iteration keeps no copy, so the file is deleted and begun again.
            if (iterations == 1) {
                logFile.delete();
            }
            begun = System.currentTimeMillis();
        }
        // Opened in append mode and closed by try-with-resources after the lines are written.
        try (FileWriter out = new FileWriter(logFile, true)) {
            for (String line : buffer) {
                out.write(line);
                out.write('\n');
            }
        } catch (IOException e) {
            // Goes straight to android.util.Log so the failure is not put into the buffer being
            // written.
            Log.e(TAG, "Failed to write log file", e);
        }
        // Cleared in both cases: lines whose write failed are not retried.
        buffer.clear();
    }

    private static void write(LogLevel lineLevel, String tag, String msg, Throwable t, String... tags) {
        if (lineLevel.ordinal() > level.ordinal()) {
            return;
        }
        // Tags are appended in brackets: msg Sent with tags a and b gives Sent [a, b].
        String text = tags != null && tags.length > 0 ? msg + " " + Arrays.toString(tags) : msg;
        switch (lineLevel) {
            case error:
                Log.e(tag, text, t);
                break;
            case warn:
                Log.w(tag, text, t);
                break;
            case info:
                Log.i(tag, text, t);
                break;
            case debug:
                Log.d(tag, text, t);
                break;
            // Reached by verbose lines.
            default:
                Log.v(tag, text, t);
        }
        if (logFile != null) {
            synchronized (Logger.class) {
                // Each file line is the date, level name, tag and text, then the throwable's stack
                // trace when one is given.
                buffer.add(new Date() + " " + lineLevel + " " + tag + ": " + text
                        + (t != null ? " " + Log.getStackTraceString(t) : ""));
                // flush is called while the lock is held; the lock is reentrant, so it runs at
                // once.
                if (buffer.size() >= bufferSize) {
                    flush();
                }
            }
        }
    }

    public static void verbose(String tag, String msg, String... tags) {
        write(LogLevel.verbose, tag, msg, null, tags);
    }

    public static void v(String tag, String msg, String... tags) {
        write(LogLevel.verbose, tag, msg, null, tags);
    }

    public static void trace(String tag, String msg, String... tags) {
        write(LogLevel.verbose, tag, msg, null, tags);
    }

    public static void debug(String tag, String msg, String... tags) {
        write(LogLevel.debug, tag, msg, null, tags);
    }

    public static void d(String tag, String msg, String... tags) {
        write(LogLevel.debug, tag, msg, null, tags);
    }

    public static void debugTagged(String tag, String msg, String... tags) {
        write(LogLevel.debug, tag, msg, null, tags);
    }

    public static void logCategorized(String tag, String msg, String... tags) {
        write(LogLevel.debug, tag, msg, null, tags);
    }

    public static void logWithTag(String tag, String msg, String... tags) {
        write(LogLevel.debug, tag, msg, null, tags);
    }

    /**
     * log and data take no tags and write at debug.
     */
    public static void log(String tag, String msg) {
        write(LogLevel.debug, tag, msg, null);
    }

    public static void data(String tag, String msg) {
        write(LogLevel.debug, tag, msg, null);
    }

    public static void info(String tag, String msg, String... tags) {
        write(LogLevel.info, tag, msg, null, tags);
    }

    public static void i(String tag, String msg) {
        write(LogLevel.info, tag, msg, null);
    }

    public static void notice(String tag, String msg, String... tags) {
        write(LogLevel.info, tag, msg, null, tags);
    }

    public static void warn(String tag, String msg, String... tags) {
        write(LogLevel.warn, tag, msg, null, tags);
    }

    /**
     * The throwable goes to Log.w, and its stack trace to the file line.
     */
    public static void warn(String tag, String msg, Throwable t, String... tags) {
        write(LogLevel.warn, tag, msg, t, tags);
    }

    public static void warning(String tag, String msg, String... tags) {
        write(LogLevel.warn, tag, msg, null, tags);
    }

    public static void warning(String tag, String msg, Throwable t, String... tags) {
        write(LogLevel.warn, tag, msg, t, tags);
    }

    public static void w(String tag, String msg, String... tags) {
        write(LogLevel.warn, tag, msg, null, tags);
    }

    public static void warnTagged(String tag, String msg, String... tags) {
        write(LogLevel.warn, tag, msg, null, tags);
    }

    public static void logWarning(String tag, String msg) {
        write(LogLevel.warn, tag, msg, null);
    }

    public static void error(String tag, String msg, String... tags) {
        write(LogLevel.error, tag, msg, null, tags);
    }

    public static void error(String tag, String msg, Throwable t, String... tags) {
        write(LogLevel.error, tag, msg, t, tags);
    }

    public static void e(String tag, String msg) {
        write(LogLevel.error, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        write(LogLevel.error, tag, msg, t);
    }

    public static void alert(String tag, String msg, String... tags) {
        write(LogLevel.error, tag, msg, null, tags);
    }

    public static void critical(String tag, String msg, String... tags) {
        write(LogLevel.error, tag, msg, null, tags);
    }

    public static void errorWithException(String tag, String msg, Throwable t, String... tags) {
        write(LogLevel.error, tag, msg, t, tags);
    }

    public static void logError(String tag, String msg, Throwable t, String... tags) {
        write(LogLevel.error, tag, msg, t, tags);
    }

    public static void logTaggedError(String tag, String msg, Throwable t, String... tags) {
        write(LogLevel.error, tag, msg, t, tags);
    }

    public static void logException(String tag, String msg, Throwable t, String... tags) {
        write(LogLevel.error, tag, msg, t, tags);
    }

    public static void errorWithCause(String tag, String msg, Throwable t) {
        write(LogLevel.error, tag, msg, t);
    }

    public static void exception(String tag, String msg, Throwable t) {
        write(LogLevel.error, tag, msg, t);
    }

    public static void logWithCause(String tag, String msg, Throwable t) {
        write(LogLevel.error, tag, msg, t);
    }

    public static void logCritical(String tag, String msg, Throwable t) {
        write(LogLevel.error, tag, msg, t);
    }

    /**
     * The event's name leads the text, for example DEVICE_BOOT_COMPLETE followed by msg, at info
     * under defaultTag.
     */
    public static void logEvent(LogEvent event, String msg) {
        write(LogLevel.info, defaultTag, event + " " + msg, null);
    }

    public static void logEvent(Type type, String status, String msg) {
        write(LogLevel.info, defaultTag, type + " " + status + " " + msg, null);
    }

    /**
     * Example: MCE_SEND_EVENTS, msg sent 3 and tag x give MCE_SEND_EVENTS sent 3 [x].
     */
    public static void metric(MetricType type, String msg, String... tags) {
        write(LogLevel.info, defaultTag, type + " " + msg, null, tags);
    }
}
