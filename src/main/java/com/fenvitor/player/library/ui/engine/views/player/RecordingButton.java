/*
 * The player's recording button. Recording is not part of this build, so the layout keeps it gone;
 * it only takes the fragment manager (kept for the dialogs recording would open) and the text color
 * PlayerViewColorUtil gives it.
 */
package com.fenvitor.player.library.ui.engine.views.player;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;

/**
 * Text button of the player controls, without a recording action.
 */
public class RecordingButton extends AppCompatTextView {

    private FragmentManager fragmentManager;

    public RecordingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
