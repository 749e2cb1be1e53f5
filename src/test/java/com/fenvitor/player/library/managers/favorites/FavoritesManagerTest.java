/*
 * Tests the favorites manager's storage, its per-station scope, its size limit and the favorites
 * playback queue. Before each test the station data and strings are loaded, the channels of
 * station radio980 are kept for queue lookups, and the preferences are seeded with two keys of the
 * form station::streamId so that init reads a known list. init re-reads that seeded list and
 * clearFavoritesPlayback clears any queue, so each test starts from the same state.
 */
package com.fenvitor.player.library.managers.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenvitor.player.library.managers.StringsManager;
import com.fenvitor.player.library.managers.station.StationManager;
import com.fenvitor.playerlibrary.model.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final FavoritesManager favorites = FavoritesManager.getInstance();
    private List<Channel> channels;

    @Before
    public void init() throws Exception {
        StationManager.getInstance().init(context);
        StringsManager.getInstance().init(context);
        channels = StationManager.getInstance().getStation("radio980").getChannels();
        // Only the radio980::show-2 key belongs to this station; other::show-1 belongs to another
        // station, which the first test relies on.
        context.getSharedPreferences("an_favorites_prefs", Context.MODE_PRIVATE).edit()
                .putString("favorite_stream_ids", "[\"other::show-1\",\"radio980::show-2\"]").commit();
        // init must come after the seeding, since it reads the stored ids; commit, unlike apply,
        // has written them before it returns.
        favorites.init(context);
        favorites.clearFavoritesPlayback();
    }

    @Test
    public void favoritesAreScopedToTheStationAndKeptAcrossRestarts() {
        // show-1 is stored, but under the other station, so it is not a favorite here.
        assertTrue(favorites.isFavorite("show-2"));
        assertFalse(favorites.isFavorite("show-1"));
        favorites.addFavorite("show-1", "shows");
        favorites.addFavorite("show-3");
        // Calling init again re-reads storage as after an app restart; the order kept is the
        // seeded id first, then the added ones in the order they were added.
        favorites.init(context);
        assertEquals(Arrays.asList("show-2", "show-1", "show-3"), favorites.getFavoriteStreamIds());
        assertEquals("shows", favorites.getChannelIdForFavorite("show-1"));
        // show-3 was added without a channel, so no channel id is stored for it.
        assertNull(favorites.getChannelIdForFavorite("show-3"));
    }

    @Test
    public void toggleAddsAndRemovesWithAndWithoutAChannel() {
        favorites.toggleFavorite("show-3", "shows");
        assertTrue(favorites.isFavorite("show-3"));
        favorites.toggleFavorite("show-3");
        assertFalse(favorites.isFavorite("show-3"));
        // show-2 is already a favorite, so toggling removes it even though a channel is passed.
        favorites.toggleFavorite("show-2", "shows");
        assertFalse(favorites.isFavorite("show-2"));
    }

    @Test
    public void theHundredAndFirstFavoriteIsRefusedWithAToast() {
        // The loop tests the count, not i, so it adds just enough ids to reach 100 whatever the
        // seeded list holds.
        for (int i = 0; favorites.getFavoritesCount() < 100; i++) {
            favorites.addFavorite("s" + i);
        }
        favorites.addFavorite("one-too-many");
        // Idles the main looper so that any toast posted there is shown before ShadowToast is
        // read.
        ShadowLooper.idleMainLooper();
        assertFalse(favorites.isFavorite("one-too-many"));
        assertEquals("You can keep up to 100 favorites", ShadowToast.getTextOfLatestToast());
        // Every placeholder form in the pattern (%@, %1$d, %1$s and %d) is replaced by the limit
        // 100, and a null pattern gives an empty string.
        assertEquals("100 of 100, 100 or 100", FavoritesManager.formatFavoriteLimitReachedMessage("%@ of %1$d, %1$s or %d", 100));
        assertEquals("", FavoritesManager.formatFavoriteLimitReachedMessage(null, 100));
    }

    @Test
    public void theQueueGoesOnToTheNextFavoriteAndEnds() {
        // Start index 2 is past the end of a two-item list, so no favorites playback starts.
        favorites.startFavoritesPlayback(Arrays.asList("show-1", "show-3"), 2);
        assertFalse(favorites.isPlayingFromFavorites());
        // With three items the queue accepts index 2, and show-3 then reports that it is at the
        // queue end.
        favorites.startFavoritesPlayback(Arrays.asList("show-1", "", "show-3"), 2);
        assertTrue(favorites.isCurrentFavoritesStreamAtQueueEnd("show-3"));

        favorites.startFavoritesPlayback(Arrays.asList("show-1", "show-3"), 0);
        // The stream after show-1 is looked up in the given channels and comes back as show-3,
        // which is also the last item.
        assertEquals("show-3", favorites.getNextFavoritesStream("show-1", channels).getId());
        assertTrue(favorites.isCurrentFavoritesStreamAtQueueEnd("show-3"));
        // Asking past the last item gives null and ends favorites playback.
        assertNull(favorites.getNextFavoritesStream("show-3", channels));
        assertFalse(favorites.isPlayingFromFavorites());

        favorites.startFavoritesPlayback(Arrays.asList("show-1", "show-3"), 0);
        // show-2 is not in the queue, so there is no next stream and favorites playback stops.
        assertNull(favorites.getNextFavoritesStream("show-2", channels));
        assertFalse(favorites.isPlayingFromFavorites());
    }
}
