/*
 * Stand-in for casting: there is no cast service in this build. It only gives the
 * R.id.media_route_button a MediaRouteSelector for live audio routes, so the plain androidx
 * MediaRouter shows the routes the system offers. clean gives the button an empty selector, which
 * stops its route discovery.
 */
package com.fenvitor.player.library.ui.engine.views.player;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;

import com.fenvitor.player.library.R;

/**
 * Route button setup of the player view.
 */
public class PlayerViewCastUtil {

    private MediaRouteButton mediaRouteButton;

    PlayerViewCastUtil(PlayerView playerView) {
        mediaRouteButton = playerView.getView().findViewById(R.id.media_route_button);
        if (mediaRouteButton != null) {
            mediaRouteButton.setRouteSelector(new MediaRouteSelector.Builder()
                    .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                    .build());
        }
    }

    void clean() {
        if (mediaRouteButton != null) {
            mediaRouteButton.setRouteSelector(MediaRouteSelector.EMPTY);
            mediaRouteButton = null;
        }
    }
}
