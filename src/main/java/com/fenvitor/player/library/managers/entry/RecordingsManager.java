/*
 * Downloads streams' media into the app's files, one background thread per download, and
 * publishes each stream's RecordingStatus on the main thread. A download is written to a .part
 * file and renamed when complete; stopping or failing removes the .part file.
 */
package com.fenvitor.player.library.managers.entry;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvitor.playerlibrary.model.Stream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

public class RecordingsManager {

    private static final String TAG = RecordingsManager.class.getSimpleName();
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. `isNew` compares a stream's age against it.
     */
    private static final long NEW_FOR_MS = 24 * 60 * 60 * 1000L;
    private static final RecordingsManager instance = new RecordingsManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps a stream id to the thread downloading it. An entry means a download is in progress, and
     * a download thread that no longer finds itself mapped here stops.
     */
    private final Map<String, Thread> downloads = new ConcurrentHashMap<>();
    /**
     * Holds one BehaviorSubject per stream id, created on first use, so each subscriber first
     * receives the latest status.
     */
    private final Map<String, BehaviorSubject<RecordingStatus>> statuses = new ConcurrentHashMap<>();
    /**
     * Set by `init`, which must run before any method that builds a file path.
     */
    private File directory;

    public static RecordingsManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        directory = new File(context.getFilesDir(), "recordings");
        directory.mkdirs();
    }

    /**
     * `onStatus` fires at once with the current status. Later updates are emitted on the main
     * thread by `publish`.
     */
    public Subscription subscribe(Stream stream, Action1<RecordingStatus> onStatus) {
        return getStatuses(stream).subscribe(onStatus);
    }

    public boolean isDownloading(Stream stream) {
        return downloads.containsKey(stream.getId());
    }

    public boolean isDownloaded(Stream stream) {
        return getFile(stream).exists();
    }

    /** Created within the last day. */
    public boolean isNew(Stream stream) {
        // The age is measured in ms against the current clock. For example, a stream created 3
        // hours ago has 10,800,000 < 86,400,000, so it is new. A creation time in the future gives
        // a negative age and also counts as new.
        return stream.getCreationTime() != null && System.currentTimeMillis() - stream.getCreationTime() < NEW_FOR_MS;
    }

    /**
     * A second start for the same stream, or a start for a stream that is already saved, is
     * ignored. The thread is registered before it starts, so its first `isCurrentDownload` check
     * succeeds. DOWNLOADING at 0% is published before any bytes arrive.
     */
    public void startDownload(Stream stream) {
        if (isDownloading(stream) || isDownloaded(stream))
            return;
        Thread thread = new Thread(() -> download(stream), "download-" + stream.getId());
        downloads.put(stream.getId(), thread);
        publish(stream, RecordingStatus.Status.DOWNLOADING, 0);
        thread.start();
    }

    public void stopDownload(Stream stream) {
        // Removing the entry is what ends the download loop, since the thread checks the map after
        // each read. The .part file is deleted here and again in the thread's finally block.
        Thread thread = downloads.remove(stream.getId());
        if (thread == null)
            return;
        thread.interrupt();
        getPartialFile(stream).delete();
        publish(stream, RecordingStatus.Status.NOT_DOWNLOADED, 0);
    }

    public void deleteDownloadedFile(Stream stream) {
        // Publishes only when a file was actually deleted.
        if (getFile(stream).delete())
            publish(stream, RecordingStatus.Status.NOT_DOWNLOADED, 0);
    }

    public void deletePersonalRecording(Stream stream) {
        deleteDownloadedFile(stream);
    }

    /**
     * Runs on the download thread. A non-200 response throws into the catch block, which publishes
     * NOT_DOWNLOADED only if this thread is still the registered one.
     */
    private void download(Stream stream) {
        File partial = getPartialFile(stream);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getUrl()).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + stream.getUrl());
            // This is -1 when the server sends no length; progress then stays at 0 until the
            // download completes.
            long length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastProgress = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The check comes before the write, so a stopped download writes no more data.
                    if (!isCurrentDownload(stream))
                        return;
                    out.write(buffer, 0, read);
                    done += read;
                    // Progress is a whole percent. For example, 4,096,000 of 8,192,000 bytes gives
                    // 50. It is published only when the value changes, so at most about 101
                    // updates are sent.
                    int progress = length > 0 ? (int) (done * 100 / length) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        publish(stream, RecordingStatus.Status.DOWNLOADING, progress);
                    }
                }
            }
            // If the download was stopped after the last read, nothing is published here, because
            // `stopDownload` has already published NOT_DOWNLOADED.
            if (!isCurrentDownload(stream) || !partial.renameTo(getFile(stream)))
                return;
            // The entry is removed before publishing, so `isDownloading` is already false when
            // subscribers see DOWNLOADED.
            downloads.remove(stream.getId());
            publish(stream, RecordingStatus.Status.DOWNLOADED, 100);
        } catch (Exception e) {
            Log.e(TAG, "Download failed for " + stream.getId(), e);
            // The two-argument `remove` deletes the entry only while it still maps to this thread.
            // A failure after a stop or a restart therefore leaves the newer state alone.
            if (downloads.remove(stream.getId(), Thread.currentThread()))
                publish(stream, RecordingStatus.Status.NOT_DOWNLOADED, 0);
        } finally {
            // After a successful rename the .part file no longer exists and this call does
            // nothing; otherwise it removes the partial data.
            partial.delete();
        }
    }

    private boolean isCurrentDownload(Stream stream) {
        return downloads.get(stream.getId()) == Thread.currentThread();
    }

    private BehaviorSubject<RecordingStatus> getStatuses(Stream stream) {
        BehaviorSubject<RecordingStatus> subject = statuses.get(stream.getId());
        if (subject == null) {
            // The first status is derived from the current state: DOWNLOADING if a thread is
            // registered, else DOWNLOADED if the file exists, else NOT_DOWNLOADED, always with
            // progress 0.
            subject = BehaviorSubject.create(new RecordingStatus(isDownloading(stream) ? RecordingStatus.Status.DOWNLOADING
                    : isDownloaded(stream) ? RecordingStatus.Status.DOWNLOADED : RecordingStatus.Status.NOT_DOWNLOADED, 0));
            statuses.put(stream.getId(), subject);
        }
        return subject;
    }

    private void publish(Stream stream, RecordingStatus.Status status, int progress) {
        RecordingStatus recordingStatus = new RecordingStatus(status, progress);
        // Emits directly on the main thread, and from other threads posts to it. Subscribers are
        // therefore always called on the main thread, and the Handler queue keeps posted updates
        // in order.
        if (Looper.myLooper() == Looper.getMainLooper())
            getStatuses(stream).onNext(recordingStatus);
        else
            handler.post(() -> getStatuses(stream).onNext(recordingStatus));
    }

    /**
     * The finished file is named by the stream id; the download first writes to the same name with
     * ".part" added.
     */
    private File getFile(Stream stream) {
        return new File(directory, stream.getId());
    }

    private File getPartialFile(Stream stream) {
        return new File(directory, stream.getId() + ".part");
    }
}
