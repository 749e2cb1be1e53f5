/*
 * Static helpers that turn contact and social links into Android actions: dialing, SMS, email,
 * WhatsApp, system browser, in-app web page, reporter and news views. executeSocialAction is the
 * main entry. It reads the item's URL, picks a branch by prefix, cuts the prefix off with a
 * fixed-length substring, and hands the rest to a helper or to parentComponent.openView; it then
 * records the action with AnalyticsManager. Browser launches pass a URL safety check, an
 * activity-state check and an intent-resolution check, in that order. Dialing first checks for a
 * handling app and for telephony hardware.
 */
package com.fenvitor.player.library.ui.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.managers.StringsManager;
import com.fenvitor.player.library.managers.analytics.AnalyticsManager;
import com.fenvitor.player.library.managers.news.Source;
import com.fenvitor.player.library.ui.engine.UIComponent;
import com.fenvitor.player.library.ui.engine.views.news.NewsList;
import com.fenvitor.player.library.ui.engine.views.reporter.ReporterView;
import com.fenvitor.player.library.ui.engine.views.utils.WebView;
import com.fenvitor.player.library.utils.UrlSafetyUtil;
import com.fenvitor.playerlibrary.model.SocialItem;
import com.fenvitor.playerlibrary.model.Station;

import java.util.Collections;
import java.util.List;

/**
 * Helpers for dialing, browsing, messaging and social link actions
 */
public class Actions {
    private static final String TAG = Actions.class.getSimpleName();

    /**
     * Opens phone dialer for the provided phone number
     * @param phoneNumber - string that contains the phone number
    */

    public static void openPhoneDialer(Context context, String phoneNumber) {
        // Any exception from parsing or launching is caught, so a failed dial ends in the same
        // Toast as a missing dialer.
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));

            if (canHandlePhoneIntent(context, intent)) {
                context.startActivity(intent);
            } else {
                // show warning, can't use this
                showCallErrorToast(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showCallErrorToast(context);
        }
    }

    private static void showCallErrorToast(Context context) {
        // Posts the Toast to the main looper after 1 ms so it shows on the main thread from any
        // caller; the text is the literal "dialUnable".
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "dialUnable", Toast.LENGTH_SHORT).show();
            }
        }, 1);
    }

    /**
     * Opens an url into the system default browser.
     * @param context Context for Application or Activity (activity won't be hold!)
     * @param url to be opened.
    */
    public static void invokeSystemBrowser(Context context, String url) {
        // Unsafe URLs are dropped with only a log entry; nothing is shown to the user.
        if (!UrlSafetyUtil.isSafeUrl(url)) {
            Log.w(TAG, "Blocked unsafe URL from opening in browser: " + url);
            return;
        }

        // Check if the context allows launching external activities
        if (!canStartExternalActivity(context, url)) {
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // CATEGORY_BROWSABLE limits matches to activities that accept links arriving from a
            // browsable source.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
            // otherwise startActivity throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Checking resolution first turns the no-browser case into a log entry rather than an
            // ActivityNotFoundException.
            if (!canResolveIntent(context, intent)) {
                Log.w(TAG, "No browser available to handle URL: " + url);
                return;
            }
            context.startActivity(intent);
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException opening system browser for URL: " + url, e);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open system browser for URL: " + url, e);
        }
    }
    /**
     * Starts sending an email (using the default android email client
     * @param context Context for Application or Activity (activity won't be hold!)
     * @param email
     */
    public static void sendEmail(Context context, String email) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes an array of recipients, so the single address is wrapped in a
        // one-element array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        // The message/rfc822 type narrows the chooser to apps that handle email messages.
        intent.setType("message/rfc822");
        context.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
    }

    /**
     * Opens a textbox for sending an SMS with default messaging app
     * @param context Context for Application
     * @param phoneNumber that will receive the sms
     */
    public static void sendSms(Context context, String phoneNumber) {
        Intent sendto = new Intent(Intent.ACTION_VIEW);
        sendto.setData(Uri.parse("sms:"+phoneNumber)); // This ensures only SMS apps respond
        context.startActivity(sendto);
    }

    /**
     * Simple check if can handle dial/call intent
     * @param context Context for Activity
     * @param intent intent that will be executed
     * @return true if ok, false if it cannot be handled
     */
    private static boolean canHandlePhoneIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        // An empty match list means no app handles the intent, so the telephony feature is not
        // consulted.
        if (activities.size() == 0) {
            return false;
        }

        // some devices may have an app to handle the dial/call intent,
        // but not have telephony hardware (like some tablets), so check that
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Checks if the context (Activity or Application) can start external activities
     * (web browser, Custom Tabs, etc.).
     *
     * An activity context must not be finishing or destroyed and, when it exposes
     * a lifecycle, must be at least resumed.
     */
    private static boolean canStartExternalActivity(Context context, String url) {
        if (!(context instanceof Activity)) {
            // Application context - always allowed (won't have reference to activity)
            return true;
        }

        Activity activity = (Activity) context;

        if (activity.isFinishing()) {
            Log.w(TAG, "Activity is finishing, skipping external launch for URL: " + url);
            return false;
        }
        if (activity.isDestroyed()) {
            Log.w(TAG, "Activity is destroyed, skipping external launch for URL: " + url);
            return false;
        }
        // Check if activity has reached at least RESUMED state
        if (activity instanceof LifecycleOwner) {
            // Only activities implementing LifecycleOwner must be RESUMED; others pass once they
            // are neither finishing nor destroyed.
            Lifecycle.State state = ((LifecycleOwner) activity).getLifecycle().getCurrentState();
            if (!state.isAtLeast(Lifecycle.State.RESUMED)) {
                Log.w(TAG, "Activity not resumed (state=" + state + "), skipping external launch for URL: " + url);
                return false;
            }
        }

        return true;
    }

    private static boolean canResolveIntent(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * A NameNotFoundException from getPackageInfo means the package is absent; any normal return
     * counts as installed.
     */
    private static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Executes action for social links accepting formatted actions like:
     * <br> http:// - opens a webView
     * <br> dial - opens phone for call
     * <br> dialm - on warning show OK - for calling
     * <br> sms - sends an SMS
     * <br> whatsapp - sends a WhatsApp message if installed, otherwise an SMS
     * <br> mailto - open email application ot sends email
     * <br> ireport - open reporter view
     * <br> feed - opens a News list with one source
     * <br> donate - opens the donate page in the system browser
     * <br> fb - if facebook installed opens page on fb app or web
     * <br> ig - if instagram installed opens page on ig app or web
     * @param parentComponent caller - required for ui instances
     * @param socialItem social item instance to be executed
     * @param station Station instance used for analytics
     */
    public static void executeSocialAction(UIComponent parentComponent, SocialItem socialItem, Station station) {
        String action = socialItem.getUrl();
        // A null URL returns before tracking, so nothing is recorded for it.
        if (action == null) {
            return;
        }
        // A blocked http URL returns early and is not tracked; a safe one opens in the in-app
        // WebView.
        if (action.startsWith("http")) {
            if (!UrlSafetyUtil.isSafeUrl(action)) {
                Log.w(TAG, "Blocked unsafe social URL: " + action);
                return;
            }
            parentComponent.openView(WebView.createUIObject(parentComponent, action));
        } else if (action.startsWith("dialm")) {
            openPhoneDialerWithMessage(parentComponent.getContext(), action.substring(8));
        } else if (action.startsWith("dial")) {
            openPhoneDialer(parentComponent.getContext(), action.substring(7));
        } else if (action.startsWith("mailto")) {
            sendEmail(parentComponent.getContext(), action.substring(9));
        } else if (action.startsWith("sms")) {
            sendSms(parentComponent.getContext(), action.substring(6));
        } else if (action.startsWith("whatsapp")) {
            if (isPackageInstalled(parentComponent.getContext(), "com.whatsapp")) {
                sendWhatsAppMessage(parentComponent.getContext(), action.substring(11));
            }else {
                sendSms(parentComponent.getContext(), action.substring(11));
            }
        } else if (action.startsWith("ireport")) {
            parentComponent.openView(ReporterView.createUIObject(parentComponent));
        } else if (action.startsWith("feed")) {
            if (!action.contains("http"))
                action = action.replaceFirst("feed", "http");
            else
                action = action.substring(7);

            // The resulting address becomes the only RSS source of a NewsList titled with the
            // item's name.
            parentComponent.openView(NewsList.createUIObject(
                    parentComponent,
                    Collections.singleton(new Source("rss", action, null)),
                    socialItem.getName()
            ));
        } else if (action.startsWith("donate")) {
            if (!action.contains("http"))
                action = action.replaceFirst("donate", "http");
            else
                action = action.substring(9);
            // The URL is checked here and again inside invokeSystemBrowser; a blocked donate URL
            // still reaches the tracking call below.
            if (UrlSafetyUtil.isSafeUrl(action)) {
                invokeSystemBrowser(parentComponent.getContext(), action);
            } else {
                Log.w(TAG, "Blocked unsafe donate URL: " + action);
            }
        } else if (action.startsWith("fb")) {
            String socialId = action.substring(5);
            if(appInstalled(parentComponent.getContext(), "com.facebook.katana")) {
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                String facebookUrl = "fb://page/" + socialId;
                facebookIntent.setData(Uri.parse(facebookUrl));
                parentComponent.getContext().startActivity(facebookIntent);
            }else{
                String fbPageUrl = "https://www.facebook.com/" + socialId;
                parentComponent.openView(WebView.createUIObject(parentComponent, fbPageUrl));
            }
        } else if (action.startsWith("ig")) {
            String socialId = action.substring(5);
            if(appInstalled(parentComponent.getContext(), "com.instagram.android")) {
                Intent instagramIntent = new Intent(Intent.ACTION_VIEW);
                instagramIntent.setData(Uri.parse("https://instagram.com/_u/" + socialId));
                instagramIntent.setPackage("com.instagram.android");
                parentComponent.getContext().startActivity(instagramIntent);
            }else{
                String igPageUrl = "https://www.instagram.com/" + socialId;
                parentComponent.openView(WebView.createUIObject(parentComponent, igPageUrl));
            }
        }
        // add tracking
        AnalyticsManager.getInstance().trackSocialAction(station, socialItem);
    }

    /**
     * Returns true when getPackageInfo finds the package; a missing package logs its stack trace
     * and returns false.
     */
    private static boolean appInstalled(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static void openPhoneDialerWithMessage(AppCompatActivity activity, String phone) {
        // Shows the confirmation dialog through the support fragment manager under the tag
        // "dialog"; the dialer opens only if the user presses OK.
        DialWarningDialog.newInstance(phone).show(activity.getSupportFragmentManager(), "dialog");
    }

    private static void sendWhatsAppMessage(Context context, String phone) {
        Log.d(TAG,"send whatsapp message to "+phone);
        // An smsto: URI with ACTION_SENDTO addresses a chat to that number, and setPackage
        // restricts the intent to WhatsApp.
        Uri uri = Uri.parse("smsto:" + phone);
        Intent whatsAppIntent = new Intent(Intent.ACTION_SENDTO, uri);
        context.startActivity(
                whatsAppIntent.setPackage("com.whatsapp")
        );
    }
    public static class DialWarningDialog extends DialogFragment {
        private static final String KEY_PHONE = "phone";
        /**
         * Keeps the number in the arguments Bundle because the framework recreates fragments with
         * their arguments, whereas constructor parameters would be lost.
         */
        public static DialWarningDialog newInstance(String phone) {
            DialWarningDialog frag = new DialWarningDialog();
            Bundle args = new Bundle();
            args.putString(KEY_PHONE, phone);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the number back from the arguments. The OK handler passes it with the
            // fragment's current activity to openPhoneDialer, and Cancel only closes the dialog.
            String phone = getArguments().getString(KEY_PHONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Set the message and add the buttons
            builder.setMessage(StringsManager.getInstance().getString(R.string.an_dial_warning_message));
            builder.setPositiveButton(StringsManager.getInstance().getString(R.string.an_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                    openPhoneDialer(getActivity(), phone);
                }
            });
            builder.setNegativeButton(StringsManager.getInstance().getString(R.string.an_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });
            return builder.create();
        }
    }
}
