/*
 * Replaces a text range with a rounded rectangle in one color and draws the same text on top in a
 * second color. getSize reserves the text width plus half the text size. draw pads each side by a
 * quarter of the text size, so the box exactly fills the reserved width.
 */
package com.dalviria.easyandroid.util.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * 圆角背景标签：文字画在圆角矩形背景上，背景色和文字色分别指定
 */
public class RoundBackgroundSpan extends ReplacementSpan {

    private final int radius;
    private final int backgroundColor;
    private final int textColor;

    /**
     * @param radius 圆角半径(px)
     */
    public RoundBackgroundSpan(int radius, int backgroundColor, int textColor) {
        this.radius = radius;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return Math.round(paint.measureText(text, start, end) + paint.getTextSize() / 2);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float padding = paint.getTextSize() / 4;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The box runs from ascent to descent around baseline y; with text size 40 the padding is
        // 10, so 100 px of text gives a 120 px box, matching getSize.
        RectF rect = new RectF(x, y + fm.ascent, x + paint.measureText(text, start, end) + padding * 2, y + fm.descent);
        int color = paint.getColor();
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + padding, y, paint);
        // Restores the incoming color so later drawing with this paint keeps it.
        paint.setColor(color);
    }
}
