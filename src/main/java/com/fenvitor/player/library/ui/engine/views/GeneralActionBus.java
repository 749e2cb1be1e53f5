/*
 * Provides one shared event bus that carries plain string action names between UI components. The
 * constants are the action strings that posters and observers compare against, as
 * FavoritesListView does with FAVORITE_CHANGED after calling observe() on getInstance(). The
 * single instance is created eagerly in the static initializer, so every getInstance() call
 * returns the same bus.
 */
package com.fenvitor.player.library.ui.engine.views;

import com.fenvitor.player.library.managers.EventBus;

public class GeneralActionBus extends EventBus<String> {

    public final static String SHOW_PLAYER = "show_player";
    public final static String HIDE_PLAYER = "hide_player";

    public final static String SHOW_HOME = "show_home";

    /**
     * Observers match on the string value with equals, so PLAY_STREAM arrives as "stream", not as
     * the constant's name.
     */
    public final static String PLAY_STREAM = "stream";
    public final static String CALL_TO_LISTEN = "ctl";
    public final static String OPEN_URL = "open_url";
    public final static String USER_REWARD = "user_reward";
    public final static String OPEN_LEFT_MENU = "open_left_menu";
    public final static String CLOSE_LEFT_MENU = "close_left_menu";
    public final static String PLAYER_SCROLL_UP = "scroll_up";
    public final static String PLAYER_SCROLL_DOWN = "scroll_down";

    public final static String SHOW_SWIPE_ICON = "show_swipe_icon";
    public final static String HIDE_SWIPE_ICON = "hide_swipe_icon";

    public final static String ROTATE_SWIPE_ICON_UP = "rotate_swipe_icon_up";
    public final static String ROTATE_SWIPE_ICON_DOWN = "rotate_swipe_icon_down";

    public final static String PURCHASE_PREMIUM = "purchase_premium";
    public final static String SHOW_PAYWALL = "show_paywall";
    public final static String FAVORITE_CHANGED = "favorite_changed";

    private static final GeneralActionBus instance;

    static {
        instance = new GeneralActionBus();
    }
    public static GeneralActionBus getInstance() {
        return instance;
    }

}
