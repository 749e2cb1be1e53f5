/*
 * Renders one list row for a Stream or a Channel: title, icon, play state, info line, download
 * progress, favorite toggle, premium overlay and an overflow menu. A Builder collects colors and
 * flags, gets the StreamView from UIComponentFactory, applies them through chained setters, then
 * calls getView. getView inflates the layout once and binds the entry through the nested
 * ViewHolder. The ViewHolder writes the bound entry back into the StreamView, so the popup menu
 * and its click handler act on the latest entry. Binding opens up to four Rx subscriptions stored
 * on the StreamView, and clean releases them and resets the row for reuse.
 */
package com.fenvitor.player.library.ui.engine.views.programs;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.billing.PlayBillingManager;
import com.fenvitor.player.library.managers.StringsManager;
import com.fenvitor.player.library.managers.analytics.AnalyticsManager;
import com.fenvitor.player.library.managers.application.ApplicationManager;
import com.fenvitor.player.library.managers.entry.RecordingsManager;
import com.fenvitor.player.library.managers.entry.ShareManager;
import com.fenvitor.player.library.managers.favorites.FavoritesManager;
import com.fenvitor.player.library.managers.media.EntryEvent;
import com.fenvitor.player.library.managers.media.PlayerManager;
import com.fenvitor.player.library.managers.station.StationManager;
import com.fenvitor.player.library.ui.engine.UIComponent;
import com.fenvitor.player.library.ui.engine.UIComponentFactory;
import com.fenvitor.player.library.ui.engine.UIObject;
import com.fenvitor.player.library.ui.engine.Util;
import com.fenvitor.player.library.ui.engine.views.GeneralActionBus;
import com.fenvitor.player.library.ui.utils.TimeUtil;
import com.fenvitor.player.library.utils.DateUtil;
import com.fenvitor.playerlibrary.model.Channel;
import com.fenvitor.playerlibrary.model.Stream;

import rx.Subscription;

/**
 * Serves as a UIComponent that draws the row and as the listener for its overflow PopupMenu, whose
 * handler maps menu ids to recordings, sharing and favorites actions.
 */
public class StreamView extends UIComponent implements PopupMenu.OnMenuItemClickListener {

    public static final String TYPENAME = "STREAM_VIEW";

    private ViewHolder viewHolder;
    /**
     * Holds either a Stream or a Channel. Every handler that needs a stream takes the Stream
     * itself or, for a Channel, the first element of getStreams(), so a Channel with an empty
     * stream list cannot be handled there.
     */
    private Object entryElement;

    /**
     * Player entry-event subscription opened in setStream. It is released, like the three below,
     * in ViewHolder.clean.
     */
    private Subscription subscription;
    /**
     * Download status subscription for the bound stream. It toggles and advances the progress bar.
     */
    private Subscription downloadSubscription;
    /**
     * GeneralActionBus subscription that hides the premium overlay once a "purchase_premium"
     * message arrives. It is only opened for premium content shown to a non-premium user.
     */
    private Subscription actionSubscription;
    /**
     * GeneralActionBus subscription that refreshes the favorite icon on "favorite_changed".
     * setStream unsubscribes it before opening a new one.
     */
    private Subscription favoritesSubscription;

    private int textColor;
    private int channelNameColor;
    private int separatorColor;
    private int backgroundColor;
    private boolean showHighlight;
    private boolean last;
    private int accentColor;
    private int ctaBackgroundColor;
    private int downloadProgressColor;
    /**
     * Secondary text color for duration, time-ago and channel name info. It is only computed in
     * setTextColor, from textColor with opacity 40.
     */
    private int infoColor;
    private int imageCornerRadius;
    private boolean cardLayout;
    /**
     * Chooses where the channel name goes. With line it has its own TextView, with description it
     * joins the info row, and with none it is hidden.
     */
    private ChannelNamePositionType channelNamePosition;

    private boolean showFavoriteButton;

    /**
     * Seeds colors and sizes from resources and from the UI object's attributes. The Builder's
     * chained setters overwrite most of them right after construction.
     */
    public StreamView(AppCompatActivity context, UIComponent parent, FragmentManager fragmentManager,
                      UIObject params, UIObject privateParams) {
        super(context, parent, fragmentManager, params, privateParams);
        textColor = context.getResources().getColor(R.color.an_stream_name_color);
        channelNameColor = getColorUIAttribute("stream_channel_line_color",textColor);
        backgroundColor = context.getResources().getColor(R.color.an_stream_bg_color);
        last = false;
        accentColor = context.getResources().getColor(R.color.an_accent_background);
        downloadProgressColor = context.getResources().getColor(R.color.an_programs_download_progress);
        imageCornerRadius = getUIAttributeIntValue("image_corner_radius",context.getResources().getDimensionPixelSize(R.dimen.an_programs_image_round_radius));

        separatorColor = getColorUIAttribute("separator_color",textColor);

        // valueOf matches the enum constant name, so any attribute string other than line,
        // description or none throws and falls back to description.
        try {
            channelNamePosition = ChannelNamePositionType
                    .valueOf(getUIAttributeStringValue("stream_channel_name_position",ChannelNamePositionType.description.toString()));
        } catch (Exception e) {
            channelNamePosition = ChannelNamePositionType.description;
        }

    }

    /**
     * Inflates the row, applies the stored colors and flags, binds any preset entry and wires the
     * overflow button. It runs once, from getView, so setters called before it take effect here
     * and later ones patch the live views through viewHolder.
     */
    @Override
    protected View generateView() {

        // Inflated with a null parent, so the root's own layout params are not applied until a
        // container adds it.
        View v = getLayoutInflater().inflate(R.layout.an_stream_view, null);

        viewHolder = new ViewHolder(v, this);

        viewHolder.title.setTextColor(textColor);
        viewHolder.channelName.setTextColor(channelNameColor);
        viewHolder.highlight.setBackgroundColor(accentColor);
        viewHolder.liveText.setTextColor(accentColor);

        viewHolder.cardView.setCardBackgroundColor(backgroundColor);

        viewHolder.playIcon.setColor(ctaBackgroundColor);

        // Tints the overflow icon with textColor at opacity 80 so it follows the row's text color.
        viewHolder.moreBtn.setColorFilter(Util.getColorWithOpacity(textColor,80), PorterDuff.Mode.SRC_ATOP);

        viewHolder.divider.setBackgroundColor(separatorColor);

        // Gives the progress bar's track the inverse of the row background at opacity 20, so it
        // contrasts with light and dark backgrounds.
        viewHolder.downloadProgress.setBackgroundColor(Util.getColorWithOpacity(Util.getNegativeColor(backgroundColor),20));
        viewHolder.downloadProgress.setDownloadProgressColor(downloadProgressColor);

        // In list mode the card is flattened: no elevation, no corner radius, no margins, and a
        // divider line separates rows instead.
        if(!cardLayout) {
            viewHolder.divider.setVisibility(View.VISIBLE);
            viewHolder.cardView.setCardElevation(0);
            viewHolder.cardView.setRadius(0);
            ((RelativeLayout.LayoutParams) (viewHolder.cardView.getLayoutParams())).setMargins(0,0,0,0);
        }

        if (!cardLayout && last)
            viewHolder.divider.setVisibility(View.GONE);

        // Binds right away when the Builder supplied an entry. Without one the row stays empty
        // until bind is called on the holder.
        if (entryElement != null) {
            viewHolder.bind(entryElement);
        }

        // Builds the menu fresh on each tap, so item visibility shows the recording and favorite
        // state at that moment.
        viewHolder.moreBtn.setOnClickListener((view) -> {
            final PopupMenu popup = new PopupMenu(getContext(), view, Gravity.BOTTOM,
                    0, R.style.StreamActionsMenu);
            popup.setOnMenuItemClickListener(this);
            popup.getMenuInflater().inflate(R.menu.share_actions, popup.getMenu());

            Stream stream = entryElement instanceof Stream ? (Stream) entryElement :
                    ((Channel) entryElement).getStreams().get(0);

            // Download-related items are only considered for non-live streams. The first matching
            // case wins: downloaded offers delete, downloading offers stop, restricted hides
            // download, anything else shows download.
            if (!stream.getLive()) {
                if (RecordingsManager.getInstance().isDownloaded(stream)) {
                    popup.getMenu().findItem(R.id.delete_item).setVisible(true);
                } else if (RecordingsManager.getInstance().isDownloading(stream)) {
                    popup.getMenu().findItem(R.id.stop_download).setVisible(true);
                } else if (StreamListUtility.isDownloadRestrictedForStream(stream)) {
                    popup.getMenu().findItem(R.id.download_item).setVisible(false);
                } else {
                    popup.getMenu().findItem(R.id.download_item).setVisible(true);
                }
            }

            // Shows exactly one of add or remove, depending on whether the stream id is already a
            // favorite.
            if (showFavoriteButton) {
                if (FavoritesManager.getInstance().isFavorite(stream.getId())) {
                    popup.getMenu().findItem(R.id.favorite_remove_item).setVisible(true);
                } else {
                    popup.getMenu().findItem(R.id.favorite_add_item).setVisible(true);
                }
            }

            popup.show();
        });

        return v;
    }

    /**
     * Builds the view lazily. The first call runs generateView, which creates viewHolder, and
     * every later call returns the same itemView.
     */
    @Override
    public View getView() {
        return viewHolder == null ? generateView() : viewHolder.itemView;
    }

    /**
     * Resolves the stream the same way as the menu builder, then dispatches on the item id. The
     * delete and stop_download branches do not return, so they reach the final return false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Stream stream = entryElement instanceof Stream ? (Stream) entryElement :
                ((Channel) entryElement).getStreams().get(0);

        if (item.getItemId() == R.id.share_item) {
            Log.d(TAG, "share stream");
            ShareManager.getInstance().shareStream(stream);
            return true;

        } else if (item.getItemId() == R.id.download_item) {
            Log.d(TAG, "start download");
            // Reports the download to analytics under the preview screen, looking up the station
            // through the stream's channel id, before the download starts.
            AnalyticsManager.getInstance().trackStreamAction(
                    StationManager.getInstance().getStationForChannel(stream.getChannel().getId()),
                    stream, AnalyticsManager.StreamAction.download, AnalyticsManager.StreamActionScreen.preview);
            RecordingsManager.getInstance().startDownload(stream);
            return true;

        } else if (item.getItemId() == R.id.delete_item) {
            // Personal recordings take their own deletion path. Other streams are deleted only if
            // RecordingsManager reports them as downloaded.
            if (Util.isPersonalRecording(stream)) {
                Log.d(TAG, "delete personal download");
                RecordingsManager.getInstance().deletePersonalRecording(stream);
            } else if (RecordingsManager.getInstance().isDownloaded(stream)) {
                Log.d(TAG, "deleteDownloadedFile");
                RecordingsManager.getInstance().deleteDownloadedFile(stream);
            }

        } else if (item.getItemId() == R.id.stop_download) {
            Log.d(TAG, "stop download");
            RecordingsManager.getInstance().stopDownload(stream);

        } else if (item.getItemId() == R.id.favorite_add_item) {
            // Passes the channel id when the stream has a channel and null otherwise.
            FavoritesManager.getInstance().addFavorite(stream.getId(),
                    stream.getChannel() != null ? stream.getChannel().getId() : null);
            updateFavoriteButton();
            return true;

        } else if (item.getItemId() == R.id.favorite_remove_item) {
            FavoritesManager.getInstance().removeFavorite(stream.getId());
            updateFavoriteButton();
            return true;
        }

        return false;
    }

    /**
     * Syncs the inline favorite button with FavoritesManager after a menu change. It is shown only
     * for non-live streams when favorites are enabled, with the active or plain drawable. Missing
     * holder, button or entry makes it a no-op, and any exception is printed rather than thrown.
     */
    private void updateFavoriteButton() {
        try {
            if (viewHolder != null && viewHolder.favoriteBtn != null && entryElement != null) {
                Stream stream = entryElement instanceof Stream ? (Stream) entryElement :
                        ((Channel) entryElement).getStreams().get(0);
                if (showFavoriteButton && !stream.getLive()) {
                    viewHolder.favoriteBtn.setVisibility(View.VISIBLE);
                    viewHolder.favoriteBtn.setImageResource(FavoritesManager.getInstance().isFavorite(stream.getId()) ?
                            R.drawable.an_favorite_active : R.drawable.an_favorite_black);
                } else {
                    viewHolder.favoriteBtn.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches by id equality. The entry-event callback has already dropped events with a null
     * entry or id before calling this.
     */
    private boolean matchingEventForEntry(EntryEvent event, Stream stream) {
        return event != null && event.getEntry() != null && stream != null && event.getEntry().getId().equals(stream.getId());
    }

    /**
     * Posts to the play button's queue so the state change runs on the UI thread whatever thread
     * the player event arrives on. PREPARING becomes LOADING, STARTED becomes PLAYING, and every
     * other state becomes PAUSED.
     */
    private void setPlayStateForEntry(EntryEvent.State state) {
        viewHolder.playIcon.post(() -> {
            switch (state) {
                case PREPARING: viewHolder.playIcon.setState(PlayButton.State.LOADING); break;
                case STARTED: viewHolder.playIcon.setState(PlayButton.State.PLAYING); break;
                default: viewHolder.playIcon.setState(PlayButton.State.PAUSED);
            }
        });
    }

    @Override
    public String getTYPENAME() {
        return TYPENAME;
    }

    /**
     * Also derives infoColor, so call this before binding if the info texts should use the new
     * shade. Only the title is recolored immediately, and existing info texts keep their color.
     */
    public StreamView setTextColor(int textColor) {
        this.textColor = textColor;
        infoColor = Util.getColorWithOpacity(textColor,40);
        if (viewHolder != null) {
            viewHolder.title.setTextColor(this.textColor);
        }
        return this;
    }

    private StreamView setChannelNameColor(int textColor) {
        this.channelNameColor = textColor;
        if (viewHolder != null) {
            viewHolder.channelName.setTextColor(this.channelNameColor);
        }
        return this;
    }

    private StreamView setSeparatorColor(int separatorColor) {
        this.separatorColor = separatorColor;
        if (viewHolder != null) {
            viewHolder.divider.setBackgroundColor(this.separatorColor);
        }
        return this;
    }

    public StreamView setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        if (viewHolder != null) {
            viewHolder.cardView.setCardBackgroundColor(this.backgroundColor);
        }
        return this;
    }

    private StreamView setCtaBackgroundColor(int ctaBackgroundColor) {
        this.ctaBackgroundColor = ctaBackgroundColor;
        if (viewHolder != null) {
            viewHolder.playIcon.setColor(this.ctaBackgroundColor);
        }
        return this;
    }

    private StreamView setAccentColor(int accentColor) {
        this.accentColor = accentColor;
        if (viewHolder != null) {
            viewHolder.liveText.setTextColor(this.accentColor);
            viewHolder.highlight.setBackgroundColor(this.accentColor);
        }
        return this;
    }

    private StreamView setEntryElement(Object element) {
        this.entryElement = element;
        return this;
    }

    /**
     * Uses INVISIBLE rather than GONE, so the highlight strip keeps its space when off.
     */
    public StreamView setHighlight(boolean highlight) {
        this.showHighlight = highlight;
        if (viewHolder != null) {
            viewHolder.highlight.setVisibility(showHighlight ? View.VISIBLE : View.INVISIBLE);
        }
        return this;
    }

    /**
     * Only read in generateView, so changing it after the view exists has no effect.
     */
    private StreamView setCardLayout(boolean cardLayout) {
        this.cardLayout = cardLayout;
        return this;
    }

    private StreamView setImageCornerRadius(int imageCornerRadius) {
        this.imageCornerRadius = imageCornerRadius;
        return this;
    }

    private boolean isVideoType(Stream stream) {
        return Util.isVideo(stream);
    }

    /**
     * Calls viewHolder.clean unconditionally, so getView must have run before clean.
     */
    @Override
    public void clean() {
        super.clean();
        viewHolder.clean();
    }

    private StreamView setDownloadProgressColor(int downloadProgressColor) {
        this.downloadProgressColor = downloadProgressColor;
        return this;
    }

    /**
     * Package-private. It is read both when the menu is built and when a stream is bound.
     */
    StreamView setShowFavoriteButton(boolean showFavoriteButton) {
        this.showFavoriteButton = showFavoriteButton;
        return this;
    }

    /**
     * Caches the row's child views and performs binding. It keeps a back-reference to the owning
     * StreamView, whose fields it reads and writes directly.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private StreamView streamView;

        private TextView title;
        private ImageView icon;
        private PlayButton playIcon;
        private View highlight;
        private CardView cardView;
        private LinearLayout streamInfo;
        private TextView liveText;
        private ImageView moreBtn;
        private View divider;
        private ProgressView downloadProgress;
        private View premiumView;
        private TextView channelName;
        private ImageView favoriteBtn;

        public ViewHolder(View v, StreamView streamView) {
            super(v);
            this.streamView = streamView;
            cardView = v.findViewById(R.id.card_view);
            icon = v.findViewById(R.id.stream_icon);
            title = v.findViewById(R.id.stream_title);
            playIcon = v.findViewById(R.id.play_icon);
            moreBtn = v.findViewById(R.id.more_btn);
            highlight = v.findViewById(R.id.highlight);
            streamInfo = v.findViewById(R.id.stream_info);
            liveText = v.findViewById(R.id.live_text);
            divider = v.findViewById(R.id.divider);
            downloadProgress = v.findViewById(R.id.download_progress);
            premiumView = v.findViewById(R.id.premium_view);
            channelName = v.findViewById(R.id.channel_name);
            favoriteBtn = v.findViewById(R.id.favorite_btn);
        }

        StreamView getStreamView() {
            return streamView;
        }

        /**
         * Stores the entry on the StreamView, rebuilds the info row from scratch, then inserts
         * bullet separators. Views from an earlier bind must be cleared first, which
         * removeAllViews does here.
         */
        public void bind(Object entry) {
            this.streamView.entryElement = entry;
            streamInfo.removeAllViews();

            if (streamView.showHighlight) {
                highlight.setVisibility(View.VISIBLE);
            } else {
                highlight.setVisibility(View.INVISIBLE);
            }

            // A Channel goes through setChannel, which may delegate to setStream when it has a
            // single stream. Other types leave only the highlight and info row reset.
            boolean containsChannel = entry instanceof Channel;

            if (containsChannel) {
                setChannel((Channel) entry);
            } else if (entry instanceof Stream) {
                setStream((Stream) entry);
            }

            // With no info items the row is hidden and the title grows to 18dip. clean restores
            // 15dip and visibility for the next bind.
            if (streamInfo.getChildCount() == 0) {
                streamInfo.setVisibility(View.GONE);
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
            } else if (streamInfo.getChildCount() > 1) {
                // insert a bullet separator after each info text except the last
                for (int i = 0; i < streamInfo.getChildCount() - 1; i++) {
                    if (streamInfo.getChildAt(i) instanceof TextView) {
                        TextView dot = createInfoTextView(R.style.an_stream_info, "\u2022",
                                containsChannel ? streamView.textColor : streamView.infoColor);
                        dot.setGravity(Gravity.CENTER_HORIZONTAL);
                        // Gives each dot a fixed 36-pixel-wide slot with centered text so the gaps
                        // between items are even.
                        streamInfo.addView(dot, i + 1, new LinearLayout.LayoutParams(36, LinearLayout.LayoutParams.WRAP_CONTENT));

                        i++;
                    }
                }
            }
        }

        /**
         * Fills the row for one stream: title, icon size and image, info items, channel name,
         * play-state and download subscriptions, favorites and the premium overlay. Info items are
         * added in order new, duration, time ago, channel name, which fixes their order in the
         * bulleted line.
         */
        public void setStream(Stream stream) {
            // A stream named "live" (case-insensitive, trimmed) takes its title from the station
            // with the last used station id instead.
            if(stream.getName().trim().equalsIgnoreCase("live")) {
                title.setText(StationManager.getInstance().getStation(ApplicationManager.getLastStationId()).getName());
            } else {
                title.setText(stream.getName());
            }
            // Video streams get a wider icon. With the channel name on its own line, audio icons
            // grow to the large square size. clean resets both dimensions to the default size.
            if(streamView.isVideoType(stream)) {
                icon.getLayoutParams().width = streamView.getContext().getResources().getDimensionPixelSize(R.dimen.an_stream_icon_size_video);
            } else if(streamView.channelNamePosition.equals(ChannelNamePositionType.line)) {
                icon.getLayoutParams().width = streamView.getContext().getResources().getDimensionPixelSize(R.dimen.an_stream_icon_size_large);
                icon.getLayoutParams().height = streamView.getContext().getResources().getDimensionPixelSize(R.dimen.an_stream_icon_size_large);
            }

            if(!streamView.isVideoType(stream)) {
                Log.d(StreamView.TYPENAME, "non video entry image size" +
                        "ic:" + icon.getWidth()+" x "+icon.getHeight());
            }
            ((RoundedImageView)icon).setCornerRadius(streamView.imageCornerRadius);
            StreamListUtility.setImageLogicWithDefaults(icon, stream, streamView.imageCornerRadius);

            if (RecordingsManager.getInstance().isNew(stream)) {
                TextView newText = createInfoTextView(R.style.an_stream_info_highlight,
                        StringsManager.getInstance().getString(R.string.an_new), streamView.accentColor);
                streamInfo.addView(newText);
            }

            // Live streams show the live label instead of a duration. Time ago is also skipped for
            // them below.
            if (stream.getLive()) {
                liveText.setVisibility(View.VISIBLE);
            } else {
                liveText.setVisibility(View.GONE);
                TextView duration = createInfoTextView(R.style.an_stream_info,
                        TimeUtil.formatTimeInMinutes(stream.getDuration()), streamView.infoColor);
                streamInfo.addView(duration);
            }

            if (!stream.getLive()) {
                TextView timeAgo = createInfoTextView(R.style.an_stream_info_highlight,
                        DateUtil.getTimeAgo(stream.getCreationTime()), streamView.infoColor);

                streamInfo.addView(timeAgo);
            }

            switch (streamView.channelNamePosition) {
                case line: {
                    channelName.setVisibility(View.VISIBLE);
                    channelName.setText(stream.getChannel().getName());
                }break;
                case none: channelName.setVisibility(View.GONE); break;
                // With description placement, the channel name is added to the info line only when
                // the channel has more than one stream.
                case description: {
                    channelName.setVisibility(View.GONE);
                    // Channel name
                    if (stream.getChannel().getStreams().size() > 1) {
                        TextView channelName = createInfoTextView(R.style.an_stream_info,
                                stream.getChannel().getName(), streamView.infoColor);
                        channelName.setMaxLines(1);
                        channelName.setEllipsize(TextUtils.TruncateAt.END);

                        streamInfo.addView(channelName);
                    }
                }break;
            }

            if(streamView.subscription!=null){
                streamView.log("subscription not null");
            }

            // Player events for any entry reach this row. A matching id shows that entry's state,
            // and any other entry's event resets this row to paused, so only the active stream's
            // button shows loading or playing.
            streamView.subscription = PlayerManager.getInstance().subscribeToEntryEvents(event -> {
                if (event.getEntry() != null && event.getEntry().getId() != null) {
                    if (streamView.matchingEventForEntry(event, stream)) {
                        streamView.setPlayStateForEntry(event.getState());
                    } else {
                        streamView.setPlayStateForEntry(EntryEvent.State.PAUSED);
                    }
                }
            });

            if(streamView.downloadSubscription!=null){
                streamView.log("downloadSubscription not null");
            }

            // Download status drives the progress bar: visible with the current progress while
            // DOWNLOADING, and hidden once DOWNLOADED or NOT_DOWNLOADED.
            streamView.downloadSubscription = RecordingsManager.getInstance().subscribe(stream, status -> {
                switch (status.status) {
                    case DOWNLOADED: downloadProgress.setVisibility(View.GONE); break;
                    case NOT_DOWNLOADED: downloadProgress.setVisibility(View.GONE); break;
                    case DOWNLOADING:
                        downloadProgress.setVisibility(View.VISIBLE);
                        downloadProgress.setProgress(status.progress); break;
                }
            });

            // Live streams have no downloads to manage, so the overflow button is removed. clean
            // restores it through toggleMenuButton.
            if (stream.getLive()) {
                moreBtn.setVisibility(View.GONE);
            }

            // The inline favorite button may be absent from the layout, hence the null check. It
            // is set up only for non-live streams with favorites enabled.
            if (favoriteBtn != null) {
                if (!stream.getLive() && streamView.showFavoriteButton) {
                    favoriteBtn.setVisibility(View.VISIBLE);
                    favoriteBtn.setImageResource(FavoritesManager.getInstance().isFavorite(stream.getId()) ?
                            R.drawable.an_favorite_active : R.drawable.an_favorite_black);
                    favoriteBtn.setColorFilter(Util.getColorWithOpacity(streamView.textColor,80),
                            PorterDuff.Mode.SRC_ATOP);

                    // Toggles through FavoritesManager and then reads the new state back to pick
                    // the drawable, rather than flipping the icon locally.
                    favoriteBtn.setOnClickListener((view) -> {
                        FavoritesManager.getInstance().toggleFavorite(stream.getId(),
                                stream.getChannel() != null ? stream.getChannel().getId() : null);
                        favoriteBtn.setImageResource(FavoritesManager.getInstance().isFavorite(stream.getId()) ?
                                R.drawable.an_favorite_active : R.drawable.an_favorite_black);
                    });

                    if (streamView.favoritesSubscription != null) {
                        streamView.favoritesSubscription.unsubscribe();
                    }
                    // Keeps this row in step when favorites change elsewhere, through the
                    // "favorite_changed" message on the shared action bus.
                    streamView.favoritesSubscription = GeneralActionBus.getInstance().observe()
                            .subscribe((message) -> {
                                if (GeneralActionBus.FAVORITE_CHANGED.equals(message) && favoriteBtn != null) {
                                    if (!stream.getLive() && streamView.showFavoriteButton) {
                                        favoriteBtn.setVisibility(View.VISIBLE);
                                        favoriteBtn.setImageResource(FavoritesManager.getInstance().isFavorite(stream.getId()) ?
                                                R.drawable.an_favorite_active : R.drawable.an_favorite_black);
                                    } else {
                                        favoriteBtn.setVisibility(View.GONE);
                                    }
                                }
                            }, e -> e.printStackTrace());

                } else {
                    // Drops any earlier favorites subscription when the button is hidden, so no
                    // listener remains for this row.
                    favoriteBtn.setVisibility(View.GONE);
                    if (streamView.favoritesSubscription != null) {
                        streamView.favoritesSubscription.unsubscribe();
                        streamView.favoritesSubscription = null;
                    }
                }
            }

            // Premium content for a non-premium user gets the overlay and no highlight. The
            // overflow button is INVISIBLE, so it keeps its space but cannot be seen.
            if (stream.getChannel().getPremiumContent() && !PlayBillingManager.getInstance().isPremiumUser()) {
                premiumView.setVisibility(View.VISIBLE);
                highlight.setVisibility(View.GONE);
                moreBtn.setVisibility(View.INVISIBLE);

                // Removes the overlay as soon as a premium purchase is announced, without waiting
                // for a rebind.
                streamView.actionSubscription = GeneralActionBus.getInstance().observe().subscribe((message) -> {
                    if (GeneralActionBus.PURCHASE_PREMIUM.equals(message)) {
                        premiumView.setVisibility(View.GONE);
                    }
                }, e -> e.printStackTrace());
            }
        }

        /**
         * Hides with GONE and disables clicks together, so a hidden button cannot still react to
         * touches.
         */
        private void toggleMenuButton(boolean visible) {
            moreBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
            moreBtn.setClickable(visible);
        }

        /**
         * Sets the color after the text appearance, so the given color replaces any color the
         * style defines.
         */
        private TextView createInfoTextView(int style, String text, int textColor) {
            TextView textView = new TextView(streamView.getContext());
            textView.setTextAppearance(streamView.getContext(), style);
            textView.setText(text);
            textView.setTextColor(textColor);
            return textView;
        }

        /**
         * A single-stream channel is shown as that stream. Otherwise the row becomes a group
         * summary with the channel title and image, a stream-count label and, when no stream is
         * live, the first stream's time ago, with no play button, menu or favorite.
         */
        public void setChannel(Channel channel) {
            if (channel.getStreams().size() == 1) {
                setStream(channel.getStreams().get(0));

            } else {
                title.setText(channel.getName());
                channelName.setVisibility(View.GONE);
                playIcon.setVisibility(View.GONE);

                ((RoundedImageView)icon).setCornerRadius(streamView.imageCornerRadius);
                StreamListUtility.setImageLogicWithDefaults(icon, channel,streamView.imageCornerRadius);
                icon.setVisibility(View.VISIBLE);
                liveText.setVisibility(View.GONE);
                toggleMenuButton(false);

                if (favoriteBtn != null) {
                    favoriteBtn.setVisibility(View.GONE);
                }

                // Whether any stream is live changes the count text and whether time ago is shown.
                boolean live = Util.channelHasLiveStream(channel);

                TextView streamsCount = createInfoTextView(R.style.an_stream_info,
                        Util.getStreamsCountText(channel, live), streamView.textColor);

                streamsCount.setCompoundDrawablePadding(10);
                // Picks a headphones icon when the first stream is audio and a video icon
                // otherwise. It then tints it with textColor at opacity 80 and sets the drawables
                // again so the tinted versions are applied.
                streamsCount.setCompoundDrawablesWithIntrinsicBounds(streamView.getContext().getResources()
                        .getDrawable(Util.isAudio(channel.getStreams().get(0)) ? R.drawable.an_ic_stream_headphones :
                                R.drawable.an_ic_stream_video), null, null, null);
                Drawable[] drawables = streamsCount.getCompoundDrawables();
                int drawableColor = Util.getColorWithOpacity(streamView.textColor,80);
                for (Drawable drawable : drawables) {
                    if (drawable != null) {
                        drawable.setColorFilter(drawableColor, PorterDuff.Mode.SRC_ATOP);
                    }
                }
                streamsCount.setCompoundDrawables(drawables[0],drawables[1],drawables[2],drawables[3]);
                streamInfo.addView(streamsCount);

                if (!live) {
                    TextView timeAgo = createInfoTextView(R.style.an_stream_info_highlight,
                            DateUtil.getTimeAgo(channel.getStreams().get(0).getCreationTime()), streamView.accentColor);
                    streamInfo.addView(timeAgo);
                }

                // Same premium handling as setStream, except the menu button is hidden with GONE
                // through toggleMenuButton.
                if (channel.getPremiumContent() && !PlayBillingManager.getInstance().isPremiumUser()) {
                    premiumView.setVisibility(View.VISIBLE);
                    highlight.setVisibility(View.GONE);
                    toggleMenuButton(false);

                    streamView.actionSubscription = GeneralActionBus.getInstance().observe().subscribe((message) -> {
                        if (GeneralActionBus.PURCHASE_PREMIUM.equals(message)) {
                            premiumView.setVisibility(View.GONE);
                        }
                    }, e -> e.printStackTrace());
                }
            }
        }

        /**
         * Releases all four subscriptions and restores every view that binding may have changed:
         * default icon size, visible empty info row, 15dip title, hidden labels, shown menu button
         * and a shown, paused play button. This lets the holder be bound again without leftovers.
         * It also clears the root click listener, including one set by the Builder.
         */
        public void clean() {
            if (streamView.subscription != null) {
                streamView.subscription.unsubscribe();
                streamView.subscription = null;
            }

            if (streamView.downloadSubscription != null) {
                streamView.downloadSubscription.unsubscribe();
                streamView.downloadSubscription = null;
            }

            if (streamView.actionSubscription != null) {
                streamView.actionSubscription.unsubscribe();
                streamView.actionSubscription = null;
            }

            if (streamView.favoritesSubscription != null) {
                streamView.favoritesSubscription.unsubscribe();
                streamView.favoritesSubscription = null;
            }

            title.setText(null);
            icon.getLayoutParams().width = streamView.getContext().getResources().getDimensionPixelSize(R.dimen.an_stream_icon_size);
            icon.getLayoutParams().height = streamView.getContext().getResources().getDimensionPixelSize(R.dimen.an_stream_icon_size);
            streamInfo.removeAllViews();
            streamInfo.setVisibility(View.VISIBLE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
            highlight.setVisibility(View.GONE);
            liveText.setVisibility(View.GONE);
            streamView.showHighlight = false;
            toggleMenuButton(true);
            premiumView.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.GONE);

            if (favoriteBtn != null) {
                favoriteBtn.setVisibility(View.GONE);
                favoriteBtn.setOnClickListener(null);
            }

            itemView.setOnClickListener(null);

            playIcon.setVisibility(View.VISIBLE);
            playIcon.setState(PlayButton.State.PAUSED);
        }
    }

    /**
     * Each constant's text equals its name, so toString gives the same string that valueOf in the
     * constructor accepts.
     */
    public enum ChannelNamePositionType {
        line("line"), description("description"), none("none");

        private final String text;

        ChannelNamePositionType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

    }

    /**
     * Collects colors, flags, an entry and a click listener, then creates the StreamView and
     * applies them all in buildStreamView.
     */
    public static final class Builder {

        private AppCompatActivity context;
        private int textColor;
        private int channelNameColor;
        private UIComponent parent;
        private Object elementEntry;
        private FragmentManager fragmentManager;
        private int backgroundColor;
        private int ctaBackgroundColor;
        private boolean highlight;
        private View.OnClickListener onCLickListener;
        private int accentColor;
        private int separatorColor;
        private int downloadProgressColor;
        private boolean cardLayout;
        private int imageCornerRadius;
        private boolean showFavoriteButton;

        /**
         * Defaults the text, background, CTA and accent colors from resources and the fragment
         * manager from the activity. The channel name color, separator color, progress color and
         * corner radius stay 0 unless set.
         */
        public Builder(AppCompatActivity context) {
            this.context = context;
            textColor = context.getResources().getColor(R.color.an_stream_name_color);
            backgroundColor = context.getResources().getColor(R.color.an_stream_bg_color);
            ctaBackgroundColor = context.getResources().getColor(R.color.an_accent_background);
            accentColor = context.getResources().getColor(R.color.an_accent_background);
            this.fragmentManager = context.getSupportFragmentManager();
        }

        Builder setImageCornerRadius(int imageCornerRadius) {
            this.imageCornerRadius = imageCornerRadius;
            return this;
        }

        Builder setSeparatorColor(int separatorColor) {
            this.separatorColor = separatorColor;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        Builder setChannelNameColor(int textColor) {
            this.channelNameColor = textColor;
            return this;
        }

        public Builder setParent(UIComponent parent) {
            this.parent = parent;
            return this;
        }

        Builder setBackGroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        Builder setCtaBackGroundColor(int ctaBackgroundColor) {
            this.ctaBackgroundColor = ctaBackgroundColor;
            return this;
        }

        public Builder setDownloadProgressColor(int downloadProgressColor) {
            this.downloadProgressColor = downloadProgressColor;
            return this;
        }

        Builder setAccentColor(int accentColor) {
            this.accentColor = accentColor;
            return this;
        }

        public Builder setFragmentManager(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
            return this;
        }

        Builder setEntryElement(Object entry) {
            this.elementEntry = entry;
            return this;
        }

        Builder withOnClickListener(View.OnClickListener onCLickListener) {
            this.onCLickListener = onCLickListener;
            return this;
        }

        public Builder setHighlight(boolean highlight) {
            this.highlight = highlight;
            return this;
        }

        Builder setCardLayout(boolean cardLayout) {
            this.cardLayout = cardLayout;
            return this;
        }

        Builder setShowFavoriteButton(boolean showFavoriteButton) {
            this.showFavoriteButton = showFavoriteButton;
            return this;
        }

        /**
         * Returns only the row's View. The StreamView itself is not handed back to the caller.
         */
        public View build() {
            return buildStreamView().getView();
        }

        private StreamView buildStreamView() {
            // Gets the component by its type name with null UI objects, so attribute lookups in
            // the constructor fall back to their defaults.
            StreamView streamView = (StreamView) UIComponentFactory.getUIComponent(StreamView.TYPENAME,
                    null, null, context, parent, fragmentManager);

            // Every setter is applied, so all the constructor's derived values are replaced by the
            // builder's fields, including fields still at 0. The entry and flags are stored before
            // getView, so generateView below sees them.
            streamView.setAccentColor(accentColor)
                    .setTextColor(textColor)
                    .setChannelNameColor(channelNameColor)
                    .setBackgroundColor(backgroundColor)
                    .setCtaBackgroundColor(ctaBackgroundColor)
                    .setDownloadProgressColor(downloadProgressColor)
                    .setHighlight(highlight)
                    .setCardLayout(cardLayout)
                    .setShowFavoriteButton(showFavoriteButton)
                    .setEntryElement(elementEntry)
                    .setImageCornerRadius(imageCornerRadius)
                    .setSeparatorColor(separatorColor);
            // This getView call triggers the first inflation and binding, so the listener lands on
            // the root of the finished row.
            streamView.getView()
                    .setOnClickListener(onCLickListener);

            return streamView;
        }
    }
}
