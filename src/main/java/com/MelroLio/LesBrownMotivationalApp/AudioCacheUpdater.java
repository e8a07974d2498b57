package com.MelroLio.LesBrownMotivationalApp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download KEY (uri) at PATH in the cache AUDIO_CACHE_FILENAME, which
 * is not the current one, and writes that cache file. The map is the registered one, else it is
 * read from the file. Answers SAVED or ERROR echoing the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.MelroLio.LesBrownMotivationalApp.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Any other action is ignored and gets no answer.
        if (!"com.MelroLio.LesBrownMotivationalApp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            // A registered map wins over the file, so in-memory changes that were never saved are
            // kept and written back.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                // With no file yet, the map starts empty instead of failing.
                if (getFileStreamPath(filename).exists()) {
                    map.readFrom(this, filename);
                }
                // Registered even if a later step fails, so the next request reuses this map.
                AudioCacheService.registerCache(filename, map);
            }
            // Only PATH's last name is kept; the path recorded is that name inside getDirectory().
            map.setFilename(key, new File(request.getStringExtra(EXTRA + "PATH")).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            // The whole map is written, other entries included.
            map.writeTo(this, filename);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            // Reported as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.MelroLio.LesBrownMotivationalApp.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
