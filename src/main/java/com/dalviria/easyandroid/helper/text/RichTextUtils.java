/*
 * Turns an HTML string into styled text for display.
 */
package com.dalviria.easyandroid.helper.text;

import android.text.Html;
import android.text.Spanned;

/**
 * 富文本
 */
public class RichTextUtils {

    /**
     * 将HTML描述转为可显示的文本
     */
    public static Spanned parse(String html) {
        // The one-argument fromHtml, with its default parsing.
        return Html.fromHtml(html);
    }
}
