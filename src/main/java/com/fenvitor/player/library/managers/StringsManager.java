/* The app's strings, from its resources. */
package com.fenvitor.player.library.managers;

import android.content.Context;

public class StringsManager {

    private static final StringsManager instance = new StringsManager();
    private Context context;

    public static StringsManager getInstance() {
        return instance;
    }

    /**
     * `init` must be called before `getString`; until then `context` is null. It keeps only the
     * application context, so the singleton holds no activity.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getString(int resId) {
        return context.getString(resId);
    }
}
