/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in memory and in
 * shared preferences, so other components can poll it through readStatus and the isLoading,
 * isExpanding and isSaving helpers. A load reads a PlaylistFile header, checks the file's age
 * against a limit and then parses it into the static currentPlaylist. An expand builds a new
 * playlist from that current playlist plus four string-array resources, and a save writes the
 * current playlist. Expand and save therefore need a prior successful load or a setCurrentPlaylist
 * call, while cancel requests are caught on the main thread and flag the fields the worker checks.
 */
package com.MelroLio.LesBrownMotivationalApp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.MelroLio.LesBrownMotivationalApp.Playlist.PlaylistBuilder;
import com.MelroLio.LesBrownMotivationalApp.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast39350_PlaylistManager extends IntentService {

	// =========================================================================
	// Static and instance fields
	// =========================================================================

	private static final long DEFAULT_MAX_AGE_MILLISECS =
		86400 * 1000L ;  // one day
	
	// fields for saving state in shared preferences
	private static final String PREFS_NAME =
			"com.MelroLio.LesBrownMotivationalApp.Podcast39350.PlaylistManager";
	/**
	 * Key under which setStatus stores PlaylistStatus.name() and readStatus parses it back.
	 */
	private static final String PREFS_STATUS =  "STATUS";
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * within one service instance it only ever goes from false to true.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The file operation in progress, kept in a field so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile PlaylistFile playlistFile;
	/**
	 * The builder in progress, kept reachable for the same cancellation paths as playlistFile.
	 */
	private volatile PlaylistBuilder expander;

	// =========================================================================
	// broadcasting fields
	// =========================================================================

	private LocalBroadcastManager broadcaster;

	// =========================================================================
	// Request and broadcast actions & extras
	// =========================================================================

	private static final String ACTION_PREFIX =
			"com.MelroLio.LesBrownMotivationalApp.Podcast39350.PlaylistManager.";

	// extras use a prefix without the "Podcast39350." part
	private static final String EXTRA_PREFIX =
			"com.MelroLio.LesBrownMotivationalApp.PlaylistManager.";

	// actions to handle in onHandleIntent(Intent)
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	// broadcast actions
	private static final String ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	// extras
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// =========================================================================
	// Static getters and setters
	// =========================================================================

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				String statusName = prefs.getString(PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast39350_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both helpers report true
	 * during an expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Podcast39350_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast39350_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Podcast39350_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	// =========================================================================
	// Constructors and related methods
	// =========================================================================

	public Podcast39350_PlaylistManager() {
		super("Podcast39350_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a load started this way
	 * never ends as STALE; the one-day default applies only to intents that omit the extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast39350_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L ) ;
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unless a save is under way, cancel a file operation that is still
		// running.
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null) {
			if (this.playlistFile.isPending() || this.playlistFile.isRunning()) {
				// Only the state field is changed; the PlaylistFile operation itself is expected
				// to notice CANCELLED and stop.
				this.playlistFile.state = PlaylistFile.FileState.CANCELLED;
			}
		}
		if (this.expander != null &&
				(this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * commit() writes synchronously, so once this returns, a readStatus call from another
	 * component sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name travels with every error so receivers can tell, for example,
		// CANCELLED_LOADING from ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancellation is handled here, before the intent is queued for
			// onHandleIntent().
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = PlaylistFile.FileState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on, so it is also queued and later reaches
		// onHandleIntent, where that branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// =========================================================================
	// Intent handling
	// =========================================================================

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// loadPlaylist(filename)
			// =================================================
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent() passes 0, which disables the age check.
				long maxAgeMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
									DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename fails at once, without creating a PlaylistFile.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation is checked before the result, so a load that was cancelled reports
				// CANCELLED_LOADING even if a playlist was parsed, and currentPlaylist is then
				// left unchanged.
				if (this.cancelled || (this.playlistFile != null 
						&& this.playlistFile.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only on this success path.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					// No playlist and no cancellation: the status set inside loadPlaylist, such as
					// STALE or NOT_FOUND, tells receivers why.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(notLoadedIntent);
				}
				
			// expandPlaylist(playlist)
			// ======================================
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the current playlist.
				Playlist currentPlaylist = Podcast39350_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					Playlist expandedPlaylist = null;
					
					// Resource IDs of the track arrays.
					int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called with null and ends in ERROR_SAVING.
					boolean saveAfterExpanding = 
							!("".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
									false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The builder goes into the field before any tracks are added, so
								// a cancel arriving meanwhile can reach it.
								this.expander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
								if (this.expander != null) {
									String[] trackFilenames = 
											res.getStringArray(filesResId);
									String[] trackTitles =
											res.getStringArray(titlesResId);
									String[] trackDescriptions =
											res.getStringArray(descriptionsResId);
									String[] trackTypeIds =
											res.getStringArray(trackTypesResId);
									// Expand the current playlist.
									PlaylistBuilder expander = this.expander;
									expander.title = currentPlaylist.title;
									expander.description = currentPlaylist.description;
									expander.subtitle = currentPlaylist.subtitle;
									expander.summary = currentPlaylist.summary;
									// The four arrays are passed as parallel lists of filenames,
									// titles, descriptions and type IDs, and build() returns the
									// new playlist.
									expandedPlaylist = 
											expander
													.addTracks(trackFilenames,
													trackTitles,
													trackDescriptions,
													 trackTypeIds)
													.build();
								}
							}
						}
					}
					// Checked after build() so a cancel that arrived during the build wins over a
					// result.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Hands the audio service the expanded playlist, before the static field is
						// replaced a few lines further down.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Later SAVE requests write the expanded playlist, because they read
							// this static field.
							Podcast39350_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcaster.sendBroadcast(expandedIntent);
						}
						// Optionally save the expanded playlist right away.
						if (saveAfterExpanding) {
							// savePlaylist moves the status on from EXPANDED to SAVING and then
							// SAVED or ERROR_SAVING, and sends its own broadcast after the
							// EXPANDED one.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist exists, so the error broadcast carries neither a
					// filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			// savePlaylist(playlist, filename)
			// =================================================
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or set, the playlist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			// cancel()
			// ============================================
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/** Loads the PlaylistFile from the given filename and returns the parsed 
	 * out Playlist. If the given maxAgeMillisecs is greater than zero and the 
	 * file's age is either negative or greater than maxAgeMillisecs, then the
	 * file contents are not parsed and the status becomes STALE. */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillisecs) {
		Playlist playlist = null;
		// Each load creates a fresh PlaylistFile in the field, so cancellation targets the current
		// operation, not an earlier one.
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before readHeader(), so the age is measured from when the request
				// started. For example, with the one-day default, a file stamped 25 hours earlier
				// is STALE.
				long now = System.currentTimeMillis();
				playlistFile.readHeader(this, filename);
				if (!playlistFile.isCancelled()
						&& !playlistFile.hasFailed()) {
					// A timestamp later than now gives a negative age, which also counts as STALE
					// when a limit is set; with a limit of 0, any age is accepted.
					long age = now - playlistFile.timestamp;
					if (maxAgeMillisecs > 0
							&& (age < 0
									|| age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The header has been read, so this parses the remaining content into the
						// playlist.
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told only after the status has become FRESH.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
					// If the header read was cancelled rather than failed, no branch runs and the
					// status stays LOADING; the caller's cancel check then reports it.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A missing playlist or filename, or a failed write, ends in
		// ERROR_SAVING.
		if (playlistToSave != null && filename != null
				&& !("".equals(filename))) {
			// Set again here because on the expand path the status is still EXPANDED; SAVING also
			// stops onDestroy from cancelling the write.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a file that wraps the playlist to write, so a cancel reaches
			// the save and not an earlier load.
			playlistFile = new PlaylistFile(playlistToSave);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// This is the exit point of the method if there are no errors.
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when the playlist or filename is missing or the write threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
