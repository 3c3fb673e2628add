/*
 * Converts between millisecond positions, clock text and whole percentages.
 */
package com.cyritor.nuvitv.Utils;

public class Utilities {

    /** "h:mm:ss", or "m:ss" under an hour. */
    public String milliSecondsToTimer(long milliseconds) {
        // E.g. 3725000 ms gives 1 h 2 min 5 s, shown as 1:02:05.
        long hours = milliseconds / 3600000;
        long minutes = milliseconds % 3600000 / 60000;
        long seconds = milliseconds % 60000 / 1000;
        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        return String.format("%d:%02d", minutes, seconds);
    }

    public int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration == 0)
            return 0;
        return (int) (currentDuration * 100 / totalDuration);
    }

    public int progressToTimer(int progress, int totalDuration) {
        // The long cast keeps progress times total within range, e.g. 50 of 7200000 gives 3600000.
        return (int) ((long) progress * totalDuration / 100);
    }
}
