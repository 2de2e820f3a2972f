/*
 * Saves an HTTP response body to a file.
 */
package com.dalviria.easyandroid.http.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * 下载内容保存为文件
 */
public class FileDownloadUtils {

    /**
     * 把响应内容写入dir/fileName并返回该文件；响应不成功时不写入，返回的文件不存在
     */
    public static File saveFile(Context context, Response response, String dir, String fileName) throws IOException {
        // The target path is worked out before the checks, so every path returns this file.
        File file = new File(dir, fileName);
        try {
            // A failed response or missing body writes nothing; the response is still closed by
            // the outer finally.
            if (!response.isSuccessful() || response.body() == null) {
                return file;
            }
            // Creates the missing directories in dir.
            file.getParentFile().mkdirs();
            // 先写临时文件，写完再改名，中断时不会留下不完整的文件
            File temp = new File(dir, fileName + ".tmp");
            BufferedSink sink = Okio.buffer(Okio.sink(temp));
            try {
                sink.writeAll(response.body().source());
            } finally {
                // Closed even when the copy throws, so the temp file is not left open.
                sink.close();
            }
            // When the rename fails the temp file is deleted and the target path is still
            // returned.
            if (!temp.renameTo(file)) {
                temp.delete();
            }
            return file;
        } finally {
            // Closing releases the connection on every path, including errors.
            response.close();
        }
    }
}
