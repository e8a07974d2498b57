/*
 * Background IntentService that loads a playlist from a file, expands the current playlist with
 * tracks taken from string-array resources, and saves a playlist back to a file. It handles one
 * intent at a time on its worker thread. Each step records a PlaylistStatus twice: in a volatile
 * field, and in private SharedPreferences that the static is… helpers read, so other components
 * can poll progress without holding the service. Outcomes go out as local broadcasts carrying
 * filename, playlist id or status extras. A loaded or expanded playlist is kept in a static field
 * and handed to AudioService. Cancel intents are caught in onStartCommand on the main thread while
 * work may still be running, and the worker checks the resulting flags after each step.
 */
package com.MelroLio.LesBrownMotivationalApp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast39351_PlaylistManager extends IntentService {
    /**
     * Names the SharedPreferences file and prefixes every action and broadcast string, so changing
     * it leaves any previously stored status unreachable.
     */
    private static final String PACKAGE_PREFIX = "com.MelroLio.LesBrownMotivationalApp.Podcast39351.PlaylistManager";
    /**
     * Extras use a different prefix from actions, so receivers must read them with exactly these
     * keys.
     */
    private static final String EXTRA_PREFIX = "com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra";
    /**
     * Key under which setStatus persists the status name and getStoredStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";

    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";

    // Extra keys
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read from onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * File object of the current read or write; the main thread may mark it CANCELLED through
     * onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Builder of the running expansion, which the main thread may cancel.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a cancel intent and never reset in this class, so it stays true for the life of this
     * service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; the worker sets it after a successful load or
     * expand, and ACTION_SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // Sets the status to SAVED when done, or to ERROR_SAVING when saving fails

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the writer in the field is what lets onDestroy see that a save is running
            // and leave it alone.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Signal that we are done saving.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps the error status and error broadcast below from following a
                // successful save.
                return;  // We're done here
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then the name is persisted with commit(), which writes
     * synchronously on this worker thread so a poller sees the new value once it returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences sharedPrefs =
                getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the error status before calling; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String oldPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Podcast39351_PlaylistManager.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Podcast39351_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(Podcast39351_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (oldPlaylistId != null) {
            errorIntent.putExtra(Podcast39351_PlaylistManager.EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Prefix shared by all action and broadcast names, with a trailing dot appended.
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX + ".";
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs =
                contextWrapper.getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * context can query it without a reference to the running service.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
     * gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39351_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Podcast39351_PlaylistManager() {
        super("Podcast39351_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent reaches onHandleIntent, which relies on it for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish, a pending or running read is marked cancelled, and a
     * pending or running builder is cancelled.
     */
    @Override
    public void onDestroy() {
        // Stop a running file operation unless the playlist is being saved
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename check, so pollers see the work as
                // started even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is the default freshness window when the intent carries no
                // max age.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked after loadPlaylist returns and takes precedence over
                    // a loaded playlist: CANCELLED_LOADING is reported and currentPlaylist is left
                    // unchanged, although AudioService may already have received the playlist from
                    // loadPlaylist.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Signal that we managed to load the playlist from file.
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    } else {
                        // Signal that we could not load the playlist from file.
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist, for example STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the playlist left by an earlier load or expand; with none,
                // it fails at once with ERROR_EXPANDING.
                final Playlist origPlaylist = currentPlaylist;
                if (origPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept for the error broadcasts below, so receivers learn which playlist
                    // failed.
                    final String origPlaylistId = origPlaylist.id;

                    // Get params
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when requested and the filename is not empty; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Do the update
                    Playlist playlist = null;

                    // A cancel that arrived before this point ends the expansion before any
                    // builder is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the original id and name, so the expanded playlist
                            // carries the id receivers already know.
                            builder = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.name);
                            if (builder != null) {
                                // Get strings for the track files and titles, which I store in the resources
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Build the expanded playlist
                                builder.description = origPlaylist.description;
                                builder.imageUrl = origPlaylist.imageUrl;
                                builder.author = origPlaylist.author;
                                builder.link = origPlaylist.link;
                                playlist = builder.
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }

                    // Builder cancellation is checked first, so it wins even if build() returned a
                    // playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Passes the expanded playlist to the audio service.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Signal that the playlist was expanded.
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save runs after the expanded broadcast, so receivers hear of the
                        // expansion before SAVED or ERROR_SAVING; the status then moves EXPANDED,
                        // SAVING, SAVED.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With a null currentPlaylist, savePlaylist skips the write and the status goes
                // straight from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf() without a start id asks the service to stop even while other intents
                // are queued.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The header is read first so the file's age is checked before the body is read; the result is
     * null unless the file is fresh and the body has been read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (playlistFile != null) {
            try {
                long currentTime = System.currentTimeMillis();
                playlistFile.readHeader(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Do nothing, return null
                    if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with maxAgeMilliSecs 86,400,000 and a timestamp 90,000,000 ms
                    // before now, fileAge is 90,000,000, which exceeds the limit, so the status is
                    // STALE and null is returned; a timestamp in the future gives a negative age
                    // and also counts as stale.
                    long fileAge = currentTime - playlistFile.timestamp;
                    if (maxAgeMilliSecs > 0 && // A max age of zero or less accepts any file
                            (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before the caller checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // Caught before IOException because it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
}
