/*
 * Formats dates as day-only or day-and-time text for server parameters, and parses day-and-time
 * text back into a Date. Every call builds its own SimpleDateFormat, so no formatter instance is
 * shared between callers or threads.
 */
package com.velnemex.tele.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats of the programs server: days as "yyyy-MM-dd", times as "yyyy-MM-dd HH:mm:ss".
 */
public class DateUtils {

    public static final String FORMAT_DAY = "yyyy-MM-dd";
    public static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private static final DateUtils mInstance = new DateUtils();

    public static DateUtils getInstance() {
        return mInstance;
    }

    public String getDateParameter(Date date) {
        // Locale.US keeps the digits and separators the same whatever the device language is.
        return new SimpleDateFormat(FORMAT_DAY, Locale.US).format(date);
    }

    public String getDateForProgramsByHour(Date date) {
        return new SimpleDateFormat(FORMAT_DATE_TIME, Locale.US).format(date);
    }

    public String getDateForProgram(Date date) {
        return new SimpleDateFormat(FORMAT_DATE_TIME, Locale.US).format(date);
    }

    /** Reads back getDateForProgram's text; null when it can't. */
    public Date parseDateForProgram(String date) {
        try {
            return new SimpleDateFormat(FORMAT_DATE_TIME, Locale.US).parse(date);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }
}
