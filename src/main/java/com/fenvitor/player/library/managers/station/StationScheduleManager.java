/* The station's program schedule: which program is on air now. */
package com.fenvitor.player.library.managers.station;

import com.fenvitor.playerlibrary.model.ProgramSchedule;

public class StationScheduleManager {

    private static final StationScheduleManager instance = new StationScheduleManager();

    public static StationScheduleManager getInstance() {
        return instance;
    }

    /**
     * Returns the first program whose half-open range [start, end) contains the current time in
     * ms. For example, with start 1000 and end 2000, a time of 2000 falls to the program that
     * starts at 2000. The result is null when there is no schedule or nothing is on air.
     */
    public ProgramSchedule getCurrentProgramSchedule() {
        long now = System.currentTimeMillis();
        if (StationManager.getInstance().getSchedule() != null) {
            for (ProgramSchedule program : StationManager.getInstance().getSchedule()) {
                if (program.getStart() <= now && now < program.getEnd()) {
                    return program;
                }
            }
        }
        return null;
    }
}
