/*
 * Form-encodes a value in the named charset; an unknown charset name is rethrown as an unchecked
 * IllegalArgumentException.
 */
package com.dalviria.easyandroid.util.text;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL编码
 */
public class UrlEncodeUtils {

    public static String encode(String value, String charset) {
        try {
            return URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
