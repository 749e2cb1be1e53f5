/*
 * Checks the recordings manager against a real local HTTP server and the system clock under
 * Robolectric. The first test starts a download that is expected to fail and records every status
 * pushed to a subscriber, then checks that the last one is NOT_DOWNLOADED and that the recordings
 * folder is empty. The second checks the one-day window used to mark a stream as new. Streams are
 * built straight from JSON with Gson, so only the fields a test sets are present.
 */
package com.fenvitor.player.library.managers.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenvitor.player.radioespn980.TestApp;
import com.fenvitor.playerlibrary.model.Stream;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingsManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingsManager recordings = RecordingsManager.getInstance();

    /**
     * Gson fills only the fields named in the JSON and leaves the rest null or false, so "{}"
     * gives a stream with no creation time.
     */
    private static Stream stream(String json) {
        return new Gson().fromJson(json, Stream.class);
    }

    @Test
    public void aFailedDownloadEndsNotDownloadedWithNoFile() throws Exception {
        recordings.init(context);
        Stream missing = stream("{\"id\":\"gone\",\"url\":\"http://localhost:8000/missing.wav\"}");
        List<RecordingStatus.Status> seen = new ArrayList<>();
        // The subscriber keeps every status in arrival order, so the last element is the final
        // state and the earlier ones show the path taken.
        recordings.subscribe(missing, status -> seen.add(status.status));
        HttpServer server = TestApp.serveMedia();
        try {
            recordings.startDownload(missing);
            // Polls every 100 ms for at most 50 rounds, about five seconds, and stops early once
            // isDownloading turns false.
            for (int i = 0; i < 50 && recordings.isDownloading(missing); i++) {
                Thread.sleep(100);
            }
        } finally {
            // A zero delay closes the server at once, and the finally block runs it even if the
            // wait throws.
            server.stop(0);
        }
        // Runs the tasks queued on the main looper so that any status posted there reaches the
        // list before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(RecordingStatus.Status.NOT_DOWNLOADED, seen.get(seen.size() - 1));
        assertTrue(seen.contains(RecordingStatus.Status.DOWNLOADING));
        assertFalse(recordings.isDownloaded(missing));
        // An empty folder listing shows the failed download left no partial file behind.
        assertEquals(0, new File(context.getFilesDir(), "recordings").list().length);
    }

    @Test
    public void aStreamIsNewForADay() {
        long now = System.currentTimeMillis();
        // 3600000 ms is one hour, inside the one-day window, so this stream counts as new.
        assertTrue(recordings.isNew(stream("{\"creationTime\":" + (now - 3600000) + "}")));
        // 2 × 86400000 ms is two days, which falls outside the window.
        assertFalse(recordings.isNew(stream("{\"creationTime\":" + (now - 2 * 86400000L) + "}")));
        // With no creationTime the field stays null, and the stream is treated as not new.
        assertFalse(recordings.isNew(stream("{}")));
    }
}
