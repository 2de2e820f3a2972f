/*
 * Converts between dp, sp and pixels. dpToPx and spToPx first look for a dimen resource whose name
 * is built from the value, and use its size if it exists. Otherwise they fall back to
 * TypedValue.applyDimension. Both truncate the float result to int.
 */
package com.dalviria.easyandroid.util.res;

import android.content.Context;
import android.util.TypedValue;

/**
 * 与dimen资源有关的操作类
 */

public class DimenUtils {

    /**
     * dp转px
     *
     * @param dpValue dp值
     * @return px值
     */
    public static int dpToPx(Context context, float dpValue) {
        String centerName = "" + dpValue;
        // Whole values drop their fraction, so 3.0 looks up "easy_dp_3", while 1.5 looks up
        // "easy_dp_1_5".
        if (Math.ceil(dpValue) == Math.floor(dpValue)) {
            centerName = (int) dpValue + "";
        }
        centerName = centerName.replace(".", "_");
        // An ID of 0 means no such resource exists, which selects the display-metrics fallback.
        int id = ResIdUtils.getDimenId(context, "easy_dp_" + centerName);
        return (int) (id > 0 ? context.getResources().getDimension(id) : TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics()));
    }

    /**
     * px转dp
     *
     * @param pxValue px值
     * @return dp值
     */
    public static float pxToDp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // For example, 300 px at density 2.0 gives 150 dp.
        return pxValue / scale;
    }

    /**
     * px转sp
     *
     * @param pxValue px值
     * @return sp值
     */
    public static float pxToSp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return pxValue / fontScale;
    }

    /**
     * sp转px
     *
     * @param spValue sp值
     * @return px值
     */
    public static int spToPx(Context context, float spValue) {
        String centerName = "" + spValue;
        // Same naming scheme as dpToPx but with the "easy_sp_" prefix; the fallback scales by the
        // user's font scale through COMPLEX_UNIT_SP.
        if (Math.ceil(spValue) == Math.floor(spValue)) {
            centerName = (int) spValue + "";
        }
        centerName = centerName.replace(".", "_");
        int id = ResIdUtils.getDimenId(context, "easy_sp_" + centerName);
        return (int) (id > 0 ? context.getResources().getDimension(id) : TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, spValue, context.getResources().getDisplayMetrics()));
    }

}
