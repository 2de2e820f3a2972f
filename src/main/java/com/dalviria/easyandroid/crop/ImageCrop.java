/*
 * Starts a crop by sending the source path, a square flag and a cache output Uri to the internal
 * CropActivity. That activity decodes the image, optionally center-crops it, saves it and finishes
 * at once. The caller's onActivityResult then sees request code 10021, and getOutput reads the
 * saved file's Uri from the result data.
 */
package com.dalviria.easyandroid.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.dalviria.easyandroid.helper.image.BitmapScaler;

import java.io.File;

/**
 * 图片裁剪：结果以requestCode 10021返回调用页面的onActivityResult，
 * 用getOutput(data)取得裁剪后文件的Uri
 */
public class ImageCrop {
    private static final int REQUEST_CROP = 10021;
    private static final int MAX_SIZE = 800;

    private File source;
    private boolean square;

    private ImageCrop(File source) {
        this.source = source;
    }

    public static ImageCrop of(Activity activity, File source) {
        return new ImageCrop(source);
    }

    /**
     * 裁成居中的正方形
     */
    public ImageCrop asSquare() {
        square = true;
        return this;
    }

    public void start(Activity activity) {
        // The timestamp gives each crop its own file, so an earlier result is not overwritten.
        File output = new File(activity.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(activity, CropActivity.class)
                .putExtra("source", source.getAbsolutePath())
                .putExtra("square", square)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        // Because 10021 >> 16 is 0, EasyActivity also forwards this result to its fragments.
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    public static Uri getOutput(Intent data) {
        // data must be non-null; a canceled crop sets no result Intent, so check resultCode first.
        return data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    /**
     * 无界面的裁剪页面：解码（最长边不超过800）、裁剪、保存后立即返回结果，解码失败时返回RESULT_CANCELED
     */
    public static class CropActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // decodeScaledBitmap keeps both sides at or under 800 by halving, or gives null if the
            // file cannot be decoded.
            Bitmap bitmap = BitmapScaler.decodeScaledBitmap(getIntent().getStringExtra("source"), MAX_SIZE, MAX_SIZE);
            if (bitmap == null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            if (getIntent().getBooleanExtra("square", false)) {
                int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                // For example, 800x600 gives size 600 and offsets (100, 0), which keeps the middle
                // 600x600.
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
            }
            // The output name ends in .jpg, so saveBitmap writes a JPEG at quality 90.
            BitmapScaler.saveBitmap(bitmap, output.getPath(), 90);
            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
            finish();
        }
    }
}
