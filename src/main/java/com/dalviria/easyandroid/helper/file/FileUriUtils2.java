package com.dalviria.easyandroid.helper.file;

import android.content.Context;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import com.dalviria.easyandroid.util.file.FileUriUtils;
import com.dalviria.easyandroid.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * 文件读写与打开
 */
public class FileUriUtils2 {

    /**
     * 以UTF-8读取整个文件，文件不存在或读取失败时返回""
     */
    public static String readString(Context context, File file) {
        if (!file.exists()) {
            return "";
        }
        try {
            BufferedSource source = Okio.buffer(Okio.source(file));
            try {
                return source.readUtf8();
            } finally {
                source.close();
            }
        } catch (IOException e) {
            LogUtils.logError(e, e.getMessage());
            return "";
        }
    }

    /**
     * 以UTF-8覆盖写入，目录不存在时创建
     */
    public static void writeString(Context context, String content, File file) {
        file.getParentFile().mkdirs();
        try {
            BufferedSink sink = Okio.buffer(Okio.sink(file));
            try {
                sink.writeUtf8(content);
            } finally {
                sink.close();
            }
        } catch (IOException e) {
            LogUtils.logError(e, e.getMessage());
        }
    }

    public static boolean assetExists(Context context, String path) {
        try {
            InputStream in = context.getAssets().open(path);
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 按扩展名取MIME类型，未知时返回通配类型
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        String extension = name.contains(".") ? name.substring(name.lastIndexOf(".") + 1).toLowerCase(Locale.US) : "";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType == null ? "*/*" : mimeType;
    }

    /**
     * 用其它应用查看文件的Intent（content Uri并授予读权限）
     */
    public static Intent getOpenFileIntent(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUriUtils.getUri(context, file), getMimeType(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
