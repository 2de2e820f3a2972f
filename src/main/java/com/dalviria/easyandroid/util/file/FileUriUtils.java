/*
 * Bridges files and Uris and handles simple file I/O. Content Uris come from the app's
 * FileProvider, paths are recovered from file or media-store Uris, and text is read and written as
 * UTF-8 with Okio. The open-file intent combines a content Uri with a MIME type guessed from the
 * extension. I/O failures are logged through LogUtils and turned into empty results instead of
 * being thrown.
 */
package com.dalviria.easyandroid.util.file;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.dalviria.easyandroid.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * 文件与Uri互转，文件读写与打开
 */
public class FileUriUtils {

    /**
     * 通过FileProvider（authority为"包名.fileprovider"）得到可授权给其它应用的content Uri，
     * 文件不在其配置的目录中时返回null
     */
    public static Uri getUri(Context context, File file) {
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            // getUriForFile throws IllegalArgumentException for files outside the provider's
            // configured paths; null tells the caller there is no shareable Uri.
            return null;
        }
    }

    /**
     * file Uri直接取路径，content Uri查询媒体库的文件路径，取不到时返回null
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Any scheme other than file is queried for the DATA column; the first row's value is
        // returned, or null when there are no rows.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // Closed in finally so the cursor is released even if reading the row throws.
            cursor.close();
        }
    }

    /**
     * 以UTF-8读取整个文件，文件不存在或读取失败时返回""
     */
    public static String readString(Context context, File file) {
        if (!file.exists()) {
            return "";
        }
        try {
            // The source is closed in finally; an IOException from opening or reading is logged
            // and yields "".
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
        // Parent directories are created before the sink opens, and existing content is replaced
        // rather than appended.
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
            // Opens the asset and closes it right away; any IOException, such as one for a missing
            // path, means false.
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
        intent.setDataAndType(getUri(context, file), getMimeType(file));
        // The read grant lets the receiving app open the content Uri, and NEW_TASK allows starting
        // it from a non-activity context; if getUri returned null, the intent carries no data.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
