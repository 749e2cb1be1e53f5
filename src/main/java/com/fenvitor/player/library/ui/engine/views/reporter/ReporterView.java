/*
 * Reporter screen: a message field and a Send button. Sending a non-empty message opens an email
 * app through an ACTION_SENDTO mailto: intent carrying the message as text and the station name as
 * subject; an empty message only shows a short Toast.
 */
package com.fenvitor.player.library.ui.engine.views.reporter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.managers.StringsManager;
import com.fenvitor.player.library.ui.engine.UIComponent;
import com.fenvitor.player.library.ui.engine.UIObject;
import com.fenvitor.playerlibrary.model.Station;

/**
 * Builds its layout in code instead of inflating a resource, and the click listener captures this
 * view's own message field, so each generated view sends the text of its own field.
 */
public class ReporterView extends UIComponent {
    public static final String TYPENAME = "reporter_view";

    public ReporterView(AppCompatActivity activity, UIComponent parent, FragmentManager fragmentManager,
            UIObject params, UIObject privateParams) {
        super(activity, parent, fragmentManager, params, privateParams);
    }

    public static UIObject createUIObject(UIComponent parent) {
        return new UIObject(TYPENAME, parent);
    }

    @Override
    protected View generateView() {
        // 16 dp converted to pixels for the current screen; the cast truncates, e.g. 16 × 2.625 =
        // 42 px. The same value pads the layout and spaces the button from the field.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getContext().getResources().getDisplayMetrics());
        StringsManager strings = StringsManager.getInstance();

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Final so the anonymous click listener below can read the field when the button is
        // pressed.
        final EditText message = new EditText(getContext());
        message.setHint(strings.getString(R.string.an_reporter_hint));
        message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        message.setMinLines(4);
        message.setGravity(Gravity.TOP | Gravity.START);
        // The "text_color" UI attribute, with Color.BLACK passed as the fallback.
        message.setTextColor(getColorUIAttribute("text_color", Color.BLACK));
        layout.addView(message, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button send = new Button(getContext());
        send.setText(strings.getString(R.string.an_reporter_send));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so a message of only spaces or line breaks counts as empty in
                // send and shows the Toast.
                send(message.getText().toString().trim());
            }
        });
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Puts the button at the end edge of the vertical layout rather than stretching it.
        sendParams.gravity = Gravity.END;
        sendParams.topMargin = padding;
        layout.addView(send, sendParams);

        return layout;
    }

    private void send(String message) {
        if (message.isEmpty()) {
            Toast.makeText(getContext(), StringsManager.getInstance().getString(
                    R.string.an_reporter_empty_message), Toast.LENGTH_SHORT).show();
            return;
        }
        // A mailto: URI with no address leaves the recipient to the user, and ACTION_SENDTO with
        // mailto: offers only apps that handle that scheme.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        Station station = getStation();
        // No subject extra is added when there is no station or it has no name.
        if (station != null && station.getName() != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, station.getName());
        }
        try {
            // The chooser is titled with getTitle(); if no activity can take the intent, the
            // ActivityNotFoundException is caught and a Toast is shown instead of crashing.
            getContext().startActivity(Intent.createChooser(intent, getTitle()));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), StringsManager.getInstance().getString(
                    R.string.an_reporter_no_app), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public String getTitle() {
        // A configured title wins; a null or empty one falls back to the reporter title string.
        String title = super.getTitle();
        if (title == null || title.isEmpty()) {
            return StringsManager.getInstance().getString(R.string.an_reporter_title);
        }
        return title;
    }

    @Override
    public String getTYPENAME() {
        return TYPENAME;
    }
}
