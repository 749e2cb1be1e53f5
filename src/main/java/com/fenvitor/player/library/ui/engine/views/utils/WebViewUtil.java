/*
 * Opens a WebView's address either in the system browser or in a Custom Tab whose toolbar and
 * close icon take colors from the parent component. openWebViewWithCustomTabs runs a chain of
 * guards first: empty URL, web-app marker, blocked navigation, invalid URL, then the activity's
 * lifecycle state. Only after these does it launch the page and record a web-link view with
 * AnalyticsManager. Problems shown to the user appear as a Toast posted to the main thread.
 */
package com.fenvitor.player.library.ui.engine.views.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.managers.analytics.AnalyticsManager;
import com.fenvitor.player.library.ui.engine.UIComponent;
import com.fenvitor.player.library.ui.utils.Actions;

public class WebViewUtil {
    private static final String TAG = WebViewUtil.class.getSimpleName();

    /**
     * Returns false in exactly two cases: the URL contains "an_web_app=true" or the view blocks
     * navigation. Every other path returns true, including an empty, invalid or unlaunchable URL.
     * Analytics is recorded only when one of the two launch branches is reached.
     */
    public static boolean openWebViewWithCustomTabs(Activity activity, UIComponent parentComponent, WebView viewObject) {
        final String url = viewObject.getUrl();
        if (url == null || url.isEmpty()){
            Log.w(TAG, "Skipping empty URL launch");
            return true;
        }
        if(url.contains("an_web_app=true"))
            return false;
        if(viewObject.isBlockNavigation())
            return false;
        if(!URLUtil.isValidUrl(url)){
            showMsg(activity, "Invalid link provided:" + url);
            return true;
        }

        // Stops before any intent is built when the activity is finishing, destroyed or not yet
        // resumed, so no launch is attempted from a background activity.
        if (!canLaunchExternalActivity(activity, url)) {
            return true;
        }

        // Open-external URLs go through Actions.invokeSystemBrowser, which runs its own URL
        // safety, lifecycle and resolution checks.
        if(viewObject.isOpenExternal()) {
            Actions.invokeSystemBrowser(activity, url);
        } else {
            // Builds an intent to view the web page with a customized action bar
            CustomTabsIntent.Builder urlIntent = new CustomTabsIntent.Builder();

            // toolbar specific customizations
            urlIntent.setToolbarColor(parentComponent.getColorUIAttribute("navigation_background", Color.WHITE));

            //  uses the back icon as close icon
            //  default icon is a x
            try{
                @SuppressWarnings("deprecation")
                Bitmap backIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_navigate_before_white_24dp);
                // decodeResource returns null when the resource cannot be decoded; the builder
                // then keeps its default close icon.
                if (backIcon != null){
                    // getConfig can return null for some bitmaps, and createBitmap needs a config,
                    // so ARGB_8888 is the fallback.
                    Bitmap.Config config = backIcon.getConfig() != null ? backIcon.getConfig() : Bitmap.Config.ARGB_8888;
                    Bitmap bitmapCopy = Bitmap.createBitmap(backIcon.getWidth(), backIcon.getHeight(), config);
                    Canvas canvas = new Canvas(bitmapCopy);
                    Paint paint = new Paint();
                    // A LightingColorFilter with an add value of 0 multiplies each channel by the
                    // navigation text color. A white pixel (0xFFFFFF) becomes exactly that color,
                    // e.g. 0x336699, while black pixels stay black.
                    ColorFilter filter = new LightingColorFilter(parentComponent.getColorUIAttribute("navigation_text_color", Color.BLACK), 0);
                    paint.setColorFilter(filter);
                    // Drawing onto a new bitmap leaves the decoded resource untouched and hands
                    // only the tinted copy to the builder.
                    canvas.drawBitmap(backIcon, 0, 0, paint);
                    urlIntent.setCloseButtonIcon(bitmapCopy);
                }
            }catch (Throwable exception){
                // Any failure while tinting is only logged, so the Custom Tab still opens with its
                // default icon.
                Log.w(TAG, "Failed to customize Custom Tab close icon for: " + url, exception);
            }

            // builds the intent
            CustomTabsIntent customTabsIntent = urlIntent.build();

            // and launch the page
            Uri pageUri = Uri.parse(url);

            try {
                Intent customTabsLaunchIntent = customTabsIntent.intent;
                customTabsLaunchIntent.setData(pageUri);
                // Resolving first lets the no-browser case show its message without relying on the
                // exception.
                if (!canResolveIntent(activity, customTabsLaunchIntent)) {
                    Log.w(TAG, "No activity found to handle Custom Tab launch for: " + url);
                    showMsg(activity, "You don't have any browser to open web page");
                } else {
                    customTabsIntent.launchUrl(activity, pageUri);
                }
            }catch (ActivityNotFoundException e){
                // A resolved activity can still fail to start, so the same message is shown here.
                Log.e(TAG, "Exception occurred while trying to open url:" + url, e);
                showMsg(activity, "You don't have any browser to open web page");
            }catch (SecurityException e){
                // Should not happen after the lifecycle check, kept as a safety net
                Log.e(TAG, "SecurityException: cannot launch Custom Tab from background for url:" + url, e);
            }
        }
        // tracking
        AnalyticsManager.getInstance().trackWebLinkView(viewObject.getStation(), url);
        return true;
    }

    /**
     * Checks if the activity is in a valid state to launch an external activity.
     * The activity must not be finishing or destroyed and, when it exposes a
     * lifecycle, must be at least resumed.
     */
    private static boolean canLaunchExternalActivity(Activity activity, String url) {
        if (activity.isFinishing()) {
            Log.w(TAG, "Activity is finishing, skipping URL launch for: " + url);
            return false;
        }
        if (activity.isDestroyed()) {
            Log.w(TAG, "Activity is destroyed, skipping URL launch for: " + url);
            return false;
        }
        // Check if activity has reached at least RESUMED state
        if (activity instanceof LifecycleOwner) {
            // Only activities that implement LifecycleOwner get the RESUMED check; a plain
            // Activity passes once it is neither finishing nor destroyed.
            Lifecycle.State state = ((LifecycleOwner) activity).getLifecycle().getCurrentState();
            if (!state.isAtLeast(Lifecycle.State.RESUMED)) {
                Log.w(TAG, "Activity not resumed (state=" + state + "), skipping URL launch for: " + url);
                return false;
            }
        }
        return true;
    }

    private static boolean canResolveIntent(Activity activity, Intent intent) {
        // resolveActivity yields null when no installed activity matches the intent's action, data
        // and categories.
        return intent.resolveActivity(activity.getPackageManager()) != null;
    }


    private static void showMsg(final Activity activity, final String message){
        // Posting to the main looper with a 1 ms delay shows the Toast on the main thread,
        // whatever thread called, after the current message finishes.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }, 1);
    }
}
