/*
 * Tests the actions run for social items, one per URL prefix, and the news feed screen. act builds
 * a SocialItem from JSON with only a name and a URL, runs it against the root component and its
 * station, and returns the intent that was started, or null when none was. Some prefixes show
 * something in the app instead of starting an activity, and the test checks those on screen.
 */
package com.fenvitor.player.radioespn980;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.ui.engine.UIComponent;
import com.fenvitor.player.library.ui.utils.Actions;
import com.fenvitor.playerlibrary.model.SocialItem;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocialActionsTest {

    private final MainActivity activity = TestApp.start().get();
    /**
     * The root component is read from the activity's private field by reflection.
     */
    private final UIComponent root = ReflectionHelpers.getField(activity, "root");

    private List<String> screen() {
        TestApp.settle(activity);
        // Only texts inside screen_container are read, after settling.
        return TestApp.texts(activity.findViewById(R.id.screen_container));
    }

    /** Runs the action of a social item with this url; gives the intent it started. */
    private Intent act(String url) {
        SocialItem item = new Gson().fromJson("{\"name\":\"Item\",\"url\":\"" + url + "\"}", SocialItem.class);
        Actions.executeSocialAction(root, item, root.getStation());
        TestApp.settle(activity);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aFeedItemListsTheFeedsItems() throws Exception {
        HttpServer server = TestApp.serveMedia();
        try {
            TestApp.tap(activity, "News");
            // Polls the screen for up to five seconds until the feed's items show; the server is
            // stopped in finally either way.
            for (int i = 0; i < 50 && !screen().contains("Season opener this weekend"); i++) {
                Thread.sleep(100);
            }
        } finally {
            server.stop(0);
        }
        assertTrue(screen().toString(), screen().contains("New evening show starts Monday"));
        // Opening News must also be logged under the AnalyticsService tag.
        assertTrue(ShadowLog.getLogsForTag("AnalyticsService").toString().contains("News"));
    }

    @Test
    public void eachPrefixHasItsAction() {
        TestApp.installApps();
        assertEquals("tel:5550100", act("dial://5550100").getDataString());
        assertEquals("sms:5550100", act("sms://5550100").getDataString());
        assertEquals("sms:5550100", act("whatsapp://5550100").getDataString());
        Intent mail = act("mailto://studio@example.org");
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("studio@example.org", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("https://example.org/give", act("donate://https://example.org/give").getDataString());
        assertEquals("http://localhost:8000/index.html", act("http://localhost:8000/index.html").getDataString());
        // An unknown scheme starts nothing.
        assertNull(act("httpx:nohost"));
        assertEquals("https://www.facebook.com/radio", act("fb://radio").getDataString());
        assertEquals("https://www.instagram.com/radio", act("ig://radio").getDataString());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        assertEquals("fb://page/radio", act("fb://radio").getDataString());

        assertNull(act("ireport://"));
        assertTrue(screen().contains("Send"));

        assertNull(act("dialm://+15550100"));
        TestApp.tap(activity, "OK");
        assertEquals("tel:+15550100", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
