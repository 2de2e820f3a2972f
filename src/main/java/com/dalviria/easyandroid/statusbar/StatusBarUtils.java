/*
 * Colors the status bar, lets page content run under it, and switches its icons between dark and
 * light. setColor paints the bar on API 21+ and can push a view down by the bar's height;
 * setTranslucent adds the flags that let content extend beneath the bar; setStatusBarColor runs
 * the two in that order. Icon shade is set through the light-status-bar flag on API 23+, either
 * fixed or picked from the bar color's luminance.
 */
package com.dalviria.easyandroid.statusbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏颜色、沉浸与图标深浅
 */
public class StatusBarUtils {

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform dimension by name; if the resource is not found, the height is 0.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * 设置状态栏颜色
     *
     * @param alpha 叠加黑色的透明度(0~255)，0为原色
     */
    public static void setColor(Activity activity, int color, int alpha) {
        // Blends the color toward black by alpha/255: alpha 0 keeps the color, 255 gives black,
        // and 128 lands about half-way; no view is offset.
        setColor(activity, ColorUtils.blendARGB(color, Color.BLACK, alpha / 255f), null);
    }

    /**
     * 设置状态栏颜色
     *
     * @param offsetView 不为空时下移一个状态栏高度，避免被状态栏遮挡
     */
    public static void setColor(Activity activity, int color, View offsetView) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            // The translucent flag must be cleared and the bar-background flag set, or
            // setStatusBarColor has no visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
        if (offsetView != null) {
            // Adds to the existing top padding, so calling this twice on the same view shifts it
            // down by two bar heights.
            offsetView.setPadding(offsetView.getPaddingLeft(), offsetView.getPaddingTop() + getStatusBarHeight(activity),
                    offsetView.getPaddingRight(), offsetView.getPaddingBottom());
        }
    }

    /**
     * 内容延伸到状态栏下方
     */
    public static void setTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = activity.getWindow().getDecorView();
            // ORs the flags into the current visibility so other system UI flags stay set; below
            // API 19 nothing happens.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 设置状态栏颜色并让内容延伸到状态栏下方
     */
    public static void setStatusBarColor(Activity activity, int color, View offsetView) {
        setColor(activity, color, offsetView);
        // On API 19 and 20 setColor only applies the offset, so the translucent window flag is the
        // only change to the bar there.
        setTranslucent(activity);
    }

    /**
     * 透明状态栏（叠加alpha透明度的黑色），内容延伸到状态栏下方
     */
    public static void setTranslucentForView(Activity activity, int alpha, View offsetView) {
        // Black with the given alpha: alpha 0 gives a fully transparent bar and 255 opaque black.
        setStatusBarColor(activity, Color.argb(alpha, 0, 0, 0), offsetView);
    }

    /**
     * 深色状态栏图标
     */
    public static void setDarkMode(Activity activity) {
        setDarkIcons(activity, true);
    }

    /**
     * 透明状态栏盖在图片上，使用浅色图标
     */
    public static void applyTransparentMode(Activity activity) {
        setDarkIcons(activity, false);
    }

    /**
     * 按状态栏颜色的亮度选择图标深浅
     */
    public static void applyColorMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            // A luminance above 0.5 means a light bar, so dark icons are used; below API 23
            // nothing changes.
            setDarkIcons(activity, ColorUtils.calculateLuminance(activity.getWindow().getStatusBarColor()) > 0.5);
        }
    }

    private static void setDarkIcons(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT >= 23) {
            View decorView = activity.getWindow().getDecorView();
            int flags = decorView.getSystemUiVisibility();
            // Sets or clears only the light-status-bar bit and keeps the other visibility flags.
            decorView.setSystemUiVisibility(dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
