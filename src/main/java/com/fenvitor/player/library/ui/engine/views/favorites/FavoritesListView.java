/*
 * Shows the favorite streams of the last used station as a list, or an empty-state view when there
 * are none. A load fetches each favorite channel, or every channel when no channel is marked
 * favorite, and waits for all requests to end. It then asks FavoritesManager to turn the loaded
 * channels into an ordered stream list, which the inner adapter displays. A FAVORITE_CHANGED
 * action on the shared bus repeats the load. Each row keeps its own player-event subscription to
 * show play state, and clean() releases the bus, channel and row subscriptions together.
 */
package com.fenvitor.player.library.ui.engine.views.favorites;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.managers.StringsManager;
import com.fenvitor.player.library.managers.application.ApplicationManager;
import com.fenvitor.player.library.managers.entry.RecordingsManager;
import com.fenvitor.player.library.managers.entry.ShareManager;
import com.fenvitor.player.library.managers.favorites.FavoritesManager;
import com.fenvitor.player.library.managers.media.EntryEvent;
import com.fenvitor.player.library.managers.media.PlayerManager;
import com.fenvitor.player.library.managers.station.ChannelsManager;
import com.fenvitor.player.library.ui.engine.UIComponent;
import com.fenvitor.player.library.ui.engine.UIObject;
import com.fenvitor.player.library.ui.engine.Util;
import com.fenvitor.player.library.ui.engine.views.GeneralActionBus;
import com.fenvitor.player.library.ui.engine.views.programs.PlayButton;
import com.fenvitor.player.library.ui.engine.views.programs.StreamListUtility;
import com.fenvitor.player.library.ui.utils.TimeUtil;
import com.fenvitor.player.library.utils.DateUtil;
import com.fenvitor.playerlibrary.model.Channel;
import com.fenvitor.playerlibrary.model.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import rx.Subscription;

/**
 * UI component that lists the favorite streams. Tapping a row starts favorites playback
 * from the stream's position in the favorites list.
 */
public class FavoritesListView extends UIComponent {

    private static final String TAG = "FavoritesListView";
    public static final String TYPENAME = "favorites_list";

    /**
     * Assigned in generateView and set to null in clean(), which is why the visibility helpers
     * check it for null.
     */
    private RecyclerView recyclerView;
    private View emptyState;
    private Subscription channelsSubscription;
    /**
     * Per-channel requests from the latest load. They are unsubscribed and cleared before each new
     * load, so replies from an earlier load cannot reach renderFavorites.
     */
    private List<Subscription> channelRequestSubscriptions = new ArrayList<>();
    private Subscription favoriteChangedSubscription;
    private FavoritesAdapter adapter;
    /**
     * Channels from the last render, kept so a removal from a row can recompute the ordered
     * favorites without fetching again. It stays null until the first load ends or fails.
     */
    private List<Channel> currentChannels;

    public FavoritesListView(
            AppCompatActivity context,
            UIComponent parent,
            FragmentManager fragmentManager,
            UIObject params,
            UIObject privateParams) {
        super(context, parent, fragmentManager, params, privateParams);
    }

    @Override
    protected View generateView() {
        View view = getLayoutInflater().inflate(R.layout.an_favorites_list, null);

        recyclerView = view.findViewById(R.id.favorites_list);
        emptyState = view.findViewById(R.id.empty_state);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Created before loadFavorites runs, because its no-station path calls setStreams on the
        // adapter without a null check.
        adapter = new FavoritesAdapter();
        recyclerView.setAdapter(adapter);

        loadFavorites();
        // Every action on the shared bus reaches onGeneralAction, but only FAVORITE_CHANGED
        // triggers a reload. The subscription stays open until clean() unsubscribes it.
        favoriteChangedSubscription = GeneralActionBus.getInstance().observe()
                .subscribe(this::onGeneralAction, Throwable::printStackTrace);

        return view;
    }

    private void onGeneralAction(String action) {
        if (GeneralActionBus.FAVORITE_CHANGED.equals(action)) {
            loadFavorites();
        }
    }

    /**
     * Has three paths. With no station, the list is emptied at once. With no favorite channels,
     * every channel of the station is fetched through one subscription. Otherwise one request runs
     * per favorite channel and the render waits for all of them. An exception while starting the
     * requests falls back to the empty state.
     */
    private void loadFavorites() {
        try {
            // Drops the subscriptions of any previous load first, so a reload started while
            // requests are still pending renders only the newest results.
            clearChannelSubscriptions();
            String stationId = ApplicationManager.getLastStationId();
            if (stationId == null) {
                currentChannels = new ArrayList<>();
                adapter.setStreams(new ArrayList<>());
                showEmptyState();
                return;
            }

            Set<String> favoriteChannelIds = FavoritesManager.getInstance().getFavoriteChannelIds();
            // With no favorite channels, the unfiltered channel list goes to renderFavorites,
            // which still lets FavoritesManager pick the favorite streams out of it.
            if (favoriteChannelIds.isEmpty()) {
                channelsSubscription = ChannelsManager.getInstance()
                        .subscribeToChannelsNoFilter(stationId, this::renderFavorites);
                return;
            }

            // Render once every favorite channel request has finished, successfully or not
            final int[] pendingRequests = new int[] { favoriteChannelIds.size() };
            List<Channel> loadedChannels = new ArrayList<>();
            // Run from either the success or the error callback of each request. The call that
            // brings the count to zero renders whatever channels arrived, so with 3 requests where
            // 1 fails, the list is built from the 2 loaded channels.
            Runnable completeOne = () -> {
                if (--pendingRequests[0] == 0) {
                    renderFavorites(loadedChannels);
                }
            };

            for (String channelId : favoriteChannelIds) {
                Subscription subscription = ChannelsManager.getInstance()
                        .subscribeToChannel(
                                stationId,
                                channelId,
                                0,
                                500,
                                channel -> {
                                    // A null channel is still counted as finished, so it cannot
                                    // hold back the render.
                                    if (channel != null) {
                                        loadedChannels.add(channel);
                                    }
                                    completeOne.run();
                                },
                                error -> {
                                    Log.e(TAG, "Could not load favorites channel " + channelId, error);
                                    completeOne.run();
                                });
                // Kept so clearChannelSubscriptions can cancel requests that have not answered
                // yet.
                channelRequestSubscriptions.add(subscription);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not load favorites", e);
            // Resets the cached channels so later row removals recompute from no channels.
            currentChannels = new ArrayList<>();
            if (adapter != null) {
                adapter.setStreams(new ArrayList<>());
            }
            showEmptyState();
        }
    }

    /**
     * Cancels the unfiltered subscription and every per-channel request, leaving both empty; a
     * second call finds nothing left to cancel.
     */
    private void clearChannelSubscriptions() {
        if (channelsSubscription != null) {
            channelsSubscription.unsubscribe();
            channelsSubscription = null;
        }

        for (Subscription subscription : channelRequestSubscriptions) {
            if (subscription != null) {
                subscription.unsubscribe();
            }
        }
        channelRequestSubscriptions.clear();
    }

    private void renderFavorites(List<Channel> channels) {
        try {
            // Copies the list so later changes to the caller's list do not alter currentChannels;
            // null becomes an empty list.
            currentChannels = channels != null ? new ArrayList<>(channels) : new ArrayList<>();
            List<Stream> favoriteStreams = FavoritesManager.getInstance()
                    .getOrderedFavoriteStreams(currentChannels);

            // The empty state follows the resulting streams, not the channels: channels that hold
            // no favorite streams still show the empty view.
            if (favoriteStreams.isEmpty()) {
                showEmptyState();
            } else {
                hideEmptyState();
            }

            if (adapter != null) {
                adapter.setStreams(favoriteStreams);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not render favorites", e);
            currentChannels = new ArrayList<>();
            if (adapter != null) {
                adapter.setStreams(new ArrayList<>());
            }
            showEmptyState();
        }
    }

    private void showEmptyState() {
        if (emptyState != null) {
            emptyState.setVisibility(View.VISIBLE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void hideEmptyState() {
        if (emptyState != null) {
            emptyState.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getTitle() {
        return StringsManager.getInstance().getString(R.string.an_favorites);
    }

    @Override
    public String getTYPENAME() {
        return TYPENAME;
    }

    @Override
    public void clean() {
        // Releases in order: parent cleanup, channel requests, the bus subscription, then the
        // adapter's row subscriptions. Detaching the adapter from the RecyclerView afterwards
        // stops further binds.
        super.clean();

        clearChannelSubscriptions();

        if (favoriteChangedSubscription != null) {
            favoriteChangedSubscription.unsubscribe();
            favoriteChangedSubscription = null;
        }

        if (adapter != null) {
            adapter.cleanSubscriptions();
        }

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    /**
     * Builds the descriptor for this component under the given parent, tagged with TYPENAME.
     */
    public static UIObject createUIObject(UIComponent parent) {
        return new UIObject(TYPENAME, parent);
    }

    /**
     * Holds a private copy of the stream list and every row's player-event subscription, so a full
     * data change can unsubscribe them all before the rows rebind.
     */
    private class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder> {
        private List<Stream> streams = new ArrayList<>();
        private List<Subscription> entrySubscriptions = new ArrayList<>();

        /**
         * Unsubscribes every row before replacing the data. notifyDataSetChanged then rebinds the
         * rows, and each one subscribes anew in bind.
         */
        void setStreams(List<Stream> streams) {
            cleanSubscriptions();
            this.streams = streams != null ? new ArrayList<>(streams) : new ArrayList<>();
            notifyDataSetChanged();
        }

        void cleanSubscriptions() {
            for (Subscription entrySubscription : entrySubscriptions) {
                if (entrySubscription != null) {
                    entrySubscription.unsubscribe();
                }
            }
            entrySubscriptions.clear();
        }

        @Override
        public FavoriteViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.an_stream_view, viewGroup, false);
            return new FavoriteViewHolder(v);
        }

        @Override
        public void onBindViewHolder(FavoriteViewHolder holder, int position) {
            holder.bind(streams.get(position), position);
        }

        @Override
        public void onViewRecycled(FavoriteViewHolder holder) {
            holder.clean();
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemCount() {
            return streams.size();
        }

        /**
         * Row for one stream: fills the layout, wires the favorite, menu and click actions, and
         * follows player events to show its play state.
         */
        class FavoriteViewHolder extends RecyclerView.ViewHolder {
            private CardView cardView;
            private ImageView icon;
            private TextView title;
            private PlayButton playIcon;
            private ImageView moreBtn;
            private ImageView favoriteBtn;
            private View highlight;
            private LinearLayout streamInfo;
            private TextView liveText;
            private View divider;
            private View premiumView;
            private TextView channelName;
            private Subscription entrySubscription;

            FavoriteViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.card_view);
                icon = itemView.findViewById(R.id.stream_icon);
                title = itemView.findViewById(R.id.stream_title);
                playIcon = itemView.findViewById(R.id.play_icon);
                moreBtn = itemView.findViewById(R.id.more_btn);
                favoriteBtn = itemView.findViewById(R.id.favorite_btn);
                highlight = itemView.findViewById(R.id.highlight);
                streamInfo = itemView.findViewById(R.id.stream_info);
                liveText = itemView.findViewById(R.id.live_text);
                divider = itemView.findViewById(R.id.divider);
                premiumView = itemView.findViewById(R.id.premium_view);
                channelName = itemView.findViewById(R.id.channel_name);
            }

            void bind(Stream stream, int position) {
                // Resets every optional part first because rows are reused: a row that showed a
                // live label or info texts for its last stream must not keep them. Any exception
                // while binding cleans the row and hides its action buttons instead of breaking
                // the list.
                try {
                    highlight.setVisibility(View.INVISIBLE);
                    premiumView.setVisibility(View.GONE);
                    streamInfo.removeAllViews();
                    channelName.setVisibility(View.GONE);
                    liveText.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                    moreBtn.setVisibility(View.VISIBLE);

                    title.setText(stream.getName());
                    StreamListUtility.setImageLogicWithDefaults(icon, stream, 0);

                    // Live streams show only the live label. Others list duration and age when
                    // known, so a stream with both a positive duration and a creation time gets
                    // two info texts.
                    if (stream.getLive()) {
                        liveText.setVisibility(View.VISIBLE);
                    } else {
                        if (stream.getDuration() != null && stream.getDuration() > 0) {
                            TextView duration = createInfoTextView(TimeUtil.formatTimeInMinutes(stream.getDuration()));
                            streamInfo.addView(duration);
                        }
                        if (stream.getCreationTime() != null) {
                            TextView creation = createInfoTextView(DateUtil.getTimeAgo(stream.getCreationTime()));
                            streamInfo.addView(creation);
                        }
                    }

                    // The channel name is added only when the channel has more than one stream, so
                    // a channel with a single stream shows no name.
                    if (stream.getChannel() != null && stream.getChannel().getName() != null) {
                        if (stream.getChannel().getStreams() != null && stream.getChannel().getStreams().size() > 1) {
                            TextView channel = createInfoTextView(stream.getChannel().getName());
                            channel.setMaxLines(1);
                            streamInfo.addView(channel);
                        }
                    }
                    addInfoSeparators();

                    if (favoriteBtn != null) {
                        favoriteBtn.setVisibility(View.VISIBLE);
                        favoriteBtn.setImageResource(R.drawable.an_favorite_active);
                        // Removing here rebuilds the list from the cached channels without a new
                        // fetch. setStreams is the adapter's method, so all rows rebind and their
                        // subscriptions are replaced.
                        favoriteBtn.setOnClickListener(view -> {
                            try {
                                FavoritesManager.getInstance().removeFavorite(stream.getId());
                                if (currentChannels != null) {
                                    List<Stream> favoriteStreams = FavoritesManager.getInstance()
                                            .getOrderedFavoriteStreams(currentChannels);
                                    if (favoriteStreams.isEmpty()) {
                                        showEmptyState();
                                    } else {
                                        hideEmptyState();
                                    }
                                    setStreams(favoriteStreams);
                                }
                            } catch (Exception error) {
                                Log.e(TAG, "Could not remove favorite from favorites list", error);
                            }
                        });
                    }

                    moreBtn.setColorFilter(Color.parseColor("#FF272527"), PorterDuff.Mode.SRC_ATOP);
                    moreBtn.setOnClickListener(view -> {
                        try {
                            PopupMenu popupMenu = new PopupMenu(
                                    getContext(),
                                    view,
                                    Gravity.BOTTOM,
                                    0,
                                    R.style.StreamActionsMenu);
                            popupMenu.getMenuInflater().inflate(R.menu.share_actions, popupMenu.getMenu());
                            // The remove entry is always offered because every row is a favorite.
                            // Download entries are considered only for non-live streams, and at
                            // most one of delete, stop or download is shown, checked in that
                            // order.
                            popupMenu.getMenu().findItem(R.id.favorite_remove_item).setVisible(true);

                            if (!stream.getLive()) {
                                if (RecordingsManager.getInstance().isDownloaded(stream)) {
                                    popupMenu.getMenu().findItem(R.id.delete_item).setVisible(true);
                                } else if (RecordingsManager.getInstance().isDownloading(stream)) {
                                    popupMenu.getMenu().findItem(R.id.stop_download).setVisible(true);
                                } else if (!StreamListUtility.isDownloadRestrictedForStream(stream)) {
                                    popupMenu.getMenu().findItem(R.id.download_item).setVisible(true);
                                }
                            }

                            // Returns true for each handled item; unknown items or an exception
                            // fall through to false.
                            popupMenu.setOnMenuItemClickListener(menuItem -> {
                                try {
                                    if (menuItem.getItemId() == R.id.share_item) {
                                        ShareManager.getInstance().shareStream(stream);
                                        return true;
                                    } else if (menuItem.getItemId() == R.id.favorite_remove_item) {
                                        FavoritesManager.getInstance().removeFavorite(stream.getId());
                                        if (currentChannels != null) {
                                            List<Stream> favoriteStreams = FavoritesManager.getInstance()
                                                    .getOrderedFavoriteStreams(currentChannels);
                                            if (favoriteStreams.isEmpty()) {
                                                showEmptyState();
                                            } else {
                                                hideEmptyState();
                                            }
                                            setStreams(favoriteStreams);
                                        }
                                        return true;
                                    } else if (menuItem.getItemId() == R.id.download_item) {
                                        RecordingsManager.getInstance().startDownload(stream);
                                        return true;
                                    } else if (menuItem.getItemId() == R.id.delete_item) {
                                        // Personal recordings and downloaded files are removed
                                        // through different RecordingsManager calls.
                                        if (Util.isPersonalRecording(stream)) {
                                            RecordingsManager.getInstance().deletePersonalRecording(stream);
                                        } else {
                                            RecordingsManager.getInstance().deleteDownloadedFile(stream);
                                        }
                                        return true;
                                    } else if (menuItem.getItemId() == R.id.stop_download) {
                                        RecordingsManager.getInstance().stopDownload(stream);
                                        return true;
                                    }
                                } catch (Exception error) {
                                    Log.e(TAG, "Could not handle favorite menu action", error);
                                }
                                return false;
                            });

                            popupMenu.show();
                        } catch (Exception error) {
                            Log.e(TAG, "Could not open favorite actions menu", error);
                        }
                    });

                    // A rebind that was not preceded by a recycle still holds the previous
                    // subscription, so it is cancelled before a new one is made.
                    if (entrySubscription != null) {
                        entrySubscription.unsubscribe();
                        entrySubscriptions.remove(entrySubscription);
                    }
                    entrySubscription = PlayerManager.getInstance().subscribeToEntryEvents(event -> {
                        // Events without an entry id are ignored. An event for this stream sets
                        // its state, and an event for any other entry marks this row paused, so
                        // rows other than the current entry's show paused.
                        if (event.getEntry() == null || event.getEntry().getId() == null) {
                            return;
                        }
                        if (event.getEntry().getId().equals(stream.getId())) {
                            // post runs the icon update on the view's UI thread, since the event
                            // callback may arrive on another thread.
                            itemView.post(() -> setPlayState(event.getState()));
                        } else {
                            itemView.post(() -> setPlayState(EntryEvent.State.PAUSED));
                        }
                    });
                    // Also tracked in the adapter, so setStreams and the view's clean() can cancel
                    // it.
                    entrySubscriptions.add(entrySubscription);

                    // Favorites playback starts from the stream's position in the ordered favorite
                    // ids: with ids [a, b, c] and stream b, the index is 1. If the id is missing,
                    // that step is skipped, and triggerPlay runs in both cases.
                    itemView.setOnClickListener(view -> {
                        try {
                            List<String> favoriteStreamIds = FavoritesManager.getInstance().getFavoriteStreamIds();
                            int index = favoriteStreamIds.indexOf(stream.getId());
                            if (index >= 0) {
                                FavoritesManager.getInstance().startFavoritesPlayback(favoriteStreamIds, index);
                            }
                            PlayerManager.getInstance().triggerPlay(stream);
                        } catch (Exception error) {
                            Log.e(TAG, "Could not start favorites playback from list item", error);
                        }
                    });

                    // Live rows get no actions menu. Setting it VISIBLE at the top of bind
                    // restores the button when the row is reused for a non-live stream.
                    if (stream.getLive()) {
                        moreBtn.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Could not bind favorite item", e);
                    clean();
                    moreBtn.setVisibility(View.GONE);
                    if (favoriteBtn != null) {
                        favoriteBtn.setVisibility(View.GONE);
                    }
                }
            }

            /**
             * PREPARING shows loading, STARTED shows playing, and every other state shows paused.
             */
            private void setPlayState(EntryEvent.State state) {
                switch (state) {
                    case PREPARING:
                        playIcon.setState(PlayButton.State.LOADING);
                        break;
                    case STARTED:
                        playIcon.setState(PlayButton.State.PLAYING);
                        break;
                    default:
                        playIcon.setState(PlayButton.State.PAUSED);
                        break;
                }
            }

            private TextView createInfoTextView(String text) {
                TextView textView = new TextView(getContext());
                textView.setTextAppearance(getContext(), R.style.an_stream_info);
                textView.setText(text);
                return textView;
            }

            /**
             * Inserts a bullet TextView between consecutive info texts. The extra i++ skips past
             * the inserted bullet, and the bound is re-read on each pass as the child count grows.
             * For example, [A, B, C] becomes [A, •, B, C] at i=1, then [A, •, B, •, C] at i=3, and
             * i=4 ends the loop.
             */
            private void addInfoSeparators() {
                int i;
                if (streamInfo.getChildCount() > 1) {
                    for (i = 0; i < streamInfo.getChildCount()-1; i++) {
                        if (streamInfo.getChildAt(i) instanceof TextView) {
                            i++;
                            TextView textView = createInfoTextView("•");
                            textView.setGravity(Gravity.CENTER_HORIZONTAL);
                            // Width is fixed at 36 pixels; the height wraps the bullet text.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(36,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            streamInfo.addView(textView, i, lp);
                        }
                    }
                }
            }

            /**
             * Undoes bind: cancels the event subscription, clears the title and info views,
             * removes click listeners and resets the icon to paused. It is called on recycle and
             * when bind fails.
             */
            void clean() {
                if (entrySubscription != null) {
                    entrySubscription.unsubscribe();
                    entrySubscriptions.remove(entrySubscription);
                    entrySubscription = null;
                }
                title.setText(null);
                streamInfo.removeAllViews();
                itemView.setOnClickListener(null);
                if (favoriteBtn != null) {
                    favoriteBtn.setOnClickListener(null);
                }
                moreBtn.setOnClickListener(null);
                playIcon.setState(PlayButton.State.PAUSED);
            }
        }
    }
}
