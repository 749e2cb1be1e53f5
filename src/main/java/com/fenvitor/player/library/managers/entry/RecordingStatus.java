/* Where a stream's download stands; progress in percent while downloading. */
package com.fenvitor.player.library.managers.entry;

public class RecordingStatus {

    public enum Status { NOT_DOWNLOADED, DOWNLOADING, DOWNLOADED }

    public final Status status;
    public final int progress;

    public RecordingStatus(Status status, int progress) {
        this.status = status;
        this.progress = progress;
    }
}
