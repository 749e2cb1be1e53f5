/*
 * Stand-in for the player's ad service, which is not part of this build: no ad is ever loaded and
 * nothing is shown, so every call is a no-op. It keeps the calls PlayerView makes when the panel
 * opens, closes and is cleaned.
 */
package com.fenvitor.player.library.ui.engine.views.player;

/**
 * Ad hooks of the player view, without an ad service behind them.
 */
public class PlayerViewAdUtils {

    PlayerViewAdUtils(PlayerView playerView) {
        // no ad service: nothing to set up
    }

    void showPlayerAds() {
        // no ad loaded, nothing to show
    }

    void hidePlayerAds() {
        // nothing shown, nothing to hide
    }

    void hideBottomBanner() {
        // nothing shown, nothing to hide
    }

    void clean() {
        // nothing held
    }
}
