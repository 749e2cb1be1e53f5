/* Which station the app shows: the one of its data file. */
package com.fenvitor.player.library.managers.application;

import com.fenvitor.player.library.managers.station.StationManager;

public class ApplicationManager {

    public static String getLastStationId() {
        return StationManager.getInstance().getStationId();
    }
}
