/*
 * Loads drawables by resource id for views without letting a failure escape. A null host is
 * ignored. Any Throwable from the lookup is logged with a caller label and the resource id, and
 * the view is left with no drawable or the caller gets null.
 */
package com.fenvitor.player.library.ui.engine.views.player;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

/**
 * Centralises defensive drawable resolution: failures are logged and fall back to no drawable.
 */
final class PlayerViewDrawableUtil {

    private static final String TAG = PlayerViewDrawableUtil.class.getSimpleName();

    private PlayerViewDrawableUtil() {
        // utility class
    }

    /**
     * On failure the image is set to null, so the view shows nothing rather than the drawable it
     * had before.
     */
    static void setImageResource(@Nullable ImageView view, int drawableRes, @NonNull String label) {
        if (view == null) {
            return;
        }
        try {
            view.setImageDrawable(AppCompatResources.getDrawable(view.getContext(), drawableRes));
        } catch (Throwable throwable) {
            Log.e(TAG, "Failed to load drawable for " + label + " (" + drawableRes + ")", throwable);
            view.setImageDrawable(null);
        }
    }

    /**
     * Same pattern for a seek bar thumb: a missing seek bar is ignored, and a failed load leaves
     * no thumb.
     */
    static void setSeekBarThumb(@Nullable SeekBar seekBar, int drawableRes, @NonNull String label) {
        if (seekBar == null) {
            return;
        }
        try {
            seekBar.setThumb(AppCompatResources.getDrawable(seekBar.getContext(), drawableRes));
        } catch (Throwable throwable) {
            Log.e(TAG, "Failed to load thumb for " + label + " (" + drawableRes + ")", throwable);
            seekBar.setThumb(null);
        }
    }

    /**
     * Returns null for a null host or a failed lookup, so callers must null-check the result as
     * setUiColor does.
     */
    @Nullable
    static Drawable getDrawable(@Nullable View host, int drawableRes, @NonNull String label) {
        if (host == null) {
            return null;
        }
        try {
            return AppCompatResources.getDrawable(host.getContext(), drawableRes);
        } catch (Throwable throwable) {
            Log.e(TAG, "Failed to resolve drawable for " + label + " (" + drawableRes + ")", throwable);
            return null;
        }
    }
}
