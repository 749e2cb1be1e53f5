/* Builds the app's tracked events and hands them to the analytics service. */
package com.fenvitor.player.library.managers.analytics;

import com.fenvitor.player.stubs.AnalyticsService;
import com.fenvitor.playerlibrary.model.SocialItem;
import com.fenvitor.playerlibrary.model.Station;
import com.fenvitor.playerlibrary.model.Stream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each track method builds an insertion-ordered parameter map, with station fields first, and logs
 * it under one fixed event name.
 */
public class AnalyticsManager {

    public enum StreamAction { play, pause, stop, share, download }

    public enum StreamActionScreen { player, preview }

    private static final AnalyticsManager instance = new AnalyticsManager();

    public static AnalyticsManager getInstance() {
        return instance;
    }

    /**
     * Parameters are added in this order: station, stream, then action and screen as enum names.
     * For example, `play` on `player` adds action=play and screen=player.
     */
    public void trackStreamAction(Station station, Stream stream, StreamAction action, StreamActionScreen screen) {
        Map<String, String> params = stationParams(station);
        putStream(params, stream);
        params.put("action", action.name());
        params.put("screen", screen.name());
        AnalyticsService.logEvent("stream_action", params);
    }

    public void trackWebLinkView(Station station, String url) {
        Map<String, String> params = stationParams(station);
        params.put("url", url);
        AnalyticsService.logEvent("web_link_view", params);
    }

    /**
     * `socialItem` must not be null, because its name and URL are read directly.
     */
    public void trackSocialAction(Station station, SocialItem socialItem) {
        Map<String, String> params = stationParams(station);
        params.put("social_name", socialItem.getName());
        params.put("social_url", socialItem.getUrl());
        AnalyticsService.logEvent("social_action", params);
    }

    /**
     * This event has no station fields, only those of the stream.
     */
    public void trackPlayerScreenView(Stream stream) {
        Map<String, String> params = new LinkedHashMap<>();
        putStream(params, stream);
        AnalyticsService.logEvent("player_screen_view", params);
    }

    /**
     * A null station gives an empty map instead of failing, so the event is still logged.
     * LinkedHashMap keeps the keys in the order they were put.
     */
    private static Map<String, String> stationParams(Station station) {
        Map<String, String> params = new LinkedHashMap<>();
        if (station != null) {
            params.put("station_id", station.getId());
            params.put("station_name", station.getName());
        }
        return params;
    }

    /**
     * A null stream adds nothing. `channel_name` is added only when the stream has a channel,
     * which `StationManager.init` sets for every stream of the data file.
     */
    private static void putStream(Map<String, String> params, Stream stream) {
        if (stream != null) {
            params.put("stream_id", stream.getId());
            params.put("stream_name", stream.getName());
            if (stream.getChannel() != null)
                params.put("channel_name", stream.getChannel().getName());
        }
    }
}
