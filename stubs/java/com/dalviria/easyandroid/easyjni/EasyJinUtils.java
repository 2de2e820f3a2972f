package com.dalviria.easyandroid.easyjni;

/**
 * Stand-in for the bridge to the app's native library, which cannot be had. It tries to load the
 * library (the name "easyjni" is a guess); without it both calls return "", which EasyHttp reads as
 * "encryption unavailable" and answers with its own unencrypted path. It decodes nothing.
 */
public class EasyJinUtils {
    private static boolean loaded;

    static {
        try {
            System.loadLibrary("easyjni");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            loaded = false;
        }
    }

    public static String aesEncrypt(String content) {
        return loaded ? encrypt(content) : "";
    }

    public static String aesDecrypt(String content) {
        return loaded ? decrypt(content) : "";
    }

    private static native String encrypt(String content);

    private static native String decrypt(String content);
}
