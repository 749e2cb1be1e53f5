package com.fenvitor.player.radioespn980;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fenvitor.player.library.managers.station.StationManager;
import com.fenvitor.playerlibrary.model.Channel;
import com.fenvitor.playerlibrary.model.Stream;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as its launcher does and reads what it shows; shared by the tests and the harness. */
public class TestApp {

    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // the host's media player knows no source: each stream gets its duration (a live one an hour)
        for (Channel channel : StationManager.getInstance().getStation("radio980").getChannels()) {
            for (Stream stream : channel.getStreams()) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream.getUrl()),
                        new ShadowMediaPlayer.MediaInfo(stream.getLive() ? 3600000 : stream.getDuration().intValue(), 0));
            }
        }
        return controller;
    }

    /** The apps of a phone that the host lacks: a browser, a dialer, a messaging and a mail app. */
    static void installApps() {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        String[][] apps = {{Intent.ACTION_VIEW, "http", "https"}, {Intent.ACTION_DIAL, "tel"},
                {Intent.ACTION_SENDTO, "sms", "smsto", "mailto"}};
        for (String[] app : apps) {
            ComponentName component = new ComponentName("host." + app[1], "host." + app[1] + ".Main");
            packageManager.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(app[0]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            for (int i = 1; i < app.length; i++) {
                filter.addDataScheme(app[i]);
            }
            packageManager.addIntentFilterForActivity(component, filter);
        }
    }

    /** Milliseconds the media server waits before it answers. */
    static volatile long serverDelay;

    /** Serves stubs/media on localhost:8000, where the app's data file points. */
    public static HttpServer serveMedia() throws IOException {
        serverDelay = 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            File file = new File("stubs/media", exchange.getRequestURI().getPath());
            try {
                Thread.sleep(serverDelay);
            } catch (InterruptedException ignored) {
            }
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets half a second pass frame by frame, drawing every window as a screen would: the host
     * draws nothing itself, and the sliding panel moves only while it is drawn.
     */
    public static Bitmap settle(Context context) {
        View decor = windows(context).get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            bitmap.eraseColor(Color.BLACK);
            Canvas canvas = new Canvas(bitmap);
            for (View window : windows(context)) {
                window.draw(canvas);
            }
        }
        return bitmap;
    }

    /** Lets ms of the app's time pass, then settles. */
    static void wait(Context context, long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle(context);
    }

    /** Every window's root view: the activity's, then dialogs and popups in the order shown. */
    static List<View> windows(Context context) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        return new ArrayList<>(windowManager.getViews());
    }

    /** The texts of every visible TextView under view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * The index-th visible view (from 1) whose id name or text is name, in the newest window that
     * holds one.
     */
    static View find(Context context, String name, int index) {
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        List<View> windows = windows(context);
        for (int i = windows.size() - 1; i >= 0; i--) {
            List<View> found = new ArrayList<>();
            find(windows.get(i), name, id, found);
            if (found.size() >= index) {
                return found.get(index - 1);
            }
        }
        return null;
    }

    static View find(Context context, String name) {
        return find(context, name, 1);
    }

    private static void find(View view, String name, int id, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if ((id != 0 && view.getId() == id) || (view instanceof TextView && name.contentEquals(((TextView) view).getText()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), name, id, found);
            }
        }
    }

    /** Clicks the view found by name. */
    public static void tap(Context context, String name) {
        View view = find(context, name);
        if (view == null) {
            throw new AssertionError("no view " + name);
        }
        click(view);
    }

    /** Clicks the view, the list item (such as a popup menu's) that holds it, or its nearest clickable parent. */
    static void click(View view) {
        for (View item = view; item.getParent() instanceof View; item = (View) item.getParent()) {
            if (item.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) item.getParent();
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }
}
