package com.dalviria.easyandroid.log;

/**
 * Prints the messages a {@link LogDelegate} lets through.
 */
public interface LogPrinter {
    boolean isLoggable(int logLevel, String tag);

    void print(int logLevel, String tag, String message);
}
