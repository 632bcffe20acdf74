package com.soltazo.weapon;

// Shows a playback time in milliseconds as m:ss, or h:mm:ss from an hour on.
public class TimeFormatter {
    public static String format(int millis) {
        // Negative times show as 0:00, and the value is truncated: 59999 gives 0:59, and 3661000
        // gives 1:01:01.
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
