/* Durations as whole minutes, such as "42 min". */
package com.fenvitor.player.library.ui.utils;

import java.util.Locale;

public class TimeUtil {

    public static String formatTimeInMinutes(Long ms) {
        if (ms == null)
            return "";
        return String.format(Locale.US, "%d min", Math.round(ms / 60000.0));
    }
}
