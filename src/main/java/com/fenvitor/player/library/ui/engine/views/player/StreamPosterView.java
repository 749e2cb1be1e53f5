/*
 * The default main component of the player view: one ImageView showing the current stream's
 * poster. It keeps the image's proportions inside the height PlayerView gives it. showPoster
 * loads a URL, or a resource id as a string, with the launcher icon as placeholder.
 */
package com.fenvitor.player.library.ui.engine.views.player;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenvitor.player.library.managers.GlideManager;
import com.fenvitor.player.library.ui.engine.UIComponent;
import com.fenvitor.player.library.ui.engine.UIObject;

/**
 * Poster image of the current stream.
 */
public class StreamPosterView extends UIComponent {

    public static final String TYPENAME = "stream_poster_view";

    public StreamPosterView(AppCompatActivity context, UIComponent parent, FragmentManager fragmentManager, UIObject params, UIObject privateParams) {
        super(context, parent, fragmentManager, params, privateParams);
    }

    @Override
    protected View generateView() {
        ImageView imageView = new ImageView(getContext());
        // width follows the height with the image's aspect ratio
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }

    void showPoster(String url) {
        GlideManager.getGlide(getContext(), url, GlideManager.getLauncherIcon()).into((ImageView) getView());
    }

    @Override
    public String getTYPENAME() {
        return TYPENAME;
    }
}
