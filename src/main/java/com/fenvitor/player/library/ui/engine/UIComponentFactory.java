/* Builds the UI component registered under a type name. */
package com.fenvitor.player.library.ui.engine;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenvitor.player.library.ui.engine.views.favorites.FavoritesListView;
import com.fenvitor.player.library.ui.engine.views.news.NewsList;
import com.fenvitor.player.library.ui.engine.views.player.PlayerView;
import com.fenvitor.player.library.ui.engine.views.player.StreamPosterView;
import com.fenvitor.player.library.ui.engine.views.popup.AnnouncementView;
import com.fenvitor.player.library.ui.engine.views.programs.ChannelListView;
import com.fenvitor.player.library.ui.engine.views.programs.ChannelView;
import com.fenvitor.player.library.ui.engine.views.programs.StreamView;
import com.fenvitor.player.library.ui.engine.views.reporter.ReporterView;
import com.fenvitor.player.library.ui.engine.views.station.MasterDetailViewGroup;
import com.fenvitor.player.library.ui.engine.views.utils.WebView;

/**
 * Maps a typename string to a new component instance; each call builds a fresh object, and nothing
 * is cached or reused.
 */
public class UIComponentFactory {

    /**
     * The signature takes params and privateParams before activity, but every constructor below
     * takes them last, after activity, parent and fragmentManager.
     */
    public static UIComponent getUIComponent(String type, UIObject params, UIObject privateParams,
                                             AppCompatActivity activity, UIComponent parent,
                                             FragmentManager fragmentManager) {
        // A switch on a String compares with equals, so matching is case-sensitive, and a null
        // type throws NullPointerException before any case is tried. Case labels must be distinct
        // constants, so two components declaring the same TYPENAME would not compile.
        switch (type) {
            case PlayerView.TYPENAME: return new PlayerView(activity, parent, fragmentManager, params, privateParams);
            case StreamPosterView.TYPENAME: return new StreamPosterView(activity, parent, fragmentManager, params, privateParams);
            case StreamView.TYPENAME: return new StreamView(activity, parent, fragmentManager, params, privateParams);
            case ChannelView.TYPENAME: return new ChannelView(activity, parent, fragmentManager, params, privateParams);
            case FavoritesListView.TYPENAME: return new FavoritesListView(activity, parent, fragmentManager, params, privateParams);
            case AnnouncementView.TYPENAME: return new AnnouncementView(activity, parent, fragmentManager, params, privateParams);
            case WebView.TYPENAME: return new WebView(activity, parent, fragmentManager, params, privateParams);
            case NewsList.TYPENAME: return new NewsList(activity, parent, fragmentManager, params, privateParams);
            case ReporterView.TYPENAME: return new ReporterView(activity, parent, fragmentManager, params, privateParams);
            case MasterDetailViewGroup.TYPENAME: return new MasterDetailViewGroup(activity, parent, fragmentManager, params, privateParams);
            case ChannelListView.TYPENAME: return new ChannelListView(activity, parent, fragmentManager, params, privateParams);
            // Any typename without a case here fails at once, so a new component type needs its
            // own case line before it can be built.
            default: throw new IllegalArgumentException("Unknown UI component type: " + type);
        }
    }
}
