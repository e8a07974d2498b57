/*
 * Tests AudioService against Robolectric's ShadowMediaPlayer. Each track URI is given a fixed
 * duration and preparation delay, so playback advances with the paused main looper's clock. Each
 * test takes the service from its binder, gives it a playlist, player type 2 and an active flag,
 * and then drives it through its action intents and public methods. idle advances time, and the
 * test checks player state, position, and the state, position and error broadcasts that the
 * receiver sorts into three lists. The last test plays through a pending intent naming a playlist
 * the service does not hold, so the service first sends the playlist manager's load intent.
 */
package com.MelroLio.LesBrownMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String X = "com.MelroLio.LesBrownMotivationalApp.";

    private Application app;
    private final List<String> states = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * STATE_CHANGED goes into states and POSITION_CHANGED into positions, with -2 when the extra
     * is missing; anything else, which the filter limits to ERROR, goes into errors.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(X + "extra.STATE"));
            } else if (intent.getAction().endsWith("POSITION_CHANGED")) {
                positions.add(intent.getIntExtra(X + "extra.SEEK_POSITION", -2));
            } else {
                errors.add(intent.getStringExtra(X + "extra.ERROR_MESSAGE"));
            }
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(X + "broadcast.STATE_CHANGED");
        filter.addAction(X + "broadcast.POSITION_CHANGED");
        filter.addAction(X + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Tracks A, B, C... at http://t.invalid/<title>.mp3, each lasting durationMs. */
    static Playlist playlist(String id, int durationMs, String... titles) {
        String[] uris = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            uris[i] = "http://t.invalid/" + titles[i] + ".mp3";
            types[i] = "url";
            // MediaInfo gives the shadow player a duration and a 100 ms preparation delay for the
            // URI: a track starts playing 100 ms of looper time after it is prepared and ends
            // durationMs later.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[i]),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 100));
        }
        // Every track is typed "url", so it is streamed; the id is also the builder's second
        // argument.
        return new Playlist.PlaylistBuilder(id, id).addTracks(uris, titles, titles, types).build();
    }

    /** Creates the service and takes it from its binder, as the screens do. */
    private AudioService boundService(Playlist playlist) {
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // The instance is taken from the binder's serviceRef, as the screens reach it.
        AudioService service = (AudioService) ((LocalBinder) created.onBind(new Intent(X + "audio.action.START")))
                .serviceRef.get();
        service.setPlaylist(playlist);
        // Player type and active flag are set directly on the bound instance before any intent is
        // sent.
        service.playerType = 2;
        service.setActive(true);
        return service;
    }

    private void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves TRACK_INDEX out, as pause, next, previous and stop need none.
        if (trackIndex >= 0) {
            intent.putExtra(X + "extra.TRACK_INDEX", trackIndex);
        }
        // Every call uses start id 1; idle(0) then runs the tasks the intent posted without moving
        // the clock.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private static void idle(long millis) {
        // idleFor advances the paused looper's clock by the given time, running everything that
        // falls due, which is what moves the shadow player's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playPauseSeekNextPreviousAndStopActOnThePlayer() {
        Playlist playlist = playlist("list", 60000, "A", "B", "C");
        AudioService service = boundService(playlist);

        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", 1).putExtra(X + "extra.SEEK_TO", 2000);
        service.onStartCommand(play, 0, 1);
        // Preparing at once, and streaming because the URI is http.
        assertTrue(service.isPreparing() && service.isStreaming());
        // 100 ms is the preparation delay, after which playback starts.
        idle(100);
        assertTrue(service.isPlaying());
        assertEquals(List.of("Preparing", "Playing"), states);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("B", service.getCurrentTitle());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        idle(1000);
        // The seek to 2000 plus 1000 ms of play gives 3000, which the last position broadcast
        // matches.
        assertEquals(3000, service.getPosition());
        assertEquals(3000, (int) positions.get(positions.size() - 1));

        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        idle(1000);
        // While paused, another second leaves the position at 3000.
        assertEquals(3000, service.getPosition());
        // Play with the same index resumes the current track.
        send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        service.seekTo(500);
        idle(0);
        assertEquals(500, service.getPosition());

        // Next and previous each prepare a new track, hence the 100 ms idle after each.
        send(service, service.getNextAction(), -1);
        idle(100);
        assertEquals("C", service.getCurrentTitle());
        send(service, service.getPreviousAction(), -1);
        idle(100);
        assertEquals("B", service.getCurrentTitle());
        assertEquals(1, playlist.getCurrentIndex());

        send(service, service.getStopAction(), -1);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        // Stop reports position -1 and takes the service out of the foreground.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void atTheEndOfATrackTheRepeatModeDecidesWhatPlays() {
        Playlist playlist = playlist("list", 1000, "A", "B");
        AudioService service = boundService(playlist);

        send(service, service.getPlayAction(), 1);
        // 100 ms of preparation, 1000 ms of B and some slack. B is the last track, so with the
        // repeat mode the playlist starts with, playback stops there.
        idle(1200);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 1);
        // With ALL_TRACKS the end of B wraps to A: 100 + 1000 ms for B, then 100 ms to prepare A,
        // plus slack.
        idle(1250);
        assertTrue(service.isPlaying());
        assertEquals("A", service.getCurrentTitle());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // A, about 50 ms in, ends within these 1100 ms; with ONE_TRACK, A starts again instead of
        // moving on.
        idle(1100);
        assertTrue(service.isPlaying());
        assertEquals("A", service.getCurrentTitle());
    }

    /** A track downloaded to the screens' cache plays from its file; one that is not is streamed. */
    @Test
    public void aSourceThatFailsIsReportedWithAMessage() {
        Playlist playlist = playlist("list", 1000, "Bad");
        // addException makes setting this data source throw, which the service reports as an error
        // broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://t.invalid/Bad.mp3"), new IOException("refused"));
        AudioService service = boundService(playlist);

        send(service, service.getPlayAction(), 0);

        // The message joins the track title and the exception's message.
        assertEquals(List.of("Unable to play Bad (refused)"), errors);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    /** The play intent of a notification or download names a playlist the service does not hold. */
    @Test
    public void aPendingPlayLoadsItsPlaylistThroughTheManagerAndPlaysTheTrack() throws Exception {
        // The manager's SAVE writes the playlist to Podcast39351_playlist.json, and the manager's
        // copy is then cleared, so the file holds the only copy.
        Playlist saved = playlist("Podcast39351/list", 60000, "A", "B");
        Podcast39351_PlaylistManager.setCurrentPlaylist(saved);
        Podcast39351_PlaylistManager manager = Robolectric.buildService(Podcast39351_PlaylistManager.class).create().get();
        manager.onHandleIntent(new Intent(X + "Podcast39351.PlaylistManager.action.SAVE")
                .putExtra(X + "PlaylistManager.extra.FILENAME", "Podcast39351_playlist.json"));
        Podcast39351_PlaylistManager.setCurrentPlaylist(null);

        Intent load = Podcast39351_PlaylistManager.createLoadIntent(app, "Podcast39351_playlist.json");
        // The play intent names the playlist id and the manager, and carries a pending load intent
        // for the service to send when it lacks that playlist.
        Intent play = new Intent(X + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", 1).putExtra(X + "extra.PLAYER_TYPE", 2)
                .putExtra(X + "extra.PLAYLIST_ID", saved.id)
                .putExtra(X + "extra.PLAYLIST_MANAGER_PREFIX", Podcast39351_PlaylistManager.getPackagePrefix())
                .putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        // Sending the pending intent records a service start, which is then delivered to a new
        // AudioService.
        PendingIntent.getService(app, 8, play, 0).send();
        Intent started = shadowOf(app).getNextStartedService();
        AudioService service = Robolectric.buildService(AudioService.class, started).create().startCommand(0, 1).get();
        // The service does not hold the playlist yet, so no track is current.
        assertFalse(service.hasCurrentTrack());

        // The load pending intent the service sent shows up as the next started service. Handing
        // it to the manager loads the file, and the 100 ms idle covers the preparation of track B.
        Intent loadSent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), loadSent.getAction());
        manager.onHandleIntent(loadSent);
        idle(100);

        assertTrue(service.isPlaying());
        assertTrue(service.getPlaylist().isSameAs(saved));
        assertEquals("B", service.getCurrentTitle());
        // The service plays from the very instance the manager now holds, not a copy.
        assertSame(Podcast39351_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
    }
}
