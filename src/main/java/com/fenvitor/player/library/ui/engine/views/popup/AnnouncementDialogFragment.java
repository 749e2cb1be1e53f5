/*
 * Shows an announcement dialog with a title, a message, an optional image and one button. Callers
 * build it through newInstance, which packs the four strings into the fragment arguments so they
 * survive fragment recreation; onCreateView reads them back to fill the inflated layout.
 * onCreateDialog removes the title bar, and onStart sizes the window to 90% of the screen width
 * with a transparent background. onDismiss runs the optional callback set through
 * setOnDismissListener after the base class has handled the dismissal.
 */
package com.fenvitor.player.library.ui.engine.views.popup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenvitor.player.library.GlideApp;
import com.fenvitor.player.library.R;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class AnnouncementDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_IMAGE_URL = "image_url";
    private static final String ARG_BUTTON_TEXT = "button_text";

    /**
     * The callback lives only in this field and not in the arguments, so an instance recreated by
     * the system starts with it null and its dismissal runs nothing.
     */
    private Runnable onDismissListener;

    public static AnnouncementDialogFragment newInstance(String title, String message,
            String imageUrl, String buttonText) {
        AnnouncementDialogFragment fragment = new AnnouncementDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_IMAGE_URL, imageUrl);
        args.putString(ARG_BUTTON_TEXT, buttonText);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDismissListener(Runnable listener) {
        this.onDismissListener = listener;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is set, which is why it is done here
        // on the freshly created dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            final Dialog dialog = getDialog();

            if (dialog != null && dialog.getWindow() != null) {
                // For example, a 1080-pixel-wide display gives (int)(1080 * 0.9) = 972 pixels; the
                // cast truncates toward zero.
                int width = (int) (getResources().getDisplayMetrics().widthPixels *
                        0.9);
                dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A transparent window background leaves only the inflated layout's own drawing
                // visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.an_announcement_dialog, container, false);

        Bundle args = getArguments();
        // Without arguments there is nothing to show, so the fragment dismisses itself but still
        // returns the unfilled view.
        if (args == null) {
            dismiss();
            return view;
        }

        // Title, message and button text default to empty strings; the image URL has no default
        // and may be null, which TextUtils.isEmpty below treats as empty.
        String title = args.getString(ARG_TITLE, "");
        String message = args.getString(ARG_MESSAGE, "");
        String imageUrl = args.getString(ARG_IMAGE_URL);
        String buttonText = args.getString(ARG_BUTTON_TEXT, "");

        TextView titleView = view.findViewById(R.id.an_announcement_title);
        titleView.setText(title);

        TextView messageView = view.findViewById(R.id.an_announcement_message);
        messageView.setText(message);

        ImageView imageView = view.findViewById(R.id.an_announcement_image);
        // With a null or empty URL the image view keeps whatever visibility the layout gives it.
        if (!TextUtils.isEmpty(imageUrl)) {
            imageView.setVisibility(View.VISIBLE);
            GlideApp.with(imageView)
                    .load(imageUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                Target<Drawable> target, boolean isFirstResource) {
                            // A failed load hides the image slot so no empty space is left;
                            // returning false lets Glide still run its normal failure handling on
                            // the target.
                            imageView.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                Target<Drawable> target, DataSource dataSource,
                                boolean isFirstResource) {
                            // Returning false lets Glide put the drawable into the view itself.
                            return false;
                        }
                    }).into(imageView);
        }

        Button button = view.findViewById(R.id.an_announcement_button);
        button.setText(buttonText);
        // The button only dismisses; the callback runs through onDismiss.
        button.setOnClickListener(v -> dismiss());

        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // onDismiss runs for every dismissal that reaches this fragment, not only for the button,
        // so the callback is tied to dismissal in general.
        if (onDismissListener != null) {
            onDismissListener.run();
        }
    }
}
