/*
 * Static helpers shared by the stream and channel rows: loading a row image with its fallbacks
 * (stream image, channel image, station logo, launcher icon) and telling whether a stream may be
 * downloaded.
 */
package com.fenvitor.player.library.ui.engine.views.programs;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.fenvitor.player.library.billing.PlayBillingManager;
import com.fenvitor.player.library.managers.GlideManager;
import com.fenvitor.player.library.managers.application.ApplicationManager;
import com.fenvitor.player.library.managers.station.StationManager;
import com.fenvitor.player.library.ui.engine.Util;
import com.fenvitor.playerlibrary.model.Channel;
import com.fenvitor.playerlibrary.model.Station;
import com.fenvitor.playerlibrary.model.Stream;

public class StreamListUtility {

    /**
     * Loads the image of a Stream or a Channel into imageView. The first non-empty address of
     * stream image, channel image and station logo is used; the launcher icon is the placeholder,
     * the error image and the image when there is no address at all. A RoundedImageView gets the
     * radius itself, any other ImageView gets rounded corners through Glide.
     */
    public static void setImageLogicWithDefaults(ImageView imageView, Object streamOrChannel, int cornerRadius) {
        if (imageView == null) {
            return;
        }
        Drawable launcherIcon = GlideManager.getLauncherIcon();

        String url = null;
        if (streamOrChannel instanceof Stream) {
            Stream stream = (Stream) streamOrChannel;
            url = firstNonEmpty(stream.getImage(),
                    stream.getChannel() != null ? stream.getChannel().getImage() : null);
        } else if (streamOrChannel instanceof Channel) {
            url = firstNonEmpty(((Channel) streamOrChannel).getImage(), null);
        }
        if (url == null) {
            url = firstNonEmpty(getStationLogo(), null);
        }

        if (url == null) {
            imageView.setImageDrawable(launcherIcon);
            return;
        }

        if (imageView instanceof RoundedImageView) {
            ((RoundedImageView) imageView).setCornerRadius(cornerRadius);
        }

        RequestBuilder<Drawable> request = GlideManager.getGlide(imageView.getContext(), url, launcherIcon)
                .error(launcherIcon);
        if (cornerRadius > 0 && !(imageView instanceof RoundedImageView)) {
            request = request.transform(new RoundedCorners(cornerRadius));
        }
        request.into(imageView);
    }

    /**
     * Live streams and personal recordings cannot be downloaded, and neither can streams of a
     * premium channel while the user is not premium.
     */
    public static boolean isDownloadRestrictedForStream(Stream stream) {
        if (stream.getLive() || Util.isPersonalRecording(stream)) {
            return true;
        }
        Channel channel = stream.getChannel();
        return channel != null && channel.getPremiumContent()
                && !PlayBillingManager.getInstance().isPremiumUser();
    }

    private static String getStationLogo() {
        try {
            Station station = StationManager.getInstance().getStation(ApplicationManager.getLastStationId());
            if (station != null && station.getImages() != null) {
                return station.getImages().getLogo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String firstNonEmpty(String first, String second) {
        if (!TextUtils.isEmpty(first)) {
            return first;
        }
        return TextUtils.isEmpty(second) ? null : second;
    }
}
