/*
 * Formats each log call and hands it to the printer under one tag. Every level method formats its
 * message and goes through print, which checks printer.isLoggable first. tag() returns a new
 * delegate with the current printer, so the delegate it came from keeps its own tag. exception()
 * and log() add the stack trace to the message, and logJson indents JSON before printing.
 */
package com.dalviria.easyandroid.log;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formats each call and hands it to the printer under one tag. Messages are formatted with
 * String.format only when arguments are given.
 */
public class DefaultLogDelegate implements LogDelegate {
    /**
     * Not final so setPrinter can swap it; delegates from tag() keep the printer they got.
     */
    private LogPrinter printer;
    private final String tag;

    public DefaultLogDelegate() {
        this(new LogcatPrinter(), "EasyLog");
    }

    private DefaultLogDelegate(LogPrinter printer, String tag) {
        this.printer = printer;
        this.tag = tag;
    }

    @Override
    public void setPrinter(LogPrinter printer) {
        this.printer = printer;
    }

    @Override
    public LogDelegate tag(String tag) {
        // A new delegate, so this one's tag is unchanged; a later setPrinter here does not reach
        // it.
        return new DefaultLogDelegate(printer, tag);
    }

    @Override
    public void verbose(String message, Object... args) {
        print(EasyLog.VERBOSE, tag, format(message, args));
    }

    @Override
    public void debug(String message, Object... args) {
        print(EasyLog.DEBUG, tag, format(message, args));
    }

    @Override
    public void info(String message, Object... args) {
        print(EasyLog.INFO, tag, format(message, args));
    }

    @Override
    public void warn(String message, Object... args) {
        print(EasyLog.WARN, tag, format(message, args));
    }

    @Override
    public void error(String message, Object... args) {
        print(EasyLog.ERROR, tag, format(message, args));
    }

    @Override
    public void fatal(String message, Object... args) {
        // Fatal maps to the ASSERT level.
        print(EasyLog.ASSERT, tag, format(message, args));
    }

    @Override
    public void exception(Throwable t, String message, Object... args) {
        // Goes through log so the stack trace is added at ERROR.
        log(EasyLog.ERROR, tag, format(message, args), t);
    }

    @Override
    public void log(int priority, String tag, String message, Throwable t) {
        // The stack trace follows the message on a new line.
        if (t != null) {
            // E.g. "fail" with t gives "fail" then the trace on the next line; a null message
            // gives the trace alone.
            message = (message == null ? "" : message + "\n") + Log.getStackTraceString(t);
        }
        print(priority, tag, message);
    }

    @Override
    public void logObject(Object object) {
        print(EasyLog.DEBUG, tag, String.valueOf(object));
    }

    @Override
    public void logText(String message) {
        print(EasyLog.DEBUG, tag, message);
    }

    @Override
    public void logJson(String json) {
        // Printed indented when it parses as a JSON object or array, otherwise as it is.
        String text = json;
        try {
            // A null json is trimmed as "" so nothing throws, and the null itself is printed.
            String trimmed = json == null ? "" : json.trim();
            if (trimmed.startsWith("{")) {
                // toString(2) indents by two spaces.
                text = new JSONObject(trimmed).toString(2);
            } else if (trimmed.startsWith("[")) {
                text = new JSONArray(trimmed).toString(2);
            }
        } catch (JSONException ignored) {
        }
        print(EasyLog.DEBUG, tag, text);
    }

    @Override
    public void flush() {
        // Every line is printed at once, so nothing is held back.
    }

    private void print(int level, String tag, String message) {
        // The printer decides per level and tag whether anything is printed.
        if (printer.isLoggable(level, tag)) {
            printer.print(level, tag, message);
        }
    }

    private static String format(String message, Object... args) {
        // E.g. ("id=%d", 5) gives "id=5"; without args the message is kept as it is, so a "%" in
        // it is not read as a format.
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}
