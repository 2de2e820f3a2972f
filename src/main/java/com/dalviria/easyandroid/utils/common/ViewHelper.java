/*
 * Makes the root layout focusable, also in touch mode, and gives it focus so no input field takes
 * the initial focus.
 */
package com.dalviria.easyandroid.utils.common;

import android.view.View;

/**
 * 页面根布局设置
 */
public class ViewHelper {

    /**
     * 根布局获取焦点，打开页面时输入框不抢焦点、不弹出键盘
     */
    public static void setupRootLayout(View rootLayout) {
        rootLayout.setFocusable(true);
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();
    }
}
