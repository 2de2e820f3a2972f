package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the Umeng share SDK, which no registry serves: an image to share, from a bitmap, a
 * URL or a resource. No platform receives it here, so the image itself is not kept.
 */
public class UMImage extends BaseMediaObject {

    public UMImage(Context context, Bitmap bitmap) {
    }

    public UMImage(Context context, String url) {
    }

    public UMImage(Context context, int resId) {
    }
}
