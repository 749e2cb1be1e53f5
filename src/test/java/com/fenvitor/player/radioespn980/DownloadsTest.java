/*
 * Tests downloading, stopping and deleting a stream from the overflow menu of its row, and sharing
 * it, all through the real UI. Each test gets a fresh instance, so the field initializers start
 * its own media server and activity, and stop tears both down afterwards. The download runs on
 * another thread, so the tests sleep in real time and settle the UI until the file at
 * recordings/show-1 appears or goes before reading the menu again.
 */
package com.fenvitor.player.radioespn980;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.fenvitor.player.library.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private final HttpServer server = TestApp.serveMedia();
    private final ActivityController<MainActivity> app = TestApp.start();
    private final MainActivity activity = app.get();
    /**
     * The download of show-1 is written here; the tests watch this file to know when a download
     * has finished or been removed.
     */
    private final File file = new File(activity.getFilesDir(), "recordings/show-1");

    /**
     * The field initializers can throw checked exceptions, which Java allows only when every
     * constructor declares them, hence this empty constructor.
     */
    public DownloadsTest() throws Exception {
    }

    @After
    public void stop() {
        app.pause().stop().destroy();
        server.stop(0);
    }

    /** Opens the first row's menu and gives its items. */
    private List<String> menu() {
        TestApp.tap(activity, "more_btn");
        List<View> windows = TestApp.windows(activity);
        return TestApp.texts(windows.get(windows.size() - 1));
    }

    /** Lets the download thread work until the menu offers one of these, or five seconds pass. */
    private List<String> menuOnceDone(String... items) throws InterruptedException {
        // Fifty rounds of 100 ms give the download thread about five seconds.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            TestApp.settle(activity);
            // When waiting for "Delete" the loop stops once the file exists, and when waiting for
            // "Download" it stops once the file is gone; only the first item is used.
            if (file.exists() == items[0].equals("Delete")) {
                break;
            }
        }
        return menu();
    }

    @Test
    public void aStreamIsDownloadedAndDeletedFromItsRowMenu() throws Exception {
        TestApp.tap(activity, "Shows");
        assertEquals(Arrays.asList("Share", "Add to favorites", "Download"), menu());
        TestApp.tap(activity, "Download");
        assertEquals(Arrays.asList("Share", "Add to favorites", "Delete"), menuOnceDone("Delete"));
        // The saved file must be exactly as long as the served media file.
        assertEquals(new File("stubs/media/morning.wav").length(), file.length());
        TestApp.tap(activity, "Delete");
        // Delete takes effect at once, so the file is gone without any wait.
        assertFalse(file.exists());
        assertEquals(Arrays.asList("Share", "Add to favorites", "Download"), menu());

        TestApp.tap(activity, "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the assertion message, shown if it lacks the stream name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Morning Show"));
    }

    @Test
    public void stoppingADownloadLeavesNoFileAndLiveRowsHaveNoMenu() throws Exception {
        // Walks up from the live row's title until an ancestor holds a more_btn, which is the row
        // itself.
        ViewGroup liveRow = (ViewGroup) TestApp.find(activity, "Radio 980 Live").getParent();
        while (liveRow.findViewById(R.id.more_btn) == null) {
            liveRow = (ViewGroup) liveRow.getParent();
        }
        assertFalse(liveRow.findViewById(R.id.more_btn).isShown());

        // Slows the server by a second so that the download is still running when the menu is
        // read.
        TestApp.serverDelay = 1000;
        TestApp.tap(activity, "Shows");
        menu();
        TestApp.tap(activity, "Download");
        assertEquals(Arrays.asList("Share", "Add to favorites", "Stop download"), menu());
        TestApp.tap(activity, "Stop download");
        // Sleeps past the one-second delay so the server's delayed reply has time to reach the
        // stopped download.
        Thread.sleep(1500);
        assertEquals(Arrays.asList("Share", "Add to favorites", "Download"), menuOnceDone("Download"));
        // No file, partial or whole, remains in the recordings folder.
        assertEquals(0, new File(activity.getFilesDir(), "recordings").list().length);
    }
}
