/*
 * Checks how the app opens web links: a tapped Website item launches a custom tab and logs an
 * analytics event, while web_view components built directly either start an external view intent,
 * stay in the app as a WebView, or show a toast, depending on the URL and flag.
 * TestApp.installApps registers a browser, so tests that skip it see no handler for the intent.
 */
package com.fenvitor.player.radioespn980;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;

import com.fenvitor.player.library.ui.engine.UIComponentFactory;
import com.fenvitor.player.library.ui.engine.UIObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebLinksTest {

    /**
     * JUnit makes a new instance for each test method, so every test starts the app afresh.
     */
    private final ActivityController<MainActivity> app = TestApp.start();
    private final MainActivity activity = app.get();

    /**
     * Builds the web_view component with the url and an optional true flag attribute, then settles
     * so work it posts has run.
     */
    private View open(String url, String flag) {
        UIObject params = new UIObject(null, null);
        params.setAttribute("url", url);
        if (flag != null) {
            params.setAttribute(flag, true);
        }
        View view = UIComponentFactory.getUIComponent("web_view", params, null, activity, null,
                activity.getSupportFragmentManager()).getView();
        TestApp.settle(activity);
        return view;
    }

    /**
     * Removes the intent it returns, so each call sees only activities started since the last;
     * null means none.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aWebsiteItemOpensInACustomTab() {
        TestApp.installApps();
        TestApp.tap(activity, "Website");
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:8000/index.html", intent.getDataString());
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertTrue(ShadowLog.getLogsForTag("AnalyticsService").toString().contains("http://localhost:8000/index.html"));
    }

    @Test
    public void theUrlDecidesWhereAPageOpens() {
        TestApp.installApps();
        open("https://example.org/a", "open_external");
        Intent external = started();
        assertEquals("https://example.org/a", external.getDataString());
        assertFalse(external.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // The an_web_app=true query keeps this page in the app without any flag.
        assertTrue(open("https://example.org/app?an_web_app=true", null) instanceof android.webkit.WebView);
        assertTrue(open("https://example.org/b", "block_navigation") instanceof android.webkit.WebView);
        assertNull(started());

        // Only the latest toast is read, so this asserts the message for the malformed link.
        open("", null);
        open("not a link", null);
        assertNull(started());
        assertEquals("Invalid link provided:not a link", ShadowToast.getTextOfLatestToast());

        // Once paused, the app starts nothing for a new page.
        app.pause();
        open("https://example.org/c", null);
        assertNull(started());
    }

    @Test
    public void withoutABrowserTheUserIsTold() {
        // Without installApps no activity matches the view intent, so the app falls back to a
        // toast.
        open("https://example.org/a", null);
        assertNull(started());
        assertEquals("You don't have any browser to open web page", ShadowToast.getTextOfLatestToast());
    }
}
