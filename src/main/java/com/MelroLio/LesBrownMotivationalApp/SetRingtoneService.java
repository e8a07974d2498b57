/*
 * Copies a track into the media store and makes it the default sound of one type, one intent at a
 * time on IntentService's worker thread. onHandleIntent reads the item, asset folder and sound
 * type, then calls copyToMediaStore. That method streams the bytes from openTrack through copy
 * into a new media store entry, and the entry's content uri becomes the default. In every case,
 * exactly one local broadcast carries the outcome as its action.
 */
package com.MelroLio.LesBrownMotivationalApp;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared ringtone, notification or alarm folder, adds it to the media
 * store and makes it the default sound of that type. Answers RINGTONE_SET, or ERROR when it
 * cannot; a live stream has no end to copy and is refused.
 */
public class SetRingtoneService extends IntentService {
    /**
     * All extra keys and answer actions share this package-qualified prefix.
     */
    private static final String PREFIX = "com.MelroLio.LesBrownMotivationalApp.SetRingtoneService.";

    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the sound counts as a ringtone; the type also picks the target folder
        // and the IS_ flag below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only after the default is set, so a missing item, a live
        // stream or a caught failure all answer ERROR.
        String result = BROADCAST_ERROR;
        if (item != null && !item.streamInfo.isLive()) {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(item, folder, type));
                result = BROADCAST_RINGTONE_SET;
            } catch (IOException | SecurityException e) {
                // Without the WRITE_SETTINGS grant the default cannot be changed
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(result);
        // Every category on an intent must appear in a receiver's IntentFilter, so receivers must
        // list CATEGORY_DEFAULT to hear either answer.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag matching the type is true; a type outside the three sets none and lands in
        // the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        // Opened before the version branch so the finally below closes it on both paths; copy
        // closes the output side itself.
        InputStream in = openTrack(item, folder);
        try {
            // From Android 10, RELATIVE_PATH places the entry, and the bytes are written through
            // the resolver after insert creates it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + name);
                }
                copy(in, resolver.openOutputStream(uri));
                return uri;
            }
            // Before Android 10 the file is written into the public folder first and then
            // registered by its absolute path in DATA.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // getContentUriForPath picks the media table that covers the file's location.
            Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /** The track's bytes: from the APK's assets, a local file, the cache, or the network. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is joined in front of the asset name, e.g. "audio" and "day1.mp3"
            // give "audio/day1.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        }
        // Only cacheable items look for a cached copy; otherwise, and when none is found, the
        // track is fetched from the network.
        String cachedPath = item.isCacheable() ? AudioService.findCachedFile(item.uri) : null;
        if (cachedPath != null) {
            return new FileInputStream(cachedPath);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int code = connection.getResponseCode();
        // Any answer other than 200 becomes an IOException, which onHandleIntent turns into ERROR.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // Reads until end of stream, writing only the n bytes each read filled.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closed even when a read or write fails.
            out.close();
        }
    }
}
