/*
 * Exercises AudioCacheService end to end under Robolectric. Each test starts and binds the service
 * on its own cache file, serves audio or failing responses from TestHttpServer, and waits for the
 * service's local broadcasts before checking its public state, the files on disk and the download
 * notification. The recorder fills two lists: history keeps every broadcast for status sequences,
 * while await consumes from unread so each wait sees only broadcasts not yet matched. Robolectric
 * does not run the services that startService launches, so waitUntil keeps handing queued start
 * intents to one instance per worker class and idling the main looper while it polls.
 */
package com.MelroLio.LesBrownMotivationalApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.MelroLio.LesBrownMotivationalApp.CacheItem.CacheItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Drives AudioCacheService as the podcast screens do (start + bind, its intents and public
 * methods), running the worker services it starts, against a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the service's extra keys, start actions and local broadcast actions; each is
     * completed with a name such as FROM_URI, DOWNLOAD or DOWNLOADED.
     */
    private static final String X = "com.MelroLio.LesBrownMotivationalApp.extra.";
    private static final String ACTION = "com.MelroLio.LesBrownMotivationalApp.AudioCache.action.";
    private static final String CACHE = "com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.";
    /**
     * 40 KiB (40960 bytes) of audio body that setUp fills with varying bytes, so a file with
     * chunks missing, repeated or out of order fails the byte comparison.
     */
    private static final byte[] AUDIO = new byte[40 * 1024];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; statusesOf reads it, so what await consumes does
     * not affect it.
     */
    private final List<Intent> history = new ArrayList<>();
    /**
     * Broadcasts not yet matched by await; each match is removed, so the next wait only sees later
     * or different ones.
     */
    private final List<Intent> unread = new ArrayList<>();
    /**
     * Cache service controllers created by startService and destroyed in tearDown; saveAndEnd
     * removes and destroys the newest one early.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            history.add(intent);
            unread.add(intent);
        }
    };
    /**
     * One controller per worker service class, created on its first start and reused for later
     * intents within the same test.
     */
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> workers = new HashMap<>();
    private TestHttpServer server;
    /**
     * Incremented before each start command so every command gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            // i * 31 is truncated to a byte: i = 9 gives 279, stored as 23. Because 31 is odd, the
            // pattern repeats only every 256 bytes.
            AUDIO[i] = (byte) (i * 31);
        }
        server = new TestHttpServer();
        // Listens for the nine cache broadcasts, plus the cache saver's own SAVED, which
        // aDownloadForACacheThatIsNoLongerCurrentIsRecordedInItsFile waits on.
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "LOADED", "SAVED", "CANCELLED", "ERROR")) {
            filter.addAction(CACHE + name);
        }
        filter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCacheSaver.broadcast.SAVED");
        // A filter has to contain every category of an intent to match it, so DEFAULT is listed
        // for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        server.close();
    }

    /** Starts and binds the cache service as a podcast screen does, and selects its cache file. */
    private AudioCacheService startService(String cacheFile) throws Exception {
        Intent intent = new Intent(ACTION + "START", null, app, AudioCacheService.class);
        // The START intent is delivered through the controller, then the service is reached
        // through onBind as a screen gets it.
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, ++startId);
        services.add(controller);
        // The binder's serviceRef is dereferenced instead of using controller.get(), so the test
        // holds the instance as a bound screen reaches it.
        AudioCacheService service = (AudioCacheService) ((LocalBinder<?>) controller.get().onBind(intent)).serviceRef.get();
        service.setCurrentFile(cacheFile);
        // The loader answers LOADED, or FILE_NOT_FOUND which the service reports as a generic ERROR.
        await(i -> i.getAction().equals(CACHE + "LOADED") || i.getAction().equals(CACHE + "ERROR"));
        return service;
    }

    private void send(AudioCacheService service, String action, String uri, String extra, Object value) {
        // A null uri leaves FROM_URI null, as SAVE_CACHE needs no file. A PendingIntent value also
        // sets AUTOPLAY; any other non-null extra's value must be a String, or the cast throws.
        Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", uri);
        if (value instanceof PendingIntent) {
            intent.putExtra(X + "AUTOPLAY", true).putExtra(extra, (PendingIntent) value);
        } else if (extra != null) {
            intent.putExtra(extra, (String) value);
        }
        // onStartCommand is called directly, so the intent reaches the service without going
        // through the controller.
        service.onStartCommand(intent, 0, ++startId);
    }

    /**
     * Hands the services started so far their intents, as the system would (Robolectric leaves them
     * unstarted): one instance per service class, created on its first start.
     */
    private void runStartedServices() throws Exception {
        // Reads start intents until none is left, handling them in the order they were started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // computeIfAbsent creates the service and runs onCreate only for the first intent of a
            // class; later intents go to that same instance with a fresh start id.
            workers.computeIfAbsent(type, t -> Robolectric.buildService(t).create()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void waitUntil(BooleanSupplier condition) throws Exception {
        // Polls every 5 ms for up to 20 s (20_000_000_000 ns). Each round runs pending service
        // starts and the main looper's tasks before testing the condition, so broadcasts and
        // starts posted in between are delivered first; on timeout the test fails.
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /** Waits for the next unread cache broadcast that matches. */
    private Intent await(Predicate<Intent> match) throws Exception {
        // A one-element array lets the lambda pass the match out. The loop returns as soon as it
        // removes the first match in arrival order, so the list is never changed while still being
        // iterated, and the true from remove ends the wait.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent intent : unread) {
                if (match.test(intent)) {
                    found[0] = intent;
                    return unread.remove(intent);
                }
            }
            return false;
        });
        return found[0];
    }

    private Intent await(String broadcast) throws Exception {
        return await(i -> i.getAction().equals(CACHE + broadcast));
    }

    /**
     * Collects the STATUS extras of STATUS_CHANGE broadcasts whose FILE extra is this uri, in
     * arrival order; a broadcast without FILE is skipped because uri.equals(null) is false.
     */
    private List<String> statusesOf(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : history) {
            if (intent.getAction().equals(CACHE + "STATUS_CHANGE") && uri.equals(intent.getStringExtra(X + "FILE"))) {
                statuses.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadsIntoTheCacheRefusesAPageAndAnswersAlreadyInCache() throws Exception {
        // serve returns the URL of the registered path; the last argument delays the serve, and 0
        // answers without delay.
        String uri = server.serve("/episode1.mp3", "audio/mpeg", AUDIO, 0);
        // An HTML body under an .mp3 path: the service refuses it by its content type, which the
        // error message names.
        String page = server.serve("/login.mp3", "text/html; charset=utf-8", "<html></html>".getBytes(), 0);
        AudioCacheService service = startService("t1.dat");

        // downloadFile returns true here, for a new URI that is not yet cached.
        assertTrue(service.downloadFile(uri, false));
        Intent downloaded = await("DOWNLOADED");
        String path = service.getFilePath(uri);
        assertEquals(uri, downloaded.getStringExtra(X + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(uri));
        assertTrue(service.isCached(uri));

        service.downloadFile(page, false);
        // Only an ERROR that carries a message counts; ERROR broadcasts without one stay in
        // unread.
        Intent error = await(i -> i.getAction().equals(CACHE + "ERROR") && i.hasExtra(X + "ERROR_MESSAGE"));
        // The message doubles as the assertion text, so a failure shows what the service reported.
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE"), error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItemStatus.ERROR, service.getStatus(page));
        assertFalse(service.isCached(page));

        // A second request for a cached URI is answered with ALREADY_IN_CACHE and the same path.
        service.downloadFile(uri, false);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // nothing was downloaded, so no download notification stays up
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentOnceTheFileIsThere() throws Exception {
        String uri = server.serve("/episode2.mp3", "audio/mpeg", AUDIO, 0);
        AudioCacheService service = startService("t2.dat");
        // Gets the file's length each time the PLAY broadcast arrives, showing when play is sent
        // relative to the writing of the file.
        List<Long> fileLengthsAtPlay = new ArrayList<>();
        // The pending intent sends an ordinary broadcast, not a local one, so this receiver is
        // registered on the application.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fileLengthsAtPlay.add(new File(service.getFilePath(uri)).length());
            }
        }, new IntentFilter("test.PLAY"));
        PendingIntent play = PendingIntent.getBroadcast(app, 7, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        // Because the value is a PendingIntent, send also sets AUTOPLAY.
        send(service, "DOWNLOAD", uri, X + "AUTOPLAY_INTENT", play);
        await("DOWNLOADED");
        // The assertion below expects the play to have been delivered by the time SAVED has been,
        // while waitUntil idles the looper.
        await("SAVED");

        // A single entry of 40960 means play was sent once, and only after the whole file was on
        // disk.
        assertEquals(Arrays.asList((long) AUDIO.length), fileLengthsAtPlay);
    }

    @Test
    public void cancellingARunningDownloadClearsItsFileAndNotification() throws Exception {
        // 400 KiB served with a delay, so the download is still running when it is cancelled.
        String uri = server.serve("/episode3.mp3", "audio/mpeg", new byte[400 * 1024], 10);
        AudioCacheService service = startService("t3.dat");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        service.downloadFile(uri, false);
        await("DOWNLOADING");
        assertEquals(CacheItemStatus.DOWNLOADING, service.getStatus(uri));
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        service.cancelDownload(uri);
        // Matches on the STATUS extra whatever the action, so the STATUS_CHANGE to CANCELLED ends
        // the wait.
        await(i -> "CANCELLED".equals(i.getStringExtra(X + "STATUS")));

        assertEquals(CacheItemStatus.CANCELLED, service.getStatus(uri));
        // The partial file is removed, the notification cleared, and the service has left the
        // foreground.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletingACachedFileRemovesItAndBroadcastsDeleted() throws Exception {
        String uri = server.serve("/episode4.mp3", "audio/mpeg", AUDIO, 0);
        AudioCacheService service = startService("t4.dat");
        service.downloadFile(uri, false);
        await("DOWNLOADED");
        String path = service.getFilePath(uri);

        // DELETE carries only the URI.
        send(service, "DELETE", uri, null, null);
        Intent deleted = await("DELETED");

        assertEquals(uri, deleted.getStringExtra(X + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // The service marks a deleted entry READY (downloadable again).
        assertEquals(CacheItemStatus.READY, service.getStatus(uri));
    }

    /** Saves the service's cache with SAVE_CACHE, then ends the service as a new process would find it. */
    private void saveAndEnd(AudioCacheService service, String cacheFile) throws Exception {
        // The service has to be the last one startService created, since the newest controller in
        // services is the one destroyed.
        send(service, "SAVE_CACHE", null, null, null);
        await("SAVED");
        services.remove(services.size() - 1).destroy();
        // A new process knows no cache maps.
        AudioCacheService.registerCache(cacheFile, null);
    }

    @Test
    public void aSavedCacheLoadsBackInANewService() throws Exception {
        String uri = server.serve("/episode5.mp3", "audio/mpeg", AUDIO, 0);
        // Never served: it only gets a progress and a status, so it is tracked but has no file.
        String other = "http://podcast.invalid/other.mp3";
        AudioCacheService first = startService("t5.dat");
        first.downloadFile(uri, false);
        await("DOWNLOADED");
        // The service saves its cache after a download; waiting for that SAVED here keeps it from
        // being taken for the one saveAndEnd awaits.
        await("SAVED");
        String path = first.getFilePath(uri);
        first.setProgressAndStatus(uri, 4321, CacheItemStatus.PAUSED);
        first.setProgressAndStatus(other, 12, CacheItemStatus.STOPPED);
        saveAndEnd(first, "t5.dat");

        // The new service finds no map for t5.dat, so it reads the saved file.
        AudioCacheService second = startService("t5.dat");

        assertEquals(CacheItemStatus.PAUSED, second.getStatus(uri));
        assertEquals(4321, second.getProgress(uri));
        assertEquals(path, second.getFilePath(uri));
        assertTrue(second.isCached(uri));
        assertEquals(CacheItemStatus.STOPPED, second.getStatus(other));
        assertEquals(12, second.getProgress(other));
        assertFalse(second.isCached(other));
    }

    @Test
    public void aRewoundPositionIsSavedWhenTheScreenAsksForAChangedCacheToBeSaved() throws Exception {
        String uri = "http://podcast.invalid/rewound.mp3";
        AudioCacheService first = startService("t10.dat");
        first.setProgressAndStatus(uri, 4321, CacheItemStatus.STOPPED);
        send(first, "SAVE_CACHE", null, null, null);
        await("SAVED");
        Thread.sleep(5); // a change is newer than the confirmed save by the clock's milliseconds
        first.setProgress(uri, 0);
        // requestSave leads to a save only for a changed cache; the rewind to 0 after the
        // confirmed save counts as a change, so SAVED arrives again.
        AudioCacheService.requestSave(app, first);
        await("SAVED");
        services.remove(services.size() - 1).destroy();
        AudioCacheService.registerCache("t10.dat", null);

        // 0 rather than 4321 shows the rewound position reached the file.
        assertEquals(0, startService("t10.dat").getProgress(uri));
    }

    @Test
    public void preloadingAnotherCacheFileMergesItAndDeletesTheFile() throws Exception {
        AudioCacheService earlier = startService("p6.dat");
        earlier.setProgressAndStatus("http://podcast.invalid/a.mp3", 777, CacheItemStatus.STOPPED);
        saveAndEnd(earlier, "p6.dat");
        AudioCacheService service = startService("c6.dat");
        // An entry only in the current map, to show the merge keeps it.
        service.setStatus("http://podcast.invalid/b.mp3", CacheItemStatus.QUEUED);

        // preload reads another cache file into the current map; LOADED names the file that was
        // read.
        service.preload("p6.dat");
        assertEquals("p6.dat", await("LOADED").getStringExtra(X + "FILENAME"));

        assertEquals(CacheItemStatus.STOPPED, service.getStatus("http://podcast.invalid/a.mp3"));
        assertEquals(777, service.getProgress("http://podcast.invalid/a.mp3"));
        assertEquals(CacheItemStatus.QUEUED, service.getStatus("http://podcast.invalid/b.mp3"));
        // The preloaded file is deleted after the merge, possibly after LOADED, hence the wait.
        waitUntil(() -> !app.getFileStreamPath("p6.dat").exists());
    }

    @Test
    public void aDownloadForACacheThatIsNoLongerCurrentIsRecordedInItsFile() throws Exception {
        String uri = server.serve("/episode7.mp3", "audio/mpeg", AUDIO, 0);
        AudioCacheService service = startService("a7.dat");
        service.downloadFile(uri, false);
        await("DOWNLOADING");
        // Switching files while the download runs: it still completes, and is recorded in a7.dat
        // rather than in the now current b7.dat.
        service.setCurrentFile("b7.dat");

        assertEquals(uri, await("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // The current map, now b7.dat's, has no entry for the URI.
        assertFalse(service.isTracked(uri));
        // The save of a7.dat that the switch started ends before a new process is simulated.
        await(i -> i.getAction().endsWith("AudioCacheSaver.broadcast.SAVED") && "a7.dat".equals(i.getStringExtra(X + "FILENAME")));

        // Dropping the map forces a7.dat to be read from disk.
        AudioCacheService.registerCache("a7.dat", null);
        service.setCurrentFile("a7.dat");
        assertEquals("a7.dat", await("LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(CacheItemStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
    }

    @Test
    public void theDownloadNotificationShowsProgressWhileTheDownloadRuns() throws Exception {
        // The delay keeps the download running long enough for the notification to be seen between
        // its start and end.
        String uri = server.serve("/episode8.mp3", "audio/mpeg", AUDIO, 20);
        AudioCacheService service = startService("t8.dat");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        service.downloadFile(uri, false);
        // Waits until a shown notification reports some progress.
        waitUntil(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });

        Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(CacheItemStatus.DOWNLOADING, service.getStatus(uri));
        // The maximum is the content length, 40960; progress below it shows the notification was
        // caught mid-download, and its text is the cache file's name.
        assertEquals(AUDIO.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) < AUDIO.length);
        assertEquals(new File(service.getFilePath(uri)).getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Lets the download finish before tearDown closes the server.
        await("DOWNLOADED");
    }

    @Test
    public void aQueuedDownloadCancelsBeforeItStartsAndAServerErrorIsReported() throws Exception {
        // The slow download keeps the second one queued; gone.mp3 is never served, so the server
        // answers 404.
        String running = server.serve("/episode9.mp3", "audio/mpeg", AUDIO, 30);
        String queued = server.serve("/episode10.mp3", "audio/mpeg", AUDIO, 0);
        String missing = server.url("/gone.mp3");
        AudioCacheService service = startService("t9.dat");
        service.downloadFile(running, false);
        service.downloadFile(queued, false);
        service.downloadFile(missing, false);
        await("DOWNLOADING");

        // Cancelled while still queued behind the running download.
        service.cancelDownload(queued);
        Intent error = await(i -> i.getAction().equals(CACHE + "ERROR") && i.hasExtra(X + "ERROR_MESSAGE"));
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE"), error.getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItemStatus.ERROR, service.getStatus(missing));

        // QUEUED then CANCELLED with no DOWNLOADING: the queued download never started, and no
        // file was made for it.
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statusesOf(queued));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(running));
        assertFalse(new File(service.getFilePath(queued)).exists());
    }
}
