/* The launcher icon and Glide requests for an image URL or a resource id given as a string. */
package com.fenvitor.player.library.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bumptech.glide.RequestBuilder;
import com.fenvitor.player.library.GlideApp;
import com.fenvitor.player.library.R;

/**
 * Every member is static, so `init` must run before `getLauncherIcon`, which reads the stored
 * context and fails while it is still null.
 */
public class GlideManager {

    /**
     * Holds the application context, so keeping it in a static field does not keep an activity
     * alive.
     */
    private static Context context;

    public static void init(Context context) {
        GlideManager.context = context.getApplicationContext();
    }

    public static Drawable getLauncherIcon() {
        return new BitmapDrawable(context.getResources(),
                BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
    }

    /**
     * The placeholder drawable is shown while Glide loads the image for the given string.
     */
    public static RequestBuilder<Drawable> getGlide(Context context, String url, Drawable placeholder) {
        return GlideApp.with(context).load(toModel(url)).placeholder(placeholder);
    }

    public static RequestBuilder<Bitmap> getGlideAsBitmap(Context context, String url) {
        return GlideApp.with(context).asBitmap().load(toModel(url));
    }

    /**
     * A non-empty string of digits becomes an Integer, which Glide loads as a resource id; for
     * example "123" gives Integer 123. Any other string, and null, is passed on unchanged. The
     * `isEmpty` check is needed because `TextUtils.isDigitsOnly("")` is true. A digit string above
     * Integer.MAX_VALUE makes `Integer.valueOf` throw NumberFormatException.
     */
    private static Object toModel(String url) {
        return url != null && TextUtils.isDigitsOnly(url) && !url.isEmpty() ? (Object) Integer.valueOf(url) : url;
    }
}
