/*
 * Binds one stream entry row in a program channel list: themed colors, status labels, a playback
 * progress bar, a favorite star and an overflow menu for share, download, delete and favorite
 * actions. bind runs the setup steps in order and opens three Rx subscriptions (player progress,
 * recording status, favorite-change bus) whose callbacks update this row's views. clean
 * unsubscribes and nulls all three. bind assigns progressSubscription and recordingSubscription
 * outright, so the previous ones are released only if clean runs before the holder is bound again.
 * The premium callbacks only change the right margins of the download indicator and the more
 * button.
 */
package com.fenvitor.player.library.ui.engine.views.programs;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentManager;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.managers.StringsManager;
import com.fenvitor.player.library.managers.analytics.AnalyticsManager;
import com.fenvitor.player.library.managers.entry.RecordingStatus;
import com.fenvitor.player.library.managers.entry.RecordingsManager;
import com.fenvitor.player.library.managers.entry.ShareManager;
import com.fenvitor.player.library.managers.favorites.FavoritesManager;
import com.fenvitor.player.library.managers.media.PlayerManager;
import com.fenvitor.player.library.managers.media.ProgressEvent;
import com.fenvitor.player.library.managers.station.StationManager;
import com.fenvitor.player.library.ui.engine.Util;
import com.fenvitor.player.library.ui.engine.views.GeneralActionBus;
import com.fenvitor.player.library.ui.utils.TimeUtil;
import com.fenvitor.player.library.utils.DateUtil;
import com.fenvitor.playerlibrary.model.Stream;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Row holder for a stream item that adds playback progress, download state and favorite handling
 * on top of StreamItemHolder; it also tells the base holder which image width resource to use.
 */
class StreamItemPodcastHolder extends StreamItemHolder {

    private static final String TAG = "StreamItemPodcastHolder";

    /**
     * Kept here as well as in the base class so bind, the menu builder and the premium callbacks
     * can read colors and the favorite-button flag.
     */
    private ProgramChannelViewParams programChannelViewParams;

    private PlayButton playBtn;
    private TextView itemName;
    private DownloadIndicator downloadIndicator;
    private ImageView moreBtn;
    private TextView itemDescription;
    private LinearLayout streamInfo;
    private ImageView expandItemIcon;
    private ProgressBar seekBar;
    /**
     * Each of the three subscriptions is non-null only while a bind is active; clean releases them
     * and sets them back to null.
     */
    private Subscription progressSubscription;
    private Subscription recordingSubscription;
    private ImageView favoriteBtn;
    private Subscription favoritesSubscription;
    /**
     * The progress callback posts through this handler instead of setting seekBar directly.
     */
    private Handler uiHandler;

    /**
     * Child views are looked up once per holder; an id missing from the inflated layout leaves its
     * field null, and later calls on it would fail.
     */
    StreamItemPodcastHolder(ProgramChannelViewParams programChannelViewParams, View itemView, Handler uiHandler, FragmentManager fragmentManager) {
        super(programChannelViewParams, itemView);

        this.programChannelViewParams = programChannelViewParams;
        this.uiHandler = uiHandler;

        playBtn = itemView.findViewById(R.id.play_btn);
        itemName = itemView.findViewById(R.id.item_name);
        downloadIndicator = itemView.findViewById(R.id.download_indicator);
        moreBtn = itemView.findViewById(R.id.more_btn);
        itemDescription = itemView.findViewById(R.id.item_description);
        streamInfo = itemView.findViewById(R.id.stream_info);
        expandItemIcon = itemView.findViewById(R.id.an_expand_item_icon);
        seekBar = itemView.findViewById(R.id.progress_bar);
        favoriteBtn = itemView.findViewById(R.id.favorite_btn);

        // The download indicator gets the fragment manager passed in from the list, since the
        // holder has no other way to reach one.
        downloadIndicator.setFragmentManager(fragmentManager);
    }


    @Override
    void clean() {
        // Base cleanup runs first; each subscription is then nulled after unsubscribing, so a
        // second call to clean does nothing more.
        super.clean();
        if (progressSubscription != null) {
            progressSubscription.unsubscribe();
            progressSubscription = null;
        }

        if (recordingSubscription != null) {
            recordingSubscription.unsubscribe();
            recordingSubscription = null;
        }

        if (favoritesSubscription != null) {
            favoritesSubscription.unsubscribe();
            favoritesSubscription = null;
        }

        // Hides the star and drops its listener, so a recycled row shows no star from its previous
        // entry until bind decides again.
        if (favoriteBtn != null) {
            favoriteBtn.setVisibility(View.GONE);
            favoriteBtn.setOnClickListener(null);
        }
    }

    @Override
    void bind(StreamItem it) {
        // Steps after the base bind: apply colors, rebuild the info labels, expand logic, progress
        // bar, progress subscription, favorite star, then the menu.
        super.bind(it);
        final Stream stream = it.getStream();

        itemView.setBackgroundColor(programChannelViewParams.getChannelCardBackground());
        itemName.setTextColor(programChannelViewParams.getChannelCardTextColor());
        itemDescription.setTextColor(programChannelViewParams.getChannelCardTextColor());
        playBtn.setColor(programChannelViewParams.getCtaBackgroundColor());
        moreBtn.setColorFilter(programChannelViewParams.getChannelCardTextColor(), PorterDuff.Mode.SRC_ATOP);

        seekBar.getProgressDrawable().setColorFilter(programChannelViewParams.getProgressColor(), PorterDuff.Mode.SRC_ATOP);

        ImageViewCompat.setImageTintList(expandItemIcon, ColorStateList.valueOf(programChannelViewParams.getChannelCardTextColor()));

        downloadIndicator.setColor(programChannelViewParams.getChannelCardTextColor());
        // Gives the indicator the entry whose download state it shows.
        downloadIndicator.setStream(stream);

        setupStreamInfo(stream);

        // expandable text item logic
        ExpandableItemUtil.getInstance().loadExpandLogic(it, itemDescription, expandItemIcon, null, null);

        // setup progess bar
        setupSeekBar(stream);

        // subscribe to playback progress events
        progressSubscription = PlayerManager.getInstance().subscribeToProgressEvent(new Action1<ProgressEvent>() {
            @Override
            public void call(ProgressEvent progressEvent) {
                // Events without an entry cannot be matched to a row, so they are logged and
                // dropped.
                if (progressEvent == null || progressEvent.getEntry() == null) {
                    Log.e(TAG, "Progress event received incomplete....");
                    return;
                }
                //the event is for this view, so update progressBar
                if (stream.getId().equalsIgnoreCase(progressEvent.getEntry().getId())) {
                    // Ids are compared ignoring case, so "abc" in the stream and "ABC" in the
                    // event still update this row.
                    uiHandler.post(() -> seekBar.setProgress(progressEvent.getProgress()));
                }
            }
        });

        //favorite
        try {
            // star button accessible in podcast item
            // checking favorite
            if (favoriteBtn != null) {
                // The star appears only for non-live streams when the params allow it; its icon is
                // set from the stored favorite state at bind time.
                if (!stream.getLive() && programChannelViewParams.isShowFavoriteButton()) {
                    favoriteBtn.setVisibility(View.VISIBLE);

                    favoriteBtn.setImageResource(FavoritesManager.getInstance().isFavorite(stream.getId()) ? R.drawable.an_favorite_active : R.drawable.an_favorite_black);

                    favoriteBtn.setColorFilter(programChannelViewParams.getChannelCardTextColor(), PorterDuff.Mode.SRC_ATOP);

                    // The click toggles in the manager, then reads the state back instead of
                    // flipping the icon locally, so the icon always matches what the manager
                    // holds.
                    favoriteBtn.setOnClickListener(v -> {
                        FavoritesManager.getInstance().toggleFavorite(stream.getId(),
                                stream.getChannel() != null ? stream.getChannel().getId() : null);
                        favoriteBtn.setImageResource(FavoritesManager.getInstance().isFavorite(stream.getId()) ? R.drawable.an_favorite_active : R.drawable.an_favorite_black);
                    });
                } else {
                    favoriteBtn.setVisibility(View.GONE);
                }

                // Defensive cleanup before creating a new subscription
                if (favoritesSubscription != null) {
                    // Only unsubscribed, not nulled, because the field is assigned again just
                    // below on both branches.
                    favoritesSubscription.unsubscribe();
                }

                // Listens to the general action bus, reacting only to the "favorite_changed"
                // string and ignoring every other event.
                if (programChannelViewParams.isShowFavoriteButton()) {
                    // Listen for favorite states changes
                    favoritesSubscription = GeneralActionBus.getInstance().observe()
                            .subscribe(action -> {
                                        // Favorite states changed
                                        if (GeneralActionBus.FAVORITE_CHANGED.equals(action)) {
                                            if (favoriteBtn != null) {
                                                // itemView.post moves the refresh onto the UI
                                                // thread; it repeats the visibility, tint, listener
                                                // and icon setup, so favorite changes made elsewhere
                                                // show up on this row.
                                                itemView.post(() -> {
                                                    if (!stream.getLive() && programChannelViewParams.isShowFavoriteButton()) {
                                                        favoriteBtn.setVisibility(View.VISIBLE);

                                                        favoriteBtn.setColorFilter(programChannelViewParams.getChannelCardTextColor(), PorterDuff.Mode.SRC_ATOP);

                                                        favoriteBtn.setOnClickListener(v -> {
                                                            FavoritesManager.getInstance().toggleFavorite(stream.getId(),
                                                                    stream.getChannel() != null ? stream.getChannel().getId() : null);
                                                            favoriteBtn.setImageResource(FavoritesManager.getInstance().isFavorite(stream.getId()) ? R.drawable.an_favorite_active : R.drawable.an_favorite_black);
                                                        });

                                                        favoriteBtn.setImageResource(FavoritesManager.getInstance().isFavorite(stream.getId()) ? R.drawable.an_favorite_active : R.drawable.an_favorite_black);
                                                    } else {
                                                        favoriteBtn.setVisibility(View.GONE);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                    , error -> error.printStackTrace());
                } else {
                    // Without the button enabled no listener exists, so clean has nothing to
                    // release.
                    favoritesSubscription = null;
                }
            }
        } catch (Exception e) {
            // Any exception in the favorite setup is printed and swallowed, so bind still
            // continues to setupMenu.
            e.printStackTrace();
        }

        setupMenu(stream);
    }

    @Override
    protected int getImageWidth() {
        // Returns a dimension resource id, not a pixel width.
        return R.dimen.an_stream_image_video_width;
    }


    /**
     * The bar's maximum comes from the stream duration, so getDuration must be non-null here.
     */
    private void setupSeekBar(Stream stream) {
        seekBar.setVisibility(View.VISIBLE);
        seekBar.setMax(stream.getDuration().intValue());

        // A playing or paused stream is the one loaded in the player, so the player's last
        // progress is used; any other stream reads its own last progress by stream, and the button
        // shows PAUSED in both non-playing cases.
        if (PlayerManager.getInstance().isStreamPlaying(stream.getId())) { // entry is playing
            playBtn.setState(PlayButton.State.PLAYING);
            seekBar.setProgress(PlayerManager.getInstance().getLastProgress());

        } else if (PlayerManager.getInstance().isStreamPaused(stream.getId())) { // entry is paused
            playBtn.setState(PlayButton.State.PAUSED);
            seekBar.setProgress(PlayerManager.getInstance().getLastProgress());

        } else { // entry is not in player or player is not active
            playBtn.setState(PlayButton.State.PAUSED);
            seekBar.setProgress(PlayerManager.getInstance().getLastProgress(stream));
        }
    }

    /**
     * Rebuilds the label strip from scratch: a live stream gets only LIVE; a non-live new stream
     * gets NEW, time ago and duration; any other stream gets time ago and duration.
     */
    private void setupStreamInfo(Stream stream) {
        streamInfo.removeAllViews();
        if (stream.getLive()) {
            TextView textView = createStreamInfoView(true, StringsManager.getInstance().getString(R.string.an_live).toUpperCase());
            streamInfo.addView(textView);
        } else if (RecordingsManager.getInstance().isNew(stream)) {
            TextView textView = createStreamInfoView(true, StringsManager.getInstance().getString(R.string.an_new).toUpperCase());
            streamInfo.addView(textView);
        }

        if (!stream.getLive()) {
            TextView textView = createStreamInfoView(false, DateUtil.getTimeAgo(stream.getCreationTime()));
            streamInfo.addView(textView);

            textView = createStreamInfoView(false, TimeUtil.formatTime(stream.getDuration()));
            streamInfo.addView(textView);
        }

        // A bullet is inserted after every label but the last, and ++i skips past the bullet just
        // added. Example: [NEW, 2d ago, 12:30] has count 3; i=0 inserts at 1 and i becomes 2; the
        // count is now 4, so i=2 inserts at 3 and i reaches 4, giving [NEW, •, 2d ago, •, 12:30].
        // A live row has one child and gets no bullet.
        if (streamInfo.getChildCount() > 1) {
            for (int i = 0; i < streamInfo.getChildCount() - 1; i++) {
                if (streamInfo.getChildAt(i) instanceof TextView) {
                    TextView textView = createStreamInfoView(false, "\u2022");
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    // The bullet width of 36 is in pixels, as LinearLayout.LayoutParams takes raw
                    // pixel sizes.
                    streamInfo.addView(textView, ++i, new LinearLayout.LayoutParams(36, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        }
    }

    private void setupMenu(Stream stream) {
        // The more button starts visible and the indicator hidden; the indicator is shown only
        // while a download started from this menu is in progress.
        downloadIndicator.setVisibility(View.GONE);
        moreBtn.setVisibility(View.VISIBLE);
        moreBtn.setClickable(true);

        // Each recording status goes to the indicator; only DOWNLOADED and NOT_DOWNLOADED swap
        // back to the more button, and any other status leaves the current visibility as it is.
        recordingSubscription = RecordingsManager.getInstance().subscribe(stream, recordingStatus -> {
            downloadIndicator.setDownloadIndicatorState(recordingStatus);
            if (recordingStatus.status == RecordingStatus.Status.DOWNLOADED || recordingStatus.status == RecordingStatus.Status.NOT_DOWNLOADED) {
                downloadIndicator.setVisibility(View.GONE);
                moreBtn.setVisibility(View.VISIBLE);
                moreBtn.setClickable(true);
            }
        });

        // A new PopupMenu is built on every click, so item visibility always reflects the stream's
        // state at that moment.
        moreBtn.setOnClickListener(v -> {
                    try {
                        PopupMenu popup = new PopupMenu(itemView.getContext(), v, Gravity.BOTTOM, 0, R.style.StreamActionsMenu);
                        popup.setOnMenuItemClickListener(item -> {
                            // Share, download and both favorite items return true; delete and stop
                            // download act and then fall through to return false.
                            if (item.getItemId() == R.id.share_item) {
                                Log.d(TAG, "share stream");
                                ShareManager.getInstance().shareStream(stream);
                                return true;
                            } else if (item.getItemId() == R.id.download_item) {
                                Log.d(TAG, "start download");
                                // The more button is hidden and made unclickable while
                                // downloading; the recording subscription restores it once the
                                // status reaches DOWNLOADED or NOT_DOWNLOADED.
                                downloadIndicator.setVisibility(View.VISIBLE);
                                moreBtn.setVisibility(View.INVISIBLE);
                                moreBtn.setClickable(false);
                                AnalyticsManager.getInstance().trackStreamAction(StationManager.getInstance().getStationForChannel(
                                        stream.getChannel() != null ? stream.getChannel().getId() : null),
                                        stream, AnalyticsManager.StreamAction.download, AnalyticsManager.StreamActionScreen.preview);
                                RecordingsManager.getInstance().startDownload(stream);
                                return true;
                            } else if (item.getItemId() == R.id.delete_item) {
                                // Personal recordings are removed through their own call; for any
                                // other stream, delete acts only if a downloaded file exists.
                                if (Util.isPersonalRecording(stream)) {
                                    Log.d(TAG, "delete personal download");
                                    RecordingsManager.getInstance().deletePersonalRecording(stream);
                                } else if(RecordingsManager.getInstance().isDownloaded(stream)) {
                                    Log.d(TAG, "deleteDownloadedFile");
                                    RecordingsManager.getInstance().deleteDownloadedFile(stream);
                                }
                            } else if (item.getItemId() == R.id.stop_download) {
                                Log.d(TAG, "stop download");
                                RecordingsManager.getInstance().stopDownload(stream);
                            } else if (item.getItemId() == R.id.favorite_add_item) {
                                // The channel id is passed only when the stream has a channel; the
                                // star icon is set directly, with no read back from the manager.
                                FavoritesManager.getInstance().addFavorite(stream.getId(),
                                        stream.getChannel() != null ? stream.getChannel().getId() : null);
                                if (favoriteBtn != null) {
                                    favoriteBtn.setImageResource(R.drawable.an_favorite_active);
                                }
                                return true;
                            } else if (item.getItemId() == R.id.favorite_remove_item) {
                                FavoritesManager.getInstance().removeFavorite(stream.getId());
                                if (favoriteBtn != null) {
                                    favoriteBtn.setImageResource(R.drawable.an_favorite_black);
                                }
                                return true;
                            }

                            return false;
                        });

                        // Items start with the visibility given in the share_actions menu
                        // resource; the checks below only adjust that.
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.share_actions, popup.getMenu());

                        // For a personal recording, delete is shown and stop, download and share
                        // are hidden; the favorite items keep their resource visibility.
                        if (Util.isPersonalRecording(stream)) {
                            popup.getMenu().findItem(R.id.delete_item).setVisible(true);
                            popup.getMenu().findItem(R.id.stop_download).setVisible(false);
                            popup.getMenu().findItem(R.id.download_item).setVisible(false);
                            popup.getMenu().findItem(R.id.share_item).setVisible(false);
                        } else {
                            // When favorites are enabled, exactly one of add or remove is shown,
                            // chosen by the current favorite state.
                            if (programChannelViewParams.isShowFavoriteButton()) {
                                if (FavoritesManager.getInstance().isFavorite(stream.getId())) {
                                    popup.getMenu().findItem(R.id.favorite_remove_item).setVisible(true);
                                } else {
                                    popup.getMenu().findItem(R.id.favorite_add_item).setVisible(true);
                                }
                            }

                            // Checked in order: downloaded shows delete, downloading shows stop,
                            // and a downloadable stream not blocked by a premium channel shows
                            // download; otherwise download is hidden.
                            if (RecordingsManager.getInstance().isDownloaded(stream)) {
                                //stream has been downloaded => enable delete
                                popup.getMenu().findItem(R.id.delete_item).setVisible(true);
                            } else if (RecordingsManager.getInstance().isDownloading(stream)) {
                                //enable stop download btn
                                popup.getMenu().findItem(R.id.stop_download).setVisible(true);
                            } else if (StreamListUtility.streamCanBeDownloaded(stream)
                                    && !channelIsPremiumAndUserNotSubscribed(stream.getChannel())) {
                                popup.getMenu().findItem(R.id.download_item).setVisible(true);
                            } else {
                                popup.getMenu().findItem(R.id.download_item).setVisible(false);
                            }
                        }

                        // Any Throwable while building or showing the menu is caught and ignored,
                        // so the tap then does nothing.
                        popup.show();
                    } catch (Throwable th) {

                    }
                }
        );
    }

    @Override
    void onPremiumPurchase() {
        super.onPremiumPurchase();
        // With premium purchased, both controls lose their right margin.
        ConstraintLayout.LayoutParams downloadIndicatorLayoutParams = (ConstraintLayout.LayoutParams) downloadIndicator.getLayoutParams();
        downloadIndicatorLayoutParams.setMargins(0, 0, 0, 0);
        ConstraintLayout.LayoutParams moreBtnLayoutParams = (ConstraintLayout.LayoutParams) moreBtn.getLayoutParams();
        moreBtnLayoutParams.setMargins(0, 0, 0, 0);
    }

    @Override
    void onPremiumNotPurchased() {
        super.onPremiumNotPurchased();
        // Without premium, both controls get a right margin of an_padding_double, converted to
        // pixels by getDimension and truncated to int.
        ConstraintLayout.LayoutParams downloadIndicatorLayoutParams = (ConstraintLayout.LayoutParams) downloadIndicator.getLayoutParams();
        downloadIndicatorLayoutParams.setMargins(0, 0, (int) itemView.getResources().getDimension(R.dimen.an_padding_double), 0);

        ConstraintLayout.LayoutParams moreBtnLayoutParams = (ConstraintLayout.LayoutParams) moreBtn.getLayoutParams();
        moreBtnLayoutParams.setMargins(0, 0, (int) itemView.getResources().getDimension(R.dimen.an_padding_double), 0);
    }
}
