/*
 * Formats with Locale.US, so the digits stay ASCII whatever the device locale.
 */
package unnamed;

import java.util.Locale;

/** Play positions as text. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A position in milliseconds as m:ss, or h:mm:ss from one hour on: 65000 gives "1:05". */
    public static String format(int millis) {
        // Integer division truncates: 65999 gives 65 s, still "1:05". 3725000 gives 3725 s, with
        // hours 1 and minutes 62 % 60 = 2, so "1:02:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
