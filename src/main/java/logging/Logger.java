package logging;

import android.util.Log;

/**
 * Application log facade on android.util.Log. Every method takes the log tag first and the
 * message second; the message may be null.
 */
public final class Logger {

    private static final String TAG = "Logger";

    private Logger() {
    }

    private static String text(String msg) {
        return msg == null ? "null" : msg;
    }

    /** True when the platform log level lets debug messages through. */
    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, text(msg));
    }

    public static void verbose(String tag, String msg, Throwable t) {
        Log.v(tag, text(msg), t);
    }

    public static void trace(String tag, String msg) {
        Log.v(tag, text(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, text(msg));
    }

    public static void debug(String tag, String msg, Throwable t) {
        Log.d(tag, text(msg), t);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, text(msg));
    }

    public static void log(String tag, String msg, Throwable t) {
        Log.d(tag, text(msg), t);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, text(msg));
    }

    public static void info(String tag, String msg, Throwable t) {
        Log.i(tag, text(msg), t);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, text(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, text(msg));
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, text(msg), t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, text(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, text(msg), t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, text(msg));
    }

    public static void exception(String tag, String msg, Throwable t) {
        Log.e(tag, text(msg), t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        Log.e(tag, text(msg), t);
    }

    /** Unrecoverable failures, such as running out of memory. */
    public static void fatal(String tag, String msg, Throwable t) {
        Log.e(tag, text(msg), t);
    }
}
