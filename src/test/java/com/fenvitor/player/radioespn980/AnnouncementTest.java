/*
 * Tests the announcement popup, both the one shown at start and ones built by hand through the
 * factory. A popup counts as showing when a DialogFragment tagged announcement_popup is in the
 * fragment manager, and its texts are read from the topmost window. The tests check that a
 * dismissed announcement stays hidden after a restart, that a new id is shown, and that an
 * announcement missing its id, title or message shows nothing.
 */
package com.fenvitor.player.radioespn980;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.fenvitor.player.library.ui.engine.UIComponentFactory;
import com.fenvitor.player.library.ui.engine.UIObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {

    private static DialogFragment popup(MainActivity activity) {
        // Gives null when no popup fragment is attached.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("announcement_popup");
    }

    private static List<String> popupTexts(MainActivity activity) {
        List<View> windows = TestApp.windows(activity);
        // The popup window is the last one listed, above the activity.
        return TestApp.texts(windows.get(windows.size() - 1));
    }

    @Test
    public void theAnnouncementShowsOnceUntilDismissed() {
        ActivityController<MainActivity> app = TestApp.start();
        assertEquals(Arrays.asList("Welcome", "Listen live and catch up on past shows.", "OK"), popupTexts(app.get()));
        TestApp.tap(app.get(), "OK");
        // Tapping OK removes the dialog fragment.
        assertNull(popup(app.get()));
        app.pause().stop().destroy();

        // A fresh start after destroy still shows no popup, so the dismissal outlives the
        // activity.
        app = TestApp.start();
        assertNull(popup(app.get()));
        app.pause().stop().destroy();
    }

    private static void announce(MainActivity activity, String id, String title, String message, String button) {
        UIObject params = new UIObject(null, null);
        params.setAttribute("announcement_id", id);
        params.setAttribute("title", title);
        params.setAttribute("message_text", message);
        params.setAttribute("button_text", button);
        UIComponentFactory.getUIComponent("announcement_popup", params, null, activity, null,
                activity.getSupportFragmentManager()).getView();
        TestApp.idle();
    }

    @Test
    public void aNewIdShowsAgainAndAMissingFieldShowsNothing() {
        MainActivity activity = TestApp.start().get();
        TestApp.tap(activity, "OK");
        // With the start popup dismissed, announcing welcome-1 shows nothing.
        announce(activity, "welcome-1", "Welcome", "Again", null);
        assertNull(popup(activity));
        // An empty id, a missing title or a missing message each show nothing.
        announce(activity, "", "Title", "Message", null);
        announce(activity, "news-1", null, "Message", null);
        announce(activity, "news-1", "Title", null, null);
        assertNull(popup(activity));

        // news-1 still shows here, so the refused calls above did not mark it as seen.
        announce(activity, "news-1", "News", "A new show", "Got it");
        assertEquals(Arrays.asList("News", "A new show", "Got it"), popupTexts(activity));
    }
}
