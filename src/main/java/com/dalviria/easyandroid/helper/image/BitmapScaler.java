/*
 * Decodes, scales and saves bitmaps, and copies image files into the system gallery. Decoding
 * downsamples by powers of two, scaling keeps the aspect ratio, and saving picks PNG or JPEG from
 * the file extension. I/O errors are logged; toUri returns null and removes its gallery entry when
 * the copy fails.
 */
package com.dalviria.easyandroid.helper.image;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.dalviria.easyandroid.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * 图片解码、缩放与保存
 */
public class BitmapScaler {

    /**
     * 按2的倍数降采样解码图片文件，使结果不超过width x height，失败时返回null
     */
    public static Bitmap decodeScaledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        // For example, 4000x3000 within 800x800 goes through sizes 1, 2, 4 and 8, ending at
        // 500x375. An unreadable file leaves negative bounds, so the loop stops at 1 and the
        // second decode returns null.
        while (options.outWidth / inSampleSize > width || options.outHeight / inSampleSize > height) {
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 等比缩放到不超过width x height的新图片，原图不变
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // For example, 400x200 into 100x100 takes min(0.25, 0.5) = 0.25, giving 100x50. A smaller
        // source is scaled up.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        // Rounding can reach 0 for very thin images, so each side is kept at least 1.
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        // 尺寸不变时createScaledBitmap可能返回原图，此时复制一份
        return scaled == bitmap ? bitmap.copy(bitmap.getConfig(), true) : scaled;
    }

    /**
     * 按文件扩展名保存为png或jpg
     */
    public static void saveBitmap(Bitmap bitmap, String path, int quality) {
        File file = new File(path);
        // The path needs a parent directory; a bare file name has no parent and throws a
        // NullPointerException here.
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Any path not ending in .png becomes JPEG, and PNG ignores the quality value.
            bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            LogUtils.logError(e, e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtils.logError(e, e.getMessage());
                }
            }
        }
    }

    /**
     * 把图片文件存入系统相册并返回其content Uri，描述为包名，启动时据此清理；失败时返回null
     */
    public static Uri toUri(Context context, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, file.getName().endsWith(".png") ? "image/png" : "image/jpeg");
        // The package name as description marks the entries this app created.
        values.put(MediaStore.Images.Media.DESCRIPTION, context.getPackageName());
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        try {
            Source source = Okio.source(file);
            // openOutputStream writes the bytes into the new media entry the resolver just
            // created.
            BufferedSink sink = Okio.buffer(Okio.sink(resolver.openOutputStream(uri)));
            try {
                sink.writeAll(source);
            } finally {
                // Both streams are closed even when the copy throws, and the exception then
                // reaches the catch below.
                source.close();
                sink.close();
            }
            return uri;
        } catch (IOException e) {
            LogUtils.logError(e, e.getMessage());
            // The entry already exists after insert, so it is deleted to avoid leaving an empty
            // image in the gallery.
            resolver.delete(uri, null, null);
            return null;
        }
    }
}
