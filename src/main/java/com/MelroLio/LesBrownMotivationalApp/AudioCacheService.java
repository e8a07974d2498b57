/*
 * Runs as a bound and started Android service that keeps one current AudioCacheMap of downloaded
 * audio, keyed by source uri. It coordinates the FileDownloader, AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater services through intents and local broadcasts. Commands arrive through
 * onStartCommand or through direct calls on the bound instance. Results come back to the inner
 * receivers, which update the map, re-broadcast AudioCache events and manage the foreground
 * notification. Shared state covers the current file name, the in-flight load and save names, the
 * tracked downloads and their counter, and the change and save times that decide whether a save is
 * needed.
 */
package com.MelroLio.LesBrownMotivationalApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Because it implements AudioCacheController, getProgress and getStatus are overrides. onBind
 * gives each client a LocalBinder around this instance, so bound callers invoke these methods
 * directly.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Names the cache file that the current map belongs to. It is empty until setCurrentFile or
     * switchCache picks one. SAVE_CACHE and LOAD_CACHE use it as their default, and the downloader
     * receiver compares against it to tell whether a result concerns the current map.
     */
    private String currentFile = "";
    /**
     * Static registry of maps by cache file name, shared by every instance in the process.
     * registerCache creates it lazily as a ConcurrentHashMap, so findCache returns null until the
     * first registration.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * Holds a file name whose load waits for the running save. Any SAVED, CANCELLED or ERROR reply
     * from the saver starts its loader and clears it. startLoader also clears it when it starts
     * that same name.
     */
    private String pendingFile = "";
    /**
     * Holds the name of the load in flight. startLoader ignores a repeat of it, and loader replies
     * are matched against it.
     */
    private String loadingFile;
    /**
     * Holds the name of the save in flight. startSaver skips a second save of the same name, and
     * saver replies naming any other file are ignored.
     */
    private String savingFile;
    /**
     * Holds the uris whose downloads this service is following. It is created on first use and set
     * back to null whenever it empties, so null means none.
     */
    private Set<String> downloadingUris;
    /**
     * Counts the downloads that keep the service in the foreground. startDownload raises it, and
     * each finished, cancelled or failed download lowers it, clamped at zero. On reaching zero,
     * the cache is saved if changed and the notification is removed.
     */
    private int activeDownloads;
    /**
     * Together with lastChangeMillis this forms the dirty flag: changes are pending when the last
     * change is newer than the start of the last confirmed save.
     */
    private long lastSaveMillis;
    /**
     * Stamped by every status change and by each completed load or merge.
     */
    private long lastChangeMillis;
    /**
     * Records when the last save started. It is copied into lastSaveMillis only when that save is
     * confirmed.
     */
    private long saveStartMillis;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * onCreate creates and registers each of these receivers. onDestroy unregisters each one and
     * sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver mUpdaterReceiver;
    private StatusListener externalListener;

    /**
     * Receives delete results reported by an AudioCacheMap and turns them into DELETED or ERROR
     * broadcasts; the error text names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created here with the delete listener, so the service has a map before any file is chosen.
     * onCreate attaches the status listener, and switchCache or a merging load may replace the map
     * later.
     */
    AudioCacheMap currentCache = new AudioCacheMap(deleteListener);
    LocalBroadcastManager localBroadcastManager;
    /**
     * Attached to whichever map is current. Each status change stamps lastChangeMillis, which is
     * what makes hasPendingChanges true, and then goes out as a STATUS_CHANGE broadcast carrying
     * the status name and the uri.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheItemStatus status) {
            lastChangeMillis = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.STATUS", status.name());
            intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);

            // Notify listener, if any.
            if (externalListener != null) {
                externalListener.onStatusChanged(uri, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder around this same instance, which is how callers
        // reach the public methods and requestSave's direct path.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Make sure we have a reference to the LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Make sure we have a reference to the NotificationManager!
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id audio_cache must match the id
        // that getNotificationBuilder passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String name = getString(R.string.audio_manager_notification_channel);
            // Low importance with no badge, lights or vibration keeps download progress quiet, and
            // VISIBILITY_SECRET hides it on the lock screen.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", name,
                    NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces the map when it is null or the shared EMPTY instance, so the status listener
        // set next lands on a fresh map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(deleteListener);
        }
        currentCache.statusListener = statusListener;

        // Register the downloader receiver so that we're notified of download events
        if (downloaderReceiver == null) {
            // Listens for the five FileDownloader result actions, delivered through the same
            // LocalBroadcastManager used for outgoing events.
            IntentFilter filter = new IntentFilter("com.MelroLio.LesBrownMotivationalApp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.MelroLio.LesBrownMotivationalApp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.MelroLio.LesBrownMotivationalApp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.MelroLio.LesBrownMotivationalApp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.MelroLio.LesBrownMotivationalApp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates our broadcast receiver
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register the saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MelroLio.LesBrownMotivationalApp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates our broadcast receiver
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the in-flight save name to empty, so the first startSaver comparison runs
                // against an empty string.
                savingFile = "";
            }
        }

        // Register the loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MelroLio.LesBrownMotivationalApp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates our broadcast receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // loadingFile starts out null; setting it to empty here keeps the later equals
                // checks comparing against a string.
                loadingFile = "";
            }
        }

        // Register the updater receiver
        if (mUpdaterReceiver == null) {
            // AudioCacheUpdater is started from the DOWNLOADED branch for downloads that belong to
            // another cache file; these actions carry its results.
            IntentFilter filter = new IntentFilter("com.MelroLio.LesBrownMotivationalApp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates our broadcast receiver
            mUpdaterReceiver = new AudioCacheUpdaterReceiver();
            if (mUpdaterReceiver != null) {
                localBroadcastManager.registerReceiver(mUpdaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Unregister the downloader receiver
        if (downloaderReceiver != null) {
            // Receivers are removed first, so no result broadcast can change state while the
            // service is being torn down.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister the saver receiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        // Unregister the loader receiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        // Unregister the updater receiver
        if (mUpdaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(mUpdaterReceiver);
            mUpdaterReceiver = null;
        }
        // This must run while currentCache and currentFile are still set, because startSaver
        // returns at once for a null map and the pending changes would not be saved.
        saveIfChanged();
        if (currentCache != null) {
            // The map can stay in the static registry after the service is gone, so its listeners
            // are detached to stop it calling back into this instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        // Make sure we call through to the superclass.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is matched by its exact string. An unknown action falls through, and only
        // the return value applies.
        String action = intent.getAction();

        if (action.equals("com.MelroLio.LesBrownMotivationalApp.AudioCache.action.START")) {
            // We have nothing to do here at this time.
        } else if (action.equals("com.MelroLio.LesBrownMotivationalApp.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
            // receives an empty name and returns without saving.
            String filename;
            filename = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            // requestSave sets this flag, so such a request saves only when hasPendingChanges is
            // true; without the flag the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.MelroLio.LesBrownMotivationalApp.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                queueSave(filename);
            }
        } else if (action.equals("com.MelroLio.LesBrownMotivationalApp.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback as SAVE_CACHE; startLoader ignores an empty result.
            String filename = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.MelroLio.LesBrownMotivationalApp.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("com.MelroLio.LesBrownMotivationalApp.AudioCache.action.DOWNLOAD")) {
            // All four extras are forwarded. A missing FROM_URI arrives as null, and startDownload
            // then returns false.
            startDownload(intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI"),
                    intent.getBooleanExtra("com.MelroLio.LesBrownMotivationalApp.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.MelroLio.LesBrownMotivationalApp.AudioCache.action.DELETE")) {
            // The boolean result is dropped here; outcomes reach listeners only as DELETED, ERROR
            // or status broadcasts.
            deleteCachedFile(intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI"));
        }

        // With START_NOT_STICKY, the system does not recreate the service after the process is
        // killed just to deliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * With a bound instance, the check runs directly. Otherwise the SAVE_CACHE intent with
     * ONLY_IF_CHANGED makes onStartCommand perform the same hasPendingChanges check. A null
     * context does nothing.
     */
    static void requestSave(Context context, AudioCacheService cacheService) {
        if (context != null) {
            if (cacheService != null) {
                cacheService.saveIfChanged();
            } else {
                Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.AudioCache.action.SAVE_CACHE", null,
                        context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.ONLY_IF_CHANGED", true);
                context.startService(intent);
            }
        }
    }

    /**
     * A null map removes the entry, so registerCache(name, null) unregisters that name, and a null
     * or empty name is ignored. Registering a map replaces any earlier map under the same name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (cache != null) {
                    audioCaches.put(filename, cache);
                } else {
                    audioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Example: a change at 1000 ms and a save started at 900 ms means changes are pending. Once a
     * save started at 1100 ms is confirmed, they are not.
     */
    private boolean hasPendingChanges() {
        return (lastChangeMillis > lastSaveMillis);
    }

    /**
     * Saves the current map under currentFile. Nothing happens if no change is pending, no file is
     * set, or a save of that file is already running.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            // Start the saver to persist the cache
            startSaver(currentFile, currentCache);
        }
    }

    /**
     * These getters delegate to the current map. When there is none they return a fixed fallback:
     * false, an empty CacheItem or an empty path.
     */
    public final boolean isCached(String uri) {
        if (currentCache != null) {
            return currentCache.isCached(uri);
        }
        return false;
    }

    public final boolean isTracked(String uri) {
        if (currentCache != null) {
            return currentCache.isTracked(uri);
        }
        return false;
    }

    public final CacheItem getCacheItem(String uri) {
        if (currentCache != null) {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final String getFilePath(String uri) {
        if (currentCache != null) {
            return currentCache.getFilePath(uri);
        }

        return "";
    }

    /**
     * A single builder is built lazily and reused, so every PROGRESS update changes the same
     * object and startDownload resets its text to empty. setOngoing keeps it from being swiped
     * away, and setOnlyAlertOnce stops it re-alerting on each update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name that was never
     * registered.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches != null) {
                return audioCaches.get(filename);
            }
        }
        return null;
    }

    /**
     * ArraySet ignores duplicates, so tracking a uri again from a DOWNLOADING broadcast still
     * leaves a single entry.
     */
    private void trackDownload(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(uri);
    }

    /**
     * Saves unconditionally, unlike saveIfChanged, subject only to startSaver's own checks.
     */
    private void queueSave(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Used both for deletes started here and for those the map reports through deleteListener;
     * receivers get the uri and the removed path.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add data
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI", uri);
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.TO_PATH", path);

        // Transmit the Intent using the LocalBroadcastManager
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false when there is no map, an empty uri, no connectivity, or an uncached uri. A
     * cached uri returns true in three cases: a background delete was started, the file was
     * already gone and the entry was reset at once, or the stored path is empty and nothing
     * changes.
     */
    public final boolean deleteCachedFile(String uri) {
        if (currentCache == null || uri == null || uri.length() == 0) {
            return false;
        }

        if (!ConnectivityChecker.isConnected()) {
            return false;
        }

        // Confirm we have this file cached!
        if (currentCache.isCached(uri)) {
            // Get our local filename
            final String filename = currentCache.getFilePath(uri);

            if (filename != null && filename.length() > 0) {
                File file = new File(filename);
                if (file.exists()) {
                    // Try deleting it
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean success) {
                            if (success) {
                                currentCache.setDownloaded(uri, false);
                                currentCache.setStatus(uri, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(uri, filename);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
                            }
                        }
                    });
                    task.execute(filename);
                    return true;
                } else {
                    // The map says the uri is cached but the file is missing, so the entry is
                    // reset to match. The only broadcast is the status change from the listener.
                    currentCache.setDownloaded(uri, false);
                    currentCache.setStatus(uri, CacheItem.CacheItemStatus.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is forwarded to FileDownloader. The intent names the
     * current cache file, so a CANCELLED broadcast carrying that name would count as the current
     * file's. Nothing changes locally here; tracking and the counter are updated when
     * FileDownloaderReceiver gets CANCELLED.
     */
    public final void cancelDownload(String uri) {
        if (currentCache == null || uri == null || uri.length() == 0) {
            return;
        }
        CacheItem.CacheItemStatus status = currentCache.getStatus(uri);
        if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
            // Forward to our service that owns this file and tell it to cancel
            Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);

            // Add data
            intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI", uri);
            intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUDIO_CACHE_FILENAME", currentFile);

            // Send it off
            startService(intent);
        }
    }

    @Override
    public final int getProgress(String uri) {
        if (currentCache != null) {
            return currentCache.getProgress(uri);
        }
        return -1;
    }

    @Override
    public final CacheItem.CacheItemStatus getStatus(String uri) {
        if (currentCache != null) {
            return currentCache.getStatus(uri);
        }
        return CacheItem.CacheItemStatus.NONE;
    }

    /**
     * Passes false as overwrite, so an entry that is already cached with its file present is
     * reported as ALREADY_IN_CACHE.
     */
    public final boolean downloadFile(String uri, boolean autoplay) {
        return startDownload(uri, false, autoplay, null);
    }

    /**
     * Returns true when the uri is already tracked, already cached with its file present, or
     * handed to FileDownloader. It returns false for an empty uri, a missing cache, or no
     * connectivity. With overwrite set, the cache check is skipped and a fresh download is
     * queued.
     */
    public final boolean startDownload(String uri, boolean overwrite,
                                       boolean autoplay, PendingIntent autoplayIntent) {
        // check to see if we're already downloading
        if (isDownloading(uri)) {
            return true;
        }

        if (currentCache == null || uri == null || uri.length() == 0) {
            return false;
        }

        // Check to see if it's in the cache AND the file exists
        if (!overwrite && currentCache.isCached(uri)) {
            final String filename = currentCache.getFilePath(uri);
            File file = new File(filename);
            if (file.exists()) {
                // Sets READY and tells listeners the file already exists at TO_PATH. Neither the
                // foreground state nor the counter changes on this path.
                currentCache.setStatus(uri, CacheItem.CacheItemStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI", uri);
                intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.TO_PATH", filename);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        // Checked after the cache lookup, so already-cached files are still reported while
        // offline.
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }

        // We're downloading this file - set up a notification
        Notification notification = getNotificationBuilder().setContentText("").build();

        // The counter is raised and the service enters the foreground only once the checks above
        // have passed, so each count is lowered again by the download's result.
        activeDownloads++;
        // Example: starting two downloads raises the count to 2. The first DOWNLOADED lowers it to
        // 1 and the notification stays. The second lowers it to 0, saves if changed and removes
        // the notification.
        startForeground(R.id.audio_download_notification, notification);

        currentCache.setStatus(uri, CacheItem.CacheItemStatus.QUEUED);
        // Not in the cache OR not downloaded yet; download it to the local filesystem.
        // Create the cache directory
        File dir = new File(currentCache.getDirectory());
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();

        // Determine our local filename to use
        String filename = currentCache.createFilename(uri);

        // TO_PATH is read back from the map after setFilename rather than built here, so the
        // downloader writes wherever the map says this uri lives.
        currentCache.setFilename(uri, filename);
        // Forward to our service that owns this file
        Intent intent = new Intent(this, FileDownloader.class);

        // Add data
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI", uri);
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.TO_PATH", currentCache.getFilePath(uri));
        // The request carries an audio Accept header and, through the list below, names text/html
        // as an unacceptable content type.
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUTOPLAY", autoplay);
        // AUDIO_CACHE_FILENAME lets FileDownloaderReceiver decide whether each result belongs to
        // the current map, even if currentFile has changed by the time the result arrives.
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {
            intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // Always false here, whatever the caller passed for overwrite.
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.OVERWRITE", false);

        ArrayList<String> disallowedContentTypes = new ArrayList<>();
        disallowedContentTypes.add("text/html");
        intent.putStringArrayListExtra("com.MelroLio.LesBrownMotivationalApp.extra.UNACCEPTABLE_MIME_TYPES",
                disallowedContentTypes);

        // Send it off
        startService(intent);

        // The uri is tracked after the downloader is started. From then on isDownloading returns
        // true, so a repeat request returns early.
        trackDownload(uri);

        return true;
    }

    /**
     * Sent for downloads of the current map and, from the updater receiver, for downloads recorded
     * into another cache file.
     */
    final void broadcastDownloaded(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add data
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI", uri);
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.TO_PATH", filePath);

        // Transmit the Intent using the LocalBroadcastManager
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Before the saver starts, registerCache puts the map into the static registry under filename,
     * where findCache can return it. savingFile and saveStartMillis are set here and are cleared
     * or confirmed only by AudioCacheSaverReceiver. ContextCompat calls startForegroundService on
     * Android O and later and startService before that.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // If a save of this file is in progress, or there is nothing to save, do nothing.
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }
        if (filename.equals(savingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cacheMap);
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME", filename);
        savingFile = filename;
        saveStartMillis = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Sent after a direct load of the current file and after a merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must not be null, since length is called on it first. Names marked not found and
     * the current file are skipped. Any other name goes to the loader with MERGE_AND_DELETE, whose
     * LOADED reply merges it into the current map.
     */
    public final void preload(String filename) {
        if (filename.length() > 0) {
            boolean fileNotFound = isMarkedNotFound(filename);
            // Skip files already marked as not found, and the file we're currently at.
            if (!fileNotFound && !filename.equals(currentFile)) {
                // Load it and merge it into the current cache
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME", filename);
                intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * filename must not be null. If there is a map but no current file yet, that map is merged
     * into the named file's map. If a different file is current, the old map is registered and
     * saved before switching. Example: going from "a" to "b", the map is registered and saved as
     * "a", and then b's registered map, or a new one being loaded, becomes current.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }

                // No current file yet: take over the current cache
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                // Register the current cache and save what we've got
                registerCache(currentFile, currentCache);
                queueSave(currentFile);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Reads the notfound_ flag for filename from the private AudioCacheService preferences. It
     * returns false when the flag is unset or the name is empty.
     */
    private boolean isMarkedNotFound(final String filename) {
        boolean response = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                String prefKey = "notfound_" + filename;
                response = prefs.getBoolean(prefKey, false);
            }
        }

        return response;
    }

    /**
     * Uses apply, so the flag is written asynchronously. An isMarkedNotFound call made right away
     * in the same process still sees it, through the in-memory SharedPreferences.
     */
    private static void markNotFound(Context context, String filename) {
        SharedPreferences prefs;

        if (filename != null && filename.length() > 0) {
            prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Add the item and apply
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * An empty name, or the name already loading, is ignored. loadingFile is set before the
     * service starts, so a second call for that name is ignored until a loader reply clears it.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0) {
            // Confirm we're not already loading that filename
            if (filename.equals(loadingFile)) {
                return;
            }

            // Set up our loader and kick it off
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);

            // If we're starting this Loader, it's no longer pending
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * An unknown name gets a new map that is registered and then loaded; its LOADED reply arrives
     * later, and mergeExisting is not applied on this path. A known map gets this service's
     * listeners and, if mergeExisting is set, the current map's entries, and then becomes current.
     * currentFile is set last in both paths.
     */
    private void switchCache(String filename, boolean mergeExisting) {
        AudioCacheMap foundCache = findCache(filename);
        if (foundCache == null) {
            // Never seen it before - create a new one
            currentCache = new AudioCacheMap(deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);

            startLoader(filename);
        } else {
            foundCache.deleteListener = deleteListener;
            foundCache.statusListener = statusListener;
            if (mergeExisting && currentCache != null && foundCache != currentCache) {
                foundCache.mergeFrom(currentCache);
            }
            currentCache = foundCache;
        }

        currentFile = filename;
    }

    /**
     * Returns false when nothing is tracked, since the set is null then.
     */
    final boolean isDownloading(String uri) {
        return (downloadingUris != null && uri != null && downloadingUris.contains(uri));
    }

    /**
     * These setters forward to the current map and do nothing when there is none.
     */
    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(uri, progress, status);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(uri, status);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(uri, progress);
        }
    }

    /**
     * Passes the flag on to the map's setDownloaded.
     */
    public final void setPending(String uri, boolean pending) {
        if (currentCache != null) {
            currentCache.setDownloaded(uri, pending);
        }
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so receivers cannot tie it to one uri.
     */
    final void sendGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike sendGenericError, this carries both the uri and the message text.
     */
    final void broadcastErrorMessage(final String uri, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, and carries the cache file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // The receiver for the file downloader's broadcasts
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles FileDownloader results. A result counts for the current map when its
         * AUDIO_CACHE_FILENAME equals currentFile or the current map tracks its uri. Other results
         * are ignored, except DOWNLOADED, which is passed to AudioCacheUpdater for its own cache
         * file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Check to see if this is the current file; if not, only do a couple of things
            boolean isCurrentFile = false;
            String audioCacheFilename = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUDIO_CACHE_FILENAME");
            if (audioCacheFilename != null && audioCacheFilename.equals(currentFile)) {
                isCurrentFile = true;
            }

            if ("com.MelroLio.LesBrownMotivationalApp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI");
                // Adds the uri to downloadingUris again, which does nothing if startDownload
                // already tracked it, and relays a DOWNLOADING broadcast. The counter is not
                // raised here.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.TO_PATH");

                    currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    trackDownload(fromUri);

                    // Broadcast
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Add data
                    downloadingIntent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.TO_PATH", toPath);

                    // Transmit the Intent using the LocalBroadcastManager
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.MelroLio.LesBrownMotivationalApp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // If the download's not for this file and we're not tracking it in this map, ignore it.
                    if (isCurrentFile || currentCache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.TO_PATH");

                        // Marks the entry downloaded and sets DOWNLOADED before the DOWNLOADED
                        // broadcast, so listeners receive the status change first.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        // Autoplay runs only when the result carries both the flag and a
                        // PendingIntent; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Ignored
                                }
                            }
                        }

                        // decreaseCount must be worked out before the uri is removed below,
                        // because isDownloading reads the same set. For the current file, the
                        // count is always lowered; for another file, only if this service was
                        // tracking the uri.
                        boolean decreaseCount;
                        if (isCurrentFile) {
                            decreaseCount = true;
                        } else {
                            decreaseCount = isDownloading(fromUri);
                        }
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decreaseCount) {
                            activeDownloads--;
                            // Clamping at zero keeps extra results from driving the count
                            // negative. The last download to end saves any changes and drops the
                            // foreground notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every DOWNLOADED result of another cache file, including one the
                    // current map tracks, so that file's own record is updated by
                    // AudioCacheUpdater. The file name, uri and path must all be non-empty.
                    if (!isCurrentFile) {
                        // Start a separate updater to save this file to the map
                        String filename = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUDIO_CACHE_FILENAME");
                        String uri = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI");
                        String path = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.MelroLio.LesBrownMotivationalApp.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every original extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, before the KEY and PATH extras for the updater
                                // are added.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.KEY", uri);
                            updateIntent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.MelroLio.LesBrownMotivationalApp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Check to see if the current file matches, or if we're tracking it in this map.
                    if (isCurrentFile || currentCache.isTracked(uri)) {
                        // Both byte counts default to 0 when absent.
                        long progress = intent.getLongExtra("com.MelroLio.LesBrownMotivationalApp.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.MelroLio.LesBrownMotivationalApp.extra.TOTAL_BYTES", 0);

                        // Take the file name from the target path
                        String filePath = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.TO_PATH");
                        // Example: "/x/y/talk.mp3" shows talk.mp3. "C:\a\b.mp3" has no forward
                        // slash, so it uses the backslash and shows b.mp3. "talk.mp3" has no
                        // separator and is shown unchanged, and a null path shows an empty name.
                        String shownName = "";
                        if (filePath != null) {
                            int separatorIndex;
                            separatorIndex = filePath.lastIndexOf('/');
                            if (separatorIndex < 0) {
                                separatorIndex = filePath.lastIndexOf('\\');
                            }
                            if (separatorIndex >= 0) {
                                shownName = filePath.substring(separatorIndex + 1);
                            } else {
                                shownName = filePath;
                            }
                        }

                        // Update our notification
                        final Notification notification = getNotificationBuilder()
                                .setContentText(shownName)
                                .setProgress((int) max, (int) progress, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.MelroLio.LesBrownMotivationalApp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // If we don't have the URI in this map and it isn't the current file, ignore it
                    if (isCurrentFile || currentCache.isTracked(uri)) {
                        // Unlike DOWNLOADED, a cancelled uri leaves downloadingUris only when the
                        // count is lowered. An untracked entry of another file just gets CANCELLED
                        // status.
                        currentCache.setStatus(uri, CacheItem.CacheItemStatus.CANCELLED);
                        boolean decreaseCount;
                        if (isCurrentFile) {
                            decreaseCount = true;
                        } else {
                            decreaseCount = isDownloading(uri);
                        }
                        if (decreaseCount) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(uri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.MelroLio.LesBrownMotivationalApp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // If we don't have the URI in this map and it isn't the current file, ignore it
                    if (isCurrentFile || currentCache.isTracked(fromUri)) {
                        // The downloader's message is relayed without a FILE extra; if there is no
                        // message, a generic error is sent instead.
                        currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);

                        String message = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // Broadcast the error message
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.ERROR_MESSAGE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            sendGenericError();
                        }

                        // Follows the same counting rule as the DOWNLOADED and CANCELLED branches.
                        boolean decreaseCount;
                        if (isCurrentFile) {
                            decreaseCount = true;
                        } else {
                            decreaseCount = isDownloading(fromUri);
                        }
                        if (decreaseCount) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(fromUri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // The receiver for the cache saver's broadcasts
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only replies for the save in flight count. A reply naming another file is ignored,
            // and savingFile stays set.
            if ("com.MelroLio.LesBrownMotivationalApp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Confirms the save as of its start, so a status change made while it ran
                    // stays pending.
                    lastSaveMillis = saveStartMillis;

                    // Re-broadcast as an AudioCache SAVED event carrying the file name.
                    Intent sentIntent = new Intent();
                    sentIntent.setAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.SAVED");
                    sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sentIntent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(sentIntent);

                    // Clearing savingFile allows the next save of this file. After any of the
                    // three replies, a waiting pendingFile is loaded.
                    savingFile = "";

                    // Queue the load of any pending file
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.MelroLio.LesBrownMotivationalApp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveMillis unchanged, so the changes stay pending
                // for the next saveIfChanged.
                String filename = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    savingFile = "";

                    // Queue the load of any pending file
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.MelroLio.LesBrownMotivationalApp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The same holds for a failed save: the changes stay pending and listeners get
                    // a generic error.
                    sendGenericError();

                    savingFile = "";

                    // Queue the load of any pending file
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    // The receiver for the cache loader's broadcasts
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Handles loader replies. A MERGE_AND_DELETE reply comes from preload; any other
            // LOADED reply is acted on only for the current file.
            if ("com.MelroLio.LesBrownMotivationalApp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.MelroLio.LesBrownMotivationalApp.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean mergeDeleteSuccess = false;
                        // Merge the loaded map with the current one, make it current, then delete the
                        // loaded file and mark it 'not found' in our prefs.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap cacheMap = findCache(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = statusListener;
                                    if (cacheMap != currentCache && currentCache != null) {
                                        // The current map's entries are merged into the loaded
                                        // map, which then replaces it as current and is registered
                                        // under currentFile, so the current file name now refers
                                        // to the combined map.
                                        cacheMap.mergeFrom(currentCache);
                                    }
                                    currentCache = cacheMap;
                                    registerCache(currentFile, currentCache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is not used.
                                File file = getFileStreamPath(filename);
                                String absPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Delete the merged file in the background
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    });
                                    task.execute(absPath);
                                }

                                // Mark it not found
                                markNotFound(AudioCacheService.this, filename);

                                // Clean up the in-memory reference to the map
                                if (filename != null && filename.length() > 0) {
                                    // Marking the name not found makes preload skip it from now
                                    // on, and removing it from the registry drops the loaded map
                                    // from its old name.
                                    if (audioCaches != null) {
                                        audioCaches.remove(filename);
                                    }
                                }

                                mergeDeleteSuccess = true;
                            }
                        }
                        if (mergeDeleteSuccess) {
                            // The merge changed the current map, so stamping lastChangeMillis
                            // makes the next saveIfChanged persist it.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Takes the map registered for this name and folds the map used while
                        // loading into it, unless both are the same object.
                        switchCache(filename, true);

                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // Marking a change makes the next saveIfChanged persist the loaded and
                        // merged result.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // No longer loading this file
                        loadingFile = "";
                    }
                }
            } else if ("com.MelroLio.LesBrownMotivationalApp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME");
                // Only the load in flight can be cancelled. Clearing loadingFile lets the same
                // name be loaded again.
                if (filename != null && filename.equals(loadingFile)) {
                    // Notify
                    broadcastCancelled(filename);

                    loadingFile = "";
                }
            } else if ("com.MelroLio.LesBrownMotivationalApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.MelroLio.LesBrownMotivationalApp.extra.MERGE_AND_DELETE", false);

                // When a preload finds its file missing, the name is only marked so preload skips
                // it later. When a direct load of the name in flight finds it missing, a generic
                // error is reported instead.
                if (mergeAndDelete) {
                    // Mark it not found
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    // File not found for current loading file --> error
                    sendGenericError();

                    loadingFile = "";
                }
            } else if ("com.MelroLio.LesBrownMotivationalApp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Only spread generic error for the current file loading
                String filename = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.MelroLio.LesBrownMotivationalApp.extra.MERGE_AND_DELETE", false);

                // Preload failures stay silent. Only the load in flight reports an error and
                // clears loadingFile.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendGenericError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handles AudioCacheUpdater replies, keyed by the KEY extra rather than FROM_URI.
            if ("com.MelroLio.LesBrownMotivationalApp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.PATH");

                    // Fire the autoplay intent, if requested
                    if (intent.getBooleanExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignored
                            }
                        }
                    }

                    // If the download's still tracked, stop
                    if (isDownloading(uri)) {
                        boolean decreaseCount = true;
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        if (decreaseCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                        return;
                    }

                    broadcastDownloaded(uri, path);
                }
            } else if ("com.MelroLio.LesBrownMotivationalApp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // A cancelled update only clears tracking and lowers the counter; no status
                    // change or broadcast is sent.
                    if (isDownloading(uri)) {
                        boolean decreaseCount = true;
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        if (decreaseCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.MelroLio.LesBrownMotivationalApp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Just make sure we're not tracking this download any more...
                String uri = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // A failed update is handled the same way: tracking and the counter are
                    // cleared and nothing is broadcast.
                    if (isDownloading(uri)) {
                        boolean decreaseCount = true;
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        if (decreaseCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
