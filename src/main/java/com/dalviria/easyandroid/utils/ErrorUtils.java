/*
 * Picks the text to show: the given message unless it is null or empty, otherwise the default
 * message.
 */
package com.dalviria.easyandroid.utils;

import android.content.Context;
import android.text.TextUtils;

/**
 * 错误提示文字
 */
public class ErrorUtils {

    /**
     * 服务端有提示信息时用它，否则用默认提示
     */
    public static String getErrorMessage(Context context, String message, String defaultMessage) {
        return TextUtils.isEmpty(message) ? defaultMessage : message;
    }
}
