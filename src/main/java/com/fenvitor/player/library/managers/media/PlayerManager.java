/*
 * Plays one stream at a time with Android's MediaPlayer and tells subscribers what it does:
 * entry events (the last one is replayed to new subscribers), progress every half second while
 * playing, and the program on air while a live stream plays. When a stream ends during favorites
 * playback, the next favorite plays.
 */
package com.fenvitor.player.library.managers.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.fenvitor.player.library.managers.application.ApplicationManager;
import com.fenvitor.player.library.managers.favorites.FavoritesManager;
import com.fenvitor.player.library.managers.station.StationManager;
import com.fenvitor.player.library.managers.station.StationScheduleManager;
import com.fenvitor.playerlibrary.model.ProgramSchedule;
import com.fenvitor.playerlibrary.model.Station;
import com.fenvitor.playerlibrary.model.Stream;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class PlayerManager {

    private static final String TAG = PlayerManager.class.getSimpleName();
    private static final long PROGRESS_INTERVAL_MS = 500;
    private static final PlayerManager instance = new PlayerManager();

    /**
     * Replays the last entry event to new subscribers. `progressEvents` replays nothing, and
     * `liveScheduleEvents` replays the last program published.
     */
    private final BehaviorSubject<EntryEvent> entryEvents = BehaviorSubject.create();
    private final PublishSubject<ProgressEvent> progressEvents = PublishSubject.create();
    private final BehaviorSubject<LiveScheduleEvent> liveScheduleEvents = BehaviorSubject.create();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so `removeCallbacks` cancels exactly the pending tick and no second
     * tick chain can start.
     */
    private final Runnable progressTick = this::onProgressTick;

    private MediaPlayer mediaPlayer;
    private Stream currentStream;
    private EntryEvent lastEvent;
    private ProgramSchedule lastProgram;
    /**
     * Cleared by `pause`, so a pause while preparing keeps playback from starting once preparation
     * completes.
     */
    private boolean startWhenPrepared;
    /**
     * Kept so that a player created later by `play` gets the current surface.
     */
    private Surface surface;

    public static PlayerManager getInstance() {
        return instance;
    }

    public Subscription subscribeToEntryEvents(Action1<EntryEvent> onEvent) {
        return entryEvents.subscribe(onEvent);
    }

    public Subscription subscribeToProgressEvents(Action1<ProgressEvent> onEvent) {
        return progressEvents.subscribe(onEvent);
    }

    public Subscription subscribeToLiveSchedule(Action1<LiveScheduleEvent> onEvent) {
        return liveScheduleEvents.subscribe(onEvent);
    }

    public EntryEvent getLastEvent() {
        return lastEvent;
    }

    public Stream getCurrentStream() {
        return currentStream;
    }

    /**
     * Plays the stream; for the current stream it pauses while preparing or playing and resumes
     * when paused.
     */
    public void triggerPlay(Stream stream) {
        if (stream == null)
            return;
        // Toggling happens only when a player exists for a stream with the same id. With lastEvent
        // STARTED or PREPARING it pauses; with PAUSED it resumes. After STOPPED, COMPLETED or
        // ERROR the player has been released, so the stream plays again from the start.
        if (mediaPlayer != null && currentStream != null && stream.getId() != null
                && stream.getId().equals(currentStream.getId()) && lastEvent != null) {
            switch (lastEvent.getState()) {
                case PREPARING:
                case STARTED:
                    pause();
                    return;
                case PAUSED:
                    resume();
                    return;
                default:
            }
        }
        play(stream);
    }

    private void play(Stream stream) {
        // The previous player is released first, so at most one MediaPlayer exists at a time.
        release();
        currentStream = stream;
        startWhenPrepared = true;
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(stream.getUrl());
        } catch (Exception e) {
            Log.e(TAG, "Could not open " + stream.getUrl(), e);
            release();
            publish(EntryEvent.State.ERROR);
            return;
        }
        if (surface != null)
            mediaPlayer.setSurface(surface);
        mediaPlayer.setOnPreparedListener(mp -> {
            if (startWhenPrepared)
                resume();
        });
        mediaPlayer.setOnCompletionListener(mp -> onCompletion());
        // Returning true marks the error as handled; Android then does not also call the
        // completion listener, so no next favorite starts.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "Playback error " + what + "/" + extra);
            release();
            publish(EntryEvent.State.ERROR);
            return true;
        });
        // PREPARING is published before `prepareAsync`, so subscribers see it before STARTED.
        publish(EntryEvent.State.PREPARING);
        mediaPlayer.prepareAsync();
    }

    /**
     * The player must exist and be prepared. Removing any pending tick before posting keeps a
     * single tick chain. For a live stream, the program on air is published at once.
     */
    private void resume() {
        mediaPlayer.start();
        publish(EntryEvent.State.STARTED);
        if (currentStream.getLive())
            publishProgram();
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    public void pause() {
        if (mediaPlayer == null)
            return;
        startWhenPrepared = false;
        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
        handler.removeCallbacks(progressTick);
        publish(EntryEvent.State.PAUSED);
    }

    /**
     * `currentStream` is kept after release, so the STOPPED event still names the stream.
     */
    public void stop() {
        if (mediaPlayer == null)
            return;
        release();
        publish(EntryEvent.State.STOPPED);
    }

    public void seekBy(long ms) {
        // The target is clamped to 0 and the duration. For example, position 5000, duration 60000
        // and ms -8000 give max(0, min(60000, -3000)) = 0.
        if (mediaPlayer != null && lastEvent.getState() != EntryEvent.State.PREPARING)
            seekTo((int) Math.max(0, Math.min(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition() + ms)));
    }

    public void seekTo(int ms) {
        if (mediaPlayer != null && lastEvent.getState() != EntryEvent.State.PREPARING) {
            mediaPlayer.seekTo(ms);
            // Progress is published right away, so listeners see the new position even while
            // paused, when ticks are stopped.
            publishProgress();
        }
    }

    public void setVideoSurface(@Nullable Surface surface) {
        // A null surface detaches video output from the current player.
        this.surface = surface;
        if (mediaPlayer != null)
            mediaPlayer.setSurface(surface);
    }

    /**
     * COMPLETED is published before the next favorite starts, so subscribers see it before that
     * stream's PREPARING. The next stream is looked up among the station's channels, and null is
     * passed when no station is found.
     */
    private void onCompletion() {
        Stream ended = currentStream;
        release();
        publish(EntryEvent.State.COMPLETED);
        FavoritesManager favorites = FavoritesManager.getInstance();
        if (favorites.isPlayingFromFavorites()) {
            Station station = StationManager.getInstance().getStation(ApplicationManager.getLastStationId());
            Stream next = favorites.getNextFavoritesStream(ended.getId(), station != null ? station.getChannels() : null);
            if (next != null)
                play(next);
        }
    }

    /**
     * The tick repeats every 500 ms while playing. It stops rescheduling itself once the player is
     * gone or not playing, and `resume` starts it again.
     */
    private void onProgressTick() {
        if (mediaPlayer == null || !mediaPlayer.isPlaying())
            return;
        publishProgress();
        if (currentStream.getLive())
            publishProgram();
        handler.postDelayed(progressTick, PROGRESS_INTERVAL_MS);
    }

    private void publishProgress() {
        progressEvents.onNext(new ProgressEvent(currentStream, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
    }

    /** Publishes the program on air when it is not the one published last. */
    private void publishProgram() {
        ProgramSchedule program = StationScheduleManager.getInstance().getCurrentProgramSchedule();
        // Programs are compared by reference. A null program, meaning nothing is on air, is
        // published when it replaces a program or when nothing has been published yet.
        if (program != lastProgram || !liveScheduleEvents.hasValue()) {
            lastProgram = program;
            liveScheduleEvents.onNext(new LiveScheduleEvent(program));
        }
    }

    private void publish(EntryEvent.State state) {
        // The event carries `currentStream`, which still holds the last stream after `release`.
        lastEvent = new EntryEvent(currentStream, state);
        entryEvents.onNext(lastEvent);
    }

    /**
     * Cancels ticks and frees the player, but keeps `currentStream` and `lastEvent`.
     */
    private void release() {
        handler.removeCallbacks(progressTick);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
