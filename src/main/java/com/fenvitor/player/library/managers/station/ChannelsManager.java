/* Delivers the station's channels to subscribers, later on the main thread. */
package com.fenvitor.player.library.managers.station;

import com.fenvitor.playerlibrary.model.Channel;
import com.fenvitor.playerlibrary.model.Station;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.Scheduler;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ChannelsManager {

    private static final ChannelsManager instance = new ChannelsManager();
    /**
     * Schedulers.from takes an Executor; here each action is posted to the main looper's Handler.
     */
    private static final Scheduler MAIN_THREAD = Schedulers.from(new Handler(Looper.getMainLooper())::post);

    public static ChannelsManager getInstance() {
        return instance;
    }

    public Subscription subscribeToChannelsNoFilter(String stationId, Action1<List<Channel>> onChannels) {
        // Without subscribeOn, the lookup runs synchronously on the calling thread, and only the
        // result is delivered later on the main thread. A copy of the list is returned, so the
        // subscriber can change it without touching the station. An unknown station only prints
        // the error, and `onChannels` is not called.
        return Observable.fromCallable(() -> {
            Station station = StationManager.getInstance().getStation(stationId);
            if (station == null) {
                throw new IllegalArgumentException("Unknown station " + stationId);
            }
            return (List<Channel>) new ArrayList<>(station.getChannels());
        }).observeOn(MAIN_THREAD).subscribe(onChannels, Throwable::printStackTrace);
    }

    public Subscription subscribeToChannel(String stationId, String channelId, int offset, int limit,
                                           Action1<Channel> onChannel, Action1<Throwable> onError) {
        // The channel is looked up only when the station id matches the loaded station. An unknown
        // station or channel reaches `onError` on the main thread as IllegalArgumentException.
        return Observable.fromCallable(() -> {
            Channel channel = StationManager.getInstance().getStation(stationId) != null
                    ? StationManager.getInstance().getChannel(channelId) : null;
            if (channel == null) {
                throw new IllegalArgumentException("Unknown channel " + channelId);
            }
            return channel;
        }).observeOn(MAIN_THREAD).subscribe(onChannel, onError);
    }
}
