/*
 * Height is derived in onMeasure from the width spec's size and the stored ratio, then forced as
 * an exact height spec; setRatio stores a new ratio and requests a fresh layout pass so the change
 * takes effect.
 */
package com.dalviria.easyandroid.view.squareview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView whose height follows its width at the ratio width:height, 1:1 by default.
 */
public class SquareImageView extends AppCompatImageView {
    private int ratioWidth = 1;
    private int ratioHeight = 1;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRatio(int width, int height) {
        this.ratioWidth = width;
        this.ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The multiply comes before the divide in integer math, so ratio 16:9 at 1080 px wide
        // gives 1080 * 9 / 16 = 607 px, the half pixel dropped.
        int height = MeasureSpec.getSize(widthMeasureSpec) * ratioHeight / ratioWidth;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
