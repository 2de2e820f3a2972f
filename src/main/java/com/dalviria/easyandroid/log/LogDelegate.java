/*
 * Contract for a logging backend: level methods take a message plus format arguments, and there
 * are raw priority logging, object, text and JSON output, a printer and flush.
 */
package com.dalviria.easyandroid.log;

public interface LogDelegate {
    /**
     * Set the {@linkplain LogPrinter printer} with which to log messages.
     */
    void setPrinter(LogPrinter printer);

    /**
     * Returns a delegate whose output carries the given tag.
     */
    LogDelegate tag(String tag);

    void verbose(String message, Object... args);

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void fatal(String message, Object... args);

    /**
     * Log exception.
     */
    void exception(Throwable t, String message, Object... args);

    void log(int priority, String tag, String message, Throwable t);

    void logObject(Object object);

    void logText(String message);

    void logJson(String json);

    void flush();
}
