/*
 * Encodes a user id in base 36; for example, 1000 becomes "rs".
 */
package com.dalviria.easyandroid.helper.encode;

/**
 * 邀请码
 */
public class InviteCodeUtils {

    /**
     * 用户id转为36进制的邀请码
     */
    public static String encode(int userId) {
        return Integer.toString(userId, 36);
    }
}
