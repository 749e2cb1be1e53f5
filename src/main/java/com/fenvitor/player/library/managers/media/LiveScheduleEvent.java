/* The program on air while a live stream plays. */
package com.fenvitor.player.library.managers.media;

import com.fenvitor.playerlibrary.model.ProgramSchedule;

public class LiveScheduleEvent {

    private final ProgramSchedule programSchedule;

    public LiveScheduleEvent(ProgramSchedule programSchedule) {
        this.programSchedule = programSchedule;
    }

    public ProgramSchedule getProgramSchedule() {
        return programSchedule;
    }
}
