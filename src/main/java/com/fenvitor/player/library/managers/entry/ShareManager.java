/* Shares a stream's name and link through the system's share chooser. */
package com.fenvitor.player.library.managers.entry;

import android.content.Context;
import android.content.Intent;

import com.fenvitor.playerlibrary.model.Stream;

/**
 * Singleton over the application context; init must run before shareStream.
 */
public class ShareManager {

    private static final ShareManager instance = new ShareManager();
    private Context context;

    public static ShareManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void shareStream(Stream stream) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, stream.getName());
        intent.putExtra(Intent.EXTRA_TEXT, stream.getName() + "\n" + stream.getUrl());
        // FLAG_ACTIVITY_NEW_TASK is needed because the stored context is the application context,
        // not an activity. The chooser title and subject are the stream's name, the text is the
        // name, a newline and the stream URL.
        context.startActivity(Intent.createChooser(intent, stream.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
