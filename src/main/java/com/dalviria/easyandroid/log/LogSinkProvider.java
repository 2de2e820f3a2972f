/*
 * Lazily creates one shared provider whose sink passes each line's severity, tag and message
 * straight to logcat through Log.println; callers get the provider from getInstance and then take
 * its writer.
 */
package com.dalviria.easyandroid.log;

import android.util.Log;

/**
 * Hands out the default sink, which writes to logcat.
 */
public class LogSinkProvider {
    private static LogSinkProvider instance;

    private final LogSink writer = new LogSink() {
        @Override
        public void write(int severity, String tag, String message) {
            Log.println(severity, tag, message);
        }
    };

    private LogSinkProvider() {
    }

    /**
     * Synchronized so two threads calling this first at the same time cannot build two providers.
     */
    public static synchronized LogSinkProvider getInstance() {
        if (instance == null) {
            instance = new LogSinkProvider();
        }
        return instance;
    }

    public LogSink getWriter() {
        return writer;
    }
}
