package com.MelroLio.LesBrownMotivationalApp;

import java.util.Locale;

/**
 * Formats a playback position for the time label: "m:ss", or "h:mm:ss" from one hour on.
 */
public class TimeFormatter {
    public static String formatTime(int milliseconds) {
        // A negative position shows as 0:00; 3725000 ms gives 1:02:05.
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
