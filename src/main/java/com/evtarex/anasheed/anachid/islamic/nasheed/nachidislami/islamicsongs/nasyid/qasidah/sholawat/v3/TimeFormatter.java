package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import java.util.Locale;

/** Formats a track time for the player controls. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss" for a time in milliseconds, "h:mm:ss" from an hour on. */
    public static String formatTime(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
