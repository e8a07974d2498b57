/*
 * Runs each download request on the IntentService's single worker thread, copying the HTTP body
 * into a file and broadcasting progress as it goes. Two static sets link the main thread and the
 * worker. onStartCommand runs on the main thread as each intent arrives; it records queued uris
 * and turns a CANCEL for a known uri into a cancelled mark. onHandleIntent checks that mark before
 * connecting and between reads, and clears both marks when it ends.
 */
package com.MelroLio.LesBrownMotivationalApp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request after another, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo the request's extras. A CANCEL
 * request is taken in onStartCommand, so it reaches a download that is queued or running.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.MelroLio.LesBrownMotivationalApp.extra.";
    private static final String ACTION_CANCEL = "com.MelroLio.LesBrownMotivationalApp.FileDownloader.action.CANCEL";
    /** Uris queued or downloading, and those of them asked to stop (static: shared by every instance). */
    private static final Set<String> queued = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Holds a uri only while that uri is also in queued; a cancel for a uri that is not queued is
     * dropped.
     */
    private static final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        if (uri != null) {
            if (!ACTION_CANCEL.equals(intent.getAction())) {
                queued.add(uri);
            } else {
                // Shares a lock with the removal in onHandleIntent's finally. A cancel therefore
                // cannot mark a uri just after its download cleared it, which would leave a stale
                // mark that stops the next download of the same uri.
                synchronized (queued) {
                    if (queued.contains(uri)) {
                        cancelled.add(uri);
                    }
                }
            }
        }
        // CANCEL intents are queued too; onHandleIntent returns at once for them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            // A cancel that arrived while the request waited in the queue ends it here, before any
            // connection is made.
            if (cancelled.contains(uri)) {
                send(request, "CANCELLED", null);
                return;
            }
            send(request, "DOWNLOADING", null);
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // Integer division keeps the status class: 404 gives 4 and 206 gives 2, so only a 2xx
            // response goes on.
            if (connection.getResponseCode() / 100 != 2) {
                send(request, "ERROR", getString(R.string.download_failed,
                        connection.getResponseCode() + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, without its parameters and lowercased. "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so the refused list must hold lowercase
            // entries.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                send(request, "ERROR", getString(R.string.download_unacceptable_type, type));
                return;
            }
            // PROGRESS goes out about every hundredth of the length, or every 64 KiB when it is unknown.
            long total = connection.getContentLength();
            // For 5,000,000 bytes the step is 50,000. getContentLength gives -1 when the length is
            // unknown. Under 100 bytes the step is 0, so every read sends a report.
            long step = total > 0 ? total / 100 : 65536;
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The cancel mark is checked between 8 KiB reads, so a cancel stops the copy after
                // at most one more read.
                for (int n = in.read(buffer); n != -1 && !cancelled.contains(uri); n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= step) {
                        reported = done;
                        // A copy of the request carries the byte counts, so they do not appear in
                        // later broadcasts.
                        send(new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS", null);
                    }
                }
            }
            if (cancelled.contains(uri)) {
                file.delete();
                send(request, "CANCELLED", null);
            } else {
                send(request, "DOWNLOADED", null);
            }
        } catch (IOException e) {
            // Also covers a malformed URL and a broken connection; any partly written file is
            // removed.
            file.delete();
            send(request, "ERROR", getString(R.string.download_failed, e.toString()));
        } finally {
            // Runs on every early return as well, so the uri leaves both sets however the request
            // ends.
            synchronized (queued) {
                queued.remove(uri);
                cancelled.remove(uri);
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void send(Intent request, String event, String errorMessage) {
        // The event becomes the action's suffix, and every request extra is copied, so receivers
        // can tell which uri and path a broadcast is about.
        Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.FileDownloader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
