/*
 * Turns a Date into a coarse Chinese "time ago" label by comparing it with the current clock in
 * fixed buckets, with months taken as 30 days and years as 365.
 */
package org.valtebex.Utils;

import java.util.Date;

/**
 * How long ago a moment was, in words: 刚刚, 5分钟前, 3小时前, 昨天, 4天前, 2月前, 1年前.
 */
public class RelativeDateFormat {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;

    public static String format(Date date) {
        long delta = System.currentTimeMillis() - date.getTime();
        // A date in the future gives a negative delta and also reads as 刚刚.
        if (delta < MINUTE) {
            return "刚刚";
        }
        if (delta < HOUR) {
            return delta / MINUTE + "分钟前";
        }
        if (delta < DAY) {
            return delta / HOUR + "小时前";
        }
        if (delta < 2 * DAY) {
            return "昨天";
        }
        // Counts are truncated: 45 days gives 1月前, and 360 days gives 12月前, because MONTH is 30
        // days while YEAR is 365.
        if (delta < MONTH) {
            return delta / DAY + "天前";
        }
        if (delta < YEAR) {
            return delta / MONTH + "月前";
        }
        return delta / YEAR + "年前";
    }
}
