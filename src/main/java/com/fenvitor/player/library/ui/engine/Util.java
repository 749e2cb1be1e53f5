/* Color, stream-kind, status bar, dialog and URL helpers of the UI engine. */
package com.fenvitor.player.library.ui.engine;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.fenvitor.playerlibrary.model.Channel;
import com.fenvitor.playerlibrary.model.Stream;

public class Util {

    /** The color with its alpha set to opacity percent (0..100). */
    public static int getColorWithOpacity(int color, int opacity) {
        // The opacity is scaled to 0..255 and rounded: 50 gives round(127.5) = 128, and 100 gives
        // 255.
        return Color.argb(Math.round(opacity * 2.55f), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Inverts each color channel and keeps alpha, so opaque red (255,0,0) becomes opaque cyan
     * (0,255,255).
     */
    public static int getNegativeColor(int color) {
        return Color.argb(Color.alpha(color), 255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color));
    }

    public static boolean isVideo(Stream stream) {
        return stream != null && "video".equals(stream.getType());
    }

    /**
     * True for anything that is not a video, including a null stream and a personal recording.
     */
    public static boolean isAudio(Stream stream) {
        return !isVideo(stream);
    }

    public static boolean isPersonalRecording(Stream stream) {
        return stream != null && "personal_recording".equals(stream.getType());
    }

    /**
     * An empty stream list gives false; the loop stops at the first live stream.
     */
    public static boolean channelHasLiveStream(Channel channel) {
        for (Stream stream : channel.getStreams()) {
            if (stream.getLive()) {
                return true;
            }
        }
        return false;
    }

    public static String getStreamsCountText(Channel channel, boolean live) {
        int count = channel.getStreams().size();
        // With live set, the count is not shown; otherwise 1 gives "1 episode", and 0 or 3 give "0
        // episodes" or "3 episodes".
        return live ? "LIVE" : count + (count == 1 ? " episode" : " episodes");
    }

    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    public static void showDialog(FragmentManager fragmentManager, DialogFragment dialog, String tag) {
        dialog.show(fragmentManager, tag);
    }

    /** Encodes the characters a URL may not hold (spaces and the like), keeping its structure. */
    public static String getEncodedUrl(String url) {
        // Characters in the allowed set are left alone, including %, so existing escapes stay as
        // they are; a space becomes %20.
        return Uri.encode(url, ":/?&=#%@+,;~!$'()*[]");
    }
}
