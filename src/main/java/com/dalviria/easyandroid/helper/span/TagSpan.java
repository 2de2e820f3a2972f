/*
 * Light tag span: the color at low alpha as background, the full color for the text.
 */
package com.dalviria.easyandroid.helper.span;

import android.support.v4.graphics.ColorUtils;

import com.dalviria.easyandroid.util.span.RoundBackgroundSpan;

/**
 * 浅色标签：指定颜色的淡色圆角背景，文字为该颜色
 */
public class TagSpan extends RoundBackgroundSpan {

    public TagSpan(int radius, int color) {
        // Alpha 0x1D is 29 of 255, about 11% opacity, for the background.
        super(radius, ColorUtils.setAlphaComponent(color, 0x1D), color);
    }
}
