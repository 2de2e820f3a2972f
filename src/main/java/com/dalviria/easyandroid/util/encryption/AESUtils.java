/*
 * Encrypts and decrypts bytes with a javax.crypto "AES" cipher keyed by a string's raw bytes, and
 * converts between bytes and uppercase hex text. The string overloads pair up: encrypt(key,
 * content) runs encrypt then byte2hex, and decrypt(key, content) runs hex2byte then decrypt.
 */
package com.dalviria.easyandroid.util.encryption;

import android.annotation.SuppressLint;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密工具类
 */
public class AESUtils {

    @SuppressLint("DefaultLocale")
    public static String byte2hex(byte[] b) {

        StringBuilder builder = new StringBuilder();
        String tmp;
        for (byte aB : b) {
            // Masking with 0xFF makes a negative byte positive, so byte -1 gives "ff" rather than
            // "ffffffff", and byte 5 gives "5", which is padded below.
            tmp = Integer.toHexString(aB & 0XFF);
            if (tmp.length() == 1) {// 每个字节8为，转为16进制标志，2个16进制位
                builder.append("0").append(tmp);
            } else {
                builder.append(tmp);
            }

        }

        return builder.toString().toUpperCase(Locale.US);// 转成大写
    }

    @SuppressLint("GetInstance")
    public static byte[] decrypt(byte[] ebyte, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        // The key string's bytes in the platform charset become the AES key, so they must total
        // 16, 24 or 32 bytes or init throws.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
        return cipher.doFinal(ebyte);
    }

    @SuppressLint("GetInstance")
    public static byte[] encrypt(byte[] content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
        return cipher.doFinal(content);
    }

    public static byte[] hex2byte(byte[] b) {
        if ((b.length % 2) != 0) {
            throw new IllegalArgumentException("长度不是偶数");
        }
        byte[] b2 = new byte[b.length / 2];

        for (int n = 0; n < b.length; n += 2) {
            String item = new String(b, n, 2);
            // 两位一组，表示一个字节,把这样表示的16进制字符串，还原成一个字节
            b2[n / 2] = (byte) Integer.parseInt(item, 16);
        }
        return b2;
    }

    public static String decrypt(String key, String content) {
        // Any exception, such as odd-length or non-hex input or a key of invalid length, ends up
        // as an empty string returned to the caller.
        try {
            return new String(decrypt(hex2byte(content.getBytes()), key));
        } catch (Exception e) {
            return "";
        }
    }

    public static String encrypt(String key, String content) {
        try {
            return byte2hex(encrypt(content.getBytes(), key));
        } catch (Exception e) {
            return "";
        }
    }
}
