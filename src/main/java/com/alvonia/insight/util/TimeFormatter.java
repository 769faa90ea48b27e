/*
 * Formats epoch milliseconds as "year-MM-dd HH:mm:ss.SSS" text, optionally with a +HHMM or -HHMM
 * suffix. It shifts the value by the default time zone's offset and derives year, month and day
 * with hand-written loops. The other public methods build fixed patterns from given fields.
 * shiftTime copies a TimeInfo moved by a number of milliseconds and refreshes its two text forms
 * through the formatters.
 */
package com.alvonia.insight.util;

import com.alvonia.insight.data.TimeInfo;

import java.util.TimeZone;

public class TimeFormatter {

    private static final int DAYS_PER_YEAR = 365;

    private static String formatTimeAt(long timestampMillis, boolean localCall) {
        // TimeZone.getOffset(long) includes daylight saving at that instant, and it is added for
        // both public wrappers, so formatUtcTimestamp also prints local wall-clock time; localCall
        // only decides whether the offset suffix is appended.
        int offset = TimeZone.getDefault().getOffset(timestampMillis);

        timestampMillis += offset;

        long seconds, minutes, hours, days;

        seconds = timestampMillis / 1000l;
        int ms = (int) (timestampMillis % 1000);
        minutes = seconds / 60;
        int sec = (int) (seconds % 60);
        hours = minutes / 60;
        int min = (int) (minutes % 60);
        days = hours / 24;
        int hr = (int) (hours % 24);

        int yearDays = 0;
        int year = 1970;
        int daysInThisYear = DAYS_PER_YEAR;
        boolean isLeapYear = false;
        int leapYears = 0;

        // daysInThisYear holds the cumulative day count through the end of year, and yearDays
        // holds the count before it. The loop stops once days, a 0-based count, falls inside the
        // current year, and the step below turns it into a 1-based day of that year. Example: days
        // 365 ends with year 1971 and yearDays 365, and 365 - 364 = 1.
        while (daysInThisYear < days + 1) {
            year++;
            leapYears = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0 ? 1 : 0;
            yearDays = daysInThisYear;
            daysInThisYear += leapYears == 1 ? (DAYS_PER_YEAR + 1) : DAYS_PER_YEAR;
            isLeapYear = leapYears == 1;
        }

        days -= (yearDays - 1);

        int month = 1;
        int daysInThisMonth = 31;
        int monthDays = 0;

        // Months use the same scheme, with daysInThisMonth cumulative from January: day of year 32
        // passes January's 31, sets month 2 and monthDays 31, and leaves day 32 - 31 = 1.
        while (daysInThisMonth < (int) days) {
            monthDays = daysInThisMonth;
            month++;

            if (month == 2 && isLeapYear) {
                daysInThisMonth += 29;
            } else {
                if (month == 2) {
                    daysInThisMonth += 28;
                } else if (month == 4 || month == 6 || month == 9 || month == 11) {
                    daysInThisMonth += 30;
                } else {
                    daysInThisMonth += 31;
                }
            }
        }

        days -= monthDays;

        // A timestamp of 0 in a zone with zero offset gives "1970-01-01 00:00:00.000", plus "
        // +0000" for the local form.
        return formatTimestampWithOffset(year, month, (int) days, hr, min, sec, ms, localCall, offset);
    }

    public static String formatLocalTimestamp(long timestampMillis) {
        return formatTimeAt(timestampMillis, true);
    }

    public static String formatUtcTimestamp(long timestampMillis) {
        return formatTimeAt(timestampMillis, false);
    }

    /**
     * TimestampOffset is copied as is and not recomputed for the shifted instant, while
     * TimestampDateTime gets the form without a suffix and TimestampTableau the form with it.
     */
    public static TimeInfo shiftTime(TimeInfo ti, long shiftMilliseconds) {
        TimeInfo result = new TimeInfo();

        result.DeviceDriftMillis = ti.DeviceDriftMillis;
        result.IsSynced = ti.IsSynced;
        result.MillisSinceLastSync = ti.MillisSinceLastSync;
        result.TimeSource = ti.TimeSource;

        result.TimestampDateTime = formatUtcTimestamp(ti.TimestampMillis + shiftMilliseconds);
        result.TimestampMillis = ti.TimestampMillis + shiftMilliseconds;
        result.TimestampOffset = ti.TimestampOffset;
        result.TimestampTableau = formatLocalTimestamp(ti.TimestampMillis + shiftMilliseconds);

        return result;
    }

    /**
     * Only month and day are padded to two digits: year 5, month 3, day 7 gives "5-03-07", while
     * formatDatePadded below also pads a one-digit year, giving "05-03-07".
     */
    public static String formatDate(int year, int month, int day) {
        //Formatting
        StringBuilder months = new StringBuilder();

        months.append(year);
        months.append("-");

        if (month < 10)
            months.append("0");

        months.append(month);
        months.append("-");

        if (day < 10)
            months.append("0");

        months.append(day);

        return months.toString();
    }

    public static String formatDatePadded(int year, int month, int day) {
        //Formatting
        StringBuilder months = new StringBuilder();

        if (year < 10)
            months.append("0");

        months.append(year);
        months.append("-");

        if (month < 10)
            months.append("0");

        months.append(month);
        months.append("-");

        if (day < 10)
            months.append("0");

        months.append(day);

        return months.toString();
    }

    /**
     * Every field is separated by '-', time parts included, and all fields but the year are padded
     * to two digits.
     */
    public static String formatDateTime(int year, int month, int day, int hour, int minute, int second) {
        //Formatting
        StringBuilder months = new StringBuilder();

        months.append(year);
        months.append("-");

        if (month < 10)
            months.append("0");

        months.append(month);
        months.append("-");

        if (day < 10)
            months.append("0");

        months.append(day);

        months.append("-");

        if (hour < 10)
            months.append("0");

        months.append(hour);
        months.append("-");

        if (minute < 10)
            months.append("0");

        months.append(minute);

        months.append("-");

        if (second < 10)
            months.append("0");

        months.append(second);

        return months.toString();
    }

    public static String formatDateTimeMillis(int year, int month, int day, int hour, int minute, int second, int millis) {
        //Formatting
        String seconds = formatDateTime(year, month, day, hour, minute, second);

        // Milliseconds are padded to three digits: 7 becomes "007" and 42 becomes "042".
        String millis_ = String.valueOf(millis);

        if (millis < 10)
            millis_ = "00" + millis;
        else if (millis < 100)
            millis_ = "0" + millis;

        return seconds + "-" + millis_;
    }

    public static String formatTimestampWithOffset(int year, int month, int day,
                                                   int hour, int minute, int second, int millisecond,
                                                   boolean includeOffset, int timeZoneOffsetMilliseconds) {
        //Formatting
        String day_ = String.valueOf(day);
        String month_ = String.valueOf(month);
        String hour_ = String.valueOf(hour);
        String minute_ = String.valueOf(minute);
        String second_ = String.valueOf(second);
        String millisecond_ = String.valueOf(millisecond);

        if (day < 10)
            day_ = "0" + day;

        if (month < 10)
            month_ = "0" + month;

        if (hour < 10)
            hour_ = "0" + hour;

        if (minute < 10)
            minute_ = "0" + minute;

        if (second < 10)
            second_ = "0" + second;

        if (millisecond < 10)
            millisecond_ = "00" + millisecond;
        else if (millisecond < 100)
            millisecond_ = "0" + millisecond;

        String result = year + "-" + month_ + "-" + day_ + " " + hour_ + ":" + minute_ + ":" + second_ + "." + millisecond_;

        if (includeOffset) {
            // The sign is taken before splitting into hours and minutes, so both parts are
            // non-negative. For example, -19800000 ms gives -330 minutes and sign '-', then 5
            // hours and 30 minutes, and the suffix " -0530".
            int minutes = timeZoneOffsetMilliseconds / 1000 / 60;
            char sign = '+';
            if (timeZoneOffsetMilliseconds < 0) {
                sign = '-';
                minutes = minutes * -1;
            }

            int hours = minutes / 60;
            minutes = minutes % 60;

            String hours_ = String.valueOf(hours);
            String minutes_ = String.valueOf(minutes);

            if (hours < 10)
                hours_ = "0" + hours;

            if (minutes < 10)
                minutes_ = "0" + minutes;

            result += " " + sign + hours_ + minutes_;
        }

        return result;
    }


}
