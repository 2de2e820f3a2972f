/*
 * Maps a ResType constant to the matching Resources or ContextCompat getter and returns the loaded
 * value boxed as Object, so ViewBinder can assign it straight to an annotated field without
 * knowing its type.
 */
package com.dalviria.easyandroid.bind;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.animation.AnimationUtils;

/**
 * 资源加载器.
 */
public class ResourceLoader {

    public static Object loadResource(ResType type, Context context, int id) {
        // Returns null for a missing context or an id of 0 or below, which ViewBinder treats as
        // leaving the field unchanged; an id that names no resource still throws from the
        // Resources lookup.
        if (context == null || id < 1) {
            return null;
        }

        // A null type throws NullPointerException from the enum switch instead of reaching the
        // default branch.
        switch (type) {
            case Animation:
                return AnimationUtils.loadAnimation(context, id);
            case Boolean:
                return context.getResources().getBoolean(id);
            case Color:
                return ContextCompat.getColor(context, id);
            case ColorStateList:
                return ContextCompat.getColorStateList(context, id);
            case Dimension:
                return context.getResources().getDimension(id);
            case DimensionPixelOffset:
                return context.getResources().getDimensionPixelOffset(id);
            case DimensionPixelSize:
                return context.getResources().getDimensionPixelSize(id);
            case Integer:
                return context.getResources().getInteger(id);
            case IntArray:
                return context.getResources().getIntArray(id);
            case String:
                return context.getResources().getString(id);
            case StringArray:
                return context.getResources().getStringArray(id);
            case Text:
                return context.getResources().getText(id);
            case TextArray:
                return context.getResources().getTextArray(id);
            case Drawable:
                return ContextCompat.getDrawable(context, id);
            case Xml:
                return context.getResources().getXml(id);
            case Movie:
                return context.getResources().getMovie(id);
            default:
                return null;
        }

    }
}
