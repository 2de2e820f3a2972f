/*
 * Wraps Glide so one chain both configures and starts an image load. with() makes a loader bound
 * to a Glide RequestManager for the context, and load() creates the request builder. Each option
 * method replaces that builder with the configured copy and returns the loader for chaining. The
 * as... presets bundle a placeholder with a scaling option, and into() or intoOriginalSize() ends
 * the chain. load() has to come before any option or into(), because builder stays null until it
 * runs.
 */
package com.dalviria.easyandroid.helper.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dalviria.easyandroid.R;

/**
 * 基于Glide的图片加载：ImageLoader.with(context).load(source)...into(target)
 */
public class ImageLoader {
    /**
     * Tied to the context passed to with(), so Glide follows that context's lifecycle for these
     * loads.
     */
    private RequestManager requestManager;
    /**
     * Null until load(); each option call stores the new builder Glide returns here.
     */
    private RequestBuilder<Drawable> builder;

    private ImageLoader(Context context) {
        this.requestManager = Glide.with(context);
    }

    /**
     * A fresh loader per call, so options from one load never carry into another.
     */
    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    /**
     * 列表滑动时暂停加载
     */
    public static void pauseRequests(Context context) {
        // These act on the context's RequestManager directly and need no loader or builder.
        Glide.with(context).pauseRequests();
    }

    public static void resumeRequests(Context context) {
        Glide.with(context).resumeRequests();
    }

    /**
     * 图片来源：网址或路径字符串、资源id、File
     */
    public ImageLoader load(Object source) {
        // Calling load() again on the same loader starts a new builder and drops any options set
        // before it.
        builder = requestManager.load(source);
        return this;
    }

    public ImageLoader placeholder(int resId) {
        // Needs load() first; builder is null before that.
        builder = builder.placeholder(resId);
        return this;
    }

    public ImageLoader circleCrop() {
        builder = builder.circleCrop();
        return this;
    }

    public ImageLoader centerCrop() {
        builder = builder.centerCrop();
        return this;
    }

    public ImageLoader centerInside() {
        builder = builder.centerInside();
        return this;
    }

    public ImageLoader override(int width, int height) {
        builder = builder.override(width, height);
        return this;
    }

    public ImageLoader dontAnimate() {
        builder = builder.dontAnimate();
        return this;
    }

    public ImageLoader listener(RequestListener<Drawable> listener) {
        builder = builder.listener(listener);
        return this;
    }

    /**
     * 默认占位图
     */
    public ImageLoader applyDefaults() {
        return placeholder(R.drawable.image_default);
    }

    /**
     * 头像：头像占位图，裁成圆形
     */
    public ImageLoader asAvatar() {
        // Placeholder first, then the circle transform, both on the same builder.
        return placeholder(R.drawable.avatar_default).circleCrop();
    }

    /**
     * 商品图标：默认占位图，完整显示
     */
    public ImageLoader asLogo() {
        return placeholder(R.drawable.image_default).centerInside();
    }

    /**
     * 缩略图：默认占位图，居中裁剪铺满
     */
    public ImageLoader asThumbnail() {
        return placeholder(R.drawable.image_default).centerCrop();
    }

    public void into(ImageView imageView) {
        // Starts the request; the loader can still be reused with a new load().
        builder.into(imageView);
    }

    public void into(Target<Drawable> target) {
        builder.into(target);
    }

    /**
     * 按原图尺寸加载，不按控件大小缩小
     */
    public void intoOriginalSize(ImageView imageView) {
        // Target.SIZE_ORIGINAL sets both width and height, so the image is decoded at its own size
        // and not at the view's.
        builder.override(Target.SIZE_ORIGINAL).into(imageView);
    }
}
