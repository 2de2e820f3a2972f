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
    public boolean isLoggable(int logLevel, String tag) {
        // Every level and tag is accepted.
        return true;
    }

    @Override
    public void print(int logLevel, String tag, String message) {
        delegate.write(logLevel, tag, message);
    }
}
