package com.dalviria.easyandroid.log;

/**
 * Static entry point for logging. All calls are forwarded to the current {@link LogDelegate}.
 */
public final class EasyLog {
    /**
     * These values match the android.util.Log priority constants from VERBOSE through ASSERT.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    /**
     * A single delegate shared by every caller, until setDelegate replaces it.
     */
    private static LogDelegate delegate = new DefaultLogDelegate();

    private EasyLog() {
    }

    /**
     * Set a {@linkplain LogDelegate} for the EasyLog library. The delegate is
     * used for all logging calls after being set.
     *
     * @param delegate The {@linkplain LogDelegate} to be used for all calls to
     *                 EasyLog.
     */
    public static void setDelegate(LogDelegate delegate) {
        // Passing null makes every later logging call throw a NullPointerException.
        EasyLog.delegate = delegate;
    }

    /**
     * Return the {@linkplain LogDelegate} the current delegate gives for the given tag.
     */
    public static LogDelegate tag(String tag) {
        return delegate.tag(tag);
    }

    public static void info(String message, Object... args) {
        delegate.info(message, args);
    }

    public static void debug(String message, Object... args) {
        delegate.debug(message, args);
    }

    public static void error(String message, Object... args) {
        delegate.error(message, args);
    }

    public static void warn(String message, Object... args) {
        delegate.warn(message, args);
    }

    public static void setPrinter(LogPrinter printer) {
        // Changes the printer only on the current delegate. A delegate set later keeps its own
        // printer.
        delegate.setPrinter(printer);
    }

    public static void logMessage(String message, Object... args) {
        // Routed through exception with a null Throwable.
        delegate.exception(null, message, args);
    }

    public static void flush() {
        delegate.flush();
    }

    public static void log(int priority, String tag, String message, Throwable throwable) {
        // The priority is passed unchanged and is expected to be one of the level constants above.
        delegate.log(priority, tag, message, throwable);
    }

    public static void verbose(String message, Object... args) {
        delegate.verbose(message, args);
    }

    public static void logObject(Object o) {
        delegate.logObject(o);
    }

    public static void exception(Throwable t, String message, Object... args) {
        delegate.exception(t, message, args);
    }

    public static void logText(String message) {
        delegate.logText(message);
    }

    public static void logJson(String json) {
        delegate.logJson(json);
    }
}
