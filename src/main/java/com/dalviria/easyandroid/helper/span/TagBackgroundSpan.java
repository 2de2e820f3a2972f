/*
 * Solid tag span: rounded background in the given color with white text.
 */
package com.dalviria.easyandroid.helper.span;

import android.graphics.Color;

import com.dalviria.easyandroid.util.span.RoundBackgroundSpan;

/**
 * 实心标签：指定颜色的圆角背景，白色文字
 */
public class TagBackgroundSpan extends RoundBackgroundSpan {

    public TagBackgroundSpan(int radius, int color) {
        // Text color is fixed to white.
        super(radius, color, Color.WHITE);
    }
}
