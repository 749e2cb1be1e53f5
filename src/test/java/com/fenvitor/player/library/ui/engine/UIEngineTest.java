/*
 * Tests the UI engine: how a component reads its attributes, which type names the factory builds,
 * and the helper math in Util. Components are built through UIComponentFactory against a real
 * MainActivity set up by Robolectric, using its fragment manager. The first test builds a parent
 * and a child so that a lookup can fall back from the child's own UIObject to its parent's, and
 * then to the default passed in.
 */
package com.fenvitor.player.library.ui.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvitor.player.radioespn980.MainActivity;
import com.fenvitor.playerlibrary.model.Channel;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIEngineTest {

    /**
     * setup runs the activity through create, start and resume, so the factory gets a live
     * activity and fragment manager.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private UIComponent build(String type, UIObject params, UIComponent parent) {
        return UIComponentFactory.getUIComponent(type, params, null, activity, parent, activity.getSupportFragmentManager());
    }

    @Test
    public void attributesComeFromOwnParamsThenParentsThenTheDefault() {
        UIObject parentParams = new UIObject(null, null);
        parentParams.setAttribute("title", "Parent");
        parentParams.setAttribute("image_corner_radius", 5);
        parentParams.setAttribute("text_color", "#FF0000");
        // The flag is stored as the string "true", and the boolean reader below still reads it as
        // true.
        parentParams.setAttribute("smart_colors", "true");
        UIObject childParams = new UIObject(null, null);
        childParams.setAttribute("title", "Child");
        UIComponent parent = build("channel_list", parentParams, null);
        UIComponent child = build("stream_poster_view", childParams, parent);

        // The child's own title wins over the parent's.
        assertEquals("Child", child.getUIAttributeStringValue("title"));
        // The child has no radius, so the parent's 5 is returned instead of the default 1.
        assertEquals(5, child.getUIAttributeIntValue("image_corner_radius", 1));
        // The parent's hex text "#FF0000" is parsed into Color.RED.
        assertEquals(Color.RED, child.getColorUIAttribute("text_color", Color.BLACK));
        assertTrue(child.getUIAttributeBooleanValue("smart_colors", false));
        // A name found in neither object falls through to the default given, for strings, ints and
        // colors alike.
        assertEquals("none", child.getUIAttributeStringValue("missing", "none"));
        assertEquals(7, child.getUIAttributeIntValue("missing", 7));
        assertEquals(Color.BLUE, child.getColorUIAttribute("missing", Color.BLUE));
        // The nullable color reader has no default, so a missing attribute gives null.
        assertNull(child.getUIAttributeColorValue("missing"));
        // A component with no parent and no such attribute gives null.
        assertNull(parent.getUIAttribute("title_of_child"));
    }

    @Test
    public void theFactoryBuildsEveryRegisteredType() {
        String[] types = {"player_view", "stream_poster_view", "STREAM_VIEW", "channel_view", "favorites_list",
                "announcement_popup", "web_view", "news_list", "reporter_view", "master_detail", "channel_list"};
        for (String type : types) {
            // Each type, the upper-case STREAM_VIEW included, must report the same name it was
            // built from.
            assertEquals(type, build(type, null, null).getTYPENAME());
        }
        try {
            // An unknown type must throw IllegalArgumentException; the AssertionError below is not
            // caught by that handler, so it fails the test if nothing was thrown.
            build("no_such_view", null, null);
            throw new AssertionError("an unknown type was built");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void utilCountsStreamsAndMixesColors() {
        Channel one = new Gson().fromJson("{\"streams\":[{\"id\":\"a\"}]}", Channel.class);
        Channel three = new Gson().fromJson("{\"streams\":[{\"id\":\"a\"},{\"id\":\"b\",\"live\":true},{\"id\":\"c\"}]}", Channel.class);
        // One stream that is not live gives the singular "1 episode".
        assertEquals("1 episode", Util.getStreamsCountText(one, Util.channelHasLiveStream(one)));
        // With a live stream the count text is "LIVE" instead of a number.
        assertEquals("LIVE", Util.getStreamsCountText(three, Util.channelHasLiveStream(three)));
        // Passing false uses the count, giving the plural for three streams.
        assertEquals("3 episodes", Util.getStreamsCountText(three, false));

        // 50 percent of full alpha gives 128 (255 × 0.5 = 127.5, here 128), while red, green and
        // blue stay as they were.
        assertEquals(Color.argb(128, 0x11, 0x22, 0x33), Util.getColorWithOpacity(0xFF112233, 50));
        assertEquals(0, Color.alpha(Util.getColorWithOpacity(Color.RED, 0)));
        // Each color channel becomes 255 minus itself (0x11 to 0xEE, 0x22 to 0xDD, 0x33 to 0xCC),
        // and the alpha 0x80 is kept.
        assertEquals(Color.argb(0x80, 0xEE, 0xDD, 0xCC), Util.getNegativeColor(0x80112233));
    }
}
