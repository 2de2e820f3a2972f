/*
 * Draws an activity's window decor view into a new bitmap.
 */
package com.dalviria.easyandroid.helper.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * 页面截图
 */
public class ActivityScreenshot {

    /**
     * 截取页面窗口内容，窗口尚未布局时返回null
     */
    public static Bitmap capture(Activity activity) {
        View view = activity.getWindow().getDecorView();
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        // ARGB_8888 uses 4 bytes per pixel, so 1080x1920 takes about 8.3 MB; the caller owns the
        // bitmap and should recycle it.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
