package com.MelroLio.LesBrownMotivationalApp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.registerCache and answers LOADED, FILE_NOT_FOUND or ERROR, echoing the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME");
        String result;
        try {
            // A fresh map, so a read that fails part way never registers half-read entries.
            AudioCacheMap map = new AudioCacheMap(null);
            map.readFrom(this, filename);
            // Reached only once the whole file has been read.
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // The action ends in the result word. Copying the request's extras lets the receiver match
        // the answer to its request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.MelroLio.LesBrownMotivationalApp.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
