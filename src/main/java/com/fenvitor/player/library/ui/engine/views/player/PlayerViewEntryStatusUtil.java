/*
 * Keeps the player controls in step with PlayerManager. Entry events tell which stream is loaded
 * and in which state: a new stream is handed to PlayerView.showStream, its stream and channel
 * names are written to the full and mini player texts, and the play buttons show the playing or
 * paused look. Live streams hide the seek bar, the times and the skip buttons. Progress events of
 * the current on-demand stream fill the seek bar and the elapsed and remaining times, except
 * while the user drags the seek bar. clean drops both subscriptions.
 */
package com.fenvitor.player.library.ui.engine.views.player;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.managers.media.EntryEvent;
import com.fenvitor.player.library.managers.media.PlayerManager;
import com.fenvitor.player.library.managers.media.ProgressEvent;
import com.fenvitor.playerlibrary.model.Stream;

import java.util.Locale;

import rx.Subscription;

/**
 * Shows the state of the current player entry on the player view.
 */
public class PlayerViewEntryStatusUtil {

    private PlayerView playerView;
    private TextView streamName;
    private TextView channelName;
    private TextView bottomStreamName;
    private TextView bottomChannelName;
    private ImageView playBtn;
    private ImageView miniPlayBtn;
    private TextView elapsedTime;
    private TextView remainingTime;
    private SeekBar videoProgress;
    /**
     * Skip buttons and their overlays, hidden for live streams.
     */
    private View[] seekViews;
    /**
     * The play state last drawn on the buttons, null before the first event, so the drawables are
     * only reloaded when the state changes.
     */
    private Boolean playingShown;
    private Subscription entrySubscription;
    private Subscription progressSubscription;

    PlayerViewEntryStatusUtil(PlayerView playerView) {
        this.playerView = playerView;

        View view = playerView.getView();
        streamName = view.findViewById(R.id.player_stream_name);
        channelName = view.findViewById(R.id.player_station_name);
        bottomStreamName = view.findViewById(R.id.stream_name);
        bottomChannelName = view.findViewById(R.id.channel_name);
        playBtn = view.findViewById(R.id.play_button);
        miniPlayBtn = view.findViewById(R.id.mini_button_play);
        elapsedTime = view.findViewById(R.id.elapsed_time);
        remainingTime = view.findViewById(R.id.remaining_time);
        videoProgress = view.findViewById(R.id.video_progress);
        seekViews = new View[]{
                view.findViewById(R.id.backward_button),
                view.findViewById(R.id.backward_button_content),
                view.findViewById(R.id.forward_button),
                view.findViewById(R.id.forward_button_content)};

        // the last event, if any, arrives at once
        entrySubscription = PlayerManager.getInstance().subscribeToEntryEvents(this::onEntryEvent);
        progressSubscription = PlayerManager.getInstance().subscribeToProgressEvents(this::onProgressEvent);
    }

    private void onEntryEvent(EntryEvent event) {
        if (playerView == null || event == null || event.getEntry() == null)
            return;
        Stream stream = event.getEntry();

        // a different stream than the one shown: let the player view switch to it
        Stream current = playerView.getCurrentStream();
        if (current == null || !sameStream(current, stream))
            playerView.showStream(stream);

        // names
        String name = stream.getName() != null ? stream.getName() : "";
        String channel = stream.getChannel() != null && stream.getChannel().getName() != null ?
                stream.getChannel().getName() : "";
        streamName.setText(name);
        bottomStreamName.setText(name);
        channelName.setText(channel);
        bottomChannelName.setText(channel);

        // live streams cannot seek
        int seekVisibility = stream.getLive() ? View.GONE : View.VISIBLE;
        videoProgress.setVisibility(seekVisibility);
        elapsedTime.setVisibility(seekVisibility);
        remainingTime.setVisibility(seekVisibility);
        for (View v : seekViews) {
            if (v != null)
                v.setVisibility(seekVisibility);
        }

        // preparing counts as playing, so a second tap pauses instead of starting again
        EntryEvent.State state = event.getState();
        showPlaying(state == EntryEvent.State.STARTED || state == EntryEvent.State.PREPARING);
    }

    /**
     * Playing: both play buttons show R.drawable.stop (there is no pause drawable). Paused or
     * stopped: R.drawable.play on the full player and R.drawable.p_u_play_stream_simple_alternate
     * on the mini player, the same drawables PlayerView binds at start.
     */
    private void showPlaying(boolean playing) {
        if (playingShown != null && playingShown == playing)
            return;
        playingShown = playing;
        if (playing) {
            PlayerViewDrawableUtil.setImageResource(playBtn, R.drawable.stop, "play_button");
            PlayerViewDrawableUtil.setImageResource(miniPlayBtn, R.drawable.stop, "mini_button_play");
        } else {
            PlayerViewDrawableUtil.setImageResource(playBtn, R.drawable.play, "play_button");
            PlayerViewDrawableUtil.setImageResource(miniPlayBtn,
                    R.drawable.p_u_play_stream_simple_alternate, "mini_button_play");
        }
    }

    private void onProgressEvent(ProgressEvent event) {
        if (playerView == null || event == null || event.getEntry() == null)
            return;
        Stream stream = event.getEntry();
        Stream current = playerView.getCurrentStream();
        if (current == null || !sameStream(current, stream) || stream.getLive())
            return;

        long duration = event.getDuration();
        if (duration <= 0)
            duration = stream.getDuration();
        duration = Math.max(duration, 0);
        long progress = Math.max(0, event.getProgress());
        if (duration > 0)
            progress = Math.min(progress, duration);

        // a pressed seek bar is being dragged: leave it to the user until released
        if (!videoProgress.isPressed()) {
            videoProgress.setMax((int) duration);
            videoProgress.setProgress((int) progress);
        }
        elapsedTime.setText(formatTime(progress));
        // unknown duration: nothing remaining to show
        remainingTime.setText(formatTime(duration > 0 ? duration - progress : 0));
    }

    private static boolean sameStream(Stream a, Stream b) {
        return a == b || (a.getId() != null && a.getId().equals(b.getId()));
    }

    /**
     * m:ss, minutes not wrapped at an hour; negative values show as 0:00.
     */
    private static String formatTime(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    void clean() {
        playerView = null;
        if (entrySubscription != null) {
            entrySubscription.unsubscribe();
            entrySubscription = null;
        }
        if (progressSubscription != null) {
            progressSubscription.unsubscribe();
            progressSubscription = null;
        }
    }
}
