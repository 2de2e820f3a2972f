package com.dalviria.easyandroid.view.squareview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout whose height follows its width at the ratio width:height, 1:1 by default.
 */
public class SquareRelativeLayout extends RelativeLayout {
    private int ratioWidth = 1;
    private int ratioHeight = 1;

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ratio 5 to 2 makes a view 1000 px wide 400 px tall.
     */
    public void setRatio(int width, int height) {
        this.ratioWidth = width;
        this.ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(widthMeasureSpec) * ratioHeight / ratioWidth;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
