/*
 * A ViewPager subclass that adds nothing beyond the two constructors used from code and from
 * layout inflation.
 */
package com.dalviria.easyandroid.view.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class EasyViewPager extends ViewPager {

    public EasyViewPager(Context context) {
        super(context);
    }

    public EasyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
