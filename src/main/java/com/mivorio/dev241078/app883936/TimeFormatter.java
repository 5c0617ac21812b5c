package com.mivorio.dev241078.app883936;

/** Elapsed time text for the player controls. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** @param position milliseconds, as the audio service and the seek bar give them */
    public static String format(int position) {
        int seconds = Math.max(position, 0) / 1000;
        int minutes = seconds / 60;
        if (minutes >= 60) {
            return String.format("%d:%02d:%02d", minutes / 60, minutes % 60, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
