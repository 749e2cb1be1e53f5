/*
 * Starts the app and checks the home screen's texts, their order, and that the mini player's play
 * button is present.
 */
package com.fenvitor.player.radioespn980;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fenvitor.player.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheStationHome() {
        MainActivity activity = TestApp.start().get();
        View root = activity.findViewById(android.R.id.content);
        List<String> texts = TestApp.texts(root);
        int channels = texts.indexOf("Channels");
        // indexOf gives -1 for a missing text, so this chain also requires all three entries to be
        // present, in the order Channels, Favorites, Website; the full text list is the failure
        // message.
        assertTrue(texts.toString(), channels >= 0 && channels < texts.indexOf("Favorites")
                && texts.indexOf("Favorites") < texts.indexOf("Website"));
        assertTrue(texts.contains("Radio 980 Live"));
        assertTrue(texts.contains("Shows"));
        assertNotNull(root.findViewById(R.id.mini_button_play));
    }
}
