/*
 * Tests playing a stream by tapping its row, checking the row's play icon state, the player
 * manager's last event, the mini player and the sliding player panel. Each test gets a new
 * activity, and stop halts the player before destroying it. The second test binds a StreamView
 * holder directly to check the play icon across a clean.
 */
package com.fenvitor.player.radioespn980;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.managers.media.EntryEvent;
import com.fenvitor.player.library.managers.media.PlayerManager;
import com.fenvitor.player.library.managers.station.StationManager;
import com.fenvitor.playerlibrary.model.Channel;
import com.fenvitor.player.library.ui.engine.views.programs.StreamView;
import com.fenvitor.player.library.ui.engine.views.programs.PlayButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    private final ActivityController<MainActivity> app = TestApp.start();
    private final MainActivity activity = app.get();

    @After
    public void stop() {
        // The player is stopped first, so no playback is left running into the next test.
        PlayerManager.getInstance().stop();
        app.pause().stop().destroy();
    }

    private PlayButton.State rowState(String name) {
        View row = TestApp.find(activity, name);
        // Climbs from the row's title to the nearest ancestor holding a play icon, then reads that
        // icon's private state field.
        while (row.findViewById(R.id.play_icon) == null) {
            row = (View) row.getParent();
        }
        return ReflectionHelpers.getField(row.findViewById(R.id.play_icon), "state");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowPlaysItInThePlayerPanel() {
        TestApp.tap(activity, "Shows");
        // Registers the media with a 120000 ms duration and a 1000 ms preparation delay, so the
        // row is still LOADING right after the tap.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/morning.wav"),
                new ShadowMediaPlayer.MediaInfo(120000, 1000));
        TestApp.tap(activity, "Morning Show");
        assertEquals(PlayButton.State.LOADING, rowState("Morning Show"));
        // The row is read as LOADING before any settling; only after settling is playback expected
        // to have started.
        TestApp.settle(activity);
        TestApp.settle(activity);

        assertEquals(EntryEvent.State.STARTED, PlayerManager.getInstance().getLastEvent().getState());
        assertEquals("show-1", PlayerManager.getInstance().getLastEvent().getEntry().getId());
        assertEquals(PlayButton.State.PLAYING, rowState("Morning Show"));
        // Other rows of the channel show the paused icon while another stream plays.
        assertEquals(PlayButton.State.PAUSED, rowState("Sports Talk"));
        assertEquals("Morning Show", text(R.id.stream_name));
        assertEquals("Morning Show", text(R.id.player_stream_name));
        // The panel's station line shows the channel name, Shows.
        assertEquals("Shows", text(R.id.player_station_name));

        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        // The expand button opens the panel, and the swipe-up icon closes it again.
        TestApp.tap(activity, "mini_button_expand");
        TestApp.settle(activity);
        assertEquals(PanelState.EXPANDED, panel.getPanelState());
        TestApp.tap(activity, "swipe_up_icon");
        TestApp.settle(activity);
        assertEquals(PanelState.COLLAPSED, panel.getPanelState());

        // Tapping the playing row again pauses it.
        TestApp.tap(activity, "Morning Show");
        assertEquals(EntryEvent.State.PAUSED, PlayerManager.getInstance().getLastEvent().getState());
        assertEquals(PlayButton.State.PAUSED, rowState("Morning Show"));
    }

    @Test
    public void aRowCleanedAfterAChannelShowsThePlayButtonForASingleStream() {
        List<Channel> channels = StationManager.getInstance().getStation("radio980").getChannels();
        // The view is built outside any list, with nulls for every argument except the activity
        // and fragment manager.
        StreamView streamView = new StreamView(activity, null, activity.getSupportFragmentManager(), null, null);
        StreamView.ViewHolder holder = new StreamView.ViewHolder(streamView.getView(), streamView);
        holder.bind(channels.get(1));
        // Bound to the second channel, the row hides its play icon.
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.play_icon).getVisibility());
        holder.clean();
        // After clean, binding the first channel must show the icon again, so clean cannot leave
        // the earlier GONE in place.
        holder.bind(channels.get(0));
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.play_icon).getVisibility());
    }
}
