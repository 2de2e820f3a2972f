/*
 * Turns a server time string into a relative label.
 */
package com.dalviria.easyandroid.helper.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间显示格式化
 */
public class DateUtils {

    /**
     * 把"yyyy-MM-dd HH:mm:ss"格式的时间转成"刚刚"、"5分钟前"、"3小时前"、"2天前"，
     * 7天及以上显示日期；为null时返回""，无法解析时原样返回
     */
    public static String formatTime(String time) {
        if (time == null) {
            return "";
        }
        Date date;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time);
        } catch (ParseException e) {
            return time;
        }
        // Integer division truncates, so 90 minutes ago gives "1小时前". A future time gives a
        // negative count, which shows as "刚刚".
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
        if (minutes < 1) {
            return "刚刚";
        }
        if (minutes < 60) {
            return minutes + "分钟前";
        }
        if (minutes < 24 * 60) {
            return minutes / 60 + "小时前";
        }
        if (minutes < 7 * 24 * 60) {
            return minutes / (24 * 60) + "天前";
        }
        // Parsing and formatting use the device time zone, since none is set on either formatter.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }
}
