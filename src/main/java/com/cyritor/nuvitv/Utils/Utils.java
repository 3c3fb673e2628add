package com.cyritor.nuvitv.Utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Utils {
    private static final String TAG = "Utils";

    /** The portal's "yyyy-MM-dd HH:mm:ss" as "d/M/yyyy"; "" when it is not such a date. */
    public String getPublishDate(String pubDate) {
        try {
            // Day and month come out without leading zeros.
            return new SimpleDateFormat("d/M/yyyy").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(pubDate));
        } catch (ParseException e) {
            Log.d(TAG, "getPublishDate: " + e.getMessage());
            return "";
        }
    }

    /** Whole days from the first "d/M/yyyy" date to the second; -1 when one is not such a date. */
    public long getDaysBetweenDates(String first, String second) {
        SimpleDateFormat format = new SimpleDateFormat("d/M/yyyy");
        try {
            // Rounding absorbs the 23- or 25-hour days at clock changes.
            return Math.round((format.parse(second).getTime() - format.parse(first).getTime()) / 86400000.0);
        } catch (ParseException e) {
            Log.d(TAG, "getDaysBetweenDates: " + e.getMessage());
            return -1;
        }
    }

    public static String secondsToTimeConversion(int seconds) {
        // 3725 gives "01:02:05". Hours above 99 widen the field.
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
