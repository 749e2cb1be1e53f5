/*
 * Holds the station read from the app's data file (assets/station.json): the station, its
 * channels, streams and program schedule.
 */
package com.fenvitor.player.library.managers.station;

import android.content.Context;

import com.fenvitor.playerlibrary.model.Channel;
import com.fenvitor.playerlibrary.model.ProgramSchedule;
import com.fenvitor.playerlibrary.model.Station;
import com.fenvitor.playerlibrary.model.Stream;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class StationManager {

    private static final StationManager instance = new StationManager();
    private Station station;
    private List<ProgramSchedule> schedule;

    public static StationManager getInstance() {
        return instance;
    }

    /**
     * Must run before any lookup, which otherwise returns null. A missing asset throws
     * IOException. After parsing, each stream is linked to its channel, which AnalyticsManager
     * uses for `channel_name`. Data that has no station or channels throws NullPointerException
     * here.
     */
    public void init(Context context) throws IOException {
        try (Reader reader = new InputStreamReader(context.getAssets().open("station.json"), StandardCharsets.UTF_8)) {
            Data data = new Gson().fromJson(reader, Data.class);
            station = data.station;
            schedule = data.schedule;
        }
        for (Channel channel : station.getChannels()) {
            for (Stream stream : channel.getStreams()) {
                stream.setChannel(channel);
            }
        }
    }

    public String getStationId() {
        // This is null before `init`.
        return station != null ? station.getId() : null;
    }

    public Station getStation(String id) {
        // Only one station is held. Any other id, including null, gives null.
        return station != null && station.getId().equals(id) ? station : null;
    }

    public Station getStationForChannel(String channelId) {
        return getChannel(channelId) != null ? station : null;
    }

    /**
     * A linear search by id; with duplicate ids the first match wins. Package-private, used by
     * ChannelsManager.
     */
    Channel getChannel(String channelId) {
        if (station != null) {
            for (Channel channel : station.getChannels()) {
                if (channel.getId().equals(channelId)) {
                    return channel;
                }
            }
        }
        return null;
    }

    List<ProgramSchedule> getSchedule() {
        // This is null when the data file has no schedule.
        return schedule;
    }

    /**
     * Gson fills these fields from the top-level JSON keys "station" and "schedule" by name.
     */
    private static class Data {
        Station station;
        List<ProgramSchedule> schedule;
    }
}
