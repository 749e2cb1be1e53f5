/* Relative times such as "5 minutes ago". */
package com.fenvitor.player.library.utils;

import android.text.format.DateUtils;

public class DateUtil {

    /**
     * Time is in epoch milliseconds and is shown relative to now at minute resolution; null gives
     * an empty string.
     */
    public static String getTimeAgo(Long time) {
        if (time == null)
            return "";
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
