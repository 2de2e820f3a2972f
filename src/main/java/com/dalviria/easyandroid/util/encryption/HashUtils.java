/*
 * Hashes text with MD5 over its UTF-8 bytes and writes the 16-byte digest as 32 lowercase hex
 * characters.
 */
package com.dalviria.easyandroid.util.encryption;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具类
 */
public class HashUtils {

    /**
     * 字符串UTF-8编码后的MD5，32位小写十六进制
     */
    public static String hashString(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, printed as "ff",
                // and %02x pads 10 to "0a", so each byte gives exactly two characters.
                builder.append(String.format("%02x", b & 0xFF));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
