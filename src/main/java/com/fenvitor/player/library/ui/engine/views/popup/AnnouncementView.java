/*
 * Reads the announcement parameters from UI attributes in the constructor and posts
 * showPopupIfNeeded to the decor view's message queue. That method checks the required fields and
 * a per-id flag in private SharedPreferences, then shows an AnnouncementDialogFragment whose
 * dismiss callback writes the flag. The component's own view is an empty View set to GONE, so it
 * takes no layout space.
 */
package com.fenvitor.player.library.ui.engine.views.popup;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.managers.StringsManager;
import com.fenvitor.player.library.ui.engine.UIComponent;
import com.fenvitor.player.library.ui.engine.UIObject;
import com.fenvitor.player.library.ui.engine.Util;

/**
 * Invisible UI component that displays a one-time announcement popup dialog.
 * The popup is shown once the activity's decor view processes the posted task.
 * It is only shown once per announcement ID, persisted via SharedPreferences.
 */
public class AnnouncementView extends UIComponent {
    public static final String TYPENAME = "announcement_popup";

    private static final String PREFS_NAME = "an_announcement_prefs";
    /**
     * The flag key is this prefix plus the announcement id; for example, id "spring" gives
     * "an_popup_shown_spring", so a new id shows the popup again.
     */
    private static final String PREFS_KEY_PREFIX = "an_popup_shown_";

    // Parameters read from UI attributes
    private final String announcementId;
    private final String title;
    private final String message;
    private final String imageUrl;
    private final String buttonText;

    public AnnouncementView(AppCompatActivity activity, UIComponent parent,
            FragmentManager fragmentManager, UIObject params, UIObject privateParams) {
        super(activity, parent, fragmentManager, params, privateParams);

        // Id, title and message default to empty, which showPopupIfNeeded treats as missing; image
        // URL and button text use the single-argument overload and are checked with
        // TextUtils.isEmpty later.
        announcementId = getUIAttributeStringValue("announcement_id", "");
        title = getUIAttributeStringValue("title", "");
        message = getUIAttributeStringValue("message_text", "");
        imageUrl = getUIAttributeStringValue("icon_image_url");
        buttonText = getUIAttributeStringValue("button_text");

        // Posting defers the check until the queued task runs, so the dialog is not shown during
        // construction; any exception here is printed and the popup is skipped.
        try {
            log("params read: announcement_id=" + announcementId +
                    " title=" + title + " imageUrl=" + imageUrl);

            // Show the popup after the activity's root view has been laid out
            activity.getWindow().getDecorView().post(() -> showPopupIfNeeded());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public View getView() {
        log("getView called");
        // Adds logging around the base lookup and changes nothing else.
        View view = super.getView();
        log("getView result=" + (view != null ? "non-null" : "null"));
        return view;
    }

    @Override
    protected View generateView() {
        log("generateView called");
        // Return an invisible view — this component has no visual representation
        View view = new View(getContext());
        view.setVisibility(View.GONE);
        return view;
    }

    private void showPopupIfNeeded() {
        try {
            log("showPopupIfNeeded: announcementId=" + announcementId +
                    " title=" + title + " message=" + message);

            // All three values must be non-empty; image and button text are optional.
            if (TextUtils.isEmpty(announcementId) || TextUtils.isEmpty(title)
                    || TextUtils.isEmpty(message)) {
                log("showPopupIfNeeded: missing required params, skipping");
                return;
            }

            // Check if already shown for this announcement ID
            SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            String key = PREFS_KEY_PREFIX + announcementId;
            // The flag is written only on dismissal, so a dialog that is shown but never
            // dismissed, for example because the process ends first, appears again on a later run.
            if (prefs.getBoolean(key, false)) {
                log("showPopupIfNeeded: already shown for id=" + announcementId
                        + ", skipping");
                return;
            }

            // Resolve button text
            String resolvedButtonText = TextUtils.isEmpty(buttonText)
                    ? StringsManager.getInstance().getString(R.string.an_ok) : buttonText;

            log("showPopupIfNeeded: showing dialog for id=" + announcementId);

            // The dialog receives the resolved button text, so its button label is never empty
            // even when the attribute was.
            AnnouncementDialogFragment dialog = AnnouncementDialogFragment.newInstance(
                    title, message, imageUrl, resolvedButtonText);

            // Mark as shown once the dialog is dismissed
            dialog.setOnDismissListener(() -> {
                log("showPopupIfNeeded: dialog dismissed, marking as shown for id="
                        + announcementId);
                // apply() writes to disk asynchronously, but later reads of the same preferences
                // see the new value at once.
                prefs.edit().putBoolean(key, true).apply();
            });

            FragmentManager fragmentManager = getFragmentManager();
            // With no usable FragmentManager the popup is dropped and only logged; nothing is
            // retried in this instance, and because no flag is written it can show on a later run.
            if (fragmentManager != null && !fragmentManager.isDestroyed()) {
                Util.showDialog(fragmentManager, dialog, "announcement_popup");
            } else {
                log("showPopupIfNeeded: FragmentManager unavailable (null="
                        + (fragmentManager == null) + ")");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public String getTYPENAME() {
        return TYPENAME;
    }
}
