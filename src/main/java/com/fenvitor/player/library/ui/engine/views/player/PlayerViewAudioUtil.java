/*
 * Wires the player control buttons to PlayerManager. The full and mini play buttons toggle the
 * current stream, stop stops it, the skip buttons seek 15 s back or 30 s forward, share shares the
 * stream and releasing the seek bar seeks to its position. The mini expand button posts
 * "scroll_up" on GeneralActionBus, on which the root container expands the panel. Play, pause,
 * stop and share are tracked with the player screen. clean removes the listeners.
 */
package com.fenvitor.player.library.ui.engine.views.player;

import android.view.View;
import android.widget.SeekBar;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.managers.analytics.AnalyticsManager;
import com.fenvitor.player.library.managers.entry.ShareManager;
import com.fenvitor.player.library.managers.media.EntryEvent;
import com.fenvitor.player.library.managers.media.PlayerManager;
import com.fenvitor.player.library.managers.station.StationManager;
import com.fenvitor.player.library.ui.engine.views.GeneralActionBus;
import com.fenvitor.playerlibrary.model.Station;
import com.fenvitor.playerlibrary.model.Stream;

/**
 * Click and seek handling of the player controls.
 */
public class PlayerViewAudioUtil {

    private static final int SKIP_BACKWARD_MS = -15000;
    private static final int SKIP_FORWARD_MS = 30000;

    private PlayerView playerView;
    private SeekBar videoProgress;
    /**
     * Every view given a click listener, so clean can remove them.
     */
    private final View[] clickViews;

    PlayerViewAudioUtil(PlayerView playerView) {
        this.playerView = playerView;
        View view = playerView.getView();

        View playBtn = view.findViewById(R.id.play_button);
        View miniPlayBtn = view.findViewById(R.id.mini_button_play);
        View stopBtn = view.findViewById(R.id.stop_button);
        View backwardBtn = view.findViewById(R.id.backward_button);
        View forwardBtn = view.findViewById(R.id.forward_button);
        View shareBtn = view.findViewById(R.id.share_button);
        View miniExpandBtn = view.findViewById(R.id.mini_button_expand);
        clickViews = new View[]{playBtn, miniPlayBtn, stopBtn, backwardBtn, forwardBtn, shareBtn, miniExpandBtn};

        View.OnClickListener playListener = v -> onPlayClicked();
        playBtn.setOnClickListener(playListener);
        miniPlayBtn.setOnClickListener(playListener);

        stopBtn.setOnClickListener(v -> {
            Stream stream = getStream();
            if (stream != null)
                track(stream, AnalyticsManager.StreamAction.stop);
            PlayerManager.getInstance().stop();
        });

        backwardBtn.setOnClickListener(v -> PlayerManager.getInstance().seekBy(SKIP_BACKWARD_MS));
        forwardBtn.setOnClickListener(v -> PlayerManager.getInstance().seekBy(SKIP_FORWARD_MS));

        shareBtn.setOnClickListener(v -> {
            Stream stream = getStream();
            if (stream == null)
                return;
            track(stream, AnalyticsManager.StreamAction.share);
            ShareManager.getInstance().shareStream(stream);
        });

        miniExpandBtn.setOnClickListener(v ->
                GeneralActionBus.getInstance().post(GeneralActionBus.PLAYER_SCROLL_UP));

        // seek once the user lets go; progress events leave a pressed seek bar alone meanwhile
        videoProgress = view.findViewById(R.id.video_progress);
        videoProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PlayerManager.getInstance().seekTo(seekBar.getProgress());
            }
        });
    }

    /**
     * triggerPlay toggles pause and resume for the current stream, so the tracked action is pause
     * when the last event says this stream is playing and play otherwise.
     */
    private void onPlayClicked() {
        Stream stream = getStream();
        if (stream == null)
            return;
        EntryEvent last = PlayerManager.getInstance().getLastEvent();
        boolean playing = last != null && last.getEntry() != null
                && last.getEntry().getId() != null && last.getEntry().getId().equals(stream.getId())
                && last.getState() == EntryEvent.State.STARTED;
        track(stream, playing ? AnalyticsManager.StreamAction.pause : AnalyticsManager.StreamAction.play);
        PlayerManager.getInstance().triggerPlay(stream);
    }

    /**
     * The player's current stream, or the one this view shows when the player has none.
     */
    private Stream getStream() {
        Stream stream = PlayerManager.getInstance().getCurrentStream();
        if (stream == null && playerView != null)
            stream = playerView.getCurrentStream();
        return stream;
    }

    private void track(Stream stream, AnalyticsManager.StreamAction action) {
        // the stream's own station, as in the stream lists; the player's station as fallback
        Station station = stream.getChannel() != null ?
                StationManager.getInstance().getStationForChannel(stream.getChannel().getId()) : null;
        if (station == null && playerView != null)
            station = playerView.getStation();
        AnalyticsManager.getInstance().trackStreamAction(station, stream, action,
                AnalyticsManager.StreamActionScreen.player);
    }

    void clean() {
        playerView = null;
        for (View v : clickViews) {
            if (v != null)
                v.setOnClickListener(null);
        }
        if (videoProgress != null) {
            videoProgress.setOnSeekBarChangeListener(null);
            videoProgress = null;
        }
    }
}
