package com.dalviria.easyandroid.log;

/**
 * Where a printed line ends up.
 */
public interface LogSink {
    void write(int severity, String tag, String message);
}
