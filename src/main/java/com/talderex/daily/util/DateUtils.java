/*
 * Formats and parses dates for display and logs. Server-style strings are parsed with a per-thread
 * SimpleDateFormat in DATE_FORMAT_STRING, read as GMT+8. The resulting Date is then rendered as
 * relative Chinese text, a short date, an HH:mm time or a log timestamp. Each format lives in a
 * ThreadLocal because SimpleDateFormat is not thread-safe, so every thread builds its own instance
 * on its first get(). Header spans and the same-day and same-year checks use jodd JDateTime
 * instead.
 */
package com.talderex.daily.util;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jodd.datetime.JDateTime;

public final class DateUtils {

    public final static String TAG = DateUtils.class.getSimpleName();
    public static final boolean DEBUG = false;

    /**
     * Indexed directly by JDateTime's 1-based month, so 1 gives "Jan" and 12 gives "Dec"; the
     * empty entry at 0 keeps that offset.
     */
    public static final String[] MONTHS = new String[]{
            // index 0 is for dummy use.
            "", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec"
    };

    //Display Format in Chinese
    private static final String DATE_FORMAT_CN = "%1$d年%2$d月%3$d日";
    private static final String DATE_FORMAT_CN_NO_YEAR = "%1$d月%2$d日";

    public static final String DATE_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_SHORT_STRING = "yyyy-MM-dd";
    public static final String LOG_DATE_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss.SSS Z";

    //presto header format
    public static final String PRESTO_HEADER_FORMAT = "DD MMS";
    public static final String PRESTO_API_FORMAT = "YYYY-MM-DD";

    /**
     * Zone used only for parsing and printing DATE_FORMAT_STRING; the other formatters keep the
     * device's default zone.
     */
    public static final TimeZone TIME_ZONE_CHINA = TimeZone.getTimeZone("GMT+8");

    /**
     * Durations in seconds; MONTH is 30 days and YEAR is 360 days, twelve such months.
     */
    private static final long MIN = 60;
    private static final long HOUR = 3600;
    private static final long DAY = 86400;
    private static final long WEEK = 604800;
    private static final long MONTH = 2592000;
    private static final long YEAR = 31104000;
    //30天算

    private static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            DateFormat df = new SimpleDateFormat(DATE_FORMAT_STRING, Locale.US);
            df.setTimeZone(TIME_ZONE_CHINA);
            return df;
        }
    };

    /**
     * Keeps the device default zone, and the Z pattern prints its offset so log lines still pin
     * down the instant.
     */
    private static final ThreadLocal<DateFormat> LOG_DATE_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            DateFormat df = new SimpleDateFormat(LOG_DATE_FORMAT_STRING, Locale.US);
            return df;
        }
    };

    /**
     * No zone is set, so getShortDateStr prints the day in the device zone even though the input
     * was read as GMT+8; for example 2015-01-01 00:30:00 becomes 2014-12-31 on a device set to
     * UTC.
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT_SHORT =
            new ThreadLocal<DateFormat>() {
                @Override
                protected DateFormat initialValue() {
                    return new SimpleDateFormat(DATE_FORMAT_SHORT_STRING, Locale.US);
                }
            };

    private static final String DATE_FORMAT_DATE_ONLY_TEXT = "yyyy-MM-dd";
    private static final String DATE_FORMAT_TIME_ONLY_TEXT = "HH:mm";
    private static final String DATE_FORMAT_DATE_AND_TIME_TEXT_NO_YEAR = "MM-dd HH:mm";
    private static final String DATE_FORMAT_DATE_AND_TIME_TEXT = "yyyy-MM-dd HH:mm";

    private static final ThreadLocal<DateFormat> DATE_FORMAT_DATE_ONLY =
            new ThreadLocal<DateFormat>() {
                @Override
                protected DateFormat initialValue() {
                    return new SimpleDateFormat(DATE_FORMAT_DATE_ONLY_TEXT, Locale.US);
                }
            };

    private static final ThreadLocal<DateFormat> DATE_FORMAT_TIME_ONLY =
            new ThreadLocal<DateFormat>() {
                @Override
                protected DateFormat initialValue() {
                    return new SimpleDateFormat(DATE_FORMAT_TIME_ONLY_TEXT, Locale.US);
                }
            };

    private static final ThreadLocal<DateFormat> DATE_FORMAT_DATE_AND_TIME_NO_YEAR =
            new ThreadLocal<DateFormat>() {
                @Override
                protected DateFormat initialValue() {
                    return new SimpleDateFormat(DATE_FORMAT_DATE_AND_TIME_TEXT_NO_YEAR, Locale.US);
                }
            };

    private static final ThreadLocal<DateFormat> DATE_FORMAT_DATE_AND_TIME =
            new ThreadLocal<DateFormat>() {
                @Override
                protected DateFormat initialValue() {
                    return new SimpleDateFormat(DATE_FORMAT_DATE_AND_TIME_TEXT, Locale.US);
                }
            };

    private DateUtils() {
    }

    /**
     * Large 32-dip day for the current header; getPastHeaderDateSpan uses 18 dip, and both keep
     * the month at 14 dip.
     */
    public static CharSequence getCurrentHeaderDateSpan(final JDateTime datetime) {
        return getHeaderDateSpan(datetime, 32, 14);
    }

    public static CharSequence getPastHeaderDateSpan(final JDateTime datetime) {
        return getHeaderDateSpan(datetime, 18, 14);
    }

    /**
     * Builds "DD Mon" with each part sized separately in dip (the true flag): day 5 of March gives
     * "05 Mar", with "05" at dateSize and "Mar" at monthSize. The month name comes from MONTHS, so
     * it relies on getMonth() returning 1 to 12.
     */
    private static CharSequence getHeaderDateSpan(final JDateTime datetime, final int dateSize,
                                                  final int monthSize) {
        final String date = String.format("%02d", datetime.getDayOfMonth());
        final String month = MONTHS[datetime.getMonth()];
        final SpannableStringBuilder result = new SpannableStringBuilder();
        final SpannableString dateSpan = new SpannableString(date);
        dateSpan.setSpan(new AbsoluteSizeSpan(dateSize, true), 0, dateSpan.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        final SpannableString monthSpan = new SpannableString(month);
        monthSpan.setSpan(new AbsoluteSizeSpan(monthSize, true), 0, monthSpan.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.append(dateSpan);
        result.append(" ");
        result.append(monthSpan);
        return result;
    }

    /**
     * The input is read as GMT+8 in DATE_FORMAT_STRING; a string that does not parse is returned
     * unchanged.
     */
    public static String getSmartDateStr(String dateStr) {
        final Date date = parseDate(dateStr);
        return date != null ? getSmartDateStr(date.getTime()) : dateStr;
    }

    // 获取智能化的日期字符串
    // 刚刚、xx分钟前、xx小时前、xx月xx日、xx年xx月xx日
    public static String getSmartDateStr(long timestamp) {
        // Delta is whole seconds from timestamp to now, and MIN * MIN is one hour. A future
        // timestamp gives a negative delta and so "刚刚". Example: 150 s gives "2分钟前", 7200 s gives
        // "2小时前", and 86400 s or more falls through to a month/day string, with the year added
        // only when it differs from the current one.
        final JDateTime now = new JDateTime();
        final JDateTime past = new JDateTime(timestamp);
        final long delta = (now.getTimeInMillis() - timestamp) / 1000;
        String result;

        if (delta < MIN) {
            result = "刚刚";
        } else if (delta < MIN * MIN) {
            result = (delta / MIN) + "分钟前";
        } else if (delta < DAY) {
            result = (delta / MIN / MIN) + "小时前";
        } else {
            // Years are compared in JDateTime's default zone, not in GMT+8.
            boolean sameYear = (now.getYear() == past.getYear());
            if (sameYear) {
                result = String.format(DATE_FORMAT_CN_NO_YEAR, past.getMonth(), past.getDayOfMonth());
            } else {
                result = String.format(DATE_FORMAT_CN, past.getYear(), past.getMonth(), past.getDayOfMonth());
            }

        }
        return result;
    }

    // 获取短时间字符串
    // xx:xx
    public static String getShortTimeStr(String dateStr) {
        // Null input gives an empty string, and a string that does not parse is returned unchanged.
        // The time is printed as HH:mm in the device time zone.
        String result;
        if (dateStr == null) {
            result = "";
        } else {
            Date date = parseDate(dateStr);
            final DateFormat df = DATE_FORMAT_TIME_ONLY.get();
            result = date != null ? String.format(formatDate(df, date)) : dateStr;
        }
        return result;
    }

    // 获取短日期字符串
    // xxxx-xx-xx
    public static String getShortDateStr(String dateStr) {
        String result;
        if (dateStr == null) {
            result = "";
        } else {
            // A null input gives "" and an unparsable string is returned as it is; otherwise the
            // parsed instant is printed as yyyy-MM-dd by DATE_FORMAT_SHORT.
            Date date = parseDate(dateStr);
            if (date != null) {
                result = formatShortDate(date);
            } else {
                result = dateStr;
            }
        }
        return result;
    }

    // 计算指定日期距离现在有多少秒
    private static long interval(Date date) {
        Calendar cal = Calendar.getInstance(TIME_ZONE_CHINA);
        long nowTime = cal.getTimeInMillis();
        long time = date.getTime();
        return (nowTime - time) / 1000;
    }

    //解析日期,根据字符串形式的date来获取
    public static Date parseDate(final String date) {
        // Parses from index 0 without throwing: on failure the ParsePosition records an error and
        // null is returned, which is why callers fall back to the raw string. Text after a valid
        // "yyyy-MM-dd HH:mm:ss" prefix is ignored.
        final ParsePosition pos = new ParsePosition(0);
        return DATE_FORMAT.get().parse(date, pos);
    }

    /**
     * Formats with whatever DateFormat is passed; the ThreadLocal formatters in this class must be
     * fetched with get() on the calling thread.
     */
    public static String formatDate(final DateFormat df, final Date date) {
        return df.format(date);
    }

    public static String formatDate(final long time) {
        final Date date = new Date(time);
        return formatDate(date);
    }

    /**
     * Counterpart of parseDate: prints yyyy-MM-dd HH:mm:ss in GMT+8, so its output parses back to
     * the same second.
     */
    public static String formatDate(final Date date) {
        return DATE_FORMAT.get().format(date);
    }

    public static String formatShortDate(final Date date) {
        return DATE_FORMAT_SHORT.get().format(date);
    }

    /**
     * Uses jodd's own pattern letters (YYYY-MM-DD), not SimpleDateFormat ones; for example 5 March
     * 2015 gives 2015-03-05.
     */
    public static String getPrestoDate(JDateTime datetime) {
        return datetime.toString(PRESTO_API_FORMAT);
    }

    /**
     * getTime and getNow share LOG_DATE_FORMAT, so log lines from either have the same layout.
     */
    public static String getTime(long time) {
        return LOG_DATE_FORMAT.get().format(new Date(time));
    }


    public static String getNow() {
        return LOG_DATE_FORMAT.get().format(new Date());
    }

    /**
     * Two dates are the same day when both their year and day of year match in JDateTime's default
     * zone; isSameYear compares only the year.
     */
    public static boolean isSameDay(final Date d1, final Date d2) {
        final JDateTime dt1 = new JDateTime(d1);
        final JDateTime dt2 = new JDateTime(d2);
        return dt1.getYear() == dt2.getYear() && dt1.getDayOfYear() == dt2.getDayOfYear();
    }

    public static boolean isSameYear(final Date d1, final Date d2) {
        final JDateTime dt1 = new JDateTime(d1);
        final JDateTime dt2 = new JDateTime(d2);
        return dt1.getYear() == dt2.getYear();
    }

}
