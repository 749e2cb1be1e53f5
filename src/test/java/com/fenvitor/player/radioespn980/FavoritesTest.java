/*
 * Stars two streams in the Shows channel and checks that the favorites screen lists them. It then
 * plays them through as a queue and unstars both until the empty state shows.
 */
package com.fenvitor.player.radioespn980;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.managers.favorites.FavoritesManager;
import com.fenvitor.player.library.managers.media.PlayerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void starredStreamsAreListedOnTheFavoritesScreenAndPlayInTurn() {
        ActivityController<MainActivity> app = TestApp.start();
        MainActivity activity = app.get();
        TestApp.tap(activity, "Shows");
        // Stars the third row and then the first; the favorites list below shows them in the order
        // they were starred.
        TestApp.click(TestApp.find(activity, "favorite_btn", 3));
        TestApp.click(TestApp.find(activity, "favorite_btn", 1));
        TestApp.tap(activity, "Favorites");
        TestApp.settle(activity);
        ViewGroup favoritesList = activity.findViewById(R.id.favorites_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < favoritesList.getChildCount(); i++) {
            titles.add(((TextView) favoritesList.getChildAt(i).findViewById(R.id.stream_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Night Music", "Morning Show"), titles);

        TestApp.tap(activity, "Night Music");
        TestApp.settle(activity);
        assertTrue(FavoritesManager.getInstance().isPlayingFromFavorites());
        // Moves the clock on 121 seconds, after which the player has gone on to show-1, the next
        // favorite.
        TestApp.wait(activity, 121000);
        assertEquals("show-1", PlayerManager.getInstance().getLastEvent().getEntry().getId());
        TestApp.wait(activity, 121000);
        // After another 121 seconds the queue has run out and favorites playback is over.
        assertEquals(false, FavoritesManager.getInstance().isPlayingFromFavorites());

        // Both clicks hit the first star on the favorites screen, and after them the empty state
        // shows.
        TestApp.click(TestApp.find(activity, "favorite_btn", 1));
        TestApp.click(TestApp.find(activity, "favorite_btn", 1));
        TestApp.settle(activity);
        assertTrue(activity.findViewById(R.id.empty_state).isShown());
        app.pause().stop().destroy();
    }
}
