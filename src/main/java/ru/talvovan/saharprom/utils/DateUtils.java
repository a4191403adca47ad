/*
 * Rounds a moment down to the start of its local calendar day and returns it in Unix seconds.
 */
package ru.talvovan.saharprom.utils;

import java.util.Calendar;

/**
 * Day boundaries in the phone's time zone.
 */
public class DateUtils {

    /** Unix seconds of the local midnight that starts the day holding millis. */
    public static long getDayStartSecondsFromMillis(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // Zeroing the time fields on the default-zone Calendar gives that day's local midnight,
        // and dividing by 1000 drops the already-zero milliseconds.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() / 1000L;
    }

    /** Unix seconds of the local midnight that starts the day holding seconds. */
    public static long getDayStartSecondsFromSeconds(long seconds) {
        return getDayStartSecondsFromMillis(seconds * 1000L);
    }
}
