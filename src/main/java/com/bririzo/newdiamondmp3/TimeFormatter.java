package com.bririzo.newdiamondmp3;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", for example 75000 as "1:15". Minutes are not wrapped into hours.
     */
    static String format(int millis) {
        // Integer division truncates, so 75999 ms still shows as 1:15.
        int seconds = millis / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
