/*
 * Re-encodes an image file as a JPEG in the app cache at a chosen quality. with() creates the
 * compressor, quality() optionally changes the default of 80, and compress() writes the result.
 */
package com.dalviria.easyandroid.compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalviria.easyandroid.helper.image.BitmapScaler;
import com.dalviria.easyandroid.util.encryption.HashUtils;

import java.io.File;

/**
 * 图片压缩：按质量重新保存为jpg
 */
public class ImageCompressor {
    private Context context;
    private int quality = 80;

    private ImageCompressor(Context context) {
        this.context = context;
    }

    public static ImageCompressor with(Context context) {
        return new ImageCompressor(context);
    }

    public ImageCompressor quality(int quality) {
        this.quality = quality;
        return this;
    }

    /**
     * 压缩结果放在缓存目录，文件名为原路径的摘要；原图无法解码时返回的文件不存在
     */
    public File compress(File file) {
        // The name comes from a hash of the source path, so compressing the same source again
        // overwrites the earlier result.
        File output = new File(context.getCacheDir(), HashUtils.hashString(file.getAbsolutePath()) + ".jpg");
        // Removing the old output first means an undecodable source leaves no stale file behind,
        // which is why a missing file signals failure.
        output.delete();
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null) {
            BitmapScaler.saveBitmap(bitmap, output.getAbsolutePath(), quality);
            // The decoded bitmap is only needed for the save, so its memory is freed right after.
            bitmap.recycle();
        }
        return output;
    }
}
