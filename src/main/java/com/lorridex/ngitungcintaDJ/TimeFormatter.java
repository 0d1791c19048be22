package com.lorridex.ngitungcintaDJ;

import java.util.Locale;

/**
 * Formats a playback time: "m:ss", and "h:mm:ss" from an hour up.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative times show as "0:00", and milliseconds are cut, not rounded: 1999 gives "0:01".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        // 3 725 000 ms gives "1:02:05"; 65 000 ms gives "1:05".
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
