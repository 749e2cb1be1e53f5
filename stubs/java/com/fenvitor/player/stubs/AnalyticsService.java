/*
 * Stand-in for the analytics service, which is not rebuilt here: it writes each event to the log.
 */
package com.fenvitor.player.stubs;

import android.util.Log;

import java.util.Map;

public class AnalyticsService {

    public static void logEvent(String name, Map<String, String> params) {
        Log.i("AnalyticsService", name + " " + params);
    }
}
