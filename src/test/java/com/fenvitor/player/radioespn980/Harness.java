/*
 * Drives the app from the command line: it starts MainActivity on a 360 by 640 dp screen, runs
 * each step named in the steps system property in turn, and calls report after the start and after
 * every step. report settles the activity, prints every window's texts, the player's last event,
 * each started intent and the latest toast, and saves the settled screen as a numbered PNG. The
 * controller field is replaced on recreate, so each step reads the current activity from it.
 */
package com.fenvitor.player.radioespn980;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.fenvitor.player.library.managers.media.EntryEvent;
import com.fenvitor.player.library.managers.media.PlayerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host: starts the app under Robolectric and runs the steps of -Dsteps (comma-separated):
 * tap:NAME or tap:NAME@N (the N-th view of that id name or visible text, a popup-menu item too), back, wait:MS, recreate
 * (a restart of the app). After the start and each step it prints the texts on screen and the
 * intents the app started, and writes target/harness/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Harness {

    private ActivityController<MainActivity> controller;
    /**
     * Counts screenshots, so the start is saved as 00.png and each step writes the next number.
     */
    private int shot;

    @Test
    public void run() throws Exception {
        TestApp.installApps();
        controller = TestApp.start();
        report("start");
        // With no property, the empty string splits into a single empty step, which is skipped, so
        // only the start is reported.
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(",")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            MainActivity activity = controller.get();
            if (step.equals("back")) {
                activity.getOnBackPressedDispatcher().onBackPressed();
                TestApp.idle();
            } else if (step.startsWith("wait:")) {
                // the app's clock moves on at once; background work gets up to two real seconds
                long ms = Long.parseLong(step.substring(5));
                // For example, wait:121000 moves the main looper 121 seconds on and then sleeps
                // twenty rounds of 100 ms, while wait:300 sleeps three.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
                for (long slept = 0; slept < Math.min(2000, ms); slept += 100) {
                    Thread.sleep(100);
                    TestApp.idle();
                }
            } else if (step.equals("recreate")) {
                // The old activity is torn down before a new one starts, and later steps use the
                // new controller.
                controller.pause().stop().destroy();
                controller = TestApp.start();
            } else if (step.startsWith("tap:")) {
                String name = step.substring(4);
                // A name like more_btn@2 asks for the second match; the at > 0 check keeps an @ at
                // the very start as part of the name.
                int at = name.lastIndexOf('@');
                View view = at > 0 ? TestApp.find(activity, name.substring(0, at), Integer.parseInt(name.substring(at + 1)))
                        : TestApp.find(activity, name);
                // A missing view is printed rather than thrown, so the remaining steps still run.
                if (view == null) {
                    System.out.println("no view " + name);
                } else {
                    TestApp.click(view);
                }
            } else {
                System.out.println("unknown step " + step);
            }
            // Every step, unknown ones included, gets a report.
            report(step);
        }
    }

    private void report(String step) throws Exception {
        // settle brings the UI up to date and also gives the screen bitmap that is saved at the
        // end.
        Bitmap bitmap = TestApp.settle(controller.get());
        System.out.println("== " + step);
        for (View window : TestApp.windows(controller.get())) {
            System.out.println(TestApp.texts(window));
        }
        EntryEvent event = PlayerManager.getInstance().getLastEvent();
        if (event != null) {
            System.out.println("player: " + event.getEntry().getName() + " " + event.getState());
        }
        Intent intent;
        // Each call takes the next started intent off the queue, so the loop prints each one once;
        // a chooser also shows the intent it wraps.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("intent " + intent + (intent.hasExtra(Intent.EXTRA_INTENT)
                    ? " " + intent.getParcelableExtra(Intent.EXTRA_INTENT) : ""));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
            // Clearing the toast keeps it from being printed again after later steps.
            ShadowToast.reset();
        }
        File file = new File("target/harness", String.format("%02d.png", shot++));
        // The folder is relative to the working directory and is created if missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + file);
    }
}
