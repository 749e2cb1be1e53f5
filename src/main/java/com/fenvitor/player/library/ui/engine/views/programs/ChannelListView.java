/*
 * Lists channels as rows in a vertical scrolling list. Without a "channel_id" param it shows the
 * station's channels: a channel with one stream becomes a StreamView row that plays it, a channel
 * with several streams becomes a ChannelView row that opens this same screen for that channel.
 * With a "channel_id" param it loads that channel and shows each of its streams as a StreamView
 * row. clean releases the channel subscription and the ChannelView rows.
 */
package com.fenvitor.player.library.ui.engine.views.programs;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.managers.application.ApplicationManager;
import com.fenvitor.player.library.managers.media.PlayerManager;
import com.fenvitor.player.library.managers.station.ChannelsManager;
import com.fenvitor.player.library.ui.engine.UIComponent;
import com.fenvitor.player.library.ui.engine.UIObject;
import com.fenvitor.playerlibrary.model.Channel;
import com.fenvitor.playerlibrary.model.Station;
import com.fenvitor.playerlibrary.model.Stream;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class ChannelListView extends UIComponent {

    public static final String TYPENAME = "channel_list";

    private LinearLayout rows;
    private TextView titleView;
    private Subscription channelsSubscription;
    /**
     * ChannelView rows of the current list, cleaned when the list is rebuilt or the screen is
     * cleaned. StreamView rows come from StreamView.Builder, which hands back only their view.
     */
    private final List<ChannelView> channelRows = new ArrayList<>();
    /**
     * Name of the loaded channel, used as title when no "title" param is given.
     */
    private String channelName;

    public ChannelListView(AppCompatActivity activity, UIComponent parent, FragmentManager fragmentManager,
                           UIObject params, UIObject privateParams) {
        super(activity, parent, fragmentManager, params, privateParams);
    }

    /**
     * Description of a screen listing the streams of one channel.
     */
    public static UIObject createUIObject(UIComponent parent, String channelId, String title) {
        UIObject uiObject = new UIObject(TYPENAME, parent);
        uiObject.getParams().setAttribute("channel_id", channelId);
        uiObject.getParams().setAttribute("title", title);
        return uiObject;
    }

    @Override
    protected View generateView() {
        View view = getLayoutInflater().inflate(R.layout.an_channel_list, null);
        rows = view.findViewById(R.id.channel_list_rows);
        titleView = view.findViewById(R.id.channel_list_title);

        String stationId = getStationId();
        String channelId = getChannelId();
        try {
            if (channelId == null) {
                channelsSubscription = ChannelsManager.getInstance()
                        .subscribeToChannelsNoFilter(stationId, this::showChannels);
            } else {
                // a channel screen names itself above its streams
                updateTitleView();
                channelsSubscription = ChannelsManager.getInstance()
                        .subscribeToChannel(stationId, channelId, 0, 500, this::showChannel,
                                error -> Log.e(TAG, "Could not load channel " + channelId, error));
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not load channels", e);
        }
        return view;
    }

    /**
     * Only this component's own params count, so a channel screen's id is not inherited.
     */
    private String getChannelId() {
        UIObject.Attribute attribute = getParams().getAttribute("channel_id");
        if (attribute == null || attribute.getValue() == null) {
            return null;
        }
        String value = attribute.getValue().toString();
        return value.isEmpty() ? null : value;
    }

    private String getStationId() {
        Station station = getStation();
        return station != null ? station.getId() : ApplicationManager.getLastStationId();
    }

    private void showChannels(List<Channel> channels) {
        if (rows == null) {
            return;
        }
        clearRows();
        if (channels == null) {
            return;
        }
        for (Channel channel : channels) {
            if (channel == null || channel.getStreams() == null || channel.getStreams().isEmpty()) {
                continue;
            }
            if (channel.getStreams().size() == 1) {
                addStreamRow(channel.getStreams().get(0));
            } else {
                addChannelRow(channel);
            }
        }
    }

    private void showChannel(Channel channel) {
        if (rows == null) {
            return;
        }
        clearRows();
        if (channel == null) {
            return;
        }
        channelName = channel.getName();
        updateTitleView();
        if (channel.getStreams() == null) {
            return;
        }
        for (Stream stream : channel.getStreams()) {
            addStreamRow(stream);
        }
    }

    private void addStreamRow(Stream stream) {
        View row = new StreamView.Builder(getContext())
                .setParent(this)
                .setEntryElement(stream)
                .setShowFavoriteButton(true)
                .withOnClickListener(v -> PlayerManager.getInstance().triggerPlay(stream))
                .build();
        addRow(row);
    }

    private void addChannelRow(Channel channel) {
        ChannelView channelView = new ChannelView(getContext(), this, getFragmentManager(), null, null);
        View row = channelView.getView();
        new ChannelView.ViewHolder(row, channelView).bind(channel);
        row.setOnClickListener(v ->
                openView(ChannelListView.createUIObject(this, channel.getId(), channel.getName())));
        channelRows.add(channelView);
        addRow(row);
    }

    private void addRow(View row) {
        if (row.getParent() instanceof ViewGroup) {
            ((ViewGroup) row.getParent()).removeView(row);
        }
        rows.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void clearRows() {
        for (ChannelView channelView : channelRows) {
            channelView.clean();
        }
        channelRows.clear();
        if (rows != null) {
            rows.removeAllViews();
        }
    }

    private void updateTitleView() {
        if (titleView == null) {
            return;
        }
        String title = getTitle();
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * The "title" attribute, or else the name of the loaded channel.
     */
    @Override
    public String getTitle() {
        String title = super.getTitle();
        if (TextUtils.isEmpty(title) && channelName != null) {
            return channelName;
        }
        return title;
    }

    @Override
    public String getTYPENAME() {
        return TYPENAME;
    }

    @Override
    public void clean() {
        super.clean();
        if (channelsSubscription != null) {
            channelsSubscription.unsubscribe();
            channelsSubscription = null;
        }
        clearRows();
    }
}
