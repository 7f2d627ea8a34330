/*
 * Converts "yyyy-MM-dd HH:mm" strings to epoch milliseconds, and turns a timestamp into a short
 * Chinese relative label by comparing it with the current time. Both methods work in the device's
 * default locale and time zone through SimpleDateFormat and Calendar.
 */
package cn.evledor.gongyi.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具类
 */
public class TimeUtils {
    public static long getTimestampFromTimeStr(String timeStr) {
        // Stays 0 when parsing throws, so a 0 result also stands for a string that did not match
        // the pattern, such as one using slashes instead of dashes.
        long timeStamp = 0;
        try {
            // A new formatter is built on each call, and parsing reads from the start of the
            // string, so text after the minutes is ignored.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            Date date = simpleDateFormat.parse(timeStr);
            timeStamp = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeStamp;
    }

    /**
     * 将【时间戳】格式化输出为可读性较好的【日期】格式
     *
     * @param datetime 时间戳
     * @return 格式化字符串
     */
    public static StringBuilder formatDateTime2Readable(long datetime) {
        // Each field's difference is checked only while every larger field's difference is zero or
        // negative. Within the same day, hours and minutes are elapsed time: 09:58 to 10:05 gives
        // "7分钟前". 23:59 on Dec 31 read on Jan 1 gives "去年 12月31号".
        StringBuilder sb = new StringBuilder("");

        // Both calendars use the same default time zone, so year, month and day are compared as
        // calendar fields, while hours and minutes below use elapsed milliseconds.
        Calendar nowCal = Calendar.getInstance();
        Calendar theCal = Calendar.getInstance();
        theCal.setTimeInMillis(datetime);

        // Holds the difference of whichever field was tested last; each else branch reads the
        // value assigned in its own if condition.
        int tmpNum;

        // 年
        if ((tmpNum = nowCal.get(Calendar.YEAR) - theCal.get(Calendar.YEAR)) <= 0) {
            // 月
            if ((tmpNum = nowCal.get(Calendar.MONTH) - theCal.get(Calendar.MONTH)) <= 0) {
                // 日
                if ((tmpNum = nowCal.get(Calendar.DATE) - theCal.get(Calendar.DATE)) <= 0) {
                    // 时
                    if ((tmpNum = (int) ((nowCal.getTimeInMillis() - datetime) / (60 * 60 * 1000))) <= 0) {
                        // 分
                        if ((tmpNum = (int) ((nowCal.getTimeInMillis() - datetime) / (60 * 1000))) <= 0) {
                            // Also reached for later times, because negative elapsed times
                            // land here.
                            sb.append("刚刚");
                        } else { // 相差若干分钟
                            // Whole minutes come from integer division, so 59 seconds elapsed
                            // still shows 刚刚 and 90 seconds shows 1分钟前.
                            sb.append(tmpNum).append("分钟前");
                        }
                    } else if (tmpNum <= 6) { // 相差若干小时至六小时
                        // Reached for 1 to 6 whole elapsed hours, e.g. 3 h 40 min elapsed gives
                        // 3小时前.
                        sb.append(tmpNum).append("小时前");
                    } else { // 相差若干小时（大于六小时）
                        String amPm = theCal.get(Calendar.AM_PM) == Calendar.AM ? "上午" : "下午";
                        // Calendar.HOUR is the 12-hour field running 0–11, so 12:05 in the
                        // afternoon prints 下午0:05; minutes are zero-padded to two digits.
                        sb.append(amPm).append(theCal.get(Calendar.HOUR)).append(":").append(String.format(Locale.getDefault(), "%02d", theCal.get(Calendar.MINUTE)));
                    }
                } else if (tmpNum == 1) { // 相差一天
                    String amPm = theCal.get(Calendar.AM_PM) == Calendar.AM ? "上午" : "下午";
                    sb.append("昨天").append(" ").append(amPm).append(theCal.get(Calendar.HOUR)).append(":").append(String.format(Locale.getDefault(), "%02d", theCal.get(Calendar.MINUTE)));
                } else if (tmpNum == 2) { // 相差两天
                    String amPm = theCal.get(Calendar.AM_PM) == Calendar.AM ? "上午" : "下午";
                    sb.append("前天").append(" ").append(amPm).append(theCal.get(Calendar.HOUR)).append(":").append(String.format(Locale.getDefault(), "%02d", theCal.get(Calendar.MINUTE)));
                } else { // 相差若干天
                    // Three or more calendar days back within the same month, e.g. day 2 read on
                    // day 9 gives 7天前.
                    sb.append(tmpNum).append("天前");
                }
            } else if (tmpNum < 2) { // 相差一月
                String amPm = theCal.get(Calendar.AM_PM) == Calendar.AM ? "上午" : "下午";
                // Exactly one month back in the same year. MONTH is zero-based, so index 2 with
                // day 28 prints 3月28号 followed by the 12-hour time.
                sb.append(theCal.get(Calendar.MONTH) + 1).append("月").append(theCal.get(Calendar.DAY_OF_MONTH)).append("号").append(" ").append(amPm).append(theCal.get(Calendar.HOUR)).append(":").append(String.format(Locale.getDefault(), "%02d", theCal.get(Calendar.MINUTE)));
            } else { // 相差若干月（至少两月）
                sb.append(theCal.get(Calendar.MONTH) + 1).append("月").append(theCal.get(Calendar.DATE)).append("号");
            }
        } else if (tmpNum <= 1) { // 相差一年
            sb.append("去年").append(" ").append(theCal.get(Calendar.MONTH) + 1).append("月").append(theCal.get(Calendar.DATE)).append("号");
        } else if (tmpNum <= 8) { // 相差若干年
            // Counts by year number alone, so both the first and the last day of the year two
            // years back give 2年前.
            sb.append(tmpNum).append("年前");
        } else { // 相差多年（大于8年）
            // More than 8 years back shows only the year number followed by 年.
            sb.append(theCal.get(Calendar.YEAR)).append("年");
        }

        return sb;
    }
}
