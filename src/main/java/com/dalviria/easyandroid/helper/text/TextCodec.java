/*
 * Decodes HTML text into styled text, entities into characters and tags into styles.
 */
package com.dalviria.easyandroid.helper.text;

import android.text.Html;
import android.text.Spanned;

/**
 * HTML文本解码：实体转为字符，标签转为样式。
 * 转义过的标签需转换两次，如 &lt;br&gt; 第一次得到 <br>，第二次得到换行
 */
public class TextCodec {

    public static Spanned convert(String text) {
        return Html.fromHtml(text);
    }
}
