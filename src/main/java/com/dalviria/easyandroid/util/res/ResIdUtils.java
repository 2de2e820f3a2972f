/*
 * Looks up resource IDs by name in the app's own package through Resources.getIdentifier, with one
 * method per resource type. Each method returns 0 when no resource of that name and type exists,
 * so callers must check the result; DimenUtils, for example, treats only a positive ID as found.
 */
package com.dalviria.easyandroid.util.res;

import android.content.Context;

/**
 * 资源ID获取工具类
 */

public class ResIdUtils {

    public static int getColorId(Context context, String name) {
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    public static int getDimenId(Context context, String name) {
        return context.getResources().getIdentifier(name, "dimen", context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getViewId(Context context, String name) {
        // The "id" type finds view IDs, such as those declared with @+id in layouts.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getRawId(Context context, String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    public static int getArrayId(Context context, String name) {
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getStyleId(Context context, String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }

    public static int getStyleableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "styleable", context.getPackageName());
    }

}
