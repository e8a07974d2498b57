package com.MelroLio.LesBrownMotivationalApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist with a MediaPlayer: an asset from the APK, a cached track from its
 * cache file, anything else streamed from its uri. Clients bind for the getters and send the
 * actions as started intents; state, position, track and errors go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.MelroLio.LesBrownMotivationalApp.";

    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    /** The download cache the podcast screens make current. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * While playing, the position is broadcast once a second.
     */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, which the playlist managers' static hooks hand playlists to. */
    private static AudioService instance;

    /** The kind of screen that drives the player (2: a podcast screen). */
    int playerType;

    /**
     * The position updates and the playlist handover run on the main thread, which also runs the
     * service's callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    private boolean active;
    private int seekOnPrepared;
    /** A PAUSE that came while the track was preparing: it stays paused once prepared. */
    private boolean pauseOnPrepared;
    private String title;
    /** A PLAY for a playlist this service does not hold, waiting for the manager's load. */
    private Intent waitingPlay;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // It stops rescheduling itself once the state leaves Playing.
            if (state == PlayerState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** Told by a playlist manager that it has read a playlist from its file. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Told by a playlist manager that it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Managers call from their worker thread; the waiting PLAY is run on the main thread. */
    private static void handOver(final Playlist playlist) {
        // Posted to the main thread, so waitingPlay and playlist are never touched from the
        // manager's worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || service.waitingPlay == null || playlist == null) {
                    return;
                }
                Intent play = service.waitingPlay;
                int index = play.getIntExtra(EXTRA_TRACK_INDEX, 0);
                // A playlist with another id, or too few tracks, leaves the PLAY waiting for a
                // later handover.
                if (playlist.id != null && playlist.id.equals(play.getStringExtra(EXTRA_PLAYLIST_ID))
                        && playlist.isValidIndex(index)) {
                    service.waitingPlay = null;
                    service.playlist = playlist;
                    service.play(index, play.getIntExtra(EXTRA_SEEK_TO, 0));
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only while it is still this service, so a newer service is not
        // unset.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Removed first, so no position goes out after the player is released.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    /** Once no screen is bound, a stopped player has nothing left to do. */
    @Override
    public boolean onUnbind(Intent intent) {
        active = false;
        if (state == PlayerState.Stopped) {
            stopSelf();
        }
        // false means onRebind is not called when a screen binds again.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // Kept only when the extra is present; actions without it leave the type as it was.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // advance moves the playlist's current index, which is then played from the start.
            if (playlist != null && playlist.advance(Playlist.TrackAdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex(), 0);
            }
        }
        // After being killed, the service is not restarted; a lost PLAY must be sent again.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist this service does not hold sends the playlist's load intent and
     * waits for the manager to hand it over. A PLAY of the paused track resumes it.
     */
    private void onPlay(Intent intent) {
        if (intent.hasExtra(EXTRA_TITLE)) {
            title = intent.getStringExtra(EXTRA_TITLE);
        }
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A load is asked for only when the PLAY names another playlist and carries a way to load
        // it.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Only the latest waiting PLAY is kept; it replaces any earlier one.
            waitingPlay = intent;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                waitingPlay = null;
                broadcastError(getString(R.string.audio_playlist_not_loaded));
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // With no TRACK_INDEX, the current track plays.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            // No current track yet: play from the first
            index = 0;
        }
        // Resumes only when the same track at the same index is paused; otherwise the track
        // restarts at the given seek.
        if (state == PlayerState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
            if (intent.hasExtra(EXTRA_SEEK_TO)) {
                player.seekTo(intent.getIntExtra(EXTRA_SEEK_TO, 0));
            }
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        play(index, intent.getIntExtra(EXTRA_SEEK_TO, 0));
    }

    private void play(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Release first. It records the old track's position while currentItem and state still
        // belong to that track.
        releasePlayer();
        // The new track has no position until it is prepared
        state = PlayerState.Stopped;
        // Set before the broadcasts, so receivers see the new current track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        seekOnPrepared = seekTo;
        pauseOnPrepared = false;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_TITLE, getCurrentTitle()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                // Example: folder "talks" and uri "a.mp3" open "talks/a.mp3". A null or empty
                // folder means the assets root.
                String name = playlist.folder != null && !"".equals(playlist.folder)
                        ? playlist.folder + "/" + item.uri : item.uri;
                // openFd works only for assets stored uncompressed in the APK; a compressed one
                // throws, and the track fails.
                AssetFileDescriptor fd = getAssets().openFd(name);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The caller may close the descriptor as soon as setDataSource returns.
                fd.close();
            } else {
                // Only url tracks are looked up in the cache. A cached one plays from its file and
                // does not count as streaming.
                String cachedPath = item.isCacheable() ? findCachedFile(item.uri) : null;
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                } else {
                    streaming = !item.isLocalFile();
                    player.setDataSource(item.uri);
                }
            }
            // Asynchronous, so the main thread does not wait on the network. onPrepared or onError
            // follows.
            player.prepareAsync();
            setState(PlayerState.Preparing);
        } catch (IOException | RuntimeException e) {
            fail(item, e.getMessage());
        }
    }

    /** The file holding uri's download in the screens' download cache, or null when there is none. */
    static String findCachedFile(String uri) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
        // Also null while that cache is not registered, so the track streams.
        return cache != null && cache.isCached(uri) ? cache.getFilePath(uri) : null;
    }

    /**
     * Records the current track's status and resume position (none when below 0) in the screens'
     * download cache. A stopped track whose file is downloaded reads DOWNLOADED again.
     */
    private void recordInCache(CacheItem.CacheItemStatus status, int position) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
        if (cache == null || currentItem == null) {
            return;
        }
        // A stop keeps a downloaded track's status as DOWNLOADED, so the download still shows.
        if (status == CacheItem.CacheItemStatus.STOPPED && cache.isCached(currentItem.uri)) {
            status = CacheItem.CacheItemStatus.DOWNLOADED;
        }
        if (position < 0) {
            cache.setStatus(currentItem.uri, status);
        } else {
            cache.setProgressAndStatus(currentItem.uri, position, status);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A seek kept from before preparing is applied here; 0 or less plays from the start.
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        // Stays at the seek position without starting.
        if (pauseOnPrepared) {
            pauseOnPrepared = false;
            setState(PlayerState.Paused);
            return;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /** At the end of a track the playlist's repeat mode picks the next track, if any. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // releasePlayer records the position at the end; the line below then resets it to 0.
        releasePlayer();
        // Played to its end: it starts from the beginning next time
        recordInCache(CacheItem.CacheItemStatus.STOPPED, 0);
        if (playlist != null && playlist.advance(Playlist.TrackAdvanceReason.TRACK_COMPLETED)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem, "MediaPlayer error " + what + "/" + extra);
        // true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    private void fail(AudioItem item, String reason) {
        releasePlayer();
        setState(PlayerState.Stopped);
        // item must not be null, since its title goes into the message.
        broadcastError(getString(R.string.audio_unable_to_play, item.title, reason));
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // A player cannot pause before it is prepared, so the flag keeps the request for
            // onPrepared.
            pauseOnPrepared = true;
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // A screen that marked the service active keeps it running; onUnbind stops it later.
        if (!active) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Recorded before release, while the player can still report its position.
            recordInCache(CacheItem.CacheItemStatus.STOPPED, getPosition());
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist, so screens that share it see the state.
            playlist.playerState = newState;
        }
        // Any pending update is removed, so at most one updater is ever scheduled.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlayerState.Playing || newState == PlayerState.Paused) {
            // Paused records PAUSED. Playing records STREAMING for network sources, else PLAYING.
            recordInCache(newState == PlayerState.Paused ? CacheItem.CacheItemStatus.PAUSED : streaming
                    ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING, getPosition());
        }
        if (newState == PlayerState.Playing) {
            // Foreground while playing, so the system does not stop playback in the background.
            startForeground(R.id.audio_playback_notification, buildNotification());
            handler.post(positionUpdater);
        } else {
            // A paused track keeps its notification, so it can be resumed from there.
            stopForeground(newState == PlayerState.Stopped);
            // A last position, so screens show where it paused or stopped; -1 once stopped.
            broadcastPosition();
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private Notification buildNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getCurrentTitle())
                .setContentText(getString(R.string.app_name))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }


    private void broadcastPosition() {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    // =========================================================================
    // Called by bound screens
    // =========================================================================

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the given playlist itself, not a copy, so the screen and the service share it. */
    public void setPlaylist(Playlist playlist) {
        // The playlist given up is marked Stopped. Passing the same playlist again keeps its
        // state.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = PlayerState.Stopped;
        }
        this.playlist = playlist;
    }

    /** A screen marks the service as in use; it keeps running while stopped until unbound. */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /** Playing, or about to, from the network rather than from the APK or the cache. */
    public boolean isStreaming() {
        return streaming && state != PlayerState.Stopped;
    }

    /** The position in milliseconds, or -1 when no track is prepared. */
    public int getPosition() {
        // Only Playing or Paused; a player that is still preparing cannot report a position.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    /** The current track's length in milliseconds, or 0 when no track is prepared. */
    public int getDuration() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused)
                ? player.getDuration() : 0;
    }

    public void seekTo(int millis) {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            player.seekTo(millis);
            broadcastPosition();
        } else {
            // Kept for onPrepared. play() resets it, so a seek made before the next play is lost.
            seekOnPrepared = millis;
        }
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, else the title the last PLAY carried. */
    public String getCurrentTitle() {
        // An empty track title falls back to the PLAY's title, which may be null.
        return currentItem != null && currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : title;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
