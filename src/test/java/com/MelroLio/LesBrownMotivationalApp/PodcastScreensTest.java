/*
 * Robolectric tests that run both podcast screens, each paired with its episode screen by the
 * parameters, through the same scenarios against a TestHttpServer that setUp loads with a
 * three-episode feed, four episode files and shadow media info. setUp also reports a connected
 * Wi-Fi network, clears both playlist managers and the registered caches, and binds one
 * AudioService and one AudioCacheService per test. The map of service controllers is shared state:
 * runStartedServices hands each queued startService intent to the instance already bound, so both
 * routes reach the same object. Each test acts on a screen and then calls waitUntil, which drains
 * started services and advances the main looper until a condition holds. It then reads the outcome
 * back as row strings, context-menu titles, dialog text and the AudioService's state. tearDown
 * destroys the activities still alive, then the services, then closes the server.
 */
package com.MelroLio.LesBrownMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.Menu;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The jobs of the two podcast screens, each started as the launcher does with the audio and cache
 * services bound, against a loopback server that serves the feed, the episodes and a stream's
 * statistics page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {
    /**
     * Package prefix with a trailing dot, joined to short names to build service actions and
     * preference file names.
     */
    private static final String X = "com.MelroLio.LesBrownMotivationalApp.";

    /**
     * The name "{0}" labels each run with the screen's name; each row gives that name, the list
     * screen class and the episode screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Podcast39350", Podcast39350.class, Podcast39350_Episode.class},
                {"Podcast39351", Podcast39351.class, Podcast39351_Episode.class}});
    }

    /**
     * Used to name the saved list file (name + "_playlist.json"), the playlist key and the
     * playlist manager's preferences.
     */
    private final String name;
    private final Class<? extends Activity> screenClass;
    private final Class<? extends Activity> episodeClass;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class. bindable fills it before any activity starts, and
     * runStartedServices only adds classes not yet present.
     */
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every activity controller the test has started. Tests that destroy a screen themselves
     * remove it first, and tearDown destroys the rest.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private TestHttpServer server;
    /**
     * Counts delivered start commands, so the first intent gets start id 1, the next 2, and so on
     * across the whole test.
     */
    private int startId;

    public PodcastScreensTest(String name, Class<? extends Activity> screenClass, Class<? extends Activity> episodeClass) {
        this.name = name;
        this.screenClass = screenClass;
        this.episodeClass = episodeClass;
    }

    /** An RSS feed with one episode per title, each at http://podcast.invalid/<n>.mp3. */
    private static byte[] feed(String... titles) {
        // Only the channel title, "Talks", is fixed; the share test expects it in the shared text.
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Talks</title>");
        for (int i = 0; i < titles.length; i++) {
            // For index 0 the pubDate is "Mon, 01 Jan 2018 12:00:00 GMT", which the rows show as
            // "Jan 1, 2018".
            rss.append("<item><title>").append(titles[i]).append("</title><description>About ").append(titles[i])
                    .append("</description><pubDate>Mon, 0").append(i + 1).append(" Jan 2018 12:00:00 GMT</pubDate>")
                    .append("<enclosure url=\"").append(episode(i)).append("\" type=\"audio/mpeg\"/></item>");
        }
        // Encoded as UTF-8 bytes, the form serve takes for a response body.
        return rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String episode(int index) {
        return "http://podcast.invalid/" + (index + 1) + ".mp3";
    }

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer();
        // Called before any serve, so every test's responses are registered on a server set up
        // this way.
        server.useAsProxy();
        // The last argument is 0 here; tests that must observe a request still running register
        // the same path again with 300 or 700.
        server.serve("/feed.rss", "application/rss+xml", feed("First", "Second", "Third"), 0);
        // Four files for a three-episode feed, so the refresh test's fourth episode is already
        // served. Each is 3000 zero bytes.
        for (int i = 0; i < 4; i++) {
            server.serve("/" + (i + 1) + ".mp3", "audio/mpeg", new byte[3000], 0);
            // Each episode URL gets a 60000 ms duration and a 10 ms preparation delay, so play
            // reaches the playing state within one looper pass.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode(i)), new ShadowMediaPlayer.MediaInfo(60000, 10));
        }
        // The screens find a connected Wi-Fi network here, so nothing in the tests depends on the
        // host's real connectivity.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Both managers are reset, whichever screen this run tests, so a playlist set in one test
        // cannot reach the next.
        Podcast39350_PlaylistManager.setCurrentPlaylist(null);
        Podcast39351_PlaylistManager.setCurrentPlaylist(null);
        // Each cache file name the app uses is registered with a null cache before any screen or
        // service starts.
        for (String cache : new String[] {"audio_cache.dat", "Podcast39350_cache.dat", "Podcast39351_cache.dat"}) {
            AudioCacheService.registerCache(cache, null);
        }
        // The two bound services are the instances the started intents reach as well.
        bindable(AudioService.class, X + "audio.action.START");
        // Same as above for the cache service. Both run before any activity starts, so a screen's
        // first bindService already finds its binder.
        bindable(AudioCacheService.class, X + "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        // Controllers a test already destroyed are skipped, so no activity is driven through
        // destroy twice.
        for (ActivityController<? extends Activity> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Services go only after every started activity has been torn down.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // Closed last, after the services, so no activity or service is torn down with the server
        // already closed.
        server.close();
    }

    /**
     * Creates the service and registers its onBind binder with the shadow application. A
     * bindService call from the app whose intent matches this action and component then receives
     * that binder.
     */
    private void bindable(Class<? extends Service> type, String action) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type, controller);
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                controller.get().onBind(intent));
    }

    /** Hands each started service its intent, as the system would: one instance per class. */
    private void runStartedServices() {
        // Drains the shadow application's queue of startService intents; the loop ends when the
        // queue returns null.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                // The component's class must load and be a Service; otherwise the
                // ClassNotFoundException becomes an AssertionError that fails the test.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // computeIfAbsent reuses a bound instance, or creates a new service the first time
                // its class is started; each intent goes to onStartCommand with flags 0 and the
                // next start id.
                services.computeIfAbsent(type, t -> Robolectric.buildService(t).create())
                        .withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs services, worker threads and the main looper until the condition holds. */
    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 20 seconds of real time. The 5 ms sleep between passes lets the server and
        // worker threads run while the main looper advances 20 ms of scheduled time per pass.
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked only after a full pass, so waitUntil(() -> true) runs exactly one pass; the
            // helpers below use it to flush services and the looper after each action.
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    private Activity start(Class<? extends Activity> type, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // the controller is recorded.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private Activity startScreen() throws InterruptedException {
        // An explicit ACTION_MAIN intent, as a launcher sends, then waits until at least one row
        // is on screen.
        Activity screen = start(screenClass, new Intent(Intent.ACTION_MAIN).setClass(app, screenClass));
        waitUntil(() -> rows(screen).size() > 0);
        return screen;
    }

    private static ViewGroup rowParent(Activity screen) {
        // The rows are read as the children of the RecyclerView's first child, so a row's index
        // there is the position tests pass to pick and entries.
        return (ViewGroup) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** Each row's title, date and status, as shown. */
    private static List<String> rows(Activity screen) {
        List<String> rows = new ArrayList<>();
        ViewGroup parent = rowParent(screen);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View row = parent.getChildAt(i);
            // Fields joined with "|"; an empty status leaves a trailing bar, as in "First|Jan 1,
            // 2018|".
            rows.add(text(row, R.id.episode_title) + "|" + text(row, R.id.episode_date) + "|" + text(row, R.id.episode_status));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private AudioService audio() {
        // Returns the instance bindable created, the one the screens are bound to.
        return (AudioService) services.get(AudioService.class).get();
    }

    /** Where the download cache keeps an episode, which the player then plays from. */
    private static String cacheFile(int index) {
        // A fresh AudioCacheMap supplies the directory and the file name that createFilename gives
        // the episode URL.
        AudioCacheMap map = new AudioCacheMap(null);
        return new java.io.File(map.getDirectory(), map.createFilename(episode(index))).getPath();
    }

    private void click(Activity screen, int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        // A single waitUntil pass lets services and the looper handle the click before the test
        // checks the result.
        waitUntil(() -> true);
    }

    private boolean select(Activity screen, int id) throws InterruptedException {
        // Returns the screen's own result, which the tests assert is true for every item they
        // select.
        boolean handled = screen.onOptionsItemSelected(menu(screen).findItem(id));
        waitUntil(() -> true);
        return handled;
    }

    /** The context menu of a row, as a long press builds it. */
    private static ContextMenuBuilder contextMenu(Activity screen, int position) {
        // Filled by the row view's own context-menu creation, the same path a long press takes.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rowParent(screen).getChildAt(position).createContextMenu(menu);
        return menu;
    }

    private static List<String> entries(Activity screen, int position) {
        List<String> titles = new ArrayList<>();
        ContextMenuBuilder menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void pick(Activity screen, int position, String entry) throws InterruptedException {
        // Picks the first entry with that exact title. When none matches, the failure message
        // lists the titles offered.
        ContextMenuBuilder menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(entry)) {
                screen.onContextItemSelected(menu.getItem(i));
                waitUntil(() -> true);
                return;
            }
        }
        fail(entry + " not in " + entries(screen, position));
    }

    /** The text of a view in the dialog shown last, or null when it is hidden. */
    private static String dialogText(int id) {
        // Reads the latest shadow dialog; GONE and INVISIBLE views both give null, which is how
        // tests assert a field is hidden.
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private String playlistKey() {
        // "Podcast" has seven letters, so for Podcast39350 the key is
        // "Podcast39350/podcast_playlist_1047572_456237_39350".
        return name + "/podcast_playlist_1047572_456237_" + name.substring(7);
    }

    private Menu menu(Activity screen) {
        // Idles 100 ms first so a pending menu inflation or invalidation has run before the
        // toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void firstStartExpandsTheFeedAndALaterStartLoadsTheSavedList() throws Exception {
        Activity screen = startScreen();
        // The first start has no saved list, so the rows come from the feed, each with an empty
        // status.
        assertEquals(Arrays.asList("First|Jan 1, 2018|", "Second|Jan 2, 2018|", "Third|Jan 3, 2018|"), rows(screen));
        assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());
        // After this screen is destroyed, a one-title feed is served; the second start still shows
        // three rows, so they come from the saved file.
        started.remove(0).pause().stop().destroy();

        server.serve("/feed.rss", "application/rss+xml", feed("Changed"), 0);
        Activity again = startScreen();
        assertEquals(3, rows(again).size());
    }

    /** A start that names a track to play, once the saved list has loaded and the player is idle. */
    @Test
    public void aStartNamingATrackPlaysItFromTheSavedList() throws Exception {
        startScreen();
        started.remove(0).pause().stop().destroy();

        // The index is zero-based: track 1 is "Second". The first start above leaves a saved list
        // for this start to load.
        start(screenClass, new Intent(Intent.ACTION_MAIN).setClass(app, screenClass).putExtra("AutoPlayTrack", 1));
        waitUntil(() -> audio().isPlaying());
        assertEquals("Second", audio().getCurrentTitle());
    }

    @Test
    public void refreshExpandsTheFeedAgainWhileTheLoadingIndicatorRuns() throws Exception {
        Activity screen = startScreen();
        // Four titles with a 300 ms delay, so the refresh indicator can be seen expanded before
        // the fourth row arrives.
        server.serve("/feed.rss", "application/rss+xml", feed("First", "Second", "Third", "Fourth"), 300);

        assertTrue(screen.onOptionsItemSelected(menu(screen).findItem(R.id.refresh)));
        assertTrue(menu(screen).findItem(R.id.refresh).isActionViewExpanded());
        waitUntil(() -> rows(screen).size() == 4);
        assertFalse(menu(screen).findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreenAndUpReturns() throws Exception {
        Activity screen = startScreen();
        // Tapping the second row must start the episode screen; the test then starts that intent
        // itself to check what it shows.
        rowParent(screen).getChildAt(1).performClick();

        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(episodeClass.getName(), intent.getComponent().getClassName());
        Activity episode = start(episodeClass, intent);
        assertEquals("Second", text(episode.getWindow().getDecorView(), R.id.episode_title));
        assertEquals("About Second", text(episode.getWindow().getDecorView(), R.id.episode_description));
        // The home (Up) item is handled and finishes the episode screen.
        assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));
        assertTrue(episode.isFinishing());
    }

    @Test
    public void playerControlsPlayPauseStopAndMoveThroughTheEpisodes() throws Exception {
        Activity screen = startScreen();
        // With nothing playing yet, play starts the first episode, and its row status turns to
        // "Playing".
        click(screen, R.id.play);
        waitUntil(() -> audio().isPlaying());
        assertEquals("First", audio().getCurrentTitle());
        assertEquals("First|Jan 1, 2018|Playing", rows(screen).get(0));

        click(screen, R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals("First|Jan 1, 2018|Paused", rows(screen).get(0));
        // Next after a pause moves on and plays Second, and prev returns to First; each waits
        // because preparing takes 10 ms.
        click(screen, R.id.next);
        waitUntil(() -> audio().isPlaying() && "Second".equals(audio().getCurrentTitle()));
        click(screen, R.id.prev);
        waitUntil(() -> audio().isPlaying() && "First".equals(audio().getCurrentTitle()));
        click(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, audio().getPlayerState());

        // a track that cannot be played shows the player's message in the track title
        ShadowMediaPlayer.addException(DataSource.toDataSource(episode(1)), new IOException("refused"));
        // After stop, next moves on to Second, whose data source now throws on load, so the title
        // shows "Unable to play Second (refused)".
        click(screen, R.id.next);
        assertEquals("Unable to play Second (refused)", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void theSeekBarAndTheTimeFollowThePlayingEpisode() throws Exception {
        Activity screen = startScreen();
        click(screen, R.id.play);
        waitUntil(() -> audio().isPlaying());
        // Three seconds of looper time advance the shadow player, so progress should be at least
        // 2000 ms of the 60000 ms maximum.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        assertTrue(bar.getProgress() >= 2000);
        // The current-time label is the progress formatted by TimeFormatter.
        assertEquals(TimeFormatter.formatTime(bar.getProgress()), text(screen.getWindow().getDecorView(), R.id.time_current));

        click(screen, R.id.stop);
        // Stop puts the bar back to 0 and the label to "0:00".
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void pauseWhileAnEpisodePreparesLeavesItPausedUntilPlay() throws Exception {
        // Re-registering episode 1's media with a 1000 ms preparation delay keeps it preparing
        // through the next click's 20 ms pass.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode(0)), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        Activity screen = startScreen();
        click(screen, R.id.play);
        assertTrue(audio().isPreparing());
        click(screen, R.id.pause);
        // Two seconds lets preparation end; the row must read Paused, not Playing, since the pause
        // came while preparing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("First|Jan 1, 2018|Paused", rows(screen).get(0));
        click(screen, R.id.play);
        // Checked without waiting: the media is already prepared, so play takes effect within the
        // click.
        assertTrue(audio().isPlaying());
    }

    @Test
    public void theCacheKeepsEachEpisodesPlayerStatusAndWhereItWasLeft() throws Exception {
        Activity screen = startScreen();
        click(screen, R.id.play);
        waitUntil(() -> audio().isPlaying());
        // Two seconds of playback give the episode a position for the service to keep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // coming back while it plays: the cache sync marks the episode playing
        started.get(0).pause().stop().restart().resume();
        waitUntil(() -> rows(screen).get(0).endsWith("|Playing"));
        // Stopping clears the row's status back to empty.
        click(screen, R.id.stop);
        assertEquals("First|Jan 1, 2018|", rows(screen).get(0));

        click(screen, R.id.next);
        waitUntil(() -> audio().isPlaying() && "Second".equals(audio().getCurrentTitle()));
        // Row 0 still offers "Rewind to the start" while Second plays, so First's position was
        // kept.
        assertTrue(entries(screen, 0).contains("Rewind to the start"));
        pick(screen, 0, "Stream");
        waitUntil(() -> audio().isPlaying() && "First".equals(audio().getCurrentTitle()));
        // Streaming First again resumes from the kept position, at least the 2000 ms it had
        // played.
        assertTrue(audio().getPosition() >= 2000);
    }

    @Test
    public void episodeMenuOffersWhatTheEpisodesStateAllowsAndEachEntryActs() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Downloaded episodes play from their cache files, so those paths need their own media
            // info to prepare.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cacheFile(i)), new ShadowMediaPlayer.MediaInfo(60000, 10));
        }
        Activity screen = startScreen();
        // Entries for an episode neither downloaded nor playing.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share", "Track info"), entries(screen, 0));

        pick(screen, 0, "Download");
        waitUntil(() -> rows(screen).get(0).endsWith("|Downloaded"));
        // Once downloaded, download entries give way to Play and "Delete the download".
        assertEquals(Arrays.asList("Play", "Delete the download", "Share", "Track info"), entries(screen, 0));
        pick(screen, 0, "Play");
        waitUntil(() -> audio().isPlaying());
        // Played from the cache file, so the service does not report streaming.
        assertFalse(audio().isStreaming());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // While it plays, the menu offers player controls and keeps the delete entry.
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind to the start", "Delete the download", "Share", "Track info"),
                entries(screen, 0));
        pick(screen, 0, "Pause");
        assertTrue(audio().isPaused());
        pick(screen, 0, "Rewind to the start");
        assertEquals(0, audio().getPosition());
        pick(screen, 0, "Stop");
        assertEquals(AudioService.PlayerState.Stopped, audio().getPlayerState());
        pick(screen, 0, "Delete the download");
        waitUntil(() -> "The downloaded file was deleted".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting shows a toast and removes the file from the cache directory.
        assertFalse(new java.io.File(cacheFile(0)).exists());

        pick(screen, 1, "Download and play");
        waitUntil(() -> audio().isPlaying() && "Second".equals(audio().getCurrentTitle()));
        assertFalse(audio().isStreaming());

        // A 30000-byte file behind a 300 ms delay keeps the download running long enough for
        // "Cancel download" to appear.
        server.serve("/3.mp3", "audio/mpeg", new byte[30000], 300);
        pick(screen, 2, "Download");
        waitUntil(() -> entries(screen, 2).contains("Cancel download"));
        pick(screen, 2, "Cancel download");
        waitUntil(() -> !entries(screen, 2).contains("Cancel download"));
        // Cancelling leaves no file behind at the cache path.
        assertFalse(new java.io.File(cacheFile(2)).exists());
        pick(screen, 2, "Stream");
        waitUntil(() -> audio().isPlaying() && "Third".equals(audio().getCurrentTitle()));
        assertTrue(audio().isStreaming());

        pick(screen, 2, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Row sharing adds the channel title and the date in parentheses before the episode URL.
        assertEquals("Listening to Third (Talks, Jan 3, 2018) " + episode(2), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackSharesRepeatsOpensSettingsAndStops() throws Exception {
        Activity screen = startScreen();
        // Hidden while nothing has been played.
        assertFalse(menu(screen).findItem(R.id.goto_current_track).isVisible());
        click(screen, R.id.next);
        click(screen, R.id.next);
        click(screen, R.id.play);
        waitUntil(() -> audio().isPlaying());
        // Forces the menu to be rebuilt so the item's visibility is recomputed now that a track
        // plays.
        screen.invalidateOptionsMenu();
        assertTrue(menu(screen).findItem(R.id.goto_current_track).isVisible());

        assertTrue(select(screen, R.id.goto_current_track));
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(episodeClass.getName(), episode.getComponent().getClassName());
        // The episode screen gets the current track's zero-based index, 1 for Second.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        assertTrue(select(screen, R.id.share));
        // The options-menu share carries only the title and URL, unlike the row share checked in
        // the other test.
        assertEquals("Listening to Second " + episode(1),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The repeat mode is stored in this preference file under "REPEAT_MODE".
        SharedPreferences prefs = app.getSharedPreferences(X + "SoundBoardActivity", Context.MODE_PRIVATE);
        // Each pair is a menu item and the mode it must set on the playlist and store by name; the
        // last pair leaves repeat off.
        for (Object[] pick : new Object[][] {{R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS},
                {R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK}, {R.id.repeat_mode_off, Playlist.RepeatMode.OFF}}) {
            assertTrue(select(screen, (Integer) pick[0]));
            assertEquals(pick[1], audio().getPlaylist().repeatMode);
            assertEquals(((Playlist.RepeatMode) pick[1]).name(), prefs.getString("REPEAT_MODE", null));
        }

        assertTrue(select(screen, R.id.preferences));
        // Preferences open PodcastPreferences.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(select(screen, R.id.stop));
        assertEquals(AudioService.PlayerState.Stopped, audio().getPlayerState());
    }

    @Test
    public void trackInfoReadsTheStreamStatisticsOrTheFilesTags() throws Exception {
        // a saved list holding a live stream and an episode
        Playlist saved = new Playlist.PlaylistBuilder(playlistKey(), null).addTracks(
                new String[] {"http://radio.invalid:8000/live", episode(0)}, new String[] {"Radio", "First"},
                new String[] {"The station", "About First"}, new String[] {"stream", "url"}).build();
        // Written before the screen starts, so the screen loads this saved list rather than the
        // feed.
        new Playlist.PlaylistFile(saved).write(app, name + "_playlist.json");
        // A statistics page whose body follows 1100 spaces of HTML comment. Its seven
        // comma-separated fields appear below as: 3 listeners now, 1 as "Online", 10 most at once,
        // 100 limit, 5 unique, 128 kbit/s, and the song "Morning show".
        server.serve("/7.html", "text/html", ("<html><!--" + new String(new char[1100]).replace('\0', ' ')
                + "--><body>3,1,10,100,5,128,Morning show</body></html>").getBytes(), 300);
        // Tags for episode 0 with an empty header map: artist, album and year form "Speaker -
        // Talks (2018)", and 64000 bit/s shows as 64 kbit/s.
        for (Object[] tag : new Object[][] {{MediaMetadataRetriever.METADATA_KEY_ARTIST, "Speaker"},
                {MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks"}, {MediaMetadataRetriever.METADATA_KEY_YEAR, "2018"},
                {MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000"}}) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(episode(0), new HashMap<>()), (Integer) tag[0], (String) tag[1]);
        }
        Activity screen = startScreen();

        pick(screen, 0, "Track info");
        // The page's 300 ms delay keeps the progress dialog up until the lookup ends.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Radio\n\nMorning show", dialogText(R.id.title_text));
        assertEquals("Online\nListeners now: 3 (5 unique)\nMost listeners at once: 10\nListener limit: 100\nBitrate: 128 kbit/s",
                dialogText(R.id.shoutcast_text));
        assertEquals("The station", dialogText(R.id.description_text));
        // The artist line is hidden for the stream, so dialogText gives null.
        assertEquals(null, dialogText(R.id.artist_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric's showDialog prepares a dialog only when it creates it (the framework prepares
        // it on every show), so the shown dialog is dropped for the next lookup to be prepared.
        screen.removeDialog(2);

        pick(screen, 1, "Track info");
        // Also waits for the dialog to be showing, since the dialog removed above is created anew
        // for this lookup.
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("First\n\nSpeaker - Talks (2018)", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).endsWith("Bitrate: 64 kbit/s"));
        assertEquals("About First", dialogText(R.id.description_text));
    }

    @Test
    public void cacheSyncKeepsDownloadsWhoseFileExistsAndStatusesFollowThePlayer() throws Exception {
        // Cache state is written before the screen starts: episodes 0 and 1 are marked DOWNLOADED
        // with file names, only episode 0 gets a real 3000-byte file, and episode 2 is marked
        // PLAYING though nothing plays.
        AudioCacheMap cache = new AudioCacheMap(null);
        for (int i = 0; i < 2; i++) {
            cache.setFilename(episode(i), new java.io.File(cacheFile(i)).getName());
            cache.setStatus(episode(i), CacheItem.CacheItemStatus.DOWNLOADED);
        }
        cache.setDownloaded(episode(0), true);
        new java.io.File(cacheFile(0)).getParentFile().mkdirs();
        java.nio.file.Files.write(new java.io.File(cacheFile(0)).toPath(), new byte[3000]);
        cache.setStatus(episode(2), CacheItem.CacheItemStatus.PLAYING);
        cache.writeTo(app, "audio_cache.dat");
        // The local file of episode 0 needs media info for the play at the end to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cacheFile(0)), new ShadowMediaPlayer.MediaInfo(60000, 10));
        // Started without an intent, unlike startScreen.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
        started.add(controller);
        Activity screen = controller.get();
        waitUntil(() -> rows(screen).size() == 3);

        // coming back to the screen binds the cache again, which syncs it with the files and the player
        controller.pause().stop().restart().resume();
        // After the sync, episode 0 keeps Downloaded because its file exists, episode 1 loses its
        // status, and episode 2 is no longer Playing since the player is idle.
        waitUntil(() -> rows(screen).equals(Arrays.asList("First|Jan 1, 2018|Downloaded", "Second|Jan 2, 2018|",
                "Third|Jan 3, 2018|")));
        assertTrue(entries(screen, 0).contains("Delete the download"));
        assertTrue(entries(screen, 1).contains("Download"));

        click(screen, R.id.play);
        waitUntil(() -> rows(screen).get(0).endsWith("|Playing"));
        // The kept download is what plays, so the service is not streaming.
        assertFalse(audio().isStreaming());
        click(screen, R.id.pause);
        assertEquals("First|Jan 1, 2018|Paused", rows(screen).get(0));
    }

    /** Syncs started one after another, the first going through the list when the screen stops, end without a crash. */
    @Test
    public void cacheSyncsRunningWhenTheScreenStopsEndWithoutACrash() throws Exception {
        startScreen();
        // The same instance the screen is bound to, reached through the services map.
        AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class).get();
        for (int i = 0; i < 3; i++) {
            // All three episodes are marked DOWNLOADED with no files, giving a sync statuses to
            // change.
            cache.setStatus(episode(i), CacheItem.CacheItemStatus.DOWNLOADED);
        }
        // Filled from the background thread and read on the test thread, hence a thread-safe list.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // One daemon thread named "background" that records uncaught exceptions instead of ending
        // the run.
        ExecutorService background = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "background");
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((t, e) -> crashes.add(e));
            return thread;
        });
        // AsyncTasks now run on that single thread, so syncs execute one after another in
        // submission order.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // the first change a sync makes waits until the screen has stopped, or the sync is cancelled
        CountDownLatch reached = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        // The wrapper calls the cache's own listener first. Then, only on the background thread
        // and only once, it signals reached and blocks until the screen has stopped; an interrupt
        // ends the wait and keeps the thread's interrupt flag set.
        StatusListener own = cache.currentCache.statusListener;
        cache.currentCache.statusListener = (uri, status) -> {
            own.onStatusChanged(uri, status);
            if (Thread.currentThread().getName().equals("background") && reached.getCount() > 0) {
                reached.countDown();
                try {
                    stopped.await();
                } catch (InterruptedException cancelled) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        // Removed from started because this test tears the screen down itself at the end.
        ActivityController<? extends Activity> controller = started.remove(0);
        controller.pause().stop().restart().resume();
        // The first sync is now held inside its first status change.
        waitUntil(() -> reached.getCount() == 0);
        // the cache's LOADED starts another sync
        cache.broadcastLoaded("audio_cache.dat");
        // One pass delivers the broadcast, queueing the second sync behind the blocked first.
        waitUntil(() -> true);
        // The screen stops while the first sync is still mid-list, then the sync is released.
        controller.pause().stop();
        stopped.countDown();
        // An empty task completes only after every task queued before it on the single thread, so
        // both syncs have ended when this returns.
        background.submit(() -> { }).get(20, TimeUnit.SECONDS);
        // No sync threw on the background thread.
        assertEquals(new ArrayList<Throwable>(), crashes);
        controller.destroy();
    }

    @Test
    public void recreatingKeepsTheListPositionTheOpenInfoDialogAndTheRefresh() throws Exception {
        // Twelve titles, "Episode 1" to "Episode 12", so the list can be scrolled.
        String[] titles = new String[12];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = "Episode " + (i + 1);
        }
        server.serve("/feed.rss", "application/rss+xml", feed(titles), 0);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
        started.add(controller);
        waitUntil(() -> rows(controller.get()).size() == 12);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Scrolls so that row 5 is at the top; the same offset is expected after recreation.
        list.scrollTo(0, rowParent(controller.get()).getChildAt(5).getTop());
        // Row 5 is "Episode 6"; its info dialog is left open across the recreation.
        pick(controller.get(), 5, "Track info");
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // A 700 ms delay keeps the refresh running while the screen is recreated.
        server.serve("/feed.rss", "application/rss+xml", feed(titles), 700);
        controller.get().onOptionsItemSelected(menu(controller.get()).findItem(R.id.refresh));
        // The manager's state is read from this preference file; "EXPANDING" means the feed is
        // being expanded.
        SharedPreferences manager = app.getSharedPreferences(X + name + ".PlaylistManager", Context.MODE_PRIVATE);
        waitUntil(() -> "EXPANDING".equals(manager.getString("STATUS", "")));

        controller.recreate();
        Activity screen = controller.get();
        // The recreated screen shows the info dialog again with the same episode.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Episode 6", dialogText(R.id.title_text));
        // The refresh indicator is expanded again since the manager is still expanding.
        assertTrue(menu(screen).findItem(R.id.refresh).isActionViewExpanded());
        waitUntil(() -> rows(screen).size() == 12 && !menu(screen).findItem(R.id.refresh).isActionViewExpanded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After the refresh ends, the list's scroll offset equals row 5's top.
        assertEquals(rowParent(screen).getChildAt(5).getTop(), screen.findViewById(R.id.recycler).getScrollY());
    }

    @Test
    public void aFailedLookupOrRefreshStillEndsItsIndicator() throws Exception {
        // A saved list holding only a stream, and no statistics page is served in this test.
        Playlist saved = new Playlist.PlaylistBuilder(playlistKey(), null).addTracks(
                new String[] {"http://radio.invalid:8000/live"}, new String[] {"Radio"}, new String[] {"The station"},
                new String[] {"stream"}).build();
        new Playlist.PlaylistFile(saved).write(app, name + "_playlist.json");
        Activity screen = startScreen();

        // no statistics page: the info dialog opens with what the list knows
        pick(screen, 0, "Track info");
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // Only the list's title shows, and the statistics field is hidden.
        assertEquals("Radio", dialogText(R.id.title_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));
        assertEquals("The station", dialogText(R.id.description_text));

        // a feed that cannot be fetched ends the refresh and keeps the list
        server.serve("/feed.rss", "text/plain", "gone".getBytes(), 0);
        // A text/plain feed reading "gone" still lets the refresh item be handled.
        assertTrue(select(screen, R.id.refresh));
        waitUntil(() -> !menu(screen).findItem(R.id.refresh).isActionViewExpanded());
        // The saved stream stays as the only row, with empty date and status.
        assertEquals(Arrays.asList("Radio||"), rows(screen));
    }
}
