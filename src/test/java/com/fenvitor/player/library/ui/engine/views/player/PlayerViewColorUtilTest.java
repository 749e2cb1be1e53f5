/*
 * Taps through the home screen and the Shows channel, and after each tap checks which image the
 * player's color util has taken as its source. The player view is reached by reflection through
 * the activity's root component. The private source field of its color util is compared with the
 * image URL on the local server.
 */
package com.fenvitor.player.library.ui.engine.views.player;

import static org.junit.Assert.assertEquals;

import com.fenvitor.player.radioespn980.MainActivity;
import com.fenvitor.player.radioespn980.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewColorUtilTest {

    @Test
    public void theArtworkIsTheProgramsThenTheStreamsThenTheChannelsThenTheStationLogo() {
        MainActivity activity = TestApp.start().get();
        PlayerView player = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "root"), "player");
        // Rows are tapped in order; the Shows row only opens the channel that holds the next two
        // rows, so it has no image to check.
        String[][] rows = {{"Radio 980 Live", "program.png"}, {"Studio Session", "logo.png"},
                {"Shows", null}, {"Morning Show", "morning.png"}, {"Sports Talk", "shows.png"}};
        for (String[] row : rows) {
            TestApp.tap(activity, row[0]);
            TestApp.settle(activity);
            if (row[1] != null) {
                // The row's title is the assertion message, naming the tap whose image did not
                // match.
                assertEquals(row[0], "http://localhost:8000/" + row[1], ReflectionHelpers.getField(player.getColorUtil(), "source"));
            }
        }
    }
}
