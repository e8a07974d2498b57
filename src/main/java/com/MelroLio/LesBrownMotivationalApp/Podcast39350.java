/*
 * Shows a podcast's episode list in a RecyclerView and controls playback and downloads through two
 * bound services: an AudioService that plays tracks and an AudioCacheService that keeps track of
 * downloaded files. The playlist is either built straight from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Podcast39350_PlaylistManager, which
 * reports back through local broadcasts. onStart binds both services and registers four local
 * broadcast receivers. onStop saves an expandable playlist, cancels the cache sync, unbinds the
 * services and unregisters the receivers. The activity passes its Playlist object to the service
 * and the manager, and takes theirs in return, then keeps cache status, list rows and the seek bar
 * in step with what the services report. The context menu, the track info dialogs and the
 * write-settings and storage permission flow all start from the list rows.
 */
package com.MelroLio.LesBrownMotivationalApp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast39350 extends AndromoActivity
						implements View.OnClickListener,
								   EpisodeListAdapter.OnEpisodeClickListener,
								   EpisodeListAdapter.OnEpisodeMenuListener {

	/**
	 * Passes playback broadcasts from AudioService to handleAudioServiceBroadcast. An instance
	 * exists only between onStart and onStop, because onStop unregisters it and sets the field to
	 * null.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleAudioServiceBroadcast(intent);
		}
	}

	/**
	 * Passes AudioCacheService broadcasts (download, status, delete, load, cancel and error) to
	 * handleCacheServiceBroadcast while the activity is started.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleCacheServiceBroadcast(intent);
		}
	}

	/**
	 * Receives the results that SetRingtoneService broadcasts after a setAsRingtone request. It is
	 * registered in onStart and dropped in onStop like the other receivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleSetRingtoneBroadcast(intent);
		}
	}

	/**
	 * Passes the playlist manager's load, save, expand and error broadcasts to
	 * handlePlaylistManagerBroadcast. These broadcasts are the only way an asynchronous load or
	 * expand gives the activity its new playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handlePlaylistManagerBroadcast(intent);
		}
	}

	/**
	 * When false, onEpisodeMenuCreate leaves out the "download and play" and "download" entries.
	 * The cancel and stream entries are not affected.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * These three flags gate context menu groups 1 to 3 in onContextItemSelected. When a flag is
	 * false, that group's selection does nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Controls both whether the share entry (group 4) is added to each row's context menu and
	 * whether selecting it does anything.
	 */
	private boolean shareEnabled = true;

	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistCacheSyncTask cacheSyncTask;

	private boolean showShareAction = true;
	/**
	 * Two flags pair with bindService. bindRequested is set as soon as bindService is called, and
	 * bound is set only once onServiceConnected runs. onStart binds only when both are false.
	 * onStop unbinds when either is true, so a bind still waiting for its connection is still
	 * released.
	 */
	private boolean audioServiceBindRequested = false;
	private boolean audioServiceBound = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for an
	 * expandable playlist, and it is saved and restored across rotation.
	 */
	private boolean needRefreshAction;
	/**
	 * These track info fields hold the dialog contents so that onPrepareDialog can rebuild the
	 * dialog after a configuration change. onSaveInstanceState writes them and onCreate reads them
	 * back.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * The item whose details are being fetched for the progress dialog. When it is non-null, a
	 * fetch is in progress. It is saved as a Parcelable, so after recreation onCreate uses a 0 max
	 * age for the playlist load instead of the 24-hour one.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNotLastBadUri compares a stream's uri with this value. A live item whose uri equals it is
	 * shown without metadata and no network fetch is made.
	 */
	volatile String lastBadUri;
	/**
	 * -1 means no request is pending. These two fields carry the request code and track index
	 * across the system settings screen and the runtime permission dialog, and every exit path
	 * sets them back to -1.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * The request code used with startActivityForResult for the write-settings screen.
	 * onActivityResult checks for it before resuming the save.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * Values 1 to 3 are used both as runtime permission request codes and as the selector for the
	 * ringtone type, so onRequestPermissionsResult can map a result back to TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Managed dialog ids for showDialog. They live in a separate namespace from the permission
	 * request codes, so sharing the value 2 does no harm.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	private int toolbarColor;
	/**
	 * -1 means not resolved yet. onCreate fills it from AppTitleResolver, and it is later passed
	 * to resolveTitle for the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * The list's playlist. It can be replaced by the playlist manager's object when a load or
	 * expand finishes, or by the service's object when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Both connections are created once per activity, so unbindService in onStop receives the same
	 * object that onStart passed to bindService.
	 */
	private AudioServiceConnection audioServiceConnection = new AudioServiceConnection();
	private CacheServiceConnection cacheServiceConnection = new CacheServiceConnection();
	private AudioCacheController currentPlaylistSource;
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private SeekBar seekBar;
	private AudioService audioService;
	private TextView trackTitleView;
	private String statusText;
	private TextView timeCurrentView;
	/**
	 * The runnable passed in from the constructor toggles the current-time view between visible
	 * and invisible on each run.
	 */
	private BlinkController blinkTask;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread. It lets callbacks from the track
	 * info tasks remove dialogs and show toasts on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	private Runnable progressUpdater;
	private int displayRotation = -1;
	/**
	 * A track index taken from the launching intent's AutoPlayTrack extra, or -1. refreshList or
	 * onServiceConnected consumes it and sets it back to -1.
	 */
	private int autoPlayTrack = -1;
	private Toast toast = null;
	private int defaultColorA = -536870913;
	private int defaultColorB = -536870913;
	private boolean playlistExpandable;
	/**
	 * A request to play track 0 once the playlist and the service are both ready. onCreate clears
	 * it, and refreshList or onServiceConnected clears it again after acting on it.
	 */
	private boolean autoPlayPending;
	/**
	 * Static, so one reachability checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configurationRetained;
	/**
	 * The cache service is both started and bound. audioCacheStarted guards against a second start
	 * while the bind is still waiting. onStop unbinds when either flag is set.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;

	/**
	 * Both runnables are built here because they read and write instance fields: the seek bar, the
	 * time view and the blink flag.
	 */
	public Podcast39350() {
		super();
		blinkTask = new BlinkController(
			new Runnable() {
				@Override
				public void run() {
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
		);
		// Polls the service once a second. A position of -1 means there is no position, so the bar
		// is set to -1 and the time reads "0:00". The runnable posts itself again only while
		// isPlaying() is true, so it stops on its own after a pause or stop, and
		// startProgressUpdater has to restart it.
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatTime(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	// Builds the pending intent that starts playback of a track once it has been downloaded
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		// PLAYER_TYPE 2 is the same player type this activity sets on AudioService everywhere
		// else. The playlist id is added only for a non-null playlist, and the title only when it
		// is non-empty.
		Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.PLAYLIST_MANAGER_PREFIX", Podcast39350_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.TITLE", title);
		}
		// The nested PendingIntent asks the playlist manager to load Podcast39350_playlist.json.
		// It gets its own request code from UniqueIdGenerator.next(), so it does not match and
		// reuse an earlier PendingIntent.
		Intent loadIntent = Podcast39350_PlaylistManager.createLoadIntent(context, "Podcast39350_playlist.json");
		intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, UniqueIdGenerator.next(), loadIntent, 0));
		// With flags 0, a PendingIntent that matches an existing one (same action, component and
		// request code) returns the existing token with its old extras. Callers therefore pass a
		// fresh requestCode for each download.
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is checked against the "material" variant through the shared static
		// checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39350_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Taken before anything else because every receiver registration in onStart and every
		// unregistration in onStop goes through this instance.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast39350_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once. A value other than -1 means it was already set.
		if (themeColor == -1) {
			themeColor = AppTitleResolver.resolveThemeColor(this);
		}

		boolean fetchingTrackInfo = false;

		// Restores what onSaveInstanceState wrote. The key strings, including "LastBad7Html", must
		// match the ones used there exactly.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved in-flight fetch means the track info dialog will come back, so the playlist
			// load below gets a 0 max age instead of the 24-hour one.
			fetchingTrackInfo = (pendingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the last status or error text shown as the track title.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is missing, which means no track is played automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// A load already running in the manager, for example one started before a rotation, is not
		// started again. Its result arrives through a PLAYLIST_LOADED broadcast.
		if (!Podcast39350_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39350_track_types, R.array.Podcast39350_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms. It is 0 when the track info
				// dialog is showing or its data is being fetched.
				loadPlaylist(!showingTrackInfo && !fetchingTrackInfo ? (24 * 60 * 60 * 1000L) : 0L);
			} else {
				// A playlist that is not expandable is built synchronously from the four resource
				// arrays and shown at once, with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Podcast39350/podcast_playlist_1047572_456237_39350";
				Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this, R.array.Podcast39350_track_files, R.array.Podcast39350_track_titles,
						R.array.Podcast39350_track_descriptions, R.array.Podcast39350_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.playbackOrder = defaultPlayOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.episodeClassName = "com.MelroLio.LesBrownMotivationalApp.Podcast39350_Episode";
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// When there is no saved state, these flags were never restored, so they are computed
			// again here while the load that is already running finishes.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39350_track_types, R.array.Podcast39350_track_files);
			}
			// Usually runs before the options menu exists, so showRefreshProgress only sets
			// progressPending, and onCreateOptionsMenu shows the progress later.
			if (Podcast39350_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys change music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout, AdConfig.AdType.CONTENT);

		// The rotation is read once here and stored in displayRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int bodyswatch, int headerswatch) {
		// -1 means no swatch color, so the current toolbar color is kept.
		if (bodyswatch != -1)
			toolbarColor = bodyswatch;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list scroll position, player state and current track each time the activity
		// leaves the foreground. refreshList reads the scroll index back.
		savePlaybackState();
		configurationRetained = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is in progress. onPause sets the flag back to false.
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Written only while a fetch is in progress. onCreate treats a missing entry as meaning no
		// fetch.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUri);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// the last stored trackInfoScrollY is kept but not saved.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollview = trackInfoView.findViewById(R.id.scrollview);
				if (scrollview != null) {
					trackInfoScrollY = scrollview.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on every start, so a change made in PodcastPreferences takes effect when the user
		// comes back.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The START intent with player type 2 is passed to bindService. BIND_AUTO_CREATE creates
		// the service if it is not running.
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;

			Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.PLAYER_TYPE", 2);

			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// startService comes before bindService so that the cache service keeps running after
		// onStop unbinds. A started service is not destroyed when its last client unbinds.
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;

			Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			startService(intent);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			// The service is already bound, so it is pointed at the shared cache file again and
			// asked to preload this podcast's cache file. Its LOADED broadcast then triggers a
			// cache sync.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Podcast39350_cache.dat");
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// them and sets the fields back to null, so registrations never pile up across start and
		// stop cycles.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.DELETED");
			filter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.LOADED");
			filter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.MelroLio.LesBrownMotivationalApp.broadcast.STATE_CHANGED");
			filter.addAction("com.MelroLio.LesBrownMotivationalApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.MelroLio.LesBrownMotivationalApp.broadcast.POSITION_CHANGED");
			filter.addAction("com.MelroLio.LesBrownMotivationalApp.broadcast.TRACK_CHANGED");
			filter.addAction("com.MelroLio.LesBrownMotivationalApp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.MelroLio.LesBrownMotivationalApp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.MelroLio.LesBrownMotivationalApp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.MelroLio.LesBrownMotivationalApp.Podcast39350.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.MelroLio.LesBrownMotivationalApp.Podcast39350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.MelroLio.LesBrownMotivationalApp.Podcast39350.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.MelroLio.LesBrownMotivationalApp.Podcast39350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.MelroLio.LesBrownMotivationalApp.Podcast39350.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves before the services are unbound. A save already running in the manager is not
		// queued again.
		if (playlistExpandable && !Podcast39350_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancelling the latest sync is enough because startCacheSync cancels each earlier run
		// before it starts a new one.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService is paired with the bindService made in onStart or in playTrack. The flags
		// are cleared so the next onStart binds again.
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheController(null);			// do this before unbinding cache service
		}

		// Asks the cache service to persist its state before it is unbound below.
		AudioCacheService.requestSave(this, audioCacheService);

		// audioCacheService is set to null, so every later check such as cachedFileExists or the
		// context menu's cache branch treats the cache as unavailable until the next connection.
		if (audioCacheBound || audioCacheStarted) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Both views are looked up again lazily, by setTrackTitle and by startProgressUpdater.
		trackTitleView = null;
		seekBar = null;

		// Also clears progressPending, so a refresh progress that was never shown is not kept.
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    protected void onDestroy() {
		// The info task is cancelled and the pending item cleared, so a late result finds no item
		// to show for this instance.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
    }

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists go through the manager. The status it stored decides what
		// happens: EXPANDED re-expands, SAVED reloads with a 24-hour max age, and any other status
		// does nothing.
		if (playlistExpandable) {
			ActivityHelper.onActivityRestart();

			final PlaylistStatus status = Podcast39350_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE:
				// Only one permission is requested each time, so only grantResults[0] is checked.
				// An empty array means the request was interrupted and is treated as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every request code, including codes passed on to the
		// superclass.
		pendingPermissionCode = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The result code of the settings screen is not used. canWriteSettings is checked again,
		// and the save resumes only if both pending fields survived.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {		// resume save after request to permit system settings modification permission
				if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
					saveTrackWithPermission(pendingPermissionCode, pendingPermissionTrack);
				}
			} else {
				pendingPermissionCode = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		// When the share item is shown, it is always placed as an action and given the share icon.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when the playlist can be refreshed. If showRefreshProgress
		// was called before the menu existed, progressPending is set and the progress starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The "go to current track" item appears only when the service is playing this same
		// playlist and that playlist has a current index other than -1.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				if (samePlaylist && current != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The episode screen receives only the index, so the playlist is handed over
			// beforehand through the manager's static setCurrentPlaylist. CLEAR_TOP reuses an
			// existing episode screen in the back stack.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					int current = playlist.getCurrentIndex();
					if (samePlaylist && current != -1) {
						Intent intent = new Intent(this, Podcast39350_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", current);
						Podcast39350_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						return true;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			// The scroll position and playback state are saved before the manager rebuilds the
			// playlist, so refreshList can restore the scroll position.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// A null message means no toast. Only taps on the repeat indicator in onClick show
			// one.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			case R.id.share: {
				// Builds the share text. With a current track in the service, it is the
				// listening_to string for the current title, a space, then the item's uri. A title
				// equal to the no_track string is skipped, which leaves only the uri.
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getCurrentTitle();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// When the service has no current track, the playlist's own current item is
					// used instead.
					text = buildTrackLabel(playlist.getCurrentItem());
				}
				// When nothing produced any text, it falls back to listening_to with the app
				// title.
				String shareText = text.length() == 0 ? getString(R.string.listening_to, AppTitleResolver.resolveTitle(this, themeColor)) : text;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				return true;
			}
			case R.id.shuffle_mode_off: {
				Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
				break;
			}
			case R.id.stop:
				// The stop action is sent as a service intent to the running service's own class.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, not only when the dialog is created, so the fields set by
		// showTrackInfo are copied into the views each time.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG:
				// Each of the five sections below (artist, album, year, stream details,
				// description) shows its heading, divider and text only when its value is
				// non-empty, and otherwise sets all three to GONE.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll position is restored in a post because the ScrollView has
							// not been laid out while the dialog is being prepared. It is restored
							// only when a description exists.
							final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				final AudioItem trackItem = pendingTrackInfoItem;		// careful to copy this, since we don't co-ordinate with cancellation
				if (trackItem != null) {
					// Live streams get their metadata from the stream itself, unless the uri
					// already failed as lastBadUri, in which case the item is shown with
					// DownloadResult.empty().
					if (trackItem.streamInfo.isLive()) {
						if (isNotLastBadUri(trackItem.uri)) {
							pendingTrackInfoItem = trackItem;		// update for task
							OnDownloadFinishedListener listener = new OnDownloadFinishedListener() {
								@Override
								public void onDownloadFinished(DownloadResult result) {
									showTrackInfo(trackItem, result);
								}
							};
							StreamInfoTask remoteTask = new StreamInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{trackItem.uri});
						} else {		// tried and failed before, so show the item without metadata
							showTrackInfo(trackItem, DownloadResult.empty());
						}
					} else {
						pendingTrackInfoItem = trackItem;		// update for task
						OnDownloadFinishedListener listener = new OnDownloadFinishedListener() {
							@Override
							public void onDownloadFinished(DownloadResult result) {
								showTrackInfo(trackItem, result);
							}
						};
						// Assets are opened through an AssetFileDescriptor. The playlist folder is
						// put in front of the name, so folder "audio" and uri "ep1.mp3" give
						// "audio/ep1.mp3".
						if (trackItem.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String uri = trackItem.uri;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
							} catch (IOException e) {
								// On failure, both the task and the pending item are cleared so
								// that cancelling does not find a half-set task. The dialog
								// removal and the toast are posted to run after the prepare call
								// returns.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(TRACK_INFO_PROGRESS_DIALOG);
											Toast.makeText(Podcast39350.this, R.string.unable_to_open_track, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							UrlTrackInfoTask networkTask = new UrlTrackInfoTask(listener);
							trackInfoTask = networkTask;
							networkTask.execute(new String[]{trackItem.uri});
						}
					}
				} else {
					// With no item to describe, the progress dialog is removed and the user is
					// told the track has no data.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
								Toast.makeText(Podcast39350.this, R.string.track_has_no_data, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// The task state is cleared at once, in whatever thread the listener runs, so a cancel
		// from the progress dialog after this point finds nothing to cancel.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// All view and dialog work is posted to the main thread through mainHandler.
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					// An empty result shows only the item's title and clears the stream details
					// section.
					if (result == null || result == DownloadResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// The title becomes the item title, a blank line, then the fetched
						// description. The stream details become five lines: online status,
						// current and unique listeners, peak, maximum and bitrate.
						String separator = System.getProperty("line.separator");
						trackInfoTitle = result.getDescription().length() > 0 ?
										 item.title + separator + separator + result.getDescription() : item.title;
						String statusDesc = getString(result.online != 0 ?
												 	  R.string.metadata_status_online :
												 	  R.string.metadata_status_offline);
						String listenersDesc = getString(R.string.metadata_current_listeners,
														    result.currentListeners,
														    result.uniqueListeners);
						String peakDesc = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String maxDesc = getString(R.string.metadata_max_listeners, result.maxListeners);
						String bitrateDesc = getString(R.string.metadata_bitrate, result.bitrate);
						trackInfoShoutcast = statusDesc + separator +
											 listenersDesc + separator +
											 peakDesc + separator +
											 maxDesc + separator +
											 bitrateDesc;
					}
					// Artist, album and year are cleared, so onPrepareDialog hides those sections.
					// Only the title, the stream details and the item description are shown.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh dialog starts at the top. trackInfoScrollY is only non-zero after a
					// restore.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNotLastBadUri(item.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;

		switch (id) {
			default:
				dialog = super.onCreateDialog(id);
				break;
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.track_info_dialog_title);
				dialogBuilder.setView(trackInfoView);
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both the OK button and a cancel clear the flag, so the dialog is not
						// restored after the next configuration change.
						showingTrackInfo = false;
					}
				});
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = dialogBuilder.create();
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and removes the dialog, so the next
						// showDialog builds a new progress dialog rather than reusing this one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;
		}

		return dialog;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button constant it
		// receives. A back-key cancel goes to cancelListener instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private boolean isNotLastBadUri(String uri) {
		// A null uri counts as bad, so no fetch is started for it.
		return (uri != null && !uri.equals(lastBadUri));
	}

	private boolean cachedFileExists(String path) {
		// Reports a cached file only while the cache service is bound and the path is non-empty
		// and exists on disk.
		return audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first row that is fully visible, or 0 when no row is, for example when the list
			// is empty.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// These keys are in the activity's private preferences. refreshList reads
					// listIndex back, and the player state is stored by its enum name.
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// Stored first, so the text is saved in onSaveInstanceState even when the view is not
		// found.
		statusText = title;

		// Looked up again after onStop or playTrack sets the field to null.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Looks the seek bar up again once onStop has dropped it, sets its range to the playing
	 * track's length and restarts progressUpdater.
	 */
	private void startProgressUpdater() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null && audioService != null) {
			seekBar.setMax(audioService.getDuration());
			seekBar.removeCallbacks(progressUpdater);
			seekBar.post(progressUpdater);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The repeat mode goes to three places: the service, the playlist and a shared preferences
		// file under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.MelroLio.LesBrownMotivationalApp.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so quick repeated taps replace the text instead of queuing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the service this playlist and starts at the playlist's current index, or
			// 0 when there is no playlist.
			if (id == R.id.play) {
				final AudioService service = audioService;
				if (service != null) {
					service.setPlaylist(playlist);
					service.playerType = 2;
					Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
					final int track = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.TRACK_INDEX", track);
					intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.PLAYER_TYPE", 2);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				final AudioService service = audioService;
				if (service != null) {
					Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				final AudioService service = audioService;
				if (service != null) {
					Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, the service moves the track.
				// Otherwise only the local current index moves, and the list is redrawn to show
				// the new selection.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.TrackAdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (defaultPlayOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
					Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onEpisodeSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast39350_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			// The episode screen takes its playlist from the manager's static slot, so it is set
			// before the activity starts.
			Podcast39350_PlaylistManager.setCurrentPlaylist(this.playlist);
			// The episode screen is started through an InterstitialAction rather than by calling
			// startActivity directly.
			InterstitialAction action = new InterstitialAction(this, intent);
			ActivityHelper.startWithInterstitial(this, action);
		}
	}

	@Override
	public void onEpisodeMenuCreate(ContextMenu menu, int trackIndex) {
		// Each entry is added with the track index as its item id and an action code as its group
		// id. onContextItemSelected reads both back.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Cache-dependent entries appear only while the cache service is bound. Otherwise the
			// menu holds only share and info.
			if (audioCacheService != null) {
				// This branch is for a cacheable, non-live track that is not cached yet. It offers
				// download, cancel and stream entries depending on the cache status.
				if (item != null && item.isCacheable() && !item.streamInfo.isLive() && !audioCacheService.isCached(item.uri)) {
					if (downloadEnabled) {
						CacheItem.CacheItemStatus status = audioCacheService.getStatus(item.uri);
						// For example, status STREAMING adds "download" but not "download and
						// play" or "stream". Status DOWNLOADING adds only "cancel download" from
						// these three.
						if (status != CacheItem.CacheItemStatus.QUEUED && status != CacheItem.CacheItemStatus.DOWNLOADING
								&& status != CacheItem.CacheItemStatus.DOWNLOADED && status != CacheItem.CacheItemStatus.PLAYING) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheItemStatus.STREAMING) {
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService.getStatus(item.uri) == CacheItem.CacheItemStatus.DOWNLOADING) {
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}
					// Streaming is offered only while the track is not already streaming,
					// downloading, downloaded or playing.
					CacheItem.CacheItemStatus streamStatus = audioCacheService.getStatus(item.uri);
					if (streamStatus != CacheItem.CacheItemStatus.STREAMING && streamStatus != CacheItem.CacheItemStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheItemStatus.DOWNLOADED && streamStatus != CacheItem.CacheItemStatus.PLAYING) {
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}
					// "Current" means the service is playing this same playlist and this row is
					// its current track. Pause and stop are offered only for that row.
					boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex);
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						// For a row that is not current, rewind is offered when the cache service
						// has stored playback progress for it.
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Cached, live or non-cacheable tracks use the playlist's stored playerState
					// instead of asking the service whether it is playing.
					boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex);
					AudioService.PlayerState state = playlist.playerState;
					if (!isCurrent || state != AudioService.PlayerState.Playing) {
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlayerState.Playing ||
							state == AudioService.PlayerState.Preparing) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlayerState.Stopped) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for tracks that already have a cached file.
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share and info are added whenever the index is valid, whatever the cache state.
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onEpisodeMenuCreate, and the group id selects the
		// action.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			AudioItem trackItem;

			switch (item.getGroupId()) {
				default:
					return super.onContextItemSelected(item);
				case 1:				// ringtone
					if (ringtoneEnabled) {
						// Writing a ringtone needs system settings access first. When it is
						// missing, requestWriteSettingsPermission asks for it and onActivityResult
						// resumes the save.
						if (canWriteSettings()) {
							saveTrackWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE, trackIndex);
						} else {
							requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE, trackIndex);
						}
						return true;
					}
					break;
				case 2:				// notification
					if (notificationEnabled) {
						if (canWriteSettings()) {
							saveTrackWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION, trackIndex);
						} else {
							requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION, trackIndex);
						}
					}
					break;
				case 3:				// alarm
					if (alarmEnabled) {
						if (canWriteSettings()) {
							saveTrackWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM, trackIndex);
						} else {
							requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM, trackIndex);
						}
					}
					break;
				case 4:				// share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							trackItem = playlist.getItem(trackIndex);
							if (trackItem != null) {
								String text = buildTrackLabel(trackItem);
								// buildTrackLabel always wraps its result in listening_to, and the
								// app title is only used when that gives an empty string.
								if (text.length() == 0) {
									String name = AppTitleResolver.resolveTitle(this, themeColor);
									text = getString(R.string.listening_to, name);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				case 6:				// info
					if (playlist != null) {
						trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							trackItem.streamInfo.isLive();
							// Only the item is recorded here. Preparing the progress dialog is
							// what starts the fetch task.
							pendingTrackInfoItem = trackItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					return true;
				case 11:			// download and play
					if (playlist != null) {
						trackItem = playlist.getItem(trackIndex);
						// Live streams and non-cacheable items are ignored, matching the
						// conditions used when the menu was built.
						if (trackItem != null && trackItem.isCacheable() && !trackItem.streamInfo.isLive()) {
							// A fresh request code gives each download its own PendingIntent, so
							// two downloads cannot share one set of play extras.
							int requestCode = UniqueIdGenerator.next();
							PendingIntent playIntent = createPlayIntent(this,
																	playlist,
																	trackIndex,
																	trackItem.title,
																	requestCode);
							if (playIntent != null) {
								// A bound service is called directly. Otherwise a DOWNLOAD intent
								// carrying the uri, the autoplay flag and the PendingIntent starts
								// the service.
								if (audioCacheService != null) {
									audioCacheService.startDownload(trackItem.uri, false, true, playIntent);
								} else {
									Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUTOPLAY", true);
									intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					return true;
				case 12:			// download
					if (playlist != null) {
						trackItem = playlist.getItem(trackIndex);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.streamInfo.isLive()) {
							// Same path as "download and play", but with autoplay false and no
							// play intent.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(trackItem.uri, false);
							} else {
								Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return true;
				case 13:			// cancel download
					if (playlist != null && audioCacheService != null) {
						trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					return true;
				// Streaming and playing both go through playTrack, which resumes from any stored
				// progress.
				case 14:			// stream
					//fall through
				case 15:			// play
					playTrack(trackIndex);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:			// pause
					// The row must be the service's current track of this playlist. The player
					// type and the active flag are set again before the intent is sent.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return true;
				case 17:			// stop
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return true;
				case 18:			// rewind
					{
						// For the current track, the player seeks to 0 and the stored progress is
						// set to 0. For any other track, only the stored progress is reset.
						boolean updated = false;
						if (audioService != null && playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
								audioService.playerType = 2;
								audioService.setActive(true);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
								}
								updated = true;
							} else if (audioCacheService != null) {
								// The list is redrawn so that the progress shown on the row
								// returns to the start.
								audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
								updated = true;
							}
							if (updated) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								return true;
							}
						}
					}
					break;
				case 19:			// delete
					if (playlist != null) {
						trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							// A bound service deletes the file directly. Otherwise a DELETE intent
							// with the uri starts the service.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(trackItem.uri);
							} else {
								Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}
					return true;
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private Playlist.PlaybackOrder defaultPlayOrder() {
		Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
		if (order == null) {
			if (playlist != null) {
				return playlist.playbackOrder;
			}
			if (audioService != null) {
				return audioService.getPlaybackOrder();
			}
			order = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		return order;
	}

	private boolean isPlayingThisPlaylist() {
		// The playlists are compared with isSameAs rather than by reference, so a reloaded copy of
		// this playlist still counts.
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// The request is recorded before the dialog opens, so onActivityResult knows which track
		// and ringtone type to resume.
		pendingPermissionCode = requestCode;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen that grants settings write access for this
							// package, with WRITE_SETTINGS_REQUEST as the request code.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.MelroLio.LesBrownMotivationalApp"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionCode = -1;
							pendingPermissionTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionCode = -1;
					pendingPermissionTrack = -1;
				}
			});
	}

	private boolean canWriteSettings() {
		// From API 23, writing system settings needs this special grant. Earlier versions always
		// allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void saveTrackWithPermission(final int requestCode, final int index) {
		// Recorded so that the rationale dialog and onRequestPermissionsResult can recover the
		// track after the system prompt.
		pendingPermissionCode = requestCode;
		pendingPermissionTrack = index;
		int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionResult != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the user confirms first. The
			// runtime request then reuses pendingPermissionCode as its request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast39350.this,
																new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																pendingPermissionCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionCode = -1;
									pendingPermissionTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionCode = -1;
							pendingPermissionTrack = -1;
						}
					});
			} else {			// no explanation needed, we can request permission
				// The ringtone type code is the permission request code, so
				// onRequestPermissionsResult can map the result straight back to a ringtone type.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// The permission is already held, so the ringtone is set at once and the pending
			// fields are cleared.
			switch (requestCode) {
				case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A NOT_LOADED answer
		// triggers expandPlaylist.
		Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.Podcast39350.PlaylistManager.action.LOAD", null, this, Podcast39350_PlaylistManager.class);
		intent.putExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.FILENAME", "Podcast39350_playlist.json");
		// maxAgeMillis is passed to the manager unchanged.
		intent.putExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.Podcast39350.PlaylistManager.action.SAVE", null, this, Podcast39350_PlaylistManager.class);
		intent.putExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.FILENAME", "Podcast39350_playlist.json");
		// The intent carries only the file name, so the playlist itself is handed over through the
		// manager's static slot first.
		Podcast39350_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.Podcast39350.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39350_PlaylistManager.class);
		// The template playlist has no tracks, only the key and the play settings. The manager
		// reads the tracks from the four resource arrays whose ids are passed below. The key is
		// the same one used when onCreate builds the playlist from resources.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Podcast39350/podcast_playlist_1047572_456237_39350";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.playbackOrder = defaultPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.episodeClassName = "com.MelroLio.LesBrownMotivationalApp.Podcast39350_Episode";
		Podcast39350_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39350_track_files);
		intent.putExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39350_track_titles);
		intent.putExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39350_track_descriptions);
		intent.putExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39350_track_types);
		intent.putExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.FILENAME", "Podcast39350_playlist.json");
		// The manager saves the expanded playlist itself, which is why the EXPANDED handler does
		// not call savePlaylist.
		intent.putExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The progress stays visible until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
		// status calls hideRefreshProgress.
		showRefreshProgress();
	}

	private void showRefreshProgress() {
		// If the refresh menu item does not exist yet, progressPending remembers the request.
		// onCreateOptionsMenu then starts the progress once the item is inflated, and the flag
		// also survives rotation through the saved state.
		progressPending = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void hideRefreshProgress() {
		// Collapsing the action view ends the spinner. Clearing progressPending stops a menu
		// created later from showing it again.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	private void startCacheSync() {
		// The sync before is cancelled, so that onStop's cancel of the latest one ends every run.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new PlaylistCacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	private void refreshList() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			// The first call creates the adapter, possibly before the cache service is bound.
			// Later calls swap in the new playlist and the cache service once it exists.
			if (adapter == null) {
				adapter = new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast39350);
				recyclerView.setAdapter(adapter);
			} else {
				EpisodeListAdapter episodeListAdapter = ((EpisodeListAdapter)adapter);
				if (episodeListAdapter != null) {
					episodeListAdapter.setPlaylist(this.playlist);
					if (audioCacheService != null) {
						episodeListAdapter.setCacheService(audioCacheService);
					}
				}
			}

			// Scrolls back to the row saved by savePlaybackState, or to 0 when nothing was saved.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (playlist != null && audioService != null) {
				// An explicit track is started only if the service is idle or preparing, or is
				// paused on another playlist. Either way the request is consumed.
				if (autoPlayTrack >= 0) {
					// always start playing when intent includes a track index argument
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.getPlayerState() == AudioService.PlayerState.Stopped
							|| audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else {
					if (!autoPlayPending) {
						return;
					}
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				}
				autoPlayPending = false;
			}
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The index is set before the intent is sent, so the service's copy of the playlist
			// already points at the chosen track.
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is looked up through the adapter, so nothing plays before the list has been
		// built.
		EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter)recyclerView.getAdapter();
		AudioItem item = episodeListAdapter != null ? (AudioItem)episodeListAdapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);						// set the same playlist reference
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.TRACK_INDEX", trackIndex);
				// A stored progress of 0 or more is passed as SEEK_TO, so playback resumes where
				// the cache service last recorded it.
				if (audioCacheService != null) {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress >= 0) {
						intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.SEEK_TO", progress);
					}
				}
				startService(intent);
				// Set to null so that the next setTrackTitle looks the view up again.
				trackTitleView = null;
				// The same play intent is used to bind when no binding exists yet.
				// onServiceConnected then completes the setup.
				if (!audioServiceBound) {
					audioServiceBindRequested = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}

	private static String analyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	private String describeRingtoneType(final int type) {
		// Every caller in this class passes one of the three RingtoneManager types. Any other
		// value throws.
		final int descId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				descId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				descId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				descId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(descId);
	}

	private void setAsRingtone(int trackIndex, int type) {
		// The checks run in order: external storage mounted, a playlist, a valid index, a non-live
		// track, then phone hardware for TYPE_RINGTONE. Each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem tracksItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (tracksItem != null) {
					if (!tracksItem.streamInfo.isLive()) {
						TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having a phone radio. For example,
						// a device whose phone type is PHONE_TYPE_NONE may set a notification or
						// alarm sound but not a ringtone.
						boolean hasPhoneRadio = telephonyService == null || (telephonyService.getPhoneType() !=
						                                                         TelephonyManager.PHONE_TYPE_NONE);
						boolean permitted = !(!hasPhoneRadio && type == RingtoneManager.TYPE_RINGTONE);
						if (permitted) {
							// SetRingtoneService receives the item, the playlist folder for asset
							// paths, and the type. Its result comes back as a local broadcast.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.MelroLio.LesBrownMotivationalApp.SetRingtoneService.AUDIO_ITEM", tracksItem);
							intent.putExtra("com.MelroLio.LesBrownMotivationalApp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.MelroLio.LesBrownMotivationalApp.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeRingtoneType(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void handleSetRingtoneBroadcast(final Intent intent) {
		final String action = intent.getAction();
		if (!"com.MelroLio.LesBrownMotivationalApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.MelroLio.LesBrownMotivationalApp.SetRingtoneService.ERROR".equals(action);
		}
	}

	private void handlePlaylistManagerBroadcast(final Intent intent) {
		final String action = intent.getAction();
		if ("com.MelroLio.LesBrownMotivationalApp.Podcast39350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist is replaced. It is true when the service has no
			// playlist or is playing this one, and only then is the service given the new object.
			boolean wasPlayingService = this.audioService != null &&
										(this.audioService.getPlaylist() == null ||
										 this.audioService.getPlaylist().isSameAs(this.playlist));
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.PlaybackOrder order = defaultPlayOrder();
			// The manager hands back its playlist through the static slot. No playlist there means
			// nothing changes.
			Playlist other = Podcast39350_PlaylistManager.getCurrentPlaylist();
			if (other != null) {
				playlist = other;				// reference but do not copy
				// A freshly loaded playlist always starts with repeat off and the default play
				// order.
				playlist.repeatMode = repeatMode;
				playlist.playbackOrder = order;
				syncPlaylist();
				refreshList();
				// The loaded playlist is saved again, so later loads find the version that has
				// been synced with the service.
				savePlaylist();

				if (wasPlayingService) {
					audioService.setPlaylist(playlist);						// only set reference, do not copy
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();  						// refresh initially created Action Bar menu
			}
		} else if ("com.MelroLio.LesBrownMotivationalApp.Podcast39350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// no saved playlist, so build it from the known tracks and save it
			expandPlaylist();
		} else if ("com.MelroLio.LesBrownMotivationalApp.Podcast39350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same adoption steps as for a load, except that the manager already saved the result
			// because SAVE_AFTER_EXPANDING was set.
			boolean wasPlayingService = this.audioService != null &&
										(this.audioService.getPlaylist() == null ||
										 this.audioService.getPlaylist().isSameAs(this.playlist));
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.PlaybackOrder order = defaultPlayOrder();
			Playlist other = Podcast39350_PlaylistManager.getCurrentPlaylist();
			if (other != null) {
				playlist = other;				// reference but do not copy
				playlist.repeatMode = repeatMode;
				playlist.playbackOrder = order;
				syncPlaylist();
				refreshList();

				if (wasPlayingService) {
					audioService.setPlaylist(playlist);						// only set reference, do not copy
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();  						// refresh initially created Action Bar menu
			}
			// Runs even when the manager returned no playlist, so the spinner never stays after an
			// expand finishes.
			hideRefreshProgress();
		} else if (!"com.MelroLio.LesBrownMotivationalApp.Podcast39350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.MelroLio.LesBrownMotivationalApp.Podcast39350.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Only an ERROR_EXPANDING status changes the screen, by ending the refresh progress.
			// Save and load errors are ignored here.
			final String statusName = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}

	private void syncPlaylist() {
		if (this.audioService != null && this.playlist != null) {
			// When the service has no playlist yet, the index sync is skipped and the service is
			// simply given this one.
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called before the two playlists are compared with matches.
				Playlist.ensureLoaded();
				if (!servicePlaylist.matches(this.playlist)) {
					// A service playing a different playlist is left unchanged. The method returns
					// before setPlaylist.
					if (!servicePlaylist.isSameAs(this.playlist)) {
						return;
					}
					// Tries to keep the service's current track. When the service has no index, or
					// its index no longer points at the item it is playing, the item is looked up
					// in this playlist, first as the same item and then by uri.
					int selected = servicePlaylist.getCurrentIndex();
					if (selected == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(selected), this.audioService.getCurrentItem())) {
						// find the formerly selected track in the new copy of the playlist, falling back to a URI match
						AudioItem trackItem = this.audioService.getCurrentItem();
						if (trackItem != null) {
							selected = this.playlist.indexOf(trackItem);
							if (selected == -1) {
								selected = this.playlist.indexOfUri(trackItem.uri);
							}
						} else {
							selected = -1;
						}
					}
					// An index that could not be found, -1, leaves this playlist's current index
					// as it was.
					if (this.playlist.isValidIndex(selected)) {
						this.playlist.setCurrentIndex(selected);
					}
				}
				// The player state is copied from the service, so menus built from
				// playlist.playerState match what is actually playing.
				this.playlist.playerState = this.audioService.getPlayerState();
			}
			// The service is then given this playlist object with the activity's player type.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
		}
	}

	private void handleCacheServiceBroadcast(final Intent intent) {
		final String action = intent.getAction();
		// A status change redraws every row, because any row's cache indicator may have changed.
		if ("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			final String uri = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && this.playlist != null) {
				this.playlist.indexOfUri(uri);
			}
		} else if ("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.DELETED".equals(action)) {
			final String uri = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && this.playlist != null) {
				// The toast appears only when the deleted uri belongs to this playlist.
				int track = this.playlist.indexOfUri(uri);
				if (track != -1) {
					Toast.makeText(this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME");
			if (filename != null) {
				// Only the shared cache file and this podcast's cache file, the two chosen when
				// the cache service connects, trigger a sync and a redraw.
				if (filename.equals("audio_cache.dat") || filename.equals("Podcast39350_cache.dat")) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		} else if (!"com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.CANCELLED".equals(action)
				&& "com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.ERROR".equals(action)) {
			// Cancelled downloads are silent. Errors show the service's message only when it is
			// non-empty.
			final String text = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.ERROR_MESSAGE");
			if (text != null && text.length() > 0) {
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void handleAudioServiceBroadcast(final Intent intent) {
		final String action = intent.getAction();

		// Broadcasts about another playlist are ignored, so another podcast's playback does not
		// move this screen's seek bar.
		if (!isPlayingThisPlaylist()) {
			return;
		}
		if ("com.MelroLio.LesBrownMotivationalApp.broadcast.STATE_CHANGED".equals(action)) {
			intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.STATE");
			intent.getIntExtra("com.MelroLio.LesBrownMotivationalApp.extra.PLAYER_TYPE", 0);
			// A state change redraws the rows and restarts the progress updater, which keeps
			// running only while the service reports that it is playing.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			startProgressUpdater();
		} else if ("com.MelroLio.LesBrownMotivationalApp.broadcast.POSITION_CHANGED".equals(action)) {
			// The seek bar is null after onStop and until startProgressUpdater finds it again, so
			// position broadcasts are dropped in that gap.
			if (seekBar != null) {
				final int position = intent.getIntExtra("com.MelroLio.LesBrownMotivationalApp.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			}
		} else if ("com.MelroLio.LesBrownMotivationalApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			return;
		} else if (!"com.MelroLio.LesBrownMotivationalApp.broadcast.TRACK_CHANGED".equals(action)
				&& "com.MelroLio.LesBrownMotivationalApp.broadcast.ERROR".equals(action)) {
			final String text = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.ERROR_MESSAGE");
			if (text != null) {
				// The error text replaces the track title and is kept in statusText, so it is
				// shown again after a rotation.
				setTrackTitle(text);
			}
		}
	}

	private String buildTrackLabel(AudioItem trackItem) {
		// For example, title "T", album "A" and artist "R" give "T (A, R) " followed by the uri.
		// With no album, artist and year give "T (R, <date>)". A year alone gives "T (<date>)".
		String label = "";
		if (trackItem != null) {
			boolean hasTitle = trackItem.title != null && trackItem.title.length() > 0;
			if (hasTitle) {
				String album = trackItem.album;
				String artist = trackItem.artist;
				String year = trackItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String fullTitle = trackItem.title;
				if (hasAlbum || hasArtist || hasYear) {
					fullTitle += " (";
					if (hasAlbum) {
						fullTitle += album;
						if (hasArtist) {
							fullTitle += ", " + artist;
						}
						if (hasYear) {
							// The year string is parsed by DateParser and formatted as an
							// abbreviated date in the device's locale.
							Date date = DateParser.parse(year);
							fullTitle += ", " + DateUtils.formatDateTime(this,
																		 date.getTime(),
																		 DateUtils.FORMAT_SHOW_DATE |
																		 DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasArtist) {
							fullTitle += artist;
							if (hasYear) {
								Date date = DateParser.parse(year);
								fullTitle += ", " + DateUtils.formatDateTime(this,
																			 date.getTime(),
																			 DateUtils.FORMAT_SHOW_DATE |
																			 DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (hasYear) {
							Date date = DateParser.parse(year);
							fullTitle += DateUtils.formatDateTime(this,
																  date.getTime(),
																  DateUtils.FORMAT_SHOW_DATE |
																  DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					fullTitle += ")";
				}
				// A separating space is added before the uri, which is always appended at the end.
				if (fullTitle.length() > 0) {
					fullTitle += " ";
				}
				fullTitle += trackItem.uri;
				label = fullTitle;
			} else {
				// A track with no title is labelled by its uri alone. With no uri either, the
				// label stays empty.
				String uri = trackItem.uri;
				if (uri != null && uri.length() > 0) {
					label = trackItem.uri;
				}
			}
		}
		// The label is always wrapped in the listening_to string, even when it is empty.
		return getString(R.string.listening_to, label);
	}

	/**
	 * Completes the AudioService binding. It reconciles the service's playlist with this one,
	 * starts the cache sync and runs any pending automatic play.
	 */
	class AudioServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The local binder exposes the service object through serviceRef.
			LocalBinder binder = (LocalBinder)service;
			Podcast39350.this.audioService = (AudioService)binder.serviceRef.get();
			Podcast39350.this.audioServiceBound = true;

			if (Podcast39350.this.playlist != null && Podcast39350.this.audioService != null) {
				Playlist servicePlaylist = Podcast39350.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds a non-empty playlist that isSameAs this one,
					// the activity adopts the service's object, and the adapter is switched to it.
					if (Podcast39350.this.playlist.isSameAs(servicePlaylist)) {
						Podcast39350.this.playlist = servicePlaylist;							// keep reference to playlist our service is currently playing
						Podcast39350.this.audioService.playerType = 2;
						Podcast39350.this.audioService.setActive(true);

						EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter)recyclerView.getAdapter();
						if (episodeListAdapter != null) {
							episodeListAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no playlist, or an empty one, is given this playlist. A
					// different non-empty playlist is left playing as it is.
					Podcast39350.this.audioService.setPlaylist(Podcast39350.this.playlist);
					Podcast39350.this.audioService.playerType = 2;
					Podcast39350.this.audioService.setActive(true);
				}

				// Cache status depends on the service's current track, so it is synced again once
				// the service is known.
				startCacheSync();

				// An explicit track from the launching intent takes priority over a pending play
				// of track 0. Either way both requests are cleared.
				if (Podcast39350.this.autoPlayTrack >= 0) {
					playTrack(Podcast39350.this.autoPlayTrack);
					Podcast39350.this.autoPlayTrack = -1;
					Podcast39350.this.autoPlayPending = false;
				} else if (Podcast39350.this.autoPlayPending) {
					playTrack(0);
					Podcast39350.this.autoPlayPending = false;
				}
			}

			// Runs even without a playlist, so the seek bar picks up a track the service was
			// already playing.
			startProgressUpdater();
			supportInvalidateOptionsMenu();									// refresh initially created Action Bar menu
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared. The old service reference stays until onDestroy.
			Podcast39350.this.audioServiceBound = false;
		}
	}

	/**
	 * Completes the AudioCacheService binding, hands the service to the adapter and starts a cache
	 * sync.
	 */
	class CacheServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			Podcast39350.this.audioCacheService = (AudioCacheService)binder.serviceRef.get();
			Podcast39350.this.audioCacheBound = true;
			// Selecting the shared cache file and preloading this podcast's file leads to LOADED
			// broadcasts, which in turn start another sync.
			Podcast39350.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Podcast39350.this.audioCacheService.preload("Podcast39350_cache.dat");
			// The audio service is marked active again only while it plays this playlist.
			if (Podcast39350.this.audioService != null && Podcast39350.this.playlist != null && Podcast39350.this.playlist.isSameAs(Podcast39350.this.audioService.getPlaylist())) {
				Podcast39350.this.audioService.setActive(true);
			}
			EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (episodeListAdapter != null) {
				episodeListAdapter.setCacheService(Podcast39350.this.audioCacheService);
			}

			startCacheSync();
		}

		/**
		 * The adapter's cache controller is cleared so that rows stop reading from a service that
		 * has gone away.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Podcast39350.this.audioCacheBound = false;
			Podcast39350.this.currentPlaylistSource = null;
			EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (episodeListAdapter != null) {
				episodeListAdapter.setCacheController(null);
			}
		}
	}

	// Brings the cache state of every playlist track in line with the files on disk and the player state
	final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public PlaylistCacheSyncTask() {
			super();
		}

		/**
		 * Nothing to undo. onPostExecute checks isCancelled instead.
		 */
		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void ... params) {
			// onStop and onDestroy clear the fields on the main thread, so the run keeps its own
			// copies.
			final AudioCacheService audioCacheService = Podcast39350.this.audioCacheService;
			final AudioService audioService = Podcast39350.this.audioService;
			boolean updated = false;
			if (playlist != null && audioCacheService != null) {
				// Connectivity is read once per run, so every track in the pass is judged against
				// the same network state.
				final boolean wifiConnected = ConnectivityChecker.isWifiConnected();
				final boolean connected = ConnectivityChecker.isConnected();
				if (audioService != null) {
					// AudioItem.none() stands in for the current item when the service plays
					// another playlist, so no track of this playlist matches as current.
					boolean wasPlayingService = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = wasPlayingService ? audioService.getCurrentItem() : AudioItem.none();
					int n = playlist.size();
					for (int j = 0; j < n && !isCancelled(); ++j) {
						AudioItem item = playlist.getItem(j);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);

							if (audioCacheService.isTracked(uri)) {
								CacheItem itemCache = audioCacheService.getCacheItem(uri);
								// A pending entry stays pending only with Wi-Fi and its file on
								// disk. A DOWNLOADED entry becomes pending under the same test,
								// and otherwise falls back to NONE.
								if (itemCache.pending) {
									boolean keep = wifiConnected && cachedFileExists(itemCache.filePath);
									if (!keep) {
										audioCacheService.setPending(uri, false);
										updated = true;
									}
								} else if (itemCache.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									boolean keep = wifiConnected && cachedFileExists(itemCache.filePath);
									if (keep) {
										audioCacheService.setPending(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
									updated = true;
								}

								CacheItem.CacheItemStatus status = itemCache.status;
								// A QUEUED entry restarts its download whenever any connection
								// exists, but only for cacheable, non-live items.
								if (connected && status == CacheItem.CacheItemStatus.QUEUED) {
									if (item.isCacheable() && !item.streamInfo.isLive()) {
										audioCacheService.downloadFile(item.uri, false);
									}
								} else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && (!wasPlayingService || !isCurrent)) {
									// A PLAYING or STREAMING status left on a track that is no
									// longer the current one is reset to STOPPED.
									audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
									updated = true;
								}
							}

							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and left unchanged otherwise.
							if (wasPlayingService && isCurrent) {
								if (audioService.isPlaying()) {
									audioCacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING);
									updated = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// With no audio service, only the pending and downloaded checks run, and
					// playing statuses are not touched.
					int n = playlist.size();
					for (int j = 0; j < n && !isCancelled(); ++j) {
						AudioItem item = playlist.getItem(j);
						if (item != null) {
							String uri = item.uri;

							if (audioCacheService.isTracked(uri)) {
								CacheItem itemCache = audioCacheService.getCacheItem(uri);
								if (itemCache.pending) {
									boolean keep = wifiConnected && cachedFileExists(itemCache.filePath);
									if (!keep) {
										audioCacheService.setPending(uri, false);
									} else {
										// A pending entry that is kept, or an entry in any other
										// status, skips the update flag because nothing changed.
										continue;
									}
								} else if (itemCache.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									boolean keep = wifiConnected && cachedFileExists(itemCache.filePath);
									if (keep) {
										audioCacheService.setPending(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
								} else {
									continue;
								}
								updated = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			// The flag tells onPostExecute whether any status changed and the list needs
			// redrawing.
			return new Boolean(updated);
		}

		/**
		 * A cancelled run never touches the list. A finished run redraws it only if a status
		 * changed.
		 */
		@Override
		protected void onPostExecute(final Boolean updated) {
			if (!isCancelled() && updated && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
