/*
 * Formats and parses timestamps as text in the "yyyy-MM-dd HH:mm:ss" pattern, using one shared
 * static formatter per pattern with the default locale and time zone.
 */
package com.transsion.queue.database.local.database.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DateUtils {
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
            "HH:mm:ss");

    public static String formatDateTime(Date dateTime) {
        return dateTimeFormat.format(dateTime);
    }

    /**
     * Throws ParseException when the start of the text does not match the pattern; any text after
     * a match is ignored.
     */
    public static Date parseDateTime(String dateTime) throws ParseException {
        return dateTimeFormat.parse(dateTime);
    }
}
