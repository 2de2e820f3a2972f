/*
 * Resolves app storage directories: files under external app storage, falling back to internal
 * storage, and cache subfolders created on demand by mkdirs. getCache and putCache store strings
 * in the "data" cache folder under hashed file names, and getCache treats files older than maxAge
 * seconds as missing. deleteOlderThan trims a directory tree by modification time.
 */
package com.dalviria.easyandroid.helper.file;

import android.content.Context;
import android.os.Environment;

import com.dalviria.easyandroid.util.encryption.HashUtils;
import com.dalviria.easyandroid.util.file.FileUriUtils;

import java.io.File;

/**
 * 存储目录与文件缓存
 */
public class StorageUtils {

    /**
     * 应用文件根目录
     */
    public static String getStoragePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is not available, so internal files
        // are used then.
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    /**
     * 缓存根目录，清除缓存时清空
     */
    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    public static File getTempDir(Context context) {
        return mkdirs(new File(getCacheDirectory(context), "temp"));
    }

    public static File getImageCacheDir(Context context) {
        return mkdirs(new File(getCacheDirectory(context), "image"));
    }

    public static File getWebCacheDir(Context context) {
        return mkdirs(new File(getCacheDirectory(context), "web"));
    }

    public static String getDownloadDir(Context context) {
        return mkdirs(new File(getStoragePath(context), "download")).getAbsolutePath();
    }

    /**
     * 保存到相册的图片目录
     */
    public static String getImageDir(Context context) {
        // The folder is named after the package inside the shared Pictures directory.
        return mkdirs(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getPackageName())).getAbsolutePath();
    }

    public static String toFileName(String key) {
        // Hashing turns any key, even a URL with slashes, into a flat file name.
        return HashUtils.hashString(key);
    }

    /**
     * 删除目录下（含子目录）修改时间早于seconds秒前的文件，seconds小于0时全部删除
     */
    public static void deleteOlderThan(Context context, File dir, int seconds) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // For example, seconds = 3600 removes files last modified over an hour ago. Directories
        // themselves are never deleted, only emptied.
        long time = System.currentTimeMillis() - seconds * 1000L;
        for (File file : files) {
            if (file.isDirectory()) {
                deleteOlderThan(context, file, seconds);
            } else if (seconds < 0 || file.lastModified() < time) {
                file.delete();
            }
        }
    }

    /**
     * 读取缓存，不存在或已超过maxAge秒时返回""
     */
    public static String getCache(Context context, String key, int maxAge) {
        File file = new File(getDataDir(context), toFileName(key));
        // A maxAge of 0 or less always counts as expired, so "" comes back.
        if (!file.exists() || System.currentTimeMillis() - file.lastModified() >= maxAge * 1000L) {
            return "";
        }
        return FileUriUtils.readString(context, file);
    }

    public static void putCache(Context context, String key, String value) {
        // Writing refreshes the modification time, which restarts the maxAge clock.
        FileUriUtils.writeString(context, value, new File(getDataDir(context), toFileName(key)));
    }

    private static File getDataDir(Context context) {
        return mkdirs(new File(getCacheDirectory(context), "data"));
    }

    private static File mkdirs(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
