/*
 * Checks text formats with the platform patterns for URLs and email addresses and with local
 * regexes for numbers and phone numbers; matches() requires the whole string to fit.
 */
package com.dalviria.easyandroid.util.regex;

import android.util.Patterns;

/**
 * 常用格式校验
 */
public class RegexUtils {

    public static boolean isUrl(String text) {
        return Patterns.WEB_URL.matcher(text).matches();
    }

    public static boolean isNumber(String text) {
        // An optional minus, digits and an optional fraction: "-3.5" passes, while ".5" and "1."
        // fail.
        return text.matches("-?\\d+(\\.\\d+)?");
    }

    public static boolean isEmail(String text) {
        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * 手机号，如13812345678
     */
    public static boolean isMobile(String text) {
        return text.matches("1[3-9]\\d{9}");
    }

    /**
     * 手机号或带区号的固定电话，如010-12345678
     */
    public static boolean isPhone(String text) {
        // Landline form: 0, then 2 or 3 digits, an optional dash, then 7 or 8 digits.
        return isMobile(text) || text.matches("0\\d{2,3}-?\\d{7,8}");
    }
}
