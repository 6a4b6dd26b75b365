/*
 * Date helpers of the analysis pages: parsing text that may be empty or not a date (null then),
 * formatting, day differences and conversion to LocalDate.
 */
package kd.fi.psa.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DateUtils {
    public static final String FORMAT_YMDHMS = "yyyy-MM-dd HH:mm:ss";

    /**
     * The text parsed with the pattern, or null when the text is empty, "null" or not a date.
     */
    public static Date string2ToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty() || "null".equals(text)) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The calendar days from endDate to date: positive when date is later.
     */
    public static long calculateDaysDifference(Date date, Date endDate) {
        return ChronoUnit.DAYS.between(date2LocalDate(endDate), date2LocalDate(date));
    }

    public static String formatDate(Date date) {
        return formatString(date, FORMAT_YMDHMS);
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static LocalDate date2LocalDate(Date date) {
        if (date instanceof java.sql.Date) {
            return ((java.sql.Date) date).toLocalDate();
        }
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
