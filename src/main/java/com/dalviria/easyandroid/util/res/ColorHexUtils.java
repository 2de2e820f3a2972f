/*
 * Formats an Android color int as a "#AARRGGBB" string with lowercase hex digits, each channel
 * padded to two digits.
 */
package com.dalviria.easyandroid.util.res;

import android.graphics.Color;

/**
 * 颜色十六进制转换和字符串处理等操作
 */

public class ColorHexUtils {

    /**
     * 将color颜色转换为字符串颜色
     *
     * @param colorInt color颜色
     * @return 字符串颜色
     */
    public static String colorToHex(int colorInt) {
        StringBuilder hexColor = new StringBuilder();
        String strA = Integer.toHexString(android.graphics.Color.alpha(colorInt));
        String strR = Integer.toHexString(android.graphics.Color.red(colorInt));
        String strG = Integer.toHexString(android.graphics.Color.green(colorInt));
        String strB = Integer.toHexString(android.graphics.Color.blue(colorInt));
        // Each channel is 0–255, so toHexString gives one or two digits; for example, 0x80FF0000
        // yields "80", "ff", "0" and "0", which is padded to "#80ff0000".
        if (strA.length() == 1) {
            strA = "0" + strA;
        }

        if (strR.length() == 1) {
            strR = "0" + strR;
        }

        if (strG.length() == 1) {
            strG = "0" + strG;
        }

        if (strB.length() == 1) {
            strB = "0" + strB;
        }

        hexColor.append("#")
                .append(strA)
                .append(strR)
                .append(strG)
                .append(strB);
        return hexColor.toString();
    }

}
