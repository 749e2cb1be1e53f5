/* How far the player is into a stream, in ms. */
package com.fenvitor.player.library.managers.media;

import com.fenvitor.playerlibrary.model.Stream;

/**
 * Both values come from MediaPlayer's `getCurrentPosition` and `getDuration`. The duration is -1
 * when MediaPlayer has none available.
 */
public class ProgressEvent {

    private final Stream entry;
    private final long progress;
    private final long duration;

    public ProgressEvent(Stream entry, long progress, long duration) {
        this.entry = entry;
        this.progress = progress;
        this.duration = duration;
    }

    public Stream getEntry() {
        return entry;
    }

    public long getProgress() {
        return progress;
    }

    public long getDuration() {
        return duration;
    }
}
