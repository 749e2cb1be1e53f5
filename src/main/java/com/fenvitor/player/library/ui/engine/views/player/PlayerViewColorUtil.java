/*
 * Recolors the player screen to match the artwork of whatever is playing. The constructor looks up
 * every tinted view once and applies a first color. It also resolves a fallback logo and
 * subscribes both to live-schedule events and to string actions on GeneralActionBus. Every artwork
 * change goes through loadLogo. loadLogo skips a repeat of the last URL and loads the image as a
 * blurred background. From a Palette it derives a translucent overlay color, a UI tint and a
 * status bar color, and it also feeds the mini poster and the big poster. clean nulls playerView
 * and drops both subscriptions, so loadLogo, showStream and onPanelOpened must not run after it.
 */
package com.fenvitor.player.library.ui.engine.views.player;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.palette.graphics.Palette;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.managers.GlideManager;
import com.fenvitor.player.library.managers.StringsManager;
import com.fenvitor.player.library.managers.media.PlayerManager;
import com.fenvitor.player.library.managers.station.StationScheduleManager;
import com.fenvitor.player.library.ui.engine.Util;
import com.fenvitor.player.library.ui.engine.views.GeneralActionBus;
import com.fenvitor.player.library.ui.engine.views.station.MasterDetailViewGroup;
import com.fenvitor.player.library.utils.ColorUtil;
import com.fenvitor.playerlibrary.model.ProgramSchedule;
import com.fenvitor.playerlibrary.model.Stream;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import rx.Subscription;

/**
 * This class will handle all the color changes for the player when changing to different stations / channels.
 *
 */
public class PlayerViewColorUtil {
    private static final String TAG = PlayerViewColorUtil.class.getSimpleName();
    private static final int DEFAULT_UI_COLOR = Color.WHITE;

    private boolean smartColors; // if true, it will draw colors based on station image logo, otherwise from player_text_color and bg
    private Integer playerTextColor; // Player text, icon and others inner texts color
    private Integer stationPosterMiniOverlayColor; // Related to CTA (icon and text) on top of image
    private ImageView blurringView;
    private View blurringOverlay;
    private ImageView shareButton;
    private ImageView miniButtonExpand;
    private ImageView swipeUpIcon;
    private Drawable iconBlur = null;
    private TextView homeLabel;
    private ImageView prevBtn;
    private ImageView playBtn;
    private ImageView stopBtn;
    private ImageView nextBtn;
    private ImageView nextBtnContent;
    private ImageView prevBtnContent;
    private TextView streamName;
    private TextView channelName;
    private TextView bottomStreamName;
    private TextView bottomChannelName;
    private TextView elapsedTime;
    private TextView remainingTime;
    private SeekBar videoProgress;
    private ImageView miniPlayBtn;
    private RecordingButton recordingButton;
    private View stationPosterMiniOverlay;
    private ImageView stationPosterMini;
    private ImageView alarmIcon;
    private ImageView sleepTimerInactive;
    private TextView sleepTimerActiveMin;
    private TextView sleepTimerLabel;
    private MediaRouteButton mediaRouteButton;
    /**
     * Stays null until a palette has produced a color; onPanelOpened reapplies it whenever the
     * panel opens.
     */
    private Integer statusBarColor = null;
    /**
     * Holds either the launcher mipmap resource id as a string or a logo URL, and is the last
     * fallback in every image choice.
     */
    private String defaultLogo;
    /**
     * The encoded URL of the last loadLogo call, compared case-insensitively so the same artwork
     * is not loaded twice.
     */
    private String source;
    /**
     * Pixel size of the station poster; the mini poster is requested at a quarter of it.
     */
    private int logoSize;
    private int backgroundColor;
    private boolean hideBackgroundImage;
    private Subscription liveScheduleSubscription;
    private Subscription actionSubscription;
    private PlayerView playerView;

    PlayerViewColorUtil(PlayerView playerView) {
        this.playerView = playerView;

        View view = playerView.getView();
        logoSize = playerView.getContext().getResources().getDimensionPixelSize(R.dimen.an_station_poster_size);
        // A default of 0 here means "no explicit text color"; getDefaultUiColor and
        // getUiColorForBitmap treat 0 as unset and fall back to contrast rules.
        playerTextColor = playerView.getColorUIAttribute("player_text_color", 0);
        stationPosterMiniOverlayColor = playerView.getColorUIAttribute("miniplayer_cta_overlay", 0);
        smartColors = playerView.getUIAttributeBooleanValue("smart_colors", false);
        blurringView = view.findViewById(R.id.blurring_view);
        blurringOverlay = view.findViewById(R.id.blurring_overlay);
        shareButton = view.findViewById(R.id.share_button);
        miniButtonExpand = view.findViewById(R.id.mini_button_expand);
        swipeUpIcon = view.findViewById(R.id.swipe_up_icon);
        homeLabel = playerView.getView().findViewById(R.id.home_label);
        TextView adsLabel = playerView.getView().findViewById(R.id.ads_label);
        prevBtn = view.findViewById(R.id.backward_button);
        playBtn = view.findViewById(R.id.play_button);
        stopBtn = view.findViewById(R.id.stop_button);
        nextBtn = view.findViewById(R.id.forward_button);
        nextBtnContent = view.findViewById(R.id.forward_button_content);
        prevBtnContent = view.findViewById(R.id.backward_button_content);
        streamName = view.findViewById(R.id.player_stream_name);
        channelName = view.findViewById(R.id.player_station_name);
        bottomStreamName = view.findViewById(R.id.stream_name);
        bottomChannelName = view.findViewById(R.id.channel_name);
        elapsedTime = view.findViewById(R.id.elapsed_time);
        remainingTime = view.findViewById(R.id.remaining_time);
        videoProgress = view.findViewById(R.id.video_progress);
        miniPlayBtn = view.findViewById(R.id.mini_button_play);
        recordingButton = view.findViewById(R.id.recording_button);
        stationPosterMiniOverlay = view.findViewById(R.id.station_poster_mini_overlay);
        // The layout must contain every id looked up here, because recordingButton, the labels and
        // the tinted views are used directly without null checks.
        recordingButton.setFragmentManager(playerView.getFragmentManager());
        stationPosterMini = view.findViewById(R.id.station_poster_mini);
        alarmIcon = view.findViewById(R.id.alarm_time_icon);
        sleepTimerInactive = view.findViewById(R.id.sleep_timer_inactive);
        sleepTimerActiveMin = view.findViewById(R.id.sleep_timer_active_min);
        sleepTimerLabel = view.findViewById(R.id.sleep_timer_label);
        mediaRouteButton = playerView.getView().findViewById(R.id.media_route_button);
        // Runs only after every view field is assigned, since setUiColor touches all of them; it
        // uses white as the default, unlike the 0 stored in playerTextColor.
        setUiColor(playerView.getColorUIAttribute("player_text_color", DEFAULT_UI_COLOR));

        // Strings
        homeLabel.setText(StringsManager.getInstance().getString(R.string.an_home));
        adsLabel.setText(StringsManager.getInstance().getString(R.string.an_advertisement));
        adsLabel.setTextColor(playerView.getColorUIAttribute("text_color", Color.WHITE));
        adsLabel.setAlpha(0.5f);

        // all things about logo (fallback logo)
        defaultLogo = R.mipmap.ic_launcher + "";
        if (playerView.getUIAttribute("logo") != null)
            defaultLogo = playerView.getUIAttributeStringValue("logo");
        else if (playerView.getStation().getImages() != null && playerView.getStation().getImages().getLogo() != null && !playerView.getStation().getImages().getLogo().isEmpty())
            defaultLogo = playerView.getStation().getImages().getLogo();
        backgroundColor = playerView.getColorUIAttribute("background", Color.BLACK);
        hideBackgroundImage = playerView.getUIAttributeBooleanValue("hide_background_image", false);

        // Null when the attribute is absent, in which case the mini player keeps its layout
        // background.
        Integer miniPlayerColor = playerView.getUIAttributeColorValue("miniplayer_color");
        if (miniPlayerColor != null) {
            playerView.getView().findViewById(R.id.mini_player_bg).setBackgroundColor(miniPlayerColor);
        }

        // On each live-schedule event the image is chosen in priority order: program schedule
        // image, current stream image, its channel image, then defaultLogo. Repeated events with
        // the same image are dropped by the check at the top of loadLogo.
        liveScheduleSubscription = PlayerManager.getInstance().subscribeToLiveSchedule(liveScheduleEvent -> {
            // handle with priority the ProgramSchedule image logo
            ProgramSchedule programSchedule = liveScheduleEvent.getProgramSchedule();
            if (programSchedule != null && programSchedule.getImageURL() != null) {
                loadLogo(programSchedule.getImageURL());
            }
            else if (playerView.getCurrentStream() != null && playerView.getCurrentStream().getImage() != null && !playerView.getCurrentStream().getImage().isEmpty()) {
                loadLogo(playerView.getCurrentStream().getImage());
            }
            else if (playerView.getCurrentStream() != null && playerView.getCurrentStream().getChannel().getImage() != null && !playerView.getCurrentStream().getChannel().getImage().isEmpty()) {
                loadLogo(playerView.getCurrentStream().getChannel().getImage());
            }
            // fallback
            else {
                loadLogo(defaultLogo);
            }
        });

        // Tapping the swipe icon only posts "scroll_down" on the bus; whoever observes the bus
        // does the scrolling.
        swipeUpIcon.setOnClickListener(v -> {
            Log.d(TAG, "Swipe clicked...");
            GeneralActionBus.getInstance().post(GeneralActionBus.PLAYER_SCROLL_DOWN);
        });
        // Unknown actions fall through the switch and are ignored. The rotate actions act only
        // while the icon is visible: they reset the minimize drawable, then rotate it 180 degrees
        // for "up" or 0 for "down". Errors on the stream are logged.
        actionSubscription = GeneralActionBus.getInstance().observe().subscribe(action -> {
            switch (action) {
                case GeneralActionBus.HIDE_SWIPE_ICON:
                    swipeUpIcon.setVisibility(View.GONE);
                    break;
                case GeneralActionBus.SHOW_SWIPE_ICON:
                    swipeUpIcon.setVisibility(View.VISIBLE);
                    break;
                case GeneralActionBus.ROTATE_SWIPE_ICON_UP:
                    if (swipeUpIcon.getVisibility() == View.VISIBLE) {
                        PlayerViewDrawableUtil.setImageResource(
                                swipeUpIcon,
                                R.drawable.minimize,
                                "swipe_up_icon"
                        );
                        swipeUpIcon.setRotation(180);
                    }
                    break;
                case GeneralActionBus.ROTATE_SWIPE_ICON_DOWN:
                    if (swipeUpIcon.getVisibility() == View.VISIBLE) {
                        PlayerViewDrawableUtil.setImageResource(
                                swipeUpIcon,
                                R.drawable.minimize,
                                "swipe_up_icon"
                        );
                        swipeUpIcon.setRotation(0);
                    }
                    break;
            }
        }, e -> Log.e(TAG, "Could not handle general action bus", e));
    }

    void loadLogo(String url) {
        // Encoding happens before the comparison, so source and url are always compared in the
        // same encoded form.
        url = Util.getEncodedUrl(url);
        if (url.equalsIgnoreCase(source)) {
            return;
        }
        // Reset on every new image; when the "miniplayer_cta_overlay" attribute is absent the
        // value is 0, which is a fully transparent color.
        stationPosterMiniOverlay.setBackgroundColor(stationPosterMiniOverlayColor);

        // get the icon logo for blur
        if (iconBlur == null) {
            // Built once and cached in iconBlur; the cast requires the launcher icon to be a
            // BitmapDrawable. It is then scaled to logoSize by logoSize.
            Bitmap icon = ((BitmapDrawable) GlideManager.getLauncherIcon()).getBitmap();
            icon = Bitmap.createScaledBitmap(icon, logoSize, logoSize, true);
            iconBlur = new BitmapDrawable(playerView.getContext().getResources(), icon);
        }

        // skip loading the image when configured to hide it
        if (hideBackgroundImage) {
            blurringView.setBackgroundColor(backgroundColor);
            setUiColor(getDefaultUiColor());
        } else {
            // The bitmap arrives asynchronously, so the colors change some time after loadLogo
            // returns.
            GlideManager.getGlideAsBitmap(playerView.getContext(), url).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                    try {
                        // then load it big, with blur and tinting
                        blurringView.setImageBitmap(resource);
                        // RenderEffect exists only from Android 12 (API 31, S) on; on older
                        // devices the background image is shown without blur.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            blurringView.setRenderEffect(RenderEffect.createBlurEffect(20, 20, Shader.TileMode.CLAMP));
                        }
                        // Palette generation is also asynchronous. The null check on playerView
                        // covers a clean call made before the palette is ready, and the
                        // empty-swatch check keeps getDarkestSwatch from seeing an empty list.
                        Palette.from(resource).generate(palette -> {
                            try {
                                if (palette != null && playerView != null && palette.getSwatches().size() != 0) {
                                    // get the dominant color with opacity and set it on the blurring overlay
                                    int dominantColor = ColorUtil.getDominantColor(resource);
                                    dominantColor = Util.getColorWithOpacity(dominantColor, 60);

                                    // The text color is judged against the translucent dominant
                                    // color, the same value that goes onto the overlay.
                                    int uiColor = getUiColorForBitmap(resource, palette, dominantColor);
                                    blurringOverlay.setBackgroundColor(dominantColor);
                                    setUiColor(uiColor);
                                    setupStatusBarColor(palette);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });

                    } catch (Exception e) {
                        Log.e(TAG, "error generating pallete the color", e);
                    }
                }
            });
        }

        // get the mini logo
        GlideManager.getGlide(playerView.getContext(), url, GlideManager.getLauncherIcon()).override(logoSize / 4, logoSize / 4).into(stationPosterMini);

        // load the big poster
        playerView.showPoster(url);
        // Set after the requests are started rather than when they finish, so a failed image load
        // is not retried for the same URL.
        source = url;
    }

    /**
     * An explicit text color wins. Otherwise the color contrasts with the configured background:
     * the default black background is dark and gives white, and a light background gives black.
     */
    private int getDefaultUiColor() {
        return playerTextColor != 0 ? playerTextColor : (ColorUtil.isColorDark(backgroundColor) ? Color.WHITE : Color.BLACK);
    }

    /**
     * Priority is explicit text color, then palette-based smart colors, then plain white or black
     * for contrast with the overlay color. With smart colors on a dark overlay it tries light
     * vibrant, light muted, vibrant, then white. On a light overlay it tries dark vibrant, dark
     * muted, vibrant, then white.
     */
    private int getUiColorForBitmap(Bitmap bitmap, Palette palette, int dominantBackgroundColor) {
        int uiColor;
        if (playerTextColor != 0) {
            uiColor = playerTextColor;
        } else if (smartColors) {
            // I am using here multiple swatches type, because in some cases selective by type
            // didn't pick a suitable color as return null, but if I use the wrong one
            // we get black and white (both text) in some cases.
            uiColor = ColorUtil.isColorDark(dominantBackgroundColor) ? palette.getLightVibrantColor(palette.getLightMutedColor(palette.getVibrantColor(Color.WHITE)))
                    : palette.getDarkVibrantColor(palette.getDarkMutedColor(palette.getVibrantColor(Color.WHITE)));
        } else {
            uiColor = ColorUtil.isColorDark(dominantBackgroundColor) ? Color.WHITE : Color.BLACK;
        }
        return uiColor;
    }

    /**
     * The swatch preference is dark vibrant, then vibrant, then dark muted, then the darkest of
     * all swatches. The result is always stored so that onPanelOpened can apply it later.
     */
    private void setupStatusBarColor(Palette palette) {
        Log.d(TAG, "status swatches: " + palette.getDarkVibrantSwatch() + " " + palette.getVibrantSwatch() + " " + palette.getDarkMutedSwatch());
        Palette.Swatch swatch = getFirstPossibleValue(palette.getDarkVibrantSwatch(), palette.getVibrantSwatch(), palette.getDarkMutedSwatch());
        if (swatch == null) swatch = ColorUtil.getDarkestSwatch(palette.getSwatches());
        statusBarColor = swatch.getRgb();
        // Applied right away only while the player is open; otherwise it waits for onPanelOpened.
        if (playerView.isOpened()) {
            // set the new value
            Util.setStatusBarColor(playerView.getContext(), statusBarColor);
        }
        // Also applied when the parent MasterDetailViewGroup has no status bar color of its own.
        if (playerView.getParent() instanceof MasterDetailViewGroup && ((MasterDetailViewGroup) playerView.getParent()).getStatusBarColor() == null) {
            Util.setStatusBarColor(playerView.getContext(), statusBarColor);
        }
    }

    @Nullable
    private Palette.Swatch getFirstPossibleValue(Palette.Swatch... swatches) {
        Palette.Swatch swatch = null;
        for (int i = 0; swatch == null && i < swatches.length; i++) {
            swatch = swatches[i];
        }
        return swatch;
    }

    /**
     * All the UI elements on the player view, all images, all text will be changed / set the color after this
     */
    private void setUiColor(int uiColor) {
        // buttons
        shareButton.setColorFilter(uiColor);
        miniButtonExpand.setColorFilter(uiColor);
        swipeUpIcon.setColorFilter(uiColor);
        homeLabel.setTextColor(uiColor);
        playBtn.setColorFilter(uiColor);
        stopBtn.setColorFilter(uiColor);
        nextBtn.setColorFilter(uiColor);
        nextBtnContent.setColorFilter(uiColor);
        prevBtnContent.setColorFilter(uiColor);
        prevBtn.setColorFilter(uiColor);

        // texts
        channelName.setTextColor(uiColor);
        streamName.setTextColor(uiColor);
        bottomChannelName.setTextColor(uiColor);
        bottomStreamName.setTextColor(uiColor);
        elapsedTime.setTextColor(uiColor);
        remainingTime.setTextColor(uiColor);

        alarmIcon.setColorFilter(uiColor);
        sleepTimerInactive.setColorFilter(uiColor);
        sleepTimerLabel.setTextColor(uiColor);
        sleepTimerActiveMin.setTextColor(uiColor);

        // cast button
        Drawable drawable = PlayerViewDrawableUtil.getDrawable(
                mediaRouteButton,
                R.drawable.ic_cast,
                "media_route_button"
        );
        // getDrawable returns null when the button is missing or the resource fails to load; in
        // that case the cast button keeps its current indicator.
        if (drawable != null) {
            // SRC_ATOP tints only the drawable's opaque pixels, so the icon keeps its shape and
            // transparency.
            drawable.setColorFilter(uiColor, PorterDuff.Mode.SRC_ATOP);
            mediaRouteButton.setRemoteIndicatorDrawable(drawable);
        }

        // seek-bar
        Drawable thumb = videoProgress.getThumb();
        // Either seek bar drawable can be null, so each is tinted only if present.
        if (thumb != null)
            thumb.setColorFilter(uiColor, PorterDuff.Mode.SRC_ATOP);

        Drawable progress = videoProgress.getProgressDrawable();
        if (progress != null)
            progress.setColorFilter(uiColor, PorterDuff.Mode.SRC_ATOP);

        // mini play button is tinted only when the mini player icon is hidden
        if (playerView.getUIAttributeBooleanValue("miniplayer_hide_icon", false))
            miniPlayBtn.setColorFilter(uiColor);

        // recording button
        recordingButton.setTextColor(uiColor);
    }

    /**
     * Only live streams consult the current program schedule first; on-demand streams go straight
     * to the stream image, then the channel image, then defaultLogo. The live chain matches the
     * one in the live-schedule listener.
     */
    void showStream(Stream stream) {
        if (stream.getLive()) {
            ProgramSchedule programSchedule = StationScheduleManager.getInstance().getCurrentProgramSchedule();
            if (programSchedule != null && programSchedule.getImageURL() != null) {
                loadLogo(programSchedule.getImageURL());
            } else if (stream.getImage() != null && !stream.getImage().isEmpty()) {
                loadLogo(stream.getImage());
            } else if (stream.getChannel().getImage() != null && !stream.getChannel().getImage().isEmpty()) {
                loadLogo(stream.getChannel().getImage());
            } else {
                loadLogo(defaultLogo);
            }
        } else if (stream.getImage() != null && !stream.getImage().isEmpty()) {
            loadLogo(stream.getImage());
        } else if (stream.getChannel().getImage() != null && !stream.getChannel().getImage().isEmpty()) {
            loadLogo(stream.getChannel().getImage());
        } else {
            loadLogo(defaultLogo);
        }
    }

    /**
     * playerView is cleared first, which the palette callback checks. Each subscription is nulled
     * after unsubscribing, so a second call does nothing more.
     */
    public void clean() {
        playerView = null;
        if (liveScheduleSubscription != null) {
            liveScheduleSubscription.unsubscribe();
            liveScheduleSubscription = null;
        }
        if (actionSubscription != null) {
            actionSubscription.unsubscribe();
            actionSubscription = null;
        }
    }

    /**
     * Does nothing before the first palette result; it needs playerView, so it must not run after
     * clean.
     */
    void onPanelOpened() {
        if (statusBarColor != null) {
            Util.setStatusBarColor(playerView.getContext(), statusBarColor);
        }
    }

    String getDefaultLogo() {
        return defaultLogo;
    }
}
