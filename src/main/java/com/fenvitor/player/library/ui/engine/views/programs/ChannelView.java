/*
 * Renders one channel as a list row. generateView inflates the row layout, wraps it in the nested
 * ViewHolder, applies colours and a flat card style, and binds the channel if one is already set.
 * bind fills in the title, description and icon, adds a stream-count label and, when there is no
 * live stream, a relative date, then inserts bullet separators between the info labels. ViewHolder
 * writes back into the outer view's channel and actionSubscription fields, and clean resets the
 * row and drops the subscription so the row can be reused.
 */
package com.fenvitor.player.library.ui.engine.views.programs;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.billing.PlayBillingManager;
import com.fenvitor.player.library.ui.engine.UIComponent;
import com.fenvitor.player.library.ui.engine.UIObject;
import com.fenvitor.player.library.ui.engine.Util;
import com.fenvitor.player.library.ui.engine.views.GeneralActionBus;
import com.fenvitor.player.library.utils.DateUtil;
import com.fenvitor.playerlibrary.model.Channel;

import rx.Subscription;

public class ChannelView extends UIComponent {
    public static final String TYPENAME = "channel_view";

    private Channel channel;
    /**
     * textColor also serves as the default separator colour and, passed through
     * Util.getColorWithOpacity with 80, as the tint for the stream-type icon.
     */
    private int textColor, backgroundColor, separatorColor, accentColor;
    /**
     * When true, generateView hides the divider; the constructor starts it false.
     */
    private boolean last;
    private int imageCornerRadius;

    private Subscription actionSubscription;
    private ViewHolder viewHolder;

    public ChannelView(AppCompatActivity activity, UIComponent parent,
                       FragmentManager fragmentManager, UIObject params,
                       UIObject privateParams) {
        super(activity, parent, fragmentManager, params, privateParams);
        textColor = activity.getResources().getColor(R.color.an_stream_name_color);
        backgroundColor = activity.getResources().getColor(R.color.an_stream_bg_color);
        last = false;
        accentColor = activity.getResources().getColor(R.color.an_accent_background);
        Resources resources = activity.getResources();
        // The attribute value overrides the corner radius given in the dimension resource.
        imageCornerRadius = getUIAttributeIntValue("image_corner_radius", resources.getDimensionPixelSize(R.dimen.an_programs_image_round_radius));
        // If no separator colour is configured, the divider uses the same colour as the text.
        separatorColor = getColorUIAttribute("separator_color", textColor);
    }

    @Override
    protected View generateView() {
        View channelView = getLayoutInflater().inflate(R.layout.an_channel_view, null);
        viewHolder = new ViewHolder(channelView, this);
        viewHolder.title.setTextColor(textColor);
        viewHolder.cardView.setCardBackgroundColor(backgroundColor);
        viewHolder.divider.setBackgroundColor(separatorColor);
        viewHolder.divider.setVisibility(View.VISIBLE);
        // Zero elevation, zero radius and the zero margins below make the card flat and edge to
        // edge, leaving the divider as the only separation between rows.
        viewHolder.cardView.setCardElevation(0);
        viewHolder.cardView.setRadius(0);
        // The cast requires the card's layout params to be RelativeLayout params, meaning its
        // parent in the layout must be a RelativeLayout; anything else throws ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.cardView.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);

        if (last) {
            viewHolder.divider.setVisibility(View.GONE);
        }

        // channel stays null until setChannel has run, so a freshly generated view is left
        // unbound.
        if (channel != null) {
            viewHolder.bind(channel);
        }
        return channelView;
    }

    @Override
    public View getView() {
        // The view is built on first use; after that, generateView has set viewHolder and the same
        // itemView is returned every time.
        if (viewHolder == null) {
            return generateView();
        } else {
            return viewHolder.itemView;
        }
    }

    @Override
    public String getTYPENAME() {
        return TYPENAME;
    }

    @Override
    public void clean() {
        super.clean();
        // viewHolder is created only in generateView, so clean needs getView or generateView to
        // have run first.
        viewHolder.clean();
    }

    /* ViewHolder for a channel item */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private TextView title;
        private TextView description;
        private ImageView icon;
        private View premiumView;
        private LinearLayout streamInfo;
        private View divider;

        private ChannelView channelView;

        public ViewHolder(View itemView, ChannelView channelView) {
            super(itemView);
            this.channelView = channelView;
            cardView = itemView.findViewById(R.id.card_view);
            icon = itemView.findViewById(R.id.stream_icon);
            title = itemView.findViewById(R.id.stream_title);
            streamInfo = itemView.findViewById(R.id.stream_info);
            divider = itemView.findViewById(R.id.divider);
            description = itemView.findViewById(R.id.description);
            premiumView = itemView.findViewById(R.id.premium_view);
        }

        /**
         * Items that are not a Channel are ignored; removing the old labels first keeps rebinding
         * from stacking them.
         */
        public void bind(Object item) {
            if (item instanceof Channel) {
                streamInfo.removeAllViews();
                setChannel((Channel) item);
                // With no info labels the row is hidden and the title grows to 18sp to fill the
                // space.
                if (streamInfo.getChildCount() == 0) {
                    streamInfo.setVisibility(View.GONE);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                } else if (streamInfo.getChildCount() > 1) {
                    // Trace for labels [count, date]: i = 0 is a TextView, i becomes 1 and a
                    // bullet goes in at 1, giving [count, bullet, date]; the loop step makes i =
                    // 2, which equals the child count minus one, so the loop ends. The child count
                    // is reread on each pass as bullets are added.
                    for (int i = 0; i < streamInfo.getChildCount() - 1; i++) {
                        if (!(streamInfo.getChildAt(i) instanceof TextView)) {
                            continue;
                        }
                        i++;
                        TextView textView = new TextView(channelView.getContext());
                        textView.setText("\u2022");
                        // setTextAppearance runs after this call, so the style's text size
                        // replaces 26sp if the style defines one; the colour is set after the
                        // style and is always applied.
                        textView.setTextSize(26);
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        textView.setTextAppearance(channelView.getContext(), R.style.an_stream_info);
                        textView.setTextColor(channelView.textColor);
                        // The bullet's width of 36 is in raw pixels, not dp.
                        streamInfo.addView(textView, i, new LinearLayout.LayoutParams(36, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                }
            }
        }

        public void setChannel(Channel channel) {
            // The channel is stored on the outer view so a later generateView binds the same
            // channel again.
            channelView.channel = channel;

            title.setText(channel.getName());

            if (!TextUtils.isEmpty(channel.getDescription())) {
                description.setVisibility(View.VISIBLE);
                description.setText(channel.getDescription());
            } else {
                description.setVisibility(View.GONE);
            }

            // Resources.getSystem() gives the system display metrics. The available width is
            // screen width minus the icon, four standard margins and one double margin; with a
            // 1080 px screen, a 150 px icon, 40 px margins and an 80 px double margin it is 1080 -
            // 150 - 160 - 80 = 690 px.
            Resources resources = Resources.getSystem();
            int width = resources.getDisplayMetrics().widthPixels - channelView.getContext().getResources().getDimensionPixelSize(R.dimen.an_channel_icon) -
                    4 * channelView.getContext().getResources().getDimensionPixelSize(R.dimen.an_margin_standard) -
                    channelView.getContext().getResources().getDimensionPixelSize(R.dimen.an_admin_margin_double);
            StaticLayout statLayout = new StaticLayout(title.getText().toString(), title.getPaint(), width,
                    Layout.Alignment.ALIGN_NORMAL, title.getLineSpacingMultiplier(), title.getLineSpacingExtra(), true);
            // If the title wraps at that width, the description is limited to one line; clean
            // restores the limit to two.
            if (statLayout.getLineCount() > 1) {
                description.setMaxLines(1);
            }

            ((RoundedImageView)icon).setCornerRadius(channelView.imageCornerRadius);
            icon.setVisibility(View.VISIBLE);
            // The icon takes the same corner radius as the card image setting before the image
            // logic runs.
            StreamListUtility.setImageLogicWithDefaults(icon, channel, channelView.imageCornerRadius);

            boolean hasLive = Util.channelHasLiveStream(channel);

            TextView streamsCount = new TextView(channelView.getContext());
            streamsCount.setTextAppearance(channelView.getContext(), R.style.an_stream_info);
            streamsCount.setCompoundDrawablePadding(10);
            streamsCount.setTextColor(channelView.textColor);

            streamsCount.setText(Util.getStreamsCountText(channel, hasLive));

            Resources res = channelView.getContext().getResources();
            Drawable icTypeDrawable;
            // Only the first stream decides the type icon; the channel must have at least one
            // stream, or get(0) throws.
            boolean isAudio = Util.isAudio(channel.getStreams().get(0));
            if (isAudio){
                icTypeDrawable = res.getDrawable(R.drawable.an_ic_stream_headphones);
            }
            else{
                icTypeDrawable = res.getDrawable(R.drawable.an_ic_stream_video);
            }
            streamsCount.setCompoundDrawablesWithIntrinsicBounds(icTypeDrawable, null, null, null);

            Drawable[] drawables = streamsCount.getCompoundDrawables();
            // SRC_ATOP keeps each icon's shape and fills it with the semi-transparent text colour.
            int color = Util.getColorWithOpacity(channelView.textColor, 80);
            for (Drawable drawable : drawables) {
                if (drawable != null) {
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            }

            // The tinted drawables are set again; setCompoundDrawables keeps the bounds set by the
            // intrinsic-bounds call above.
            streamsCount.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
            streamInfo.addView(streamsCount);

            // Without a live stream, the first stream's creation time is shown as relative text in
            // the accent colour after the count label.
            if (!hasLive) {
                TextView currentDate = new TextView(channelView.getContext());
                currentDate.setTextAppearance(channelView.getContext(), R.style.an_stream_info_highlight);
                currentDate.setTextColor(channelView.accentColor);
                currentDate.setText(DateUtil.getTimeAgo(channel.getStreams().get(0).getCreationTime()));
                streamInfo.addView(currentDate);
            }

            if (channel.getPremiumContent() && !PlayBillingManager.getInstance().isPremiumUser()) {
                premiumView.setVisibility(View.VISIBLE);

                // The subscription is stored on the outer view so clean can end it. A
                // "purchase_premium" action hides the premium badge, other actions are ignored,
                // and errors are printed.
                channelView.actionSubscription = GeneralActionBus.getInstance().observe().subscribe(action -> {
                    switch (action) {
                        case GeneralActionBus.PURCHASE_PREMIUM:
                            premiumView.setVisibility(View.GONE);
                            break;

                        default:
                            break;
                    }
                }, Throwable::printStackTrace);

            }
        }

        /**
         * Restores the defaults that bind may change: a visible info row, a two-line description
         * limit and a hidden premium badge.
         */
        public void clean() {
            streamInfo.removeAllViews();
            streamInfo.setVisibility(View.VISIBLE);
            description.setText(null);
            description.setMaxLines(2);
            title.setText(null);
            premiumView.setVisibility(View.GONE);

            // Unsubscribing keeps a reused row from reacting to premium actions meant for the
            // channel it showed before.
            if (channelView.actionSubscription != null) {
                channelView.actionSubscription.unsubscribe();
                channelView.actionSubscription = null;
            }

            // Drops any click listener attached to the row so it does not carry over when the row
            // is reused.
            itemView.setOnClickListener(null);
        }
    }
}
