package com.dalviria.easyandroid.log;

/**
 * Sends every message straight to a LogSink with no filtering of its own.
 */
public class LogcatPrinter implements LogPrinter {

    private final LogSink delegate;

    public LogcatPrinter() {
        this.delegate = LogSinkProvider.getInstance().getWriter();
    }

    public LogcatPrinter(LogSink writer) {
        this.delegate = writer;
    }

    @Override
    public boolean isLoggable(int logLevel, String activityName) {
        // Every level and name is accepted.
        return true;
    }

    @Override
    public void print(int logLevel, String activityName, String message) {
        delegate.write(logLevel, activityName, message);
    }
}
