package com.MelroLio.LesBrownMotivationalApp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCache) to that private file and
 * answers SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the saver and the updater show while they run. */
    static Notification savingNotification(Context context) {
        // On Android 8 and later the "audio_cache" channel must exist, or the notification is not
        // shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called first on every start. A service started with startForegroundService must do this
        // soon after starting, or the system stops it.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        // Also the answer when no map is registered under filename.
        String result = "ERROR";
        if (map != null) {
            try {
                // Written under the map's lock, so it cannot interleave with another writer of the
                // same map.
                map.writeTo(this, filename);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // Reported as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.MelroLio.LesBrownMotivationalApp.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
