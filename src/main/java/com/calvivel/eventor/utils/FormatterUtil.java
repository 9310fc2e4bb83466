/*
 * Converts dates to and from the database's UTC text forms, and renders days, times and ranges for
 * display through Android's DateUtils.formatDateRange. Single values pass the same instant as both
 * start and end. The duration methods derive the end by adding minutes to the start. Every display
 * method except formatDayWithTimeLocalTimeZone fixes the zone to UTC.
 */
package com.calvivel.eventor.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class FormatterUtil {
    /**
     * Day-only pattern read by both formatCouchBaseDay and parseCouchBaseEventDay, so changing it
     * changes stored and parsed days together.
     */
    public static String couchbaseDBDay = "yyyy-MM-dd";
    public static String couchbaseDBDate = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public static SimpleDateFormat getCouchBaseDateFormat(){
        // A new instance is made on each call, so callers never share one SimpleDateFormat, which
        // is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat(couchbaseDBDate);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateFormat;
    }

    public static String formatCouchBaseDay(Date date){
        SimpleDateFormat dateFormat = new SimpleDateFormat(couchbaseDBDay);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The day is taken in UTC, so an instant at 23:30 UTC yields that UTC day even where the
        // device's local date has already moved on.
        return dateFormat.format(date);
    }

    public static Date parseCouchBaseEventDay(String dateString) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat(couchbaseDBDay, Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Parsing in UTC gives midnight UTC of the day. DateFormat.parse throws ParseException
        // when the text does not start with a day in the pattern.
        Date date = dateFormat.parse(dateString);

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        cal.setTime(date);
        // The returned instant is 00:01 UTC rather than midnight, so it falls strictly after the
        // start of that UTC day.
        cal.add(Calendar.MINUTE, 1);
        return cal.getTime();
    }


    public static String formatDayWithTimeLocalTimeZone(Context context, Date date){
        // A null zone makes DateUtils use the device's default time zone.
        return DateUtils.formatDateRange(context, new Formatter(new StringBuilder(50), Locale.getDefault()),
                date.getTime(), date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME, null).toString();
    }

    public static String formatEventDay(Context context, Date date){
        // A fresh Formatter per call keeps its buffer empty, so toString returns only this result;
        // 50 is just the initial StringBuilder capacity.
        return DateUtils.formatDateRange(context, new Formatter(new StringBuilder(50), Locale.getDefault()),
                date.getTime(), date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR, "UTC").toString();
    }

    public static String shortFormatEventDay(Context context, Date date){
        return DateUtils.formatDateRange(context, new Formatter(new StringBuilder(50), Locale.getDefault()),
                date.getTime(), date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH, "UTC").toString();
    }

    public static String formatDateRange(Context context, Date date, Date date2){
        // Both ends are rendered in UTC, and DateUtils collapses the parts the two dates share,
        // such as a common year.
        return DateUtils.formatDateRange(context, new Formatter(new StringBuilder(50), Locale.getDefault()),
                date.getTime(), date2.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR, "UTC").toString();
    }

    public static String formatTimeRange(Context context, Date date, int duration){
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        // imitate EndDate of events
        calendar.setTime(date);
        // Start 10:00 UTC with a duration of 90 gives an end of 11:30. A duration of 0 makes start
        // equal end, so a single time is shown.
        calendar.add(Calendar.MINUTE, duration);

        return DateUtils.formatDateRange(context, new Formatter(new StringBuilder(50), Locale.getDefault()),
                date.getTime(), calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_TIME, "UTC").toString();
    }

    public static String formatDateTimeRange(Context context, Date date, int duration){
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        // imitate EndDate of events
        calendar.setTime(date);
        // Same end derivation as formatTimeRange. A duration that crosses midnight UTC makes
        // DateUtils show both dates.
        calendar.add(Calendar.MINUTE, duration);

        return DateUtils.formatDateRange(context, new Formatter(new StringBuilder(50), Locale.getDefault()),
                date.getTime(), calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME, "UTC").toString();
    }


    public static String formatDateTime(Context context, Date date){
        return DateUtils.formatDateRange(context, new Formatter(new StringBuilder(50), Locale.getDefault()),
                date.getTime(), date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME, "UTC").toString();
    }

    public static String formatTime(Context context, Date date){
        return DateUtils.formatDateRange(context, new Formatter(new StringBuilder(50), Locale.getDefault()),
                date.getTime(), date.getTime(),
                DateUtils.FORMAT_SHOW_TIME, "UTC").toString();
    }

    public static String formatTimeWithTimeLocalTimeZone(Context context, Date date){
        // Passes "UTC" like formatTime, so both give the same text for the same date.
        return DateUtils.formatDateRange(context, new Formatter(new StringBuilder(50), Locale.getDefault()),
                date.getTime(), date.getTime(),
                DateUtils.FORMAT_SHOW_TIME, "UTC").toString();
    }
}
