/*
 * Cross-fades between the mini player strip and the full player while the panel slides. At offset
 * 0 (closed) the strip is opaque and the full controls transparent; at 1 (open) the other way
 * round. A fully faded strip is made invisible so it takes no taps over the open player, and the
 * full controls are disabled while the panel is closed so their transparent buttons do not act;
 * the strip should lie above them in the layout where the two overlap. Views nested in another
 * faded view are skipped, so no alpha is applied twice.
 */
package com.fenvitor.player.library.ui.engine.views.player;

import android.view.View;
import android.view.ViewParent;

import com.fenvitor.player.library.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Slide transformation between the mini and the full player.
 */
public class PlayerViewTransformerUtil {

    private static final int[] MINI_IDS = {
            R.id.mini_player_bg,
            R.id.station_poster_mini,
            R.id.station_poster_mini_overlay,
            R.id.stream_name,
            R.id.channel_name,
            R.id.mini_button_play,
            R.id.mini_button_expand};

    private static final int[] FULL_IDS = {
            R.id.player_stream_name,
            R.id.player_station_name,
            R.id.swipe_up_icon,
            R.id.home_label,
            R.id.share_button,
            R.id.media_route_button,
            R.id.alarm_time_icon,
            R.id.sleep_timer_inactive,
            R.id.sleep_timer_label,
            R.id.sleep_timer_active_min,
            R.id.recording_button,
            R.id.video_progress,
            R.id.elapsed_time,
            R.id.remaining_time,
            R.id.backward_button,
            R.id.backward_button_content,
            R.id.play_button,
            R.id.stop_button,
            R.id.forward_button,
            R.id.forward_button_content};

    private List<View> miniViews;
    private List<View> fullViews;

    PlayerViewTransformerUtil(PlayerView playerView) {
        View view = playerView.getView();
        miniViews = findTopmost(view, MINI_IDS);
        fullViews = findTopmost(view, FULL_IDS);

        // start in the panel's present state
        setFullEnabled(playerView.isOpened());
        onSlide(playerView.isOpened() ? 1 : 0);
    }

    /**
     * @param offset between 0 (closed) and 1 (open)
     */
    void onSlide(float offset) {
        float miniAlpha = 1f - offset;
        for (View v : miniViews) {
            v.setAlpha(miniAlpha);
            v.setVisibility(miniAlpha <= 0f ? View.INVISIBLE : View.VISIBLE);
        }
        for (View v : fullViews) {
            v.setAlpha(offset);
        }
    }

    void onPanelOpened() {
        setFullEnabled(true);
    }

    void onPanelClosed() {
        setFullEnabled(false);
    }

    private void setFullEnabled(boolean enabled) {
        for (View v : fullViews) {
            v.setEnabled(enabled);
        }
    }

    /**
     * The views with these ids that are present, minus any that sit inside another of them.
     */
    private static List<View> findTopmost(View root, int[] ids) {
        List<View> found = new ArrayList<>();
        for (int id : ids) {
            View v = root.findViewById(id);
            if (v != null)
                found.add(v);
        }
        List<View> topmost = new ArrayList<>();
        for (View v : found) {
            boolean nested = false;
            for (ViewParent p = v.getParent(); p != null && !nested; p = p.getParent()) {
                nested = p instanceof View && found.contains(p);
            }
            if (!nested)
                topmost.add(v);
        }
        return topmost;
    }

    void clean() {
        miniViews = new ArrayList<>();
        fullViews = new ArrayList<>();
    }
}
