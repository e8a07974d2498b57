/*
 * Tests the two screens' playlist manager services by calling onHandleIntent directly with their
 * EXPAND, SAVE, LOAD and CANCEL intents. Each test then checks the local broadcasts, the stored
 * status and the static current playlist. useAsProxy routes the managers' HTTP requests to
 * TestHttpServer, so whatever a test serves at /feed.rss is the feed expansion fetches. actions()
 * idles the main looper, turns each received broadcast into its last action segment plus any
 * STATUS extra, and clears the list, so each assertion sees only broadcasts since the previous
 * call.
 */
package com.MelroLio.LesBrownMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefixes of the two screens' managers; the extras of both share one prefix.
     */
    static final String PREFIX_39350 = "com.MelroLio.LesBrownMotivationalApp.Podcast39350.PlaylistManager.";
    static final String PREFIX_39351 = "com.MelroLio.LesBrownMotivationalApp.Podcast39351.PlaylistManager.";
    static final String EXTRA = "com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.";

    private Application app;
    private TestHttpServer server;
    private final List<Intent> received = new ArrayList<>();
    /**
     * Records every broadcast; actions() reads and clears the list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    /** A feed of two episodes, padded to many 1 KiB chunks so a delayed serve takes a while. */
    static byte[] feed(String padding) {
        // The item without an enclosure is expected to be skipped, so expansion yields two
        // episodes; the padding goes into the channel description to lengthen the body.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Talks</title><link>http://talks.invalid/</link><description>" + padding + "</description>"
                + "<itunes:subtitle>Sub</itunes:subtitle><itunes:author>Speaker</itunes:author>"
                + "<image><url>http://talks.invalid/logo.png</url><title>Logo</title></image>"
                + "<item><title>First</title><description>One</description><pubDate>Mon, 01 Jan 2018 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://talks.invalid/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Second</title><description>Two</description><pubDate>Tue, 02 Jan 2018 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://talks.invalid/2.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
    }

    static Playlist template(String key) {
        // An empty playlist with only its key set, used as a manager's current playlist before
        // expansion.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.key = key;
        return builder.build();
    }

    static Intent expandIntent(Context context, String prefix, String screen, String filename) throws Exception {
        Intent intent = new Intent(prefix + "action.EXPAND");
        for (String[] pair : new String[][] {{"FILES_RES_ID", "files"}, {"TITLES_RES_ID", "titles"},
                {"DESCRIPTIONS_RES_ID", "descriptions"}, {"TRACK_TYPES_RES_ID", "types"}}) {
            // Looks up R.array fields by name, such as Podcast39350_track_files, and throws
            // NoSuchFieldException if the screen has no such array.
            intent.putExtra(EXTRA + pair[0], R.array.class.getField(screen + "_track_" + pair[1]).getInt(null));
        }
        intent.putExtra(EXTRA + "FILENAME", filename);
        // Asks the manager to save after expanding, hence PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestHttpServer();
        server.useAsProxy();
        IntentFilter filter = new IntentFilter();
        // Both prefixes times five broadcast names; DEFAULT is added so broadcasts carrying that
        // category still match.
        for (String prefix : new String[] {PREFIX_39350, PREFIX_39351}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    private List<String> actions() {
        // Idles the main looper first so broadcasts posted to it are delivered; an error with a
        // status reads, for example, ERROR:ERROR_EXPANDING.
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            String action = intent.getAction();
            names.add(action.substring(action.lastIndexOf('.') + 1)
                    + (intent.hasExtra(EXTRA + "STATUS") ? ":" + intent.getStringExtra(EXTRA + "STATUS") : ""));
        }
        received.clear();
        return names;
    }

    @Test
    public void expandFetchesTheFeedSavesItAndSharesTheEpisodes() throws Exception {
        server.serve("/feed.rss", "application/rss+xml", feed("Daily talks"), 0);
        Podcast39350_PlaylistManager.setCurrentPlaylist(template("Podcast39350"));
        Podcast39350_PlaylistManager manager = Robolectric.buildService(Podcast39350_PlaylistManager.class).create().get();

        manager.onHandleIntent(expandIntent(app, PREFIX_39350, "Podcast39350", "Podcast39350_playlist.json"));

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals(PlaylistStatus.SAVED, Podcast39350_PlaylistManager.readStatus(app));
        Playlist playlist = Podcast39350_PlaylistManager.getCurrentPlaylist();
        // The id comes from the template's key, and title and subtitle from the channel. Each
        // episode takes the channel's itunes:author as artist and the pubDate text as year.
        assertEquals("Podcast39350", playlist.id);
        assertEquals("Talks", playlist.title);
        assertEquals("Sub", playlist.subtitle);
        // Two, not three: the item without audio is dropped.
        assertEquals(2, playlist.size());
        AudioItem second = playlist.getItem(1);
        assertEquals("http://talks.invalid/2.mp3", second.uri);
        assertEquals("Second", second.title);
        assertEquals("Two", second.description);
        assertEquals("Tue, 02 Jan 2018 10:00:00 GMT", second.year);
        assertEquals("Speaker", second.artist);
        assertTrue(second.isCacheable());
        // The save after expanding writes the named file to the app's files directory.
        assertTrue(app.getFileStreamPath("Podcast39350_playlist.json").exists());
    }

    /** A play that waits for its playlist, as a download's play intent does, is handed the expanded episodes. */
    @Test
    public void aPlayWaitingForItsPlaylistPlaysTheExpandedEpisode() throws Exception {
        server.serve("/feed.rss", "application/rss+xml", feed("Daily talks"), 0);
        // The service is created but not bound; each play goes straight to onStartCommand.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        for (String[] screen : new String[][] {{PREFIX_39350, "Podcast39350"}, {PREFIX_39351, "Podcast39351"}}) {
            // The PLAY names a screen playlist the service does not hold. Its load intent is a
            // broadcast nothing receives, so the playlist can only come from the expansion below.
            Intent play = new Intent("com.MelroLio.LesBrownMotivationalApp.audio.action.PLAY")
                    .putExtra("com.MelroLio.LesBrownMotivationalApp.extra.TRACK_INDEX", 1)
                    .putExtra("com.MelroLio.LesBrownMotivationalApp.extra.PLAYLIST_ID", screen[1])
                    .putExtra("com.MelroLio.LesBrownMotivationalApp.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getBroadcast(app, 1, new Intent("test.LOAD"), PendingIntent.FLAG_IMMUTABLE));
            service.onStartCommand(play, 0, 1);
            Intent expand = expandIntent(app, screen[0], screen[1], screen[1] + ".json");
            if (screen[0].equals(PREFIX_39350)) {
                Podcast39350_PlaylistManager.setCurrentPlaylist(template(screen[1]));
                Robolectric.buildService(Podcast39350_PlaylistManager.class).create().get().onHandleIntent(expand);
            } else {
                Podcast39351_PlaylistManager.setCurrentPlaylist(template(screen[1]));
                Robolectric.buildService(Podcast39351_PlaylistManager.class).create().get().onHandleIntent(expand);
            }
            // Delivers the manager's broadcasts; the service then holds the expanded playlist with
            // index 1, the second episode, selected.
            ShadowLooper.idleMainLooper();
            assertEquals(screen[1], service.getPlaylist().id);
            assertEquals("Second", service.getCurrentTitle());
        }
    }

    @Test
    public void expandOfAFeedThatCannotBeFetchedEndsInError() {
        // No feed is served in this test, so the fetch fails.
        Podcast39351_PlaylistManager.setCurrentPlaylist(template("Podcast39351"));
        Podcast39351_PlaylistManager manager = Robolectric.buildService(Podcast39351_PlaylistManager.class).create().get();
        Playlist before = Podcast39351_PlaylistManager.getCurrentPlaylist();

        manager.onHandleIntent(expandIntentUnchecked(PREFIX_39351, "Podcast39351", "Podcast39351_playlist.json"));

        assertEquals(List.of("ERROR:ERROR_EXPANDING"), actions());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast39351_PlaylistManager.getStoredStatus(app));
        // A failed expansion leaves the current playlist as it was.
        assertEquals(before, Podcast39351_PlaylistManager.getCurrentPlaylist());
    }

    /**
     * Rethrows any reflection failure as an AssertionError, which fails the test.
     */
    private Intent expandIntentUnchecked(String prefix, String screen, String filename) {
        try {
            return expandIntent(app, prefix, screen, filename);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void saveThenLoadGivesTheSameEpisodes() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast39351", "talks");
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // A relative name typed asset and an http URL typed url, so the load below can be checked
        // for both kinds.
        Playlist saved = builder.addTracks(new String[] {"a.mp3", "http://x.invalid/b.mp3"},
                new String[] {"A", "B"}, new String[] {"dA", "dB"}, new String[] {"asset", "url"}).build();
        saved.setCurrentIndex(1);
        Podcast39351_PlaylistManager.setCurrentPlaylist(saved);
        Podcast39351_PlaylistManager manager = Robolectric.buildService(Podcast39351_PlaylistManager.class).create().get();

        // SAVE writes the current playlist to the file named by FILENAME.
        manager.onHandleIntent(new Intent(PREFIX_39351 + "action.SAVE").putExtra(EXTRA + "FILENAME", "Podcast39351_playlist.json"));
        assertEquals(List.of("PLAYLIST_SAVED"), actions());
        assertEquals(PlaylistStatus.SAVED, Podcast39351_PlaylistManager.getStoredStatus(app));

        // A load replaces the current playlist with a new object built from the file, and leaves
        // the status FRESH.
        manager.onHandleIntent(Podcast39351_PlaylistManager.createLoadIntent(app, "Podcast39351_playlist.json"));
        assertEquals(List.of("PLAYLIST_LOADED"), actions());
        assertEquals(PlaylistStatus.FRESH, Podcast39351_PlaylistManager.getStoredStatus(app));
        Playlist loaded = Podcast39351_PlaylistManager.getCurrentPlaylist();
        // isSameAs compares content, so the loaded copy matches while being a different object.
        assertTrue(loaded != saved && loaded.isSameAs(saved));
        assertEquals("talks", loaded.name);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("B", loaded.getCurrentItem().title);
        assertTrue(loaded.getItem(0).isAsset());

        // A SAVE without FILENAME ends in ERROR_SAVING.
        manager.onHandleIntent(new Intent(PREFIX_39351 + "action.SAVE"));
        assertEquals(List.of("ERROR:ERROR_SAVING"), actions());
    }

    /** A missing file is NOT_FOUND; a file whose header cannot be read ends as ERROR_LOADING, not LOADING. */
    @Test
    public void loadOfAMissingOrUnreadableFileIsNotLoaded() throws Exception {
        Podcast39350_PlaylistManager manager = Robolectric.buildService(Podcast39350_PlaylistManager.class).create().get();

        manager.onHandleIntent(Podcast39350_PlaylistManager.createLoadIntent(app, "none.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), actions());
        assertEquals(PlaylistStatus.NOT_FOUND, Podcast39350_PlaylistManager.readStatus(app));

        // A file whose content is not a playlist header.
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist\n".getBytes(StandardCharsets.UTF_8));
        }
        manager.onHandleIntent(Podcast39350_PlaylistManager.createLoadIntent(app, "bad.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), actions());
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast39350_PlaylistManager.readStatus(app));
    }

    /** A cancel during the fetch ends the expansion, and a later expand of that instance sends one error only. */
    @Test
    public void cancelDuringExpandEndsAsCancelledExpanding() throws Exception {
        // 3000 padding bytes plus a delayed serve make the fetch slow enough for the cancel to
        // arrive during it.
        server.serve("/feed.rss", "application/rss+xml", feed("x".repeat(3000)), 100);
        Podcast39351_PlaylistManager.setCurrentPlaylist(template("Podcast39351"));
        final Podcast39351_PlaylistManager manager =
                Robolectric.buildService(Podcast39351_PlaylistManager.class).create().get();
        final Intent expand = expandIntent(app, PREFIX_39351, "Podcast39351", "Podcast39351_playlist.json");
        // The expansion runs on its own thread, leaving the test thread free to send the cancel
        // through onStartCommand meanwhile.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();

        manager.onStartCommand(new Intent(PREFIX_39351 + "action.CANCEL"), 0, 1);
        // Waits at most 5 s for the expansion to end.
        worker.join(5000);

        assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), actions());
        // A second expand on the same instance again ends in one CANCELLED_EXPANDING error only,
        // so the cancel still holds for that instance.
        manager.onHandleIntent(expand);
        assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), actions());
        // Nothing from the feed was applied: the template is still empty, with no current item.
        assertNull(Podcast39351_PlaylistManager.getCurrentPlaylist().getCurrentItem());
        assertEquals(0, Podcast39351_PlaylistManager.getCurrentPlaylist().size());
    }
}
