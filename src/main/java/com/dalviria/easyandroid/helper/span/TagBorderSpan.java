/*
 * Draws its text span as an outlined rounded tag, with the text and outline in one color. getSize
 * reserves the text width plus padding, and draw paints the outline and then the text inside that
 * width. The paint it is handed is shared with the rest of the line, so draw restores it
 * afterwards.
 */
package com.dalviria.easyandroid.helper.span;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * 描边标签：指定颜色的圆角边框，文字为该颜色
 */
public class TagBorderSpan extends ReplacementSpan {

    private final int radius;
    private final int color;

    /**
     * @param radius 圆角半径(px)
     */
    public TagBorderSpan(int radius, int color) {
        this.radius = radius;
        this.color = color;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Text width plus half the text size, one quarter of it as padding on each side; e.g. text
        // 40px wide at size 20 gives 50.
        return Math.round(paint.measureText(text, start, end) + paint.getTextSize() / 2);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float padding = paint.getTextSize() / 4;
        // One dp in pixels, e.g. 3px at density 3.
        float strokeWidth = Resources.getSystem().getDisplayMetrics().density;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Inset by half the stroke so the line stays within the width from getSize; top and bottom
        // follow the font's ascent and descent around baseline y.
        RectF rect = new RectF(x + strokeWidth / 2, y + fm.ascent, x + paint.measureText(text, start, end) + padding * 2 - strokeWidth / 2, y + fm.descent);
        // The paint is shared with the surrounding text, so color, style and stroke are saved here
        // and put back at the end.
        int oldColor = paint.getColor();
        Paint.Style oldStyle = paint.getStyle();
        float oldStrokeWidth = paint.getStrokeWidth();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, start, end, x + padding, y, paint);
        paint.setColor(oldColor);
        paint.setStyle(oldStyle);
        paint.setStrokeWidth(oldStrokeWidth);
    }
}
