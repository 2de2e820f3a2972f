/*
 * Appends log messages to numbered CSV files in a directory, doing the file work on whatever
 * thread owns the given Handler's Looper. FileLogSink.write only queues a message carrying the
 * severity as its what and the text as its obj. FileLogHandler then picks the file to append to
 * and writes one line. The tag is not written to the file.
 */
package com.dalviria.easyandroid.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogSink implements LogSink {
    private final Handler handler;

    public FileLogSink(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void write(int severity, String tag, String message) {
        // Only the message text goes into the file; severity travels as Message.what but
        // handleMessage does not read it.
        handler.sendMessage(handler.obtainMessage(severity, message));
    }

    /**
     * Handles one queued line per message; the target file is chosen again on each message, so
     * rollover happens between lines, never in the middle of one.
     */
    public static class FileLogHandler extends Handler {
        private final String logDir;
        private final int maxFileSize;

        public FileLogHandler(Looper looper, String logDir, int maxFileSize) {
            super(looper);
            this.logDir = logDir;
            this.maxFileSize = maxFileSize;
        }

        private void writeLine(FileWriter writer, String msg) throws IOException {
            writer.append(msg).append('\n');
        }

        @Override
        public void handleMessage(Message msg) {
            String line = (String) msg.obj;
            // The file is picked on each write, so a size limit is enforced before the line is
            // added, not after.
            File logFile = nextLogFile(logDir, "logs");


            FileWriter writer = null;
            try {
                writer = new FileWriter(logFile, true);
                writeLine(writer, line);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                if (writer != null) {
                    try {
                        try {
                            writer.flush();
                        } finally {
                            writer.close();
                        }
                    } catch (IOException ignore) {
                    }
                }
            }
        }

        /**
         * Counts up from index 0 to the first missing name and appends to the last existing file
         * unless it has reached maxFileSize. Example: with logs_0.csv and logs_1.csv present and
         * maxFileSize 1024, a 900-byte logs_1.csv is reused, while a 1024-byte one leads to
         * logs_2.csv.
         */
        private File nextLogFile(String logFileDir, String prefix) {
            File logDirFile = new File(logFileDir);
            if (!logDirFile.exists()) {
                logDirFile.mkdirs();
            }

            int fileIndex = 0;
            File logFile = new File(logDirFile, String.format("%s_%s.csv", prefix, fileIndex));
            File previousLogFile = null;
            while (logFile.exists()) {
                previousLogFile = logFile;
                fileIndex++;
                logFile = new File(logDirFile, String.format("%s_%s.csv", prefix, fileIndex));
            }
            if (previousLogFile != null) {
                //Returns a new file if the previous file size is bigger than or equal maxFileSize
                if (previousLogFile.length() >= maxFileSize) {
                    return logFile;
                } else {
                    return previousLogFile;
                }
            } else {
                // No file exists yet, so logs_0.csv is created by the FileWriter.
                return logFile;
            }
        }
    }
}
