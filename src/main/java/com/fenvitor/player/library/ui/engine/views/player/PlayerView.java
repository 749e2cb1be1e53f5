/*
 * PlayerView builds the sliding player screen: it inflates a layout with the controls in a bottom
 * area and one main component in the content area, built from the "main" private param or, failing
 * that, a "stream_poster_view". After the view exists, onViewCreated creates the helper utils that
 * share this instance; the transformer util is created on the first layout change, which also
 * measures the content and sizes the main component. SlidingUpPanelLayout callbacks are clamped
 * and forwarded to the utils: expanding sets opened, tracks a screen view and shows player ads,
 * while collapsing clears opened and hides ads. showStream caches the stream and hands it to the
 * color and video utils, and clean detaches the layout listener, pauses video and releases all
 * seven utils.
 */
package com.fenvitor.player.library.ui.engine.views.player;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.managers.analytics.AnalyticsManager;
import com.fenvitor.player.library.managers.media.PlayerManager;
import com.fenvitor.player.library.ui.engine.Size;
import com.fenvitor.player.library.ui.engine.UIComponent;
import com.fenvitor.player.library.ui.engine.UIComponentFactory;
import com.fenvitor.player.library.ui.engine.UIObject;
import com.fenvitor.player.library.ui.engine.Util;
import com.fenvitor.playerlibrary.model.Stream;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Composite player view holding the player controls and a main content component
 * shown in the area above the controls.
 */
public class PlayerView extends UIComponent implements SlidingUpPanelLayout.PanelSlideListener {

    /**
     * Identifier of this component type, returned by getTYPENAME.
     */
    public static final String TYPENAME = "player_view";

    // current stream
    private Stream currentStream;
    /**
     * Built in generateView; adjustUI later gives it the measured content height as its parent
     * height and a 100% height size.
     */
    private UIComponent main;

    /**
     * Set true in onPanelExpanded and false in onPanelCollapsed; slide callbacks between those
     * states leave it unchanged.
     */
    private boolean opened = false;

    // true after first layout change
    private boolean viewIsMeasured;

    /**
     * Each util is created in onViewCreated with this view and set back to null by clean, so every
     * caller null-checks it.
     */
    private PlayerViewEntryStatusUtil entryStatusUtil;
    private PlayerViewVideoUtil videoUtil;
    private PlayerViewAudioUtil audioUtil;
    /**
     * Unlike the other utils, this one is created by the layout listener, so it stays null until
     * the first layout change and slide or state callbacks before then skip it.
     */
    private PlayerViewTransformerUtil transfomerUtil;
    private PlayerViewColorUtil colorUtil;
    private PlayerViewAdUtils adUtils;
    private PlayerViewCastUtil castUtil;

    public PlayerView(AppCompatActivity context, UIComponent parent, FragmentManager fragmentManager, UIObject params, UIObject privateParams) {
        super(context, parent, fragmentManager, params, privateParams);
    }

    @Override
    protected View generateView() {
        // Inflated with a null root, so the layout params on the XML root element are not applied
        // at this point.
        View view = getLayoutInflater().inflate(R.layout.an_player_view, null);
        ViewGroup bottomLayout = view.findViewById(R.id.bottom_layout);
        ViewGroup mainLayout = view.findViewById(R.id.main_content);

        // inflate the player controls into the bottom layout
        getLayoutInflater().inflate(R.layout.an_player_view_controls, bottomLayout);

        // Runs after the controls are inflated into bottom_layout so that findViewById on the root
        // can also reach the control views.
        bindInflationSafeResources(view);

        // check the actual main view
        UIObject mainView;
        // The "main" param must hold a UIObject with a "typename" attribute; that type, its params
        // and its private params go to the factory with this view as parent.
        if (getPrivateParams().getAttribute("main") != null) {
            // build the configured main view
            mainView = (UIObject) getPrivateParams().getAttribute("main").getValue();
            String type = mainView.getAttribute("typename").getValue().toString();
            main = UIComponentFactory.getUIComponent(
                    type,
                    mainView.getParams(),
                    mainView.getPrivateParams(),
                    getContext(),
                    this,
                    getFragmentManager());

        } else {
            // default to stream poster view
            main = UIComponentFactory.getUIComponent(
                    "stream_poster_view", null, null, getContext(), this, getFragmentManager());
        }

        // add the main view to the content area
        mainLayout.addView(main.getView(), new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return view;
    }

    /**
     * Binds the player control drawables through PlayerViewDrawableUtil.
     */
    private void bindInflationSafeResources(View view) {
        // Each call passes an ImageView, its drawable resource and a string key equal to the view
        // id name; the last call sets a thumb on the video_progress SeekBar instead of an image.
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.alarm_time_icon),
                R.drawable.an_alarm_icon,
                "alarm_time_icon");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.sleep_timer_inactive),
                R.drawable.an_sleep_timer,
                "sleep_timer_inactive");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.share_button),
                R.drawable.p_u_share,
                "share_button");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.swipe_up_icon),
                R.drawable.minimize,
                "swipe_up_icon");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.mini_button_play),
                R.drawable.p_u_play_stream_simple_alternate,
                "mini_button_play");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.mini_button_expand),
                R.drawable.an_player_minimize,
                "mini_button_expand");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.chat_button),
                R.drawable.p_u_chat,
                "chat_button");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.dislike_placeholder),
                R.drawable.placeholder_left,
                "dislike_placeholder");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.dislike_anim),
                R.drawable.sad,
                "dislike_anim");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.dislike),
                R.drawable.sad,
                "dislike");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.like_placeholder),
                R.drawable.placeholder_right,
                "like_placeholder");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.like_anim),
                R.drawable.love,
                "like_anim");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.like),
                R.drawable.love,
                "like");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.stop_button),
                R.drawable.stop,
                "stop_button");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.backward_button),
                R.drawable.an_skip_backward,
                "backward_button");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.backward_button_content),
                R.drawable.an_skip_content,
                "backward_button_content");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.play_button),
                R.drawable.play,
                "play_button");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.forward_button),
                R.drawable.an_skip_forward,
                "forward_button");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.forward_button_content),
                R.drawable.an_skip_content,
                "forward_button_content");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.zeno_broadcast),
                R.drawable.an_zeno_broadcast_active,
                "zeno_broadcast");
        PlayerViewDrawableUtil.setImageResource(view.findViewById(R.id.ctl_stream_button),
                R.drawable.an_p_u_ctl_button,
                "ctl_stream_button");
        PlayerViewDrawableUtil.setSeekBarThumb(view.findViewById(R.id.video_progress),
                R.drawable.p_u_knob,
                "video_progress");
    }

    @Override
    protected void onViewCreated() {
        // The base setup runs first; the listener registered below is attached to the view field.
        super.onViewCreated();

        // create and bind all sub utils
        colorUtil = new PlayerViewColorUtil(this);
        // Color util is created first, then the others; each receives this PlayerView and can
        // reach the color, video and transformer utils through the package-private getters.
        audioUtil = new PlayerViewAudioUtil(this);
        videoUtil = new PlayerViewVideoUtil(this);
        entryStatusUtil = new PlayerViewEntryStatusUtil(this);
        castUtil = new PlayerViewCastUtil(this);
        adUtils = new PlayerViewAdUtils(this);

        // capture changes when view is built an a size could be measured for a more accurate start state
        viewOnLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // adjustUI sets viewIsMeasured, so the measuring runs on the first layout change only,
            // once the views have real sizes.
            if (!viewIsMeasured) {
                adjustUI();
            }
            // Later layout changes keep the same transformer instance.
            if (transfomerUtil == null) {
                transfomerUtil = new PlayerViewTransformerUtil(this);
            }
        };
        // The listener is kept in a field so clean can remove it.
        view.addOnLayoutChangeListener(viewOnLayoutChangeListener);
    }

    /**
     * Assigned in onViewCreated; clean removes it from the view and sets it to null.
     */
    private View.OnLayoutChangeListener viewOnLayoutChangeListener;

    @Override
    public int getDefaultBackgroundColor() {
        return Color.TRANSPARENT;
    }

    /**
     * Show a stream in this player view
     *
     * @param stream stream
     */
    void showStream(final Stream stream) {
        // Stored even before the utils exist; onPanelExpanded passes it to the analytics tracking.
        currentStream = stream;

        // cache color for current stream, even if panel is up or down
        if (colorUtil != null)
            colorUtil.showStream(stream);

        // Before onViewCreated or after clean both utils are null, and the stream is only cached.
        if (videoUtil != null)
            videoUtil.showStream(stream);
    }

    /**
     * Show the specified url as current stream poster
     *
     * @param url url
     */
    void showPoster(String url) {
        // Only a StreamPosterView main component shows posters; with another configured main type
        // the url is ignored.
        if (main instanceof StreamPosterView)
            ((StreamPosterView) main).showPoster(url);
    }

    /**
     * handle sliding
     *
     * @param offsetF a value between 0 ( closed ) and 1 ( expanded ) )
     */
    private void onPanelSlide(float offsetF) {
        // Clamps the offset to 0..1, so 1.02 reaches the transformer util as 1 and -0.1 as 0.
        if (offsetF < 0) offsetF = 0;
        if (offsetF > 1) offsetF = 1;

        // send slide to listeners
        if (transfomerUtil != null)
            transfomerUtil.onSlide(offsetF);
    }

    /**
     * Apply changes when panel is closed
     */
    private void onPanelCollapsed() {
        Log.d(TAG, "onPanelCollapsed");

        // Transformer and video utils react first, then opened is cleared and the ads hidden; the
        // closing onSlide(0) gives the transformer the exact closed offset.
        if (transfomerUtil != null)
            transfomerUtil.onPanelClosed();

        if (videoUtil != null)
            videoUtil.onPanelClosed();

        opened = false;

        if (adUtils != null) {
            adUtils.hidePlayerAds();
            adUtils.hideBottomBanner();
        }

        // next mark as slide
        if (transfomerUtil != null)
            transfomerUtil.onSlide(0);
    }

    /**
     * Apply changes when panel is expanded
     */
    private void onPanelExpanded() {
        Log.d(TAG, "onPanelExpanded");
        // Set before any util is notified, so a util that checks isOpened during its callback
        // already sees true.
        opened = true;

        if (transfomerUtil != null)
            transfomerUtil.onPanelOpened();

        if (videoUtil != null)
            videoUtil.onPanelOpened();

        // we put necessary ui switches into the color util
        if (colorUtil != null)
            colorUtil.onPanelOpened();

        // track the player screen view
        AnalyticsManager.getInstance().trackPlayerScreenView(currentStream);

        // Expanding shows only the player ads; collapsing hides both these and the bottom banner.
        if (adUtils != null) {
            adUtils.showPlayerAds();
        }

        // next mark as slide
        if (transfomerUtil != null)
            transfomerUtil.onSlide(1);

    }

    /**
     * @return the color util instance
     */
    PlayerViewColorUtil getColorUtil() {
        return colorUtil;
    }

    @Override
    public void clean() {
        // Removing the listener stops adjustUI and the transformer creation from running after
        // cleanup.
        if (view != null) {
            if (viewOnLayoutChangeListener != null) {
                view.removeOnLayoutChangeListener(viewOnLayoutChangeListener);
                viewOnLayoutChangeListener = null;
            }
        }

        // pause if a video is playing
        if (PlayerManager.getInstance().getLastEvent() != null &&
                Util.isVideo(PlayerManager.getInstance().getLastEvent().getEntry())) {
            // Pauses only when the last player event's entry is a video; audio playback continues
            // after this view is cleaned.
            PlayerManager.getInstance().pause();
        }

        // Utils are cleaned after super.clean; each is then set to null, so later showStream or
        // panel callbacks skip it.
        super.clean();

        // clean utils
        if (entryStatusUtil != null) {
            entryStatusUtil.clean();
            entryStatusUtil = null;
        }
        if (audioUtil != null) {
            audioUtil.clean();
            audioUtil = null;
        }
        if (videoUtil != null) {
            videoUtil.clean();
            videoUtil = null;
        }
        if (transfomerUtil != null) {
            transfomerUtil.clean();
            transfomerUtil = null;
        }
        if (colorUtil != null) {
            colorUtil.clean();
            colorUtil = null;
        }
        if (adUtils != null) {
            adUtils.clean();
            adUtils = null;
        }
        if (castUtil != null) {
            castUtil.clean();
            castUtil = null;
        }
    }

    public boolean isOpened() {
        return opened;
    }

    PlayerViewTransformerUtil getTransformerUtil() {
        return transfomerUtil;
    }

    PlayerViewVideoUtil getVideoUtil() {
        return videoUtil;
    }

    @Override
    public boolean getHideBanner() {
        // The banner is hidden if either "player_hide_banner" or "hide_banner" is true; both
        // default to false.
        return getUIAttributeBooleanValue("player_hide_banner", false) ||
                getUIAttributeBooleanValue("hide_banner", false);
    }

    @Override
    public String getTYPENAME() {
        return TYPENAME;
    }

    Stream getCurrentStream() {
        return currentStream;
    }

    @Override
    public void onPanelSlide(View view, float v) {
        Log.d(TAG, "onPanelSlide " + v);
        // Delegates to the private overload, which clamps the offset before passing it on.
        onPanelSlide(v);
    }

    @Override
    public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState oldState, SlidingUpPanelLayout.PanelState state) {
        Log.d(TAG, "onPanelStateChanged " + state);

        // Only EXPANDED and COLLAPSED trigger work; other panel states such as DRAGGING, ANCHORED
        // or HIDDEN are ignored, and movement is handled through onPanelSlide.
        switch (state) {
            case EXPANDED:
                onPanelExpanded();
                break;
            case COLLAPSED:
                onPanelCollapsed();
                break;
            default:
                break;
        }
    }

    /**
     * Sets widths and heights of controls
     */
    private void adjustUI() {
        View mainContent = view.findViewById(R.id.main_content);
        mainContent.measure(
                View.MeasureSpec.makeMeasureSpec(mainContent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mainContent.getHeight(), View.MeasureSpec.EXACTLY));

        // force marquee to start by making the views selected
        view.findViewById(R.id.channel_name).setSelected(true);
        view.findViewById(R.id.player_station_name).setSelected(true);

        // some adaptations
        int mainHeight = mainContent.getHeight();
        // getHeight is the laid-out height from the layout pass that triggered this call; it
        // becomes the main component's parent height, alongside a height size of 100%.
        main.setParentHeight(mainHeight);
        main.setHeightSize(new Size("100%"));

        // mark view as measured
        viewIsMeasured = true;
    }

}
