/* What the player is doing with a stream. */
package com.fenvitor.player.library.managers.media;

import com.fenvitor.playerlibrary.model.Stream;

/**
 * An immutable pair of stream and state. After STOPPED, COMPLETED or ERROR the player has been
 * released, so a later `triggerPlay` of the same stream starts it again.
 */
public class EntryEvent {

    public enum State { PREPARING, STARTED, PAUSED, STOPPED, COMPLETED, ERROR }

    private final Stream entry;
    private final State state;

    public EntryEvent(Stream entry, State state) {
        this.entry = entry;
        this.state = state;
    }

    public Stream getEntry() {
        return entry;
    }

    public State getState() {
        return state;
    }
}
