/*
 * Shows a podcast's episodes in a list and controls their playback and downloads through two bound
 * services: an AudioService for playback and an AudioCacheService for cached files. onCreate
 * either builds the playlist directly from resource arrays or asks a playlist manager service to
 * load or expand it, and the manager's local broadcasts then deliver the result into the playlist
 * field. onStart binds both services and registers four local broadcast receivers; their
 * callbacks, like the service connections, update the shared playlist, service and view fields and
 * redraw the list, and onStop reverses all of it. A background CacheSyncTask brings each episode's
 * cache status in line with the files on disk and the player, while the episode context menu, the
 * options menu and the transport buttons send commands to the services. Track info is fetched by
 * background tasks and shown in managed dialogs, and ringtone requests pass through storage and
 * write-settings permission prompts.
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

/**
 * Acts as the click listener for the transport buttons and implements both EpisodeListAdapter
 * listener interfaces, so the adapter built in updateAdapter receives this activity as its context
 * and as both callbacks. The receivers and service callbacks run on the main thread.
 * CacheSyncTask.doInBackground reads the same playlist and service fields from a worker thread.
 */
public class Podcast39351 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.OnEpisodeClickListener, EpisodeListAdapter.OnEpisodeMenuListener {

   /**
    * Static, so one checker serves every instance of this activity; isParentReachable passes it
    * this activity and the "material" key.
    */
   private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

   /**
    * Builds the name at call time: "Podcast" lowercased to "podcast", then "_event" appended,
    * gives "podcast_event".
    */
   private static final String getAnalyticsEventName() {
      return (new StringBuilder("Podcast"
    		  .toLowerCase()))
      .append("_event")
                                        .toString();
    }

   @Override
   protected String getActivityTypeForAnalytics() {return "Podcast";}

   /**
    * Reads the localized title resource on each call, so the analytics title matches the toolbar
    * title that onCreate sets from the same resource.
    */
   @Override
   protected String getActivityTitleForAnalytics() {return
    		   getString(R.string.Podcast39351_activity_title);}

   /**
    * Returning false tells the base activity that this screen applies no custom window color of
    * its own.
    */
   @Override
   protected boolean getHandleCustomWindowColor() {return false;}

   /**
    * The parent class names come from the activity_000_classes array resource, which is read again
    * from resources on every call.
    */
   @Override
   public String[] getParentClassNamesArray()
   { return getResources().getStringArray(R.array.activity_000_classes); }

   /*
   * Inner classes
   */

   public class AudioServiceReceiver extends BroadcastReceiver {

      /**
       * Broadcasts from the audio service are dropped unless the service is playing this screen's
       * playlist. Playback started from another screen therefore does not move this seek bar,
       * rewrite the title line or redraw this list.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!isPlaylistPlaying())
         return;

         // A state change redraws every row so the per-episode play and pause indicators follow
         // the service. startProgressUpdater then resets the seek bar range to the new duration
         // and restarts the one-second polling loop, which stops by itself once playback is no
         // longer running.
         if("com.MelroLio.LesBrownMotivationalApp.broadcast.STATE_CHANGED"
                                     .equals(action)) {
            String state = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.STATE");
            int playerType = intent.getIntExtra("com.MelroLio.LesBrownMotivationalApp.extra.PLAYER_TYPE", 0);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            startProgressUpdater();
         }
         else if("com.MelroLio.LesBrownMotivationalApp.broadcast.POSITION_CHANGED"
                                          .equals(action)) {
            // The position extra uses the same units as the seek bar maximum, which
            // startProgressUpdater takes from the service duration. A missing extra falls back to
            // 0 and shows the formatted zero time. The bar is null after onStop, and the update is
            // then skipped until startProgressUpdater finds the view again.
            if(progressBar != null) {
            int position = intent.getIntExtra("com.MelroLio.LesBrownMotivationalApp.extra.SEEK_POSITION",
                                                                      0);
            progressBar.setProgress(position);
            setTimeCurrentText(TimeFormatter.formatTime(position));
            }
         }
         else if("com.MelroLio.LesBrownMotivationalApp.broadcast.NOW_PLAYING_TEXT_CHANGED"
                                               .equals(action)) {
            ;
         }
         else if("com.MelroLio.LesBrownMotivationalApp.broadcast.TRACK_CHANGED"
                                             .equals(action)) {
         }
         else if("com.MelroLio.LesBrownMotivationalApp.broadcast.ERROR"
                                        .equals(action)) {
            // The error text replaces the track title line. Because setTrackTitle also stores it
            // in statusText, onSaveInstanceState keeps the message across recreation. A null
            // message leaves the title as it was.
            String error = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.ERROR_MESSAGE");
            if(error != null)
            setTrackTitle(error);
         }
      }
   }

   /**
    * Handles cache broadcasts without checking which playlist the audio service is playing, so
    * rows are redrawn and messages shown whatever audio is running.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Any status change in the cache service triggers a full list redraw, so the download,
         // queued and playing markers on each row pick up the new status.
         if("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.STATUS_CHANGE"
                                     .equals(action)) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.DOWNLOADED"
                                           .equals(action)) {
            String uri = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && playlist != null) {
               playlist.indexOfUri(uri);
            }
         }
         else if("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE"
                                              .equals(action)) {
            String uri = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && playlist != null) {
               playlist.indexOfUri(uri);
            }
         }
         else if("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.DELETED"
                                         .equals(action)) {
            // The toast is limited to deleted files that belong to this playlist: indexOfUri
            // returns -1 for any other uri, and an empty or missing extra is ignored.
            String uri = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI");
            if(uri != null &&
                              uri.length() > 0 &&
                              playlist != null) {
               int n = playlist.indexOfUri(uri);
               if(n != -1) {
               Toast.makeText(Podcast39351.this,
                                                      R.string.downloaded_file_deleted,
                                                                Toast.LENGTH_LONG)
                                                           .show();
               }
            }
         }
         else if("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.LOADED"
                                          .equals(action)) {
            // Only the two cache files this screen selects matter here: cacheServiceConnection and
            // onStart make audio_cache.dat current and preload Podcast39351_cache.dat. Once either
            // has loaded, a fresh cache sync reconciles the statuses it holds and the list is
            // redrawn, so the rows show statuses from the loaded file.
            String path = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.FILENAME");
            if(path != null) {
               if(path.equals("audio_cache.dat") || path.equals("Podcast39351_cache.dat")) {
                  startCacheSync();

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
         else if("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.CANCELLED"
                                          .equals(action)) {

         }
         else if("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.ERROR"
                                        .equals(action)) {
            // Error messages from the cache service reach the user only as a long toast; null and
            // empty messages are ignored.
            String error = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.extra.ERROR_MESSAGE");
            if(error != null && error.length() > 0) {
            Toast.makeText(Podcast39351.this,
                                                   error, Toast.LENGTH_LONG).show();
            }
         }
      }
   }

   // Brings the cache status of every playlist item in line with the cache files and the player state
   final class CacheSyncTask extends AsyncTask {

      public CacheSyncTask() {}

      /**
       * Runs on a worker thread and returns a Boolean telling onPostExecute whether any cache
       * status or pending flag was changed. The loop checks isCancelled before each item, so the
       * remaining items are skipped when startCacheSync replaces this task or onStop cancels it.
       * Changes already sent to the cache service stay in place. The first branch also maps the
       * audio service's playback onto the current track; the second only reconciles downloaded
       * files.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
        // onStop and onDestroy clear the fields on the main thread, so the run keeps its own
        // copies.
        final AudioCacheService cacheService = Podcast39351.this.cacheService;
        final AudioService audioService = Podcast39351.this.audioService;
        boolean changed = false;
        if (playlist != null && cacheService != null) {
            // Connectivity is sampled once per run, so every item is judged against the same Wi-Fi
            // and network snapshot even if the connection changes while the loop runs.
            final boolean wifi = ConnectivityChecker.isWifiConnected();
            final boolean downloadAllowed = ConnectivityChecker.isConnected();
            int playlistIndex;
            final int count;

            if (audioService != null) {
                // When another playlist is playing, the placeholder from AudioItem.none() stands
                // in for the current item and isPlaylistPlaying stays false. Every PLAYING or
                // STREAMING row of this list then falls back to STOPPED, and the step that mirrors
                // the player is skipped.
                final boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.none();
                count = playlist.size();
                for (playlistIndex = 0; playlistIndex < count && !isCancelled(); playlistIndex++) {
                    AudioItem item = playlist.getItem(playlistIndex);
                    if (item != null) {
                        String uri = item.uri;
                        final boolean current = item.isSameTrack(currentItem);
                        if (cacheService.isTracked(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            // A pending item keeps its flag only while Wi-Fi is up and its
                            // downloaded file still exists on disk; otherwise the flag is cleared.
                            // A DOWNLOADED item is flagged pending when Wi-Fi is up and the file
                            // exists, and is reset to NONE when either condition fails. For
                            // example, a downloaded episode whose file has been removed drops back
                            // to NONE.
                            if (cacheItem.pending) {
                                if (!wifi || !isFileCached(cacheItem.filePath)) {
                                    cacheService.setPending(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                if (wifi && isFileCached(cacheItem.filePath)) {
                                    cacheService.setPending(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }
                                changed = true;
                            }
                            // Queued items start downloading only when the device has some
                            // connection, and are not started for items that cannot be cached or
                            // are live streams. An item marked PLAYING or STREAMING is set to
                            // STOPPED unless it is the service's current track of this playlist,
                            // which clears markers left behind after playback moved elsewhere.
                            CacheItem.CacheItemStatus status = cacheItem.status;
                            if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
                                if (item.isCacheable() && !item.streamInfo.isLive()) {
                                    cacheService.downloadFile(item.uri, false);
                                }
                            } else if (status == CacheItem.CacheItemStatus.PLAYING ||
                                    status == CacheItem.CacheItemStatus.STREAMING) {
                                if (!isPlaylistPlaying || !current) {
                                    cacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // For the service's current track, the status mirrors the player:
                        // STREAMING or PLAYING while audio runs, and PAUSED while paused. A
                        // stopped or preparing player leaves the status set by the checks above.
                        // This step runs whether or not the cache service tracks the uri.
                        if (isPlaylistPlaying && current) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a bound audio service, only the pending and downloaded checks run. No
                // playing, streaming or paused status is set or cleared, and queued items are not
                // started. Every DOWNLOADED item counts as a change here, because changed is set
                // before either outcome.
                count = playlist.size();
                for (playlistIndex = 0; playlistIndex < count && !isCancelled(); playlistIndex++) {
                    AudioItem item = playlist.getItem(playlistIndex);
                    if (item != null) {
                        String key = item.uri;
                        if (cacheService.isTracked(key)) {
                            CacheItem cacheItem = cacheService.getCacheItem(key);
                            if (cacheItem.pending) {
                                if (!wifi || !isFileCached(cacheItem.filePath)) {
                                    cacheService.setPending(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                changed = true;
                                if (wifi && isFileCached(cacheItem.filePath)) {
                                    cacheService.setPending(key, true);
                                } else {
                                    cacheService.setStatus(key, CacheItem.CacheItemStatus.NONE);
                                }
                            }
                        }
                    }
                }
            }
        } else if (playlist != null) {
            AudioCacheService service = cacheService;
        }
                    // The flag is boxed because the raw AsyncTask passes Object between
                    // doInBackground and onPostExecute.
                    return new Boolean(changed);
               }

               @Override
               protected final void onPostExecute(Object result) {
                 // The list is redrawn only when this run was not cancelled and changed something.
                 // A cancelled run leaves redrawing to the task that replaced it.
                 Boolean changed = (Boolean)result;
                   if(!isCancelled() && changed) {
                     if(recyclerView != null) {
                   RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                     }
                   }
               }

               /**
                * Nothing is undone on cancel; any setStatus or setPending calls made before
                * cancellation remain in the cache service.
                */
               @Override
               protected final void onCancelled() {

               }

            }

/*
* Static members
*/

   static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                           String title, int requestCode) {
      // Builds the PendingIntent used as the auto-play action of a download started from the PLAY
      // context item. It is a PLAY intent for AudioService carrying the track index, player type
      // 2, the playlist id when a playlist is given, the manager's package prefix and any
      // non-empty title. Under PLAYLIST_LOAD_INTENT it also carries a second PendingIntent, which
      // starts the playlist manager with the load intent for Podcast39351_playlist.json.
      Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.audio.action.PLAY", null, context, AudioService.class);
      intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.PLAYER_TYPE", 2);
      if(playlist != null) {
         intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.PLAYLIST_ID", playlist.id);
      }
      String packagePrefix = Podcast39351_PlaylistManager.getPackagePrefix();
      intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.PLAYLIST_MANAGER_PREFIX", packagePrefix);
      if(title != null && !title.isEmpty()) intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.TITLE", title);
      Intent managerIntent = Podcast39351_PlaylistManager.createLoadIntent(context, "Podcast39351_playlist.json");
      // The inner PendingIntent takes a fresh request code from UniqueIdGenerator. With flags 0,
      // the system returns an existing PendingIntent, keeping its old extras, when the request
      // code and intent match one already issued; a new code gives each call its own.
      PendingIntent pendingIntent = PendingIntent.getService(context,
                                                                  UniqueIdGenerator
                                                         .next(),
                                                                  managerIntent, 0);
      intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
      // The outer PendingIntent uses the caller's request code. onContextItemSelected passes a new
      // UniqueIdGenerator value, so PLAY intents for different tracks, which differ only in their
      // extras, do not collapse into one.
      return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Static, so it applies to every instance. When false, onEpisodeMenuCreate leaves out the
     * download entries but still offers cancel and stream.
     */
    private static boolean downloadEnabled = true;

   /**
    * Group ids for the episode context menu. onEpisodeMenuCreate adds each action with its group
    * id and the row position as the item id, and onContextItemSelected switches on the group id.
    * They share that switch with SHARE, TRACK_INFO and the three permission codes 1 to 3, so all
    * of these values must stay distinct.
    */
   private static final int PLAY = 11;

   private static final int DOWNLOAD = 12;

   private static final int CANCEL_DOWNLOAD = 13;

   private static final int STREAM = 14;

   private static final int PLAY_NO_STREAM = 15;

   private static final int PAUSE = 16;

   private static final int STOP = 17;

   private static final int REWIND = 18;

   private static final int DELETE = 19;

   /**
    * SHARE and TRACK_INFO are also context menu group ids. TRACK_INFO is tested before the switch
    * and routes to the track info dialog.
    */
   private final static int SHARE = 4;

   private final static int TRACK_INFO = 6;

    /**
     * Keys in this activity's private preferences. savePlaybackState writes all three in onPause,
     * and updateAdapter reads the list index to scroll back to the saved row.
     */
    private final static String STATE_LIST_INDEX = "listIndex";
    private final static String STATE_PLAYER_STATE = "playerState";
    private final static String STATE_CURRENT_TRACK_INDEX = "currentTrack";

   /**
    * Intent extra naming a track index to start on launch; onCreate reads it with -1 as the "none"
    * default.
    */
   private final static String EXTRA_AUTO_PLAY_TRACK =
                                                         "AutoPlayTrack";

    /**
     * These codes are used three ways: as permission request codes, as pendingRequestCode during a
     * write-settings detour, and as context menu group ids dispatched in onContextItemSelected.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 0x01;
   private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 0x02;

   private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 0x03;

   /**
    * Request code for the system write-settings screen; onActivityResult matches it to resume the
    * pending ringtone request.
    */
   private static final int INTENT_REQUEST_WRITE_SETTINGS = 0x32;

   /**
    * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They live apart from the
    * permission codes, so DIALOG_TRACK_INFO sharing the value 2 with the notification code does
    * not clash.
    */
   static final int DIALOG_TRACK_INFO = 0x02;

   static final int DIALOG_GETTING_TRACK_INFO =
                                                                         0x03;

   /**
    * Bundle keys written by onSaveInstanceState and read back in onCreate. Changing a value only
    * affects restoring state that was saved under the old key.
    */
   private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String EXTRA_LAST_BAD_URI = "LastBad7Html";
   private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
 private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

   private static final String EXTRA_STATUS_TEXT = "StatusText";

    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private final static String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

   private static final String EXTRA_SHOUTCAST = "TrackInfoShoutcast";

   private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";

   private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";

   private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";

   /**
    * Despite its string, this key stores refreshSpinning, the deferred request to show the refresh
    * spinner.
    */
   private static final String EXTRA_REFRESH_PROGRESS_SHOWING = "StartProgressWhenActionReady";

   /*
    * Instance members
    */

   private BlinkController blinkController = new BlinkController(  new Runnable() {
                                                       // Each run flips the current-time view between
                                                       // visible and invisible. blinkVisible starts false,
                                                       // so the first run hides the view and the second
                                                       // shows it again. Nothing happens when the view
                                                       // reference is null.
                                                       @Override
                                                       public void run() {
                                                          if(timeCurrentView == null) return;
                                                          timeCurrentView.setVisibility(blinkVisible ?
                                                                                               View.VISIBLE : View.INVISIBLE);
                                                          blinkVisible =                                                                                                                     !blinkVisible;
                                                          }
                                                    });
    /**
     * Contents of the track info dialog: applyTrackInfo fills them, onPrepareDialog shows them,
     * and onSaveInstanceState stores them so a recreated activity can show the dialog again with
     * the same text and scroll offset.
     */
    int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
  String trackInfoDescription;
   /**
    * Non-null from the moment the "getting track info" dialog is requested until showTrackInfo or
    * a cancel clears it. onSaveInstanceState saves it so the lookup can resume after recreation.
    */
   AudioItem gettingTrackInfoItem;
   /**
    * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
    * cancel it.
    */
   TrackInfoTask trackInfoTaskRunning;
   /**
    * Compared in isNotLastBadUri: a live stream whose uri equals this value skips the network
    * lookup and shows empty track info. onCreate restores it from the saved state.
    */
   volatile String lastBadUri;
   private boolean playlistExpandable;
   private boolean autoPlayFirstTrack;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainingInstance;
   /**
    * Set in onCreate. The receivers, service callbacks, playTrack and onStop call
    * recyclerView.getAdapter() without a null check, so they rely on onCreate having run first.
    */
   protected RecyclerView recyclerView;

   protected LinearLayoutManager layoutManager;

   /**
    * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
    * replays it, and it is saved across recreation.
    */
   private boolean refreshSpinning;

   /**
    * The refresh item from the inflated menu, or null when the menu is not built yet or the
    * refresh action was removed.
    */
   private MenuItem refreshMenuItem;

   /**
    * True only for expandable playlists; it decides whether onCreateOptionsMenu keeps the refresh
    * item.
    */
   private boolean needRefreshAction;

   /**
    * True while the track info dialog is open. It is saved so recreation knows to reshow the
    * dialog, and the dialog's OK button and cancel handler clear it.
    */
   boolean showingTrackInfo;
    /**
     * The list this screen shows. It is replaced by the audio service's instance when both
     * describe the same playlist, and by the manager's loaded or expanded copy when the manager's
     * broadcasts arrive.
     */
    private Playlist playlist;
    private AudioCacheController audioCacheController;
    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    /**
     * These views are found lazily. onStop drops the seek bar and title references, and
     * startProgressUpdater and setTrackTitle look them up again.
     */
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
   /**
    * Copy of the title line text, saved and restored so the line survives recreation.
    */
   private String statusText;
    /**
     * Index to play once both the playlist and the audio service are available. -1 means none, and
     * it is reset to -1 after being acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * Taken from the binder in audioServiceConnection; null until connected and again after
     * onDestroy.
     */
    private AudioService audioService;
   private AudioCacheService cacheService;
    /**
     * The connection callback sets Connected; Binding is set when bindService is requested.
     * onStart binds only when both are false, and onStop unbinds and clears both, which prevents
     * binding twice.
     */
    private boolean audioServiceConnected;
    private boolean audioServiceBinding;
  /**
   * The same pair for the cache service. onStop sets cacheService itself to null after unbinding.
   */
  private boolean cacheServiceBound;
   private boolean cacheServiceBinding;
   private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * The most recently started sync. Each startCacheSync cancels and replaces it, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;
   /**
    * Inflated in onCreateDialog. onSaveInstanceState reads the scroll position from it, and
    * onPrepareDialog fills it.
    */
   private View trackInfoView;

   /**
    * From Android 6.0 (API 23) on, writing system settings needs an explicit user grant. Before
    * that the permission is granted at install, so the check counts as passed.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >=
                                            Build.VERSION_CODES.M ?

                                       Settings.System
                                             .canWrite
                                  (this) :
                                       true;
   }

   /**
    * Stores the request code and row before asking, because the answer comes back later through
    * onActivityResult, which needs both to resume with trySetRingtone. OK opens the system screen
    * for this package. Cancel, any other button and dismissal reset the pair to -1.
    */
   private void requestWriteSettingsPermission(int requestCode,
                                                             int position) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = position;
      String message = getString(R.string.write_settings_permission_request);
      DialogInterface
                                  .OnClickListener
                                         onClickListener =
                                                       new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public void onClick(DialogInterface dialog,
                                                                                int which) {
                                                             switch(which) {
                                                                case DialogInterface.BUTTON_POSITIVE:
                                                                   Intent intent =
                                                                                             new Intent
                                                                                                          (Settings
                                                                                                             .ACTION_MANAGE_WRITE_SETTINGS);
                                                                   // The package: uri opens this app's own settings
                                                                   // page rather than the full list of apps.
                                                                   intent
                                                      .setData(Uri
                                                                       .parse("package:com.MelroLio.LesBrownMotivationalApp"));
                                                                   startActivityForResult(intent,
                                                                                                  INTENT_REQUEST_WRITE_SETTINGS);
                                                                   break;

                                                                case DialogInterface.BUTTON_NEGATIVE: {
                                                                   pendingRequestCode = -1;
                                                                   pendingTrackIndex = -1;
                                                                   break;
                                                                }

                                                                default: {
                                                                   pendingRequestCode = -1;
                                                                   pendingTrackIndex = -1;
                                                                   break;
                                                                }
                                                             }
                                                          }
                                                       };
      DialogInterface.OnCancelListener
                                         onCancelListener =
                                                                 new DialogInterface.OnCancelListener() {
                                                                    @Override
                                                                    public void onCancel(DialogInterface dialog) {
                                                                       pendingRequestCode = -1;
                                                                       pendingTrackIndex = -1;

                                                                    }
                                                                 };

      showPermissionDialog(message, onClickListener, onCancelListener);
   }

   /**
    * Both buttons share one click listener, which tells them apart by the which argument. Pressing
    * back or tapping outside calls the cancel listener instead.
    */
   private void showPermissionDialog(String
                                          message,
                                          DialogInterface
                                                      .OnClickListener
                                                               onClickListener,
                                          DialogInterface
                                                      .OnCancelListener
                                                               onCancelListener) {
      AlertDialog dialog =
                                 new AlertDialog.Builder
                                                              (this)
                                       .setMessage(message)
                                       .setPositiveButton(android.R.string.ok,
                                                                      onClickListener)
                                       .setNegativeButton(android.R.string.cancel,
                                                                      onClickListener)
                                       .setOnCancelListener(onCancelListener)
                                       .create();
      dialog.show();
   }

   /**
    * Setting a ringtone needs write access to external storage. Without it, the permission is
    * requested directly, or after an explanation dialog when the system says a rationale should be
    * shown, and onRequestPermissionsResult continues with the saved row. With access, the request
    * code is mapped to a RingtoneManager type and setAudioAsRingtone runs at once. The pending
    * pair is set first because the asynchronous paths read it later.
    */
   private void trySetRingtone(int requestCode, int position) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = position;
      if(ContextCompat.checkSelfPermission(this,
                                                     Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                                                                         PackageManager.PERMISSION_GRANTED) {
         boolean showRationale =
                                          ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
         // shouldShowRequestPermissionRationale is false before the first request and after the
         // user chose not to be asked again, so both cases go straight to the system prompt.
         if(!showRationale) {
            ActivityCompat.requestPermissions(this,
                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          requestCode);
            return;
         }
         String prompt = getString(R.string.file_save_permission_request);
         DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                                              @Override
                                                              public void onClick(DialogInterface dialog, int which) {
                                                                 switch(which) {
                                                                    case DialogInterface.BUTTON_POSITIVE:
                                                                       // The OK handler reads pendingRequestCode, set on
                                                                       // entry to this method, because the handler runs
                                                                       // after the method has returned.
                                                                       ActivityCompat
                                                                                        .requestPermissions(Podcast39351
                                                                                                                .this,
                                                                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                                                                                                                                                                    pendingRequestCode);

                                                                       break;

                                                                    case DialogInterface.BUTTON_NEGATIVE: {
                                                                       pendingRequestCode = -1;
                                                                       pendingTrackIndex = -1;

                                                                       break;
                                                                    }

                                                                    default: {
                                                                       pendingRequestCode = -1;
                                                                       pendingTrackIndex = -1;

                                                                       break;
                                                                    }
                                                                 }
                                                              }
                                                           };
         DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                                                                @Override
                                                                public void onCancel(DialogInterface dialog) {
                                                                   pendingRequestCode = -1;
                                                                   pendingTrackIndex = -1;

                                                                }
                                                             };

         showPermissionDialog(prompt, onClickListener, onCancelListener);
         return;
      }
      // An unknown request code sets nothing. In every case the pending pair is cleared
      // afterwards, since the request has been handled.
      int ringtone;
      switch(requestCode) {
         case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
            ringtone = RingtoneManager.TYPE_RINGTONE;
            setAudioAsRingtone(position, ringtone);
            break;

         case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            ringtone = RingtoneManager.TYPE_NOTIFICATION;
            setAudioAsRingtone(position, ringtone);
            break;

         case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
            ringtone = RingtoneManager.TYPE_ALARM;
            setAudioAsRingtone(position, ringtone);
            break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;

   }

    private Toast toast = null;
   private int savedPosition = -536870913;
   private int savedDuration = -536870913;

   /**
    * Set by onToolbarSwatchReady. A first color of -1 is ignored, so the last real color is kept.
    */
   private int toolbarSwatchColor;

   @Override
   protected void onToolbarSwatchReady(int color1, int color2) {
      if(color1 != -1) toolbarSwatchColor = color1;
    }

    /**
     * -1 until onCreate resolves it; the share fallback passes it to
     * AppTitleResolver.resolveTitle.
     */
    int themeColor = -1;

   @Override
   protected boolean isDetailActivity() { return false; }

   /**
    * Asks the shared static checker, with the "material" key, whether the parent screen can be
    * reached from this activity.
    */
   @Override
   protected boolean isParentReachable() {
      return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {return true; }

    /**
     * The ringtone request in progress: a permission or group code and a row position, both -1
     * when nothing is pending. The pair carries the request across the permission prompt and the
     * write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private boolean ringtonePermissionPending = false;
    private boolean notificationPermissionPending = false;
    private boolean alarmPermissionPending = false;

    /**
     * For one of the three ringtone codes, setAudioAsRingtone resumes with the saved row when the
     * first result is a grant. An empty results array, which the system delivers when a request is
     * interrupted, counts as a denial. The pending pair is cleared after every result, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The user may return from the settings screen without granting, so canWriteSettings is
     * checked again; trySetRingtone then still checks the storage permission. The base class sees
     * every result, this one included.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == INTENT_REQUEST_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) trySetRingtone(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread. showTrackInfo and the dialog code post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once per second while playing. A position of -1 sets the bar to
     * -1 and the time text to 0:00; any other value sets both from the position. The runnable
     * re-posts itself on the seek bar only while the service reports playing, so pausing ends the
     * loop until startProgressUpdater restarts it. With no seek bar it does nothing and does not
     * reschedule.
     */
    private Runnable progressUpdater = new Runnable() {
                                           @Override
                                           public void run() {
                                              if(audioService == null)
                                                 return;
                                              int position;
                                              if(progressBar != null) {
                                                 position = audioService.getPosition();
                                                 if(position != -1) {
                                                    progressBar.setProgress(position);
                                                    setTimeCurrentText(TimeFormatter.formatTime(position));
                                                 } else {
                                                    progressBar.setProgress(position);
                                                    setTimeCurrentText("0:00");
                                                 }
                                                 if(audioService.isPlaying())
                                                    progressBar.postDelayed(progressUpdater,
                                                                                      1000);
                                              }
                                           }
                                        };

    /**
     * Rotation of the default display as read in onCreate; stays -1 when no display was returned.
     */
    private int displayRotation = -1;

   /**
    * Supplies the order used when building, loading and expanding playlists and when the shuffle
    * indicator is tapped. It returns SEQUENTIAL.
    */
   private Playlist.PlaybackOrder getPlaybackOrder() {
      Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
      if(playbackOrder == null) {
         if(playlist != null) {
            return playlist.playbackOrder;
         }
         if(audioService != null) {
            return audioService.getPlaybackOrder();
         }
         playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
      }
      return playbackOrder;
   }

   /**
    * Repeat mode applied to each playlist the manager loads or expands.
    */
   private static Playlist.RepeatMode getDefaultRepeatMode() {
      return Playlist.RepeatMode.OFF;
    }

   /**
    * Formats the share text for one item: the title, then the artist, album and a date parsed from
    * the year in parentheses, then the uri, all wrapped in the listening_to string. For title
    * "Intro", artist "Host" and no album or year, the text is "Intro (Host) " followed by the uri.
    * An item without a title gives just its uri, and a null item gives the resource with an empty
    * argument.
    */
   private String buildTrackLabel(AudioItem currentItem) {
        String status = "";
        String title;
        if(currentItem != null) {
            title = currentItem.title;
            if(title != null && title.length() > 0) {
                status = currentItem.title;
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    status += " (";
                    Date date;
                    if(hasArtist) {
                        status += artist;
                        if(hasAlbum) status += ", " + album;
                        if(hasYear) {
                            // The year text goes through DateParser and is shown as an abbreviated
                            // date in the device's format, not as the raw string.
                            date = DateParser.parse(year);
                            status += ", " + DateUtils.formatDateTime(this,
                                                                                           date.getTime(),
                                                                                           DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasAlbum) {
                        status += album;
                        if(hasYear) {
                            date = DateParser.parse(year);
                            status += ", " + DateUtils.formatDateTime(this,
                                                                                           date.getTime(),
                                                                                           DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasYear) {
                        date = DateParser.parse(year);
                        status += DateUtils.formatDateTime(this,
                                                                                date.getTime(),
                                                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    status += ")";
                }
                // The separating space is added only when some text comes before the uri.
                if(status.length() > 0) status += " ";
                status += currentItem.uri;
            } else {
                title = currentItem.uri;
                if(title != null && title.length() > 0) status = currentItem.uri;
            }
        }
        return getString(R.string.listening_to, status);
    }

   /**
    * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
    * stream, and for the ringtone type a device with telephony. The first failure shows a toast
    * and stops. Otherwise the item, the playlist folder and the type are handed to
    * SetRingtoneService.
    */
   private void setAudioAsRingtone(int index, int type) {
      if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         Toast.makeText(this,
                                                       getString(R.string.unable_to_set_no_external_storage,
                                                                            getRingtoneTypeName(type)),
                                                                         Toast.LENGTH_LONG)
                                                      .show();
         return;
      }
      if(playlist != null) {
         AudioItem item = playlist.isValidIndex(index) ?
                                     playlist.getItem(index) : null;
         if(item == null) Toast.makeText(this,
                                                          R.string.error_could_not_get_selected_item,
                                                                                                 Toast.LENGTH_LONG)
                                                         .show();
         else {
            if(item.streamInfo.isLive()) {
               Toast.makeText(this,
                                                             getString(R.string.unable_to_set_live_stream,
                                                                                  getRingtoneTypeName(type)),
                                                                               Toast.LENGTH_LONG)
                                                            .show();
               return;
            }
            TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            // A null TelephonyManager counts as having a phone, so only an explicit
            // PHONE_TYPE_NONE blocks the ringtone type. Notification and alarm sounds are still
            // allowed on such devices.
            boolean hasPhone = telephonyMgr == null || telephonyMgr.getPhoneType() !=
                                                                TelephonyManager.PHONE_TYPE_NONE;
            if(!hasPhone && type ==
                                      RingtoneManager.TYPE_RINGTONE) {
               Toast.makeText(this,
                                                                R.string.unable_to_set_ringtone_on_wifi,
                                                                                                                          Toast.LENGTH_LONG)
                                                               .show();
               return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.MelroLio.LesBrownMotivationalApp.SetRingtoneService.AUDIO_ITEM",
                                                        item);
            intent.putExtra("com.MelroLio.LesBrownMotivationalApp.SetRingtoneService.AUDIO_FOLDER",
                                                        playlist.folder);
            intent.putExtra("com.MelroLio.LesBrownMotivationalApp.SetRingtoneService.RINGTONE_TYPE",
                                                        type);
            startService(intent);
         }
      } else Toast.makeText(this,
                                                       R.string
                                                            .error_no_playlist,
                                                             Toast.LENGTH_LONG)
                                            .show();
   }

    /**
     * Maps the three RingtoneManager types to display names for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

   /**
    * A new task is created on each call and the one before is cancelled, so the latest one, kept
    * for cancelling in onStop, is the only one still running.
    */
   private void startCacheSync() {
      if(cacheSyncTask != null) cacheSyncTask.cancel(true);
      cacheSyncTask = new CacheSyncTask();
      if(cacheSyncTask != null) {
         cacheSyncTask.execute(new Void[0]);
      }
   }

    /**
     * First sets the manager's current playlist to an empty one with the same key, source, order,
     * repeat mode and episode class as the non-expandable path in onCreate. It then sends EXPAND
     * with the four track resource arrays, the playlist file name and a request to save
     * afterwards. The result comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR,
     * and the receiver hides the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.Podcast39351.PlaylistManager.action.EXPAND", null,
                                                      getApplicationContext(),
                                                                 Podcast39351_PlaylistManager
                                                                         .class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.key = "Podcast39351/podcast_playlist_1047572_456237_39351";
      builder.source = Playlist.PlaylistSource.MANUAL;
      builder.playbackOrder = getPlaybackOrder();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.episodeClassName = "com.MelroLio.LesBrownMotivationalApp.Podcast39351_Episode";
      Playlist emptyPlaylist = builder.build();
      Podcast39351_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
      intent.putExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.FILES_RES_ID",
                                     R.array.Podcast39351_track_files);
      intent.putExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.TITLES_RES_ID",
                                     R.array.Podcast39351_track_titles);
      intent.putExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                     R.array.Podcast39351_track_descriptions);
      intent.putExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                     R.array.Podcast39351_track_types);
      intent.putExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.FILENAME",
                                     "Podcast39351_playlist.json");
      intent.putExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                     true);
      startService(intent);
      showRefreshProgress();
    }

    /**
     * The first call creates the adapter, with this activity as context, click listener and menu
     * listener. Later calls swap in the current playlist and, when bound, the cache service. The
     * list then scrolls to the row saved in onPause. Finally, a pending auto-play is honored when
     * both the playlist and the audio service are ready; otherwise the request waits for
     * audioServiceConnection.
     */
    private void updateAdapter() {
      if (recyclerView == null) {
         return;
      }
        EpisodeListAdapter adapter;
      if(recyclerView.getAdapter() == null) {
            recyclerView
                                .setAdapter(new EpisodeListAdapter(this,
                                                                             this,
                                                                             this,
                                                                             playlist,
                                                                             cacheService,
                                                                             R.layout.podcast_list_row_podcast39351));
        }
        else {
        adapter =
                (EpisodeListAdapter)recyclerView.getAdapter();
            if(adapter != null) {
            adapter.setPlaylist(playlist);
            if(cacheService != null) adapter.setCacheService(cacheService);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if(settings != null) {
            int lastListIndex = settings.getInt(STATE_LIST_INDEX, 0);
           if (layoutManager != null) {
              layoutManager.scrollToPosition(lastListIndex);
           }
        }
      if(playlist != null && audioService != null) {
         if(autoPlayTrack >= 0) {
            final boolean isPlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
            // An explicit track plays only when the service is stopped, still preparing, or paused
            // on another playlist, so opening the screen does not interrupt audio that is already
            // playing. The request is cleared either way. For example, with autoPlayTrack 2 and
            // the service paused on this same playlist, nothing plays and autoPlayTrack becomes
            // -1.
            if(audioService.getPlayerState() == AudioService.PlayerState.Stopped
                     || audioService.isPreparing() || (audioService.isPaused() && !isPlaylistMatch)) {
               playTrack(autoPlayTrack);
            }
           autoPlayTrack = -1;

        }
         else if(autoPlayFirstTrack) {
            // First-track auto-play uses the same test without the stopped case. When neither
            // request is set, the method returns here, before autoPlayFirstTrack is cleared.
            final boolean isPlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isPreparing() || (audioService.isPaused() && !isPlaylistMatch)) {
               playTrack(0);
            }
         } else return;
         autoPlayFirstTrack = false;
      }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum accepted age.
     * onCreate passes one day, or 0 when a track info dialog is being restored; onRestart passes
     * one day. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.Podcast39351.PlaylistManager.action.LOAD", null, this,
                                                      Podcast39351_PlaylistManager.class);
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.FILENAME",
                                     "Podcast39351_playlist.json");
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                     maxAgeMilliseconds);
      startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * intent is started; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.Podcast39351.PlaylistManager.action.SAVE", null,
                                                     this, Podcast39351_PlaylistManager.class);
        intent.putExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.FILENAME",
                                     "Podcast39351_playlist.json");
        Podcast39351_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * On connect, the service instance is read from the LocalBinder. If the service already holds
     * a non-empty playlist that is the same as this one, its instance replaces the local one so
     * both share state. If it holds none or an empty one, it receives this playlist; a different
     * non-empty playlist is left alone. Cache sync and any pending auto-play follow. The progress
     * loop then starts, and the menu is rebuilt so goto_current_track reflects the service.
     */
    private ServiceConnection audioServiceConnection =
                                                         new ServiceConnection() {

                                                            @Override
                                                            public void onServiceConnected(ComponentName
                                                                                                       className,
                                                                                                            IBinder
                                                                                                                        service) {
                                                                audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
                                                                audioServiceConnected =
                                                                                           true;
                                                                if(playlist != null) {
                                                                    if(audioService != null) {
                                                                        Playlist servicePlaylist = audioService.getPlaylist();
                                                                  boolean autoPlay;
                                                                        if(servicePlaylist != null && servicePlaylist.size() != 0) {
                                                                     if (playlist.isSameAs(servicePlaylist)) {
                                                                        playlist = servicePlaylist;
                                                                        audioService.playerType = 2;
                                                                        audioService
                                                                                                                .setActive
                                                                                                                          (true);
                                                                        EpisodeListAdapter listAdapter =
                                                                                                                       (EpisodeListAdapter)recyclerView.getAdapter();
                                                                        if(listAdapter != null) {
                                                                           listAdapter.setPlaylist(servicePlaylist);
                                                                        }
                                                                     }
                                                                  } else {
                                                                           audioService.setPlaylist(playlist);
                                                                           audioService
                                                                                               .playerType = 2;
                                                                           audioService
                                                                                               .setActive(true);
                                                                     }
                                                                        startCacheSync();
                                                                        autoPlay =
                                                                                      autoPlayTrack >=
                                                                                                             0;
                                                                        // An explicit track request wins over first-track
                                                                        // auto-play, and both flags are cleared once one of
                                                                        // them has played.
                                                                        if(autoPlay) {
                                                                     playTrack(autoPlayTrack);
                                                                     autoPlayTrack =
                                                                                         -1;
                                                                     autoPlayFirstTrack = false;
                                                                  } else if(autoPlayFirstTrack) {
                                                                           playTrack(0);
                                                                           autoPlayFirstTrack =
                                                                                                   false;
                                                                     }
                                                                  }
                                                                }
                                                                startProgressUpdater();
                                                                supportInvalidateOptionsMenu();
                                                            }

                                   // Only the flag is cleared; audioService keeps the old
                                   // reference until onDestroy.
                                   @Override
                                   public void onServiceDisconnected(ComponentName
                                                                                  className) {
                                      audioServiceConnected =
                                                                 false;
                                   }

                                };

    /**
     * On connect, the cache service is told which cache file is current and which to preload; the
     * LOADED broadcasts for those files later trigger another sync. The audio service is marked
     * active when it plays this playlist, the adapter gets the cache service, and a sync runs
     * right away against whatever the service already holds.
     */
    private ServiceConnection cacheServiceConnection =
                                                         new ServiceConnection() {

                                                            @Override
                                                            public void onServiceConnected(ComponentName
                                                                                                       className,
                                                                                                            IBinder
                                                                                                                        service) {
                                                                cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
                                                                cacheServiceBound =
                                                                                           true;
                                                                cacheService.setCurrentFile("audio_cache.dat");
                                                                cacheService.preload("Podcast39351_cache.dat");
                                                                if(audioService != null
                                                                         && playlist !=
                                                                                        null
                                                                         && playlist
                                                                                          .isSameAs(audioService
                                                                                                                .getPlaylist
                                                                                                                     ()))
                                                                                     {audioService.setActive(true);}
                                                                EpisodeListAdapter listAdapter =
                                                                                                                              (EpisodeListAdapter)recyclerView.getAdapter();
                                                                if(listAdapter != null) {
                                                                    listAdapter.setCacheService(cacheService);
                                                                }
                                                      startCacheSync();
                                                            }

                                                            // The adapter's cache controller is cleared along
                                                            // with the local one; cacheService keeps its
                                                            // reference until onStop.
                                                            @Override
                                                            public void onServiceDisconnected(ComponentName
                                                                                                          className) {
                                                                cacheServiceBound =
                                                                                           false;
                                                                audioCacheController = null;
                                                                EpisodeListAdapter listAdapter =
                                                                                                                              (EpisodeListAdapter)recyclerView.getAdapter();
                                                                if(listAdapter != null) {
                                                                    listAdapter.setCacheController(null);
                                                                }
                                                            }

                                                         };

    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * as this one.
     */
    private boolean isPlaylistPlaying() {
        if(audioService != null) {
            if(playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if(playlist.isSameAs(currentPlaylist)) return true;
            }
        }
        return false;
    }

    /**
     * False for a null uri and for the uri last recorded as bad. For example, while lastBadUri is
     * null, any non-null uri gives true.
     */
    private boolean isNotLastBadUri(String uri) {
        boolean
                                   notLastBad =
                                                  false;
        if(uri != null) {
            if(!uri.equals(lastBadUri))
            notLastBad = true;
        }
        return notLastBad;
    }

    /**
     * Clears the task and pending-item fields at once, so onSaveInstanceState stops saving the
     * lookup. It then posts the dialog work to the main-thread handler: close the progress dialog,
     * store the result, reset the scroll to the top and open the info dialog.
     */
    void showTrackInfo(final AudioItem item,
                                                          final DownloadResult dld) {
        trackInfoTaskRunning = null;
        gettingTrackInfoItem =
                                         null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, dld);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadUri(item.uri);
                }
            });
        }
    }

   /**
    * statusText is set even when the view cannot be found, so the text is still saved and
    * restored.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if(trackTitleView == null) {
         trackTitleView =
                                                    (TextView)findViewById(R.id.track_title);
      }
      if(trackTitleView != null) trackTitleView.setText
                                                                            (title);
   }

   /**
    * Sets the playlist's current index and reads the item through the adapter. When the audio
    * service is bound, it hands the service this playlist and starts the play action for that
    * index. A saved progress of 0 or more from the cache service is sent as SEEK_TO, so a track
    * resumes where it stopped, and a rewind makes it start at 0. Nothing plays while the service
    * is not bound.
    */
   private void playTrack(int position) {
      if(playlist != null) {
         playlist.setCurrentIndex(position);

      }
      EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ?
                                     (AudioItem)adapter.getItem(position) :
                                                          null;
      if(item != null) {
         if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(),
                                                                null, this,
                                                                audioService.getClass());
            intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.TRACK_INDEX", position);
            if(cacheService != null) {
               int progress =   cacheService.getProgress(item.uri);
               if(progress >= 0) intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.SEEK_TO", progress);
               }
            startService(intent);
            // Dropped so the next setTrackTitle finds the title view again.
            trackTitleView = null;
            // The play intent doubles as the bind intent while the activity is not yet connected.
            if(!audioServiceConnected) {
                audioServiceBinding = true;
               bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
         }
      }
    }

   /**
    * With the menu built, the refresh item's action view is expanded now; otherwise
    * refreshSpinning remembers the request until onCreateOptionsMenu.
    */
   private void showRefreshProgress() {
      if(refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         refreshSpinning = false;
      } else refreshSpinning = true;
   }

   private void hideRefreshProgress() {
      if(refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
      refreshSpinning = false;
   }

   /**
    * A file counts as cached only while the cache service is bound, the path is non-empty and the
    * file exists on disk. While the service is unbound, every item counts as not cached.
    */
   private boolean isFileCached(String fileName) {
      return cacheService != null &&
                                   fileName != null &&
                                   fileName.length() > 0 &&
                                   (new File(fileName)).exists();
   }

   /**
    * Saves the first completely visible row, or 0 when no row is fully visible and the layout
    * manager returns -1. The player state name and current index are stored with it, and commit
    * writes synchronously. Runs in onPause and before a refresh.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisibleItem == -1) {
            firstVisibleItem = 0;
         }
         SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
         if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
               editor.putInt(STATE_LIST_INDEX, firstVisibleItem);
               if (playlist != null) {
                  editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                  editor.putInt(STATE_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

    /**
     * Looks the time view up on first use; unlike the seek bar and title views, onStop keeps this
     * reference.
     */
    private void setTimeCurrentText(String text) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Looks the progress bar up again once onStop has dropped it, sets its range to the playing
     * track's length and restarts progressUpdater.
     */
    private void startProgressUpdater() {
        if(progressBar == null) {
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        }
        // The range is set before the loop starts so the first position falls inside it. Earlier
        // callbacks are removed first, so repeated calls do not run two loops at once.
        if(progressBar != null && audioService != null) {
            progressBar.setMax(audioService.getDuration());
            progressBar.removeCallbacks(progressUpdater);
            progressBar.post(progressUpdater);
        }
    }

   /**
    * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
    * named preferences file, and toasts the status text. One Toast is reused, so rapid taps update
    * its text instead of stacking toasts. The menu items pass null and show no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode
                                          mode,
                                          String
                                                    status) {
      if(audioService != null) audioService.setRepeatMode(mode);
      if(playlist != null) playlist.repeatMode = mode;
      SharedPreferences settings = getSharedPreferences("com.MelroLio.LesBrownMotivationalApp.SoundBoardActivity",
                                                                            MODE_PRIVATE);
      if(settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if(editor != null) {
           editor.putString("REPEAT_MODE",
                                                   mode.name());
           editor.commit();
         }
      }
      if(status != null && status.length() > 0) {
         if(status != null && status.length() > 0) {
         if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if(toast != null) {
            toast.setText(status);
            toast.show();
         }
         }
      }
    }

   /**
    * With a real download result, the description follows the title after a blank line. The stream
    * metadata block then lists online status, current and unique listeners, peak, maximum and
    * bitrate, one per line. Without a result, the title is used alone and the block is empty.
    * Artist, album and year are always cleared, so the dialog hides those rows.
    */
   private void applyTrackInfo(final AudioItem item, final DownloadResult download) {
      String shoutcastInfo;
      if(download != null && download != DownloadResult.empty()) {
         final String separator = System.getProperty("line.separator");
         trackInfoTitle = download.getDescription()
                                                .length()
                                        > 0 ?
                                  item.title + separator + separator + download.getDescription() :
                                                                             item.title;
         shoutcastInfo =
                                       getString(download.online != 0 ?
                                                                                           R.string
                                                                                                 .metadata_status_online :
                                                                                                                    R.string
                                                                                                                          .metadata_status_offline) +
                                             separator +
                                             getString(R.string.metadata_current_listeners,
                                                                  download.currentListeners,
                                                                          download.uniqueListeners) +
                                          separator +
                                          getString(R.string.metadata_peak_listeners,
                                                               download.peakListeners) +
                                       separator +
                                       getString(R.string.metadata_max_listeners,
                                                            download.maxListeners) +
                                    separator +
                                    getString(R.string.metadata_bitrate,
                                                         download.bitrate);
      } else {
         trackInfoTitle = item.title;
         shoutcastInfo = "";
      }
      trackInfoShoutcast = shoutcastInfo;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

    /**
     * Broadcast receivers
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.MelroLio.LesBrownMotivationalApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.MelroLio.LesBrownMotivationalApp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, like the other three receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED replace the playlist with the manager's current one, apply the
         * default repeat mode and playback order, sync it with the service and refresh the list;
         * LOADED also saves the file again. NOT_LOADED falls back to expansion. playlistEquals is
         * computed against the old playlist before the replacement, and a service with no playlist
         * counts as a match, so in that case the service takes over the new instance.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.MelroLio.LesBrownMotivationalApp.Podcast39351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
              boolean playlistEquals =
                                            audioService != null
                                                  &&
                                                  (audioService.getPlaylist() ==
                                                                                          null ||
                                                       audioService.getPlaylist().isSameAs(playlist));
              Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                    Playlist.PlaybackOrder playbackOrder =  getPlaybackOrder();
                    Playlist loadedPlaylist =  Podcast39351_PlaylistManager.getCurrentPlaylist();
                    if(loadedPlaylist != null) {
                           playlist =  loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.playbackOrder = playbackOrder;
               syncPlaylistWithService
                                            (playlist);
                                             updateAdapter();
                        savePlaylist();
                        if(playlistEquals) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                        supportInvalidateOptionsMenu();
                    }
            } else if("com.MelroLio.LesBrownMotivationalApp.Podcast39351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist
                                                                                                ();
            else if("com.MelroLio.LesBrownMotivationalApp.Podcast39351.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Handled like the loaded case but without saving, because EXPAND was sent with
            // SAVE_AFTER_EXPANDING. The spinner is hidden even when no playlist came back.
            boolean playlistEquals =
                                            audioService != null &&
                                                  (audioService.getPlaylist() == null ||
                                                       audioService.getPlaylist().isSameAs(playlist));
             Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast39351_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist =  loadedPlaylist;
                       playlist.repeatMode = repeatMode;
                        playlist.playbackOrder = playbackOrder;
               syncPlaylistWithService
                                            (playlist);
                        updateAdapter();

                        if(playlistEquals) {
                         audioService.setPlaylist(playlist);
                         audioService.playerType = 2;
                        }
                 supportInvalidateOptionsMenu();
                }
            hideRefreshProgress();
            } else if("com.MelroLio.LesBrownMotivationalApp.Podcast39351.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) ;
            else if("com.MelroLio.LesBrownMotivationalApp.Podcast39351.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for a name the enum does not have. Only an expansion
                // error hides the spinner; save and load errors leave the screen as it is.
                String status = intent.getStringExtra("com.MelroLio.LesBrownMotivationalApp.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus
                                                       playlistStatus =
                                                      PlaylistStatus
                                                                          .valueOf
                                                                            (status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                            break;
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

    }

    /**
     * Registered in onStart with the five manager actions and removed in onStop.
     * localBroadcastManager is fetched in onCreate, before onStart registers anything.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

   /**
    * Moves the service's position into a newly loaded playlist before handing the playlist over.
    * If the service's playlist neither matches nor is the same playlist, the method returns and
    * leaves the service alone. Otherwise it keeps the service's index when that index points at
    * the service's current item, and else looks that item up in the new list, first by item and
    * then by uri. For example, with a service index of -1 and its current item at position 4 of
    * the new list, index 4 becomes current. The player state is copied and the service gets the
    * new playlist.
    */
   private void syncPlaylistWithService(Playlist currentPlaylist) {
      if(audioService != null) {
         if(currentPlaylist != null) {
         Playlist activePlaylist =   audioService.getPlaylist();
            if(activePlaylist != null) {
               Playlist.ensureLoaded();
               if(!activePlaylist.matches(playlist)) {
                  if(!activePlaylist.isSameAs(currentPlaylist)) return;
                  int index = activePlaylist.getCurrentIndex();
                  if(index == -1 || !AudioItem
                                                              .areSameTrack
                                                                     (activePlaylist.getItem
                                                                                            (index),
                                                                             audioService.getCurrentItem())) {
                     AudioItem item = audioService.getCurrentItem();
                     if(item != null) {
                        index = currentPlaylist.indexOf(item);
                        if(index == -1) index = currentPlaylist.indexOfUri(item.uri);
                     } else index = -1;
                  }
                  if(currentPlaylist.isValidIndex(index))   currentPlaylist.setCurrentIndex(index);
               }
               currentPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 2;
            }
      }
   }

   /**
    * Inflates audio_main, the layout holding the recycler, seekbar, time_current, track_title and
    * contentAdLayout views that this class looks up.
    */
   @Override protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
       setToolbarTitle(R.string.Podcast39351_activity_title);
       // The list uses a vertical LinearLayoutManager. setHasFixedSize tells RecyclerView that
       // adapter changes do not change its own size, which spares a full layout pass on each
       // update.
       recyclerView = (RecyclerView)findViewById(R.id.recycler);
       recyclerView.setHasFixedSize(true);
       layoutManager = new LinearLayoutManager(this);
       recyclerView.setLayoutManager(layoutManager);
       // Resolved only once; a value set earlier is kept.
       if (themeColor == -1) {
          themeColor = AppTitleResolver.resolveThemeColor(this);
      }
        boolean trackInfoPending;
        // Restores the track info dialog state, the title line, the spinner request and the
        // refresh flags. A pending lookup counts as a track info dialog in progress even when the
        // dialog itself was not showing.
        if(savedInstanceState != null) {
           trackInfoPending = savedInstanceState.getBoolean
                                                                     (EXTRA_SHOWING_TRACK_INFO);
           showingTrackInfo = trackInfoPending;
           lastBadUri = savedInstanceState.getString
                                                               (EXTRA_LAST_BAD_URI);
           gettingTrackInfoItem =       (AudioItem)savedInstanceState.getParcelable
                                                                                               (EXTRA_GETTING_TRACK_INFO);
            if(gettingTrackInfoItem != null) trackInfoPending =
                                                                          true;
           trackInfoTitle = savedInstanceState.getString
                                                              (EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString
                                                               (EXTRA_TRACK_INFO_ALBUM);
           trackInfoArtist = savedInstanceState.getString
                                                                (EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString
                                                              (EXTRA_TRACK_INFO_YEAR);
           trackInfoShoutcast = savedInstanceState.getString
                                                                   (EXTRA_SHOUTCAST);
           trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
           trackInfoScrollY = savedInstanceState.getInt
                                                                 (EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString
                                                              (EXTRA_STATUS_TEXT);
         if(statusText != null) setTrackTitle
                                                             (statusText);
            refreshSpinning = savedInstanceState.getBoolean(EXTRA_REFRESH_PROGRESS_SHOWING);
          needRefreshAction = savedInstanceState.getBoolean
                                                                     (EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable =  savedInstanceState.getBoolean
                                                                         (EXTRA_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if(intent != null) {
            // An intent carrying AutoPlayTrack requests that track once both the playlist and the
            // audio service are ready; without the extra, the default -1 means no request.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification",
                                                        false);
        }
         autoPlayFirstTrack = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and gets
        // the refresh action. A fixed playlist is built here from the four resource arrays and
        // shown at once. When the manager is still busy, as after a rotation during a refresh, no
        // new request is sent and its broadcast delivers the result. In that case the flags are
        // recomputed only on a fresh start, and the spinner is shown during an expansion.
        if(!Podcast39351_PlaylistManager.isLoadingOrExpanding
                                                 (this)) {
            playlistExpandable =  Playlist.isExpandable
                                                       (this,
                                                                R.array.Podcast39351_track_types,
                                                                           R.array.Podcast39351_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day, or 0 when a track info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS :
                                                                                                      0L);
            }
            else {
              Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same key string as expandPlaylist uses.
                builder.key =
                                      "Podcast39351/podcast_playlist_1047572_456237_39351";
                builder = builder.withTracks(this,
                                                               R.array.Podcast39351_track_files, R.array.Podcast39351_track_titles,
                                                                        R.array.Podcast39351_track_descriptions,
                                                                                                                                  R.array
                                                                                                                                         .Podcast39351_track_types);
               builder.source = Playlist.PlaylistSource.MANUAL;
               builder.playbackOrder = getPlaybackOrder();
               builder.repeatMode = Playlist.RepeatMode.OFF;
               builder.episodeClassName = "com.MelroLio.LesBrownMotivationalApp.Podcast39351_Episode";
              playlist = builder.build
                                                         ();
               updateAdapter();
            }
        } else {
            if(savedInstanceState == null) {
              needRefreshAction = playlistExpandable =  Playlist.isExpandable
                                                                         (this,
                                                                                  R.array.Podcast39351_track_types,
                                                                                             R.array.Podcast39351_track_files);
            }
            if (Podcast39351_PlaylistManager.isExpanding(this)) {
               showRefreshProgress();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout =
                (LinearLayout)findViewById(R.id
                                                                                                               .contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdType.CONTENT);
        // The rotation is stored at creation; a null display leaves it at -1.
        WindowManager  windowManager =  (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) displayRotation =      display.getRotation();
      }

   /**
    * Play hands this playlist to the service and plays the current index, or 0 without a playlist.
    * Previous and next go through the service only when it plays this playlist. Otherwise they
    * just move the playlist's own index and redraw, without starting playback.
    */
   @Override
   public void onClick(View view) {
      if(view == null) return;
      int id = view.getId();
      if(id == R.id.play) {
         if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            Intent intent = new Intent(audioService.getPlayAction(),
                                                                null, this,
                                                                audioService.getClass());
            intent.putExtra       ("com.MelroLio.LesBrownMotivationalApp.extra.TRACK_INDEX", playlist != null ?   playlist.getCurrentIndex() : 0);
                intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.PLAYER_TYPE", 2);
               startService
                                                            (intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
           }
      else if(id == R.id.pause) {
         if(audioService != null)   startService     (new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      else if(id == R.id.stop) {
         if(audioService != null)   startService   (new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      else if(id == R.id.prev) {
         if(isPlaylistPlaying()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
         } else if(playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
         } else {
            Toast.makeText(this,
                                                          R.string.error_no_playlist,
                                                                                                                 Toast.LENGTH_LONG)
                                                         .show();
         }
         }
      else if(id == R.id.next) {
         if(isPlaylistPlaying()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         } else if(playlist != null) {
            playlist.advance(Playlist.TrackAdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
         } else {
            Toast.makeText(this,
                                                          R.string.error_no_playlist,
                                                                                                                 Toast.LENGTH_LONG)
                                                         .show();
         }
      }
      else {
         switch(id) {
            case R.id.indicator_shuffle: {
               // The chosen order and message are not applied anywhere
               Playlist.PlaybackOrder playbackOrder = null;
               String status = null;
               if(getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                 playbackOrder =                                                                                                                                                                                                                                                  Playlist.PlaybackOrder.SHUFFLE;
                  status =                                                                                                                                                                                                                                                getString(R.string.audio_shuffle_is_on);
               }
             else {
                  playbackOrder =                                                                                                                                                                                                                                                  Playlist.PlaybackOrder.SEQUENTIAL;
                  status =
                                                                                                                                                                                                                   getString(R.string.audio_shuffle_is_off);
               }
               break;
            }

            // Each tap moves the playlist's repeat mode on: off, current track, all tracks, off.
            case R.id.indicator_repeat: {
               // A missing playlist counts as OFF, so the first tap turns on single-track repeat.
               Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
               switch(repeatMode) {
                  case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                                getString(R.string.repeating_all_songs));
                     break;

                  case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;

                  case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                getString(R.string.repeating_current_song));
                     break;
               }
               break;
            }
         }
      }
   }

   /**
    * The audio service is only bound. The cache service is also started, so it keeps running after
    * onStop unbinds it, and BIND_IMPORTANT raises its priority while bound. When the cache service
    * is already bound, its cache files are selected again. Each receiver is registered only when
    * its field is null, and onStop unregisters and clears them, so each started period has one
    * registration.
    */
   @Override
   protected void onStart() {
      super.onStart();
      playMode = PodcastPreferences.getDefaultPlayMode(this);
      if(!audioServiceConnected && !audioServiceBinding) {
         audioServiceBinding = true;
         // The bind intent carries the START action and the player type.
         final Intent intent =        new Intent("com.MelroLio.LesBrownMotivationalApp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.PLAYER_TYPE", 2);
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      if(!cacheServiceBound && !cacheServiceBinding) {
         cacheServiceBinding = true;
         Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
          startService(intent);
       bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      }
      else if(cacheServiceBound && cacheService != null) {
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.preload("Podcast39351_cache.dat");
      }

      if(cacheServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.DOWNLOADED");
         intentFilter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.STATUS_CHANGE");
         intentFilter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE");
         intentFilter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.DELETED");
         intentFilter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.LOADED");
          intentFilter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.CANCELLED");
        intentFilter.addAction("com.MelroLio.LesBrownMotivationalApp.AudioCache.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
          cacheServiceReceiver = new
                  AudioCacheServiceReceiver();
          if(cacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
      }

      if(audioServiceReceiver == null) {
         IntentFilter intentFilter =  new IntentFilter("com.MelroLio.LesBrownMotivationalApp.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.MelroLio.LesBrownMotivationalApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.MelroLio.LesBrownMotivationalApp.broadcast.POSITION_CHANGED");
          intentFilter.addAction("com.MelroLio.LesBrownMotivationalApp.broadcast.TRACK_CHANGED");
          intentFilter.addAction("com.MelroLio.LesBrownMotivationalApp.broadcast.ERROR");
          intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
          audioServiceReceiver = new
                  AudioServiceReceiver();
          if(audioServiceReceiver != null)
         localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }

      if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.MelroLio.LesBrownMotivationalApp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.MelroLio.LesBrownMotivationalApp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }

      if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.MelroLio.LesBrownMotivationalApp.Podcast39351.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.MelroLio.LesBrownMotivationalApp.Podcast39351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.MelroLio.LesBrownMotivationalApp.Podcast39351.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.MelroLio.LesBrownMotivationalApp.Podcast39351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.MelroLio.LesBrownMotivationalApp.Podcast39351.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
   }

    /**
     * For expandable playlists, returning to this screen refreshes according to the manager's
     * stored status: EXPANDED expands again, SAVED loads the file with a one-day age limit, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
           ActivityHelper.onActivityRestart();
            PlaylistStatus status = Podcast39351_PlaylistManager.getStoredStatus(this);
            if(status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if(status == PlaylistStatus.SAVED)   loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() { super.onResume(); }

    /**
     * The scroll position and playback state are saved on every pause, so updateAdapter can
     * restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
        }

    /**
     * The scroll offset is read only while the dialog is showing and its view exists. Otherwise no
     * offset is saved, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(gettingTrackInfoItem != null) outState.putParcelable(EXTRA_GETTING_TRACK_INFO, gettingTrackInfoItem);
        outState.putString(EXTRA_LAST_BAD_URI, lastBadUri);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_REFRESH_PROGRESS_SHOWING, refreshSpinning);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Teardown mirrors onStart. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the sync, and unbinds the audio service even while a bind is
     * still pending. It asks the cache service to save before unbinding it, unregisters all four
     * receivers and drops the lazily found views. hideRefreshProgress also clears the deferred
     * spinner request.
     */
    @Override
    protected void onStop() {
      super.onStop();
      if(playlistExpandable && !Podcast39351_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
      if(cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
        if(audioServiceConnected || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        if(adapter != null) adapter.setCacheController
                                                                                             (null);
      AudioCacheService.requestSave(this,
                                                        cacheService);
      if(cacheServiceBound || cacheServiceBinding) {
         unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
      }
      if(cacheServiceReceiver != null) {
          localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
         }
      if(audioServiceReceiver != null) {
          localBroadcastManager.unregisterReceiver(audioServiceReceiver)
            ;
          audioServiceReceiver = null;
        }
      if(setRingtoneReceiver != null) {
          localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
         }
      if(playlistManagerReceiver != null) {
          localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
         }
      trackTitleView = null;
        progressBar = null;
       hideRefreshProgress();
        }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * NAVIGATION
     */

  @Override
  public void onBackPressed() {
        super.onBackPressed
                            ();
   }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * A delayed ad load repeats the content ad request made in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
    }

    /**
     * While sharing is visible, the share item is pinned to the toolbar with its icon; otherwise
     * it is removed. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested before the menu existed is shown now. Without the item, the reference is dropped
     * so later spinner calls only set the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
      if(shareMenuVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        }
      else menu.removeItem(R.id.share);
      if(needRefreshAction)   {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if(refreshSpinning) showRefreshProgress();
            }
      else {
         refreshMenuItem = null;
            menu.removeItem(R.id.refresh);}
      result = super.onCreateOptionsMenu(inflater, menu, true);
      return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The jump-to-current-track item shows only when the service plays this playlist and the
        // playlist has a current index. The supportInvalidateOptionsMenu calls made after
        // connecting and loading recompute it.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if(item != null) {
            item.setVisible(playlist != null && audioService != null &&
                                    playlist.isSameAs                   (audioService.getPlaylist()) &&
                                    playlist.getCurrentIndex()
                                                    != -1);
        }
      return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled item sets consumed, and the method then returns true; anything not consumed
     * goes to the base class, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultDone = false;
        boolean consumed = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track: {
                if(playlist == null || audioService == null) {
                    Toast.makeText(  Podcast39351.this,
                                                                                                                        R.string.no_current_track,
                                                                                                                                                                                                               Toast.LENGTH_LONG)
                                                                                                                               .show();
                    consumed = true;
                }
                else {
                    // When the service is not playing this playlist or there is no current index,
                    // there is nothing to jump to, and a toast says so.
                    boolean playlistEquals =   playlist.isSameAs(audioService.getPlaylist());
                   int currentIndex =  playlist.getCurrentIndex();
                    if(!playlistEquals || currentIndex == -1) {
                        Toast.makeText(   Podcast39351.this,
                                                                                                                   R.string.no_current_track,
                                                                                                                                                                                                           Toast.LENGTH_LONG).show();
                        consumed = true;

                    } else {
                        // CLEAR_TOP reuses an episode screen already in the back stack. The
                        // playlist is passed through the manager's static current playlist rather
                        // than the intent.
                        Intent launchIntent     =  new Intent(this, Podcast39351_Episode.class);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        launchIntent.putExtra      ("TRACK_INDEX", currentIndex);
                        Podcast39351_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(launchIntent);
                      consumed =  true;
                    }
                }
            }
            break;

           case R.id.share: {
              String shareMessage = "";
            // The share text first tries the service's current title, unless it equals the
            // no_track text, followed by the item's uri. Next comes the label of this playlist's
            // current item. When both give nothing, the app title is wrapped in listening_to.
            if (audioService != null && audioService.hasCurrentTrack()) {
               String titleText = audioService.getCurrentTitle();
               if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                  shareMessage = getString(R.string.listening_to, titleText);
                }
               AudioItem currentItem =  audioService.getCurrentItem();
               if(currentItem != null) {
                  if(shareMessage.length() > 0)
                  shareMessage += " ";
                  shareMessage += currentItem.uri;
               }
            } else if(playlist != null &&              playlist.getCurrentIndex() != -1) {
                    shareMessage = buildTrackLabel(playlist.getCurrentItem());
               }
            if(shareMessage.length() == 0)
               shareMessage = getString(R.string.listening_to, AppTitleResolver.resolveTitle(this, themeColor));

            Intent sendIntent =
                        new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent
               .putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(sendIntent);
            consumed =  true;
            }
            break;

         case R.id.refresh: {
                   // The scroll position is saved before expansion replaces the playlist, so
                   // updateAdapter scrolls back to it when the expanded list arrives.
                   savePlaybackState();
                       expandPlaylist();
                             getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                consumed = true;
                        }
                   break;

         case R.id.repeat_mode_all: {
            if(playlist != null) {
               // These menu items set the repeat mode without a toast by passing null, and only
               // while a playlist exists; without one, the item falls through to the base class.
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                     consumed =     true;
            }
         }

            break;

                   case R.id.repeat_mode_off: {
                    if(playlist != null) {
                     setRepeatMode(Playlist.RepeatMode.OFF, null);
                                   consumed =                                      true;
                    }
                }
                   break;

                case R.id.repeat_mode_single: {
                     if (playlist != null) {
                       setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                                consumed =                                 true;
                        }
                   }
                                  break;

                   case R.id.shuffle_mode_on: {
                           // Not consumed here; the superclass handles the item
                           Playlist.PlaybackOrder playbackOrder =                                                              Playlist.PlaybackOrder.SHUFFLE;
            }
            break;

                   case R.id.shuffle_mode_off: {
                       Playlist.PlaybackOrder playbackOrder =                                                              Playlist.PlaybackOrder.SEQUENTIAL;
            }
            break;

         case R.id.preferences: {
                   // Opens the podcast preferences screen, whose default play mode onStart reads
                   // back.
                   Intent launchIntent    =  new Intent(this, PodcastPreferences.class);
                 startActivity     (launchIntent);
                consumed =   true;
            }
         break;

         case R.id.stop:
            // Stop is consumed even when no service is bound.
            if(audioService != null)  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            consumed =
                          true;
            break;
        }
        if(!consumed) {
            if(super.onOptionsItemSelected(item))
            resultDone = true;
        } else
        resultDone = true;
        return resultDone;
    }

    @Override
    public void onEpisodeSelected(int position) {
      // Negative positions, such as the -1 RecyclerView uses for no position, are ignored. The
      // episode screen opens after an interstitial step, with the playlist passed through the
      // manager.
      if(position < 0) return ;
      Intent launchIntent = new Intent(this, Podcast39351_Episode.class);
      launchIntent.addFlags
                                     (Intent.FLAG_ACTIVITY_CLEAR_TOP);
      launchIntent.putExtra("TRACK_INDEX", position);
      Podcast39351_PlaylistManager.setCurrentPlaylist(playlist);
      InterstitialAction action     = new InterstitialAction(this, launchIntent);
      ActivityHelper.startWithInterstitial(this, action);
   }

    @Override
    public void onEpisodeMenuCreate(ContextMenu menu, int position) {
      // Builds the menu only for a valid row; each entry uses its action as the group id and the
      // row position as the item id. Cacheable remote items not yet cached get download, cancel
      // and stream entries by cache status, plus controls from the live player state. Local,
      // non-cacheable or cached items get play, pause, stop, rewind and delete from the playlist's
      // stored state. Share and track info always come last; without a bound cache service, only
      // they and the title are added.
      if(playlist != null) {
         if(playlist.isValidIndex(position)) {
         AudioItem currentItem =   playlist.getItem(position);
         if(currentItem != null) {
            menu.setHeaderTitle(currentItem.title);
         }
            else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(cacheService != null) {
               if(currentItem != null &&
                     currentItem.isCacheable() &&
                     !currentItem.isLocalFile() &&  !cacheService.isCached(currentItem.uri)) {
                  if(downloadEnabled) {
                     String url = currentItem.uri;
                     CacheItem.CacheItemStatus downloadStatus;
                     // Downloading is offered unless the item is queued, downloading, downloaded
                     // or playing; "download and play" is also left out while the item streams.
                     boolean canDownload = cacheService != null &&
                                                         (downloadStatus = cacheService.getStatus(url)) !=
                                                             CacheItem.CacheItemStatus.QUEUED &&
                                                            downloadStatus !=
                                                                      CacheItem.CacheItemStatus.DOWNLOADING &&
                                                                downloadStatus !=
                                                                             CacheItem.CacheItemStatus.DOWNLOADED &&
                                                                    downloadStatus !=
                                                                                  CacheItem.CacheItemStatus.PLAYING;
                     if(canDownload) {
                        if(cacheService.getStatus(currentItem.uri) != CacheItem.CacheItemStatus.STREAMING)
                        menu.add                       (PLAY,                                                                                                                                                                                                            position,
                                                                      0,
                                                                         R.string.audio_context_menu_download_and_play);
                        menu.add(DOWNLOAD,                                                                                                                                                                                                               position,
                                                                      0,                                                                                                                                                                                                               R.string.audio_context_menu_download);
                     }
                  }
                  String url = currentItem.uri;
                  // Cancel appears only during an active download.
                  if(cacheService != null && cacheService.getStatus(url) ==
                                                                 CacheItem.CacheItemStatus.DOWNLOADING)
                                                      menu.add(CANCEL_DOWNLOAD,                                                                                                                                                                                                            position, 0,
                                                                              R.string
                                                                               .audio_context_menu_cancel_download);
            url = currentItem.uri;
            CacheItem.CacheItemStatus streamStatus;
            // Streaming is offered unless the item is already streaming, downloading, downloaded
            // or playing.
            boolean canstream = cacheService != null && (streamStatus = cacheService.getStatus(url)) != CacheItem.CacheItemStatus.STREAMING
               && streamStatus != CacheItem.CacheItemStatus.DOWNLOADING && streamStatus != CacheItem.CacheItemStatus.DOWNLOADED
               && streamStatus != CacheItem.CacheItemStatus.PLAYING;
            if(canstream) {
               menu.add(    STREAM,                                                                                                                                                                                                               position,
                                                                      0,
                                                                         R.string.audio_context_menu_stream);
                     }
                  // For these items, pause and stop follow the service's live state. Rewind
                  // appears for the current track once its position passes 0, or for any other
                  // track with saved progress above 0.
                  final boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
                  if(isCurrentTrack && audioService.isPlaying()) {
                     menu.add(PAUSE, position, 0, R.string.audio_context_menu_pause);
                  }
                  if(isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                     menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
                     if(audioService != null && audioService.getPosition() > 0) {
                        menu.add(REWIND, position, 0, R.string.audio_context_menu_rewind);
                     }
                  } else if(cacheService.getProgress(currentItem.uri) > 0) {
                     menu.add(REWIND, position, 0, R.string.audio_context_menu_rewind);
                  }
               }
               else {
                  // Here the choices come from playlist.playerState, the state that
                  // syncPlaylistWithService copied, not from the live service. Play is offered
                  // unless this row is the current track and playing, pause while playing or
                  // preparing, and stop unless stopped.
                  final boolean isPlaylistPlaying = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                  final boolean isCurrentTrack = isPlaylistPlaying && playlist.isCurrentTrack(position);
                  final AudioService.PlayerState currentState = playlist.playerState;
                  if(!isCurrentTrack || currentState != AudioService.PlayerState.Playing)
                     menu.add                    (PLAY_NO_STREAM,                                                                                                                                                                                                               position,
                                                                   0,
                                                                      R.string.audio_context_menu_play);
                  if(isCurrentTrack) {
                     if(currentState == AudioService.PlayerState.Playing ||
                                               currentState == AudioService.PlayerState.Preparing) {
                        menu.add(PAUSE,                                                                                                                                                                                                               position,
                                                                      0,
                                                                         R.string.audio_context_menu_pause);
                     }
                     if(currentState != AudioService.PlayerState.Stopped) {
                        menu.add(STOP,                                                                                                                                                                                                               position,
                                                                      0,
                                                                         R.string.audio_context_menu_stop);
                     }
                     if(audioService != null && audioService.getPosition() >                                                                                                                                                                                                        0) {
                        menu.add(REWIND,                                                                                                                                                                                                               position,
                                                                      0,
                                                                         R.string.audio_context_menu_rewind);
                        }
                  } else if(cacheService.getProgress(currentItem.uri) > 0) {
                           menu.add(REWIND,                                                                                                                                                                                                            position,
                                                                         0,
                                                                            R.string.audio_context_menu_rewind);
                     }
                  if(currentItem != null) {
                     // Delete appears only for items whose file the cache service holds.
                     if(cacheService.isCached(currentItem.uri)) menu.add(DELETE,                                                                                                                                                                                                            position,
                                                                                   0,
                                                                                      R.string.audio_context_menu_delete);
                     }
               }
               }
            if(shareEnabled)       menu.add(SHARE,                                                                                                                                                                                                        position,
                                                                      0,
                                                                         R.string.audio_context_menu_share);
            menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

         }
         }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id the action; id -1 is left to the base
        // class. Track info items go to the info dialog and the rest through the switch, and each
        // handled action returns true.
        final int id = item.getItemId();
        if(id == -1) return super.onContextItemSelected(item);
            int groupId = item.getGroupId();
         if(groupId != TRACK_INFO) {
              switch(groupId) {
               // Each ringtone group proceeds only while its pending flag is set. With
               // write-settings access it goes on to trySetRingtone; otherwise the system settings
               // screen is requested first, and onActivityResult resumes.
               case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                   if(ringtonePermissionPending) {
                     boolean canwrite =   canWriteSettings();
                     if(canwrite) trySetRingtone(  PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
                             else  requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                                                                  id);
                 }
                 break;

       case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                 if(notificationPermissionPending) {
                            boolean canwrite = canWriteSettings();
                      if(canwrite) trySetRingtone(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                                                                  id);
                             else
                          requestWriteSettingsPermission
                                                       (PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                                                   id);
                    }
                 break;

             case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                  if                           (alarmPermissionPending) {
                      boolean canwrite = canWriteSettings();
                   if(canwrite)
                       trySetRingtone
                                                  (PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, id);
                   else {requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, id);}
               }
                         break;

             // The shared text is the row's label from buildTrackLabel; a missing playlist or item
             // shows an error toast instead.
             case SHARE:
                  if(shareEnabled) {
                     Intent sendIntent = null;
                     if(playlist != null) {
                        AudioItem currentItem = playlist.getItem(id);
                        if(currentItem != null) {
                           String label = buildTrackLabel(currentItem);
                           String shareMessage = label.length() == 0 ?
                                 getString(R.string.listening_to,
                                       AppTitleResolver.resolveTitle(this, themeColor)) : label;
                           sendIntent = new Intent(Intent.ACTION_SEND);
                           sendIntent.setType("text/plain");
                           sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                           Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                 Toast.LENGTH_LONG).show();
                        }
                     } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                              Toast.LENGTH_LONG).show();
                     }
                     if(sendIntent != null) startActivity(sendIntent);
                  }
                  break;

             // Download and play: a play PendingIntent for this row is built with a fresh request
             // code and passed along with the download. It goes through the bound cache service
             // or, when that is unbound, a DOWNLOAD intent with the AUTOPLAY flag. Live streams
             // and items that cannot be cached are skipped.
             case PLAY:
                  if(playlist != null) {
                     AudioItem currentItem = playlist.getItem(id);
                     if(currentItem != null && currentItem.isCacheable() &&
                           !currentItem.streamInfo.isLive()) {
                        int requestCode = UniqueIdGenerator.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, id, currentItem.title, requestCode);
                        if(playIntent == null) {
                           Toast.makeText(this,
                                 R.string.error_unable_to_start_audio_service,
                                 Toast.LENGTH_LONG).show();
                           return true;
                        }
                        if(cacheService != null) cacheService.startDownload(currentItem.uri, false, true, playIntent);
                        else {
                           Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.AudioCache.action.DOWNLOAD", null,
                                 getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI", currentItem.uri);
                           intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUTOPLAY", true);
                           intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUTOPLAY_INTENT", playIntent);
                           startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                     }
                  }
                  break;

             // Both play without downloading, and playTrack resumes from the saved progress.
             case PLAY_NO_STREAM:
             case STREAM:
                   playTrack(id);
                   getAnalyticsEventName();
                   getActivityTitleForAnalytics();
                   break;

               // Pause and stop reach the service only when this row is the service's current
               // track in this playlist. The service is also marked active with this screen's
               // player type.
               case PAUSE: {
                     boolean isCurrentTrack =  audioService != null && playlist != null &&
                                               playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentTrack(id);
                  if(isCurrentTrack) {
                     audioService.playerType = 2;
                     audioService.setActive(true);
                     Intent intent =  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
                  break;
               }

            case STOP: {
              boolean isCurrentTrack = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(id);
                  if(isCurrentTrack) {
                   audioService.playerType = 2;
                   audioService.setActive(true);
                     Intent intent =     new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                 }
            }
                   break;

                   // For the current track, the player seeks to the start and the saved progress
                   // is reset. For any other track, only the saved progress is reset, so
                   // playTrack's SEEK_TO later starts it at 0. The list is redrawn when anything
                   // changed.
                   case REWIND:
                   if                    (audioService != null && playlist != null) {
                          boolean isCurrentTrack =                                                                                                                                                                                                                               playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(id);
                   boolean updated = false;
                if(isCurrentTrack) {
                   audioService.playerType = 2;
                     audioService.setActive(true);
                  audioService.seekTo(0);
                               if(cacheService != null) {
                       cacheService.setProgress(playlist.getItemUri(id), 0);
                       }
                     updated = true;
                   } else if(cacheService != null) {
                  cacheService.setProgress(playlist.getItemUri(id), 0);
                      updated = true;
                    }
                   if(updated) {
                        RecyclerView.Adapter adapter =
                                 recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                    }
               }
                break;

               // Downloads without auto-play; while the cache service is unbound, the request goes
               // through a DOWNLOAD intent instead.
               case DOWNLOAD:
             if(playlist != null) {
                       AudioItem currentItem =  playlist.getItem(id);
                    if(currentItem != null && currentItem.isCacheable() &&
                           !currentItem.streamInfo.isLive()) {
                          if(cacheService != null) cacheService.downloadFile(currentItem.uri, false);
                    else {
                                Intent intent = new Intent("com.MelroLio.LesBrownMotivationalApp.AudioCache.action.DOWNLOAD", null,
                                   getApplicationContext(), AudioCacheService.class);
                             intent.putExtra     ("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI",            currentItem.uri);
                       intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.AUTOPLAY", false);
                       startService(intent);
                    }
                 }
             }
                   break;

              case CANCEL_DOWNLOAD:
                      // Cancelling needs the bound cache service; without it, the item does
                      // nothing.
                      if(playlist != null && cacheService != null) {
                      AudioItem currentItem =  playlist.getItem(id);
                  if(currentItem != null) cacheService.cancelDownload(currentItem.uri);
                  }
                    break;

           case DELETE:
                    // Deletion goes to the bound cache service or, when it is unbound, through a
                    // DELETE intent.
                    if(playlist != null) {
                       AudioItem currentItem       =                                                                                                                                                                                                                                          playlist
                                                                                                             .getItem(id);
                       if(currentItem != null) {
                          if(cacheService != null) cacheService.deleteCachedFile(currentItem.uri);
                 else {
                         Intent intent     =                  new Intent("com.MelroLio.LesBrownMotivationalApp.AudioCache.action.DELETE",
                                                                      null, getApplicationContext(),
                                                                               AudioCacheService.class);
                             intent.putExtra("com.MelroLio.LesBrownMotivationalApp.extra.FROM_URI",
                                                                      currentItem.uri);
                             startService(intent);
                    }
               }
                }
                break;

          default:
            // Unknown groups go to the base class, which decides the return value.
            return super.onContextItemSelected(item);
         }
      } else if(playlist != null) {
            // The lookup itself starts in onPrepareDialog, which showDialog calls before the
            // dialog appears.
            AudioItem currentItem = playlist.getItem(id);
         if(currentItem != null) {
               currentItem.streamInfo.isLive();
               gettingTrackInfoItem =  currentItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
        }
        }
        return true;
    }

   /**
    * showDialog creates each dialog once through this method and reuses it, and onPrepareDialog
    * refills it every time. The track info view is kept in a field for onPrepareDialog and
    * onSaveInstanceState. Both OK and cancel clear showingTrackInfo, so recreation does not reopen
    * the dialog.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
        switch(id) {

            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                                               .inflate(R.layout.audio_track_info, null
                                                                     );
                Dialog dialog =
                                    new AlertDialog.Builder(  Podcast39351.this)
                                               .setTitle(R.string.track_info_dialog_title)
                                               .setView(trackInfoView)
                                               .setPositiveButton(android.R.string.ok,
                                                                              new DialogInterface.OnClickListener() {
                                                                                 @Override
                                                                                 public void
                                                                                             onClick
                                                                                                   (DialogInterface
                                                                                                             dialog,
                                                                                                                  int which)


                                                {
                                                   showingTrackInfo = false;
                                                }
                                                                              })
                                               .setOnCancelListener(new DialogInterface
                                                                                 .OnCancelListener() {
                                                                           @Override
                                                                           public void onCancel(DialogInterface
                                                                                                            dialog) {
                                                                              showingTrackInfo = false;
                                                                              }
                                                                        }).create();
                return dialog;
            }

            // Cancelling the progress dialog cancels the running task, drops the pending item and
            // discards the dialog with removeDialog, so the next request builds a new one. With no
            // task running, the cancel changes nothing.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTaskRunning != null) {
                            trackInfoTaskRunning.cancel(true);
                            trackInfoTaskRunning = null;
                            gettingTrackInfoItem =
                                                     null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pdialog;
            }

            default: return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the info dialog each time it shows: the title, or the no-title text, then the artist,
     * album, year, stream metadata and description sections. Each section's heading, divider and
     * text are shown only when its text is non-empty, and hidden otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {

            case DIALOG_TRACK_INFO:
                if(showingTrackInfo &&
                                 trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null) textView.setText(trackInfoTitle != null && trackInfoTitle.length()                                  > 0 ?
                                                                             trackInfoTitle :
                                                                             getString(R.string.track_has_no_title));
                    View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View infoLine   = trackInfoView.findViewById(R.id.artist_line);
                    TextView textInfo  = (TextView)trackInfoView  .findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(infoHeading != null) infoHeading.setVisibility(View.VISIBLE);
                        if(infoLine != null)  infoLine.setVisibility(View.VISIBLE);
                        if(textInfo != null) {
                            textInfo.setText(trackInfoArtist);
                          textInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(infoHeading != null) infoHeading.setVisibility(View.GONE);
                       if(infoLine != null) infoLine.setVisibility(View.GONE);
                        if(textInfo != null) textInfo.setVisibility(View.GONE);
                    }
                    infoHeading = trackInfoView.findViewById(R.id.album_heading);
                   infoLine = trackInfoView.findViewById(R.id.album_line);
                    textInfo = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(infoHeading != null) infoHeading.setVisibility(View.VISIBLE);
                        if(infoLine != null) infoLine.setVisibility(View.VISIBLE);
                       if(textInfo != null) {
                            textInfo.setText(trackInfoAlbum);
                        textInfo.setVisibility(View.VISIBLE);
                           }
                    } else {
                      if(infoHeading != null) infoHeading.setVisibility(View.GONE);
                       if(infoLine != null) infoLine.setVisibility(View.GONE);
                     if(textInfo != null) textInfo.setVisibility(View.GONE);
                               }
                 infoHeading = trackInfoView.findViewById(R.id.year_heading);
                 infoLine   = trackInfoView.findViewById(R.id.year_line);
                 textInfo  = (TextView)trackInfoView.findViewById(R.id.year_text);
                 if(trackInfoYear != null && trackInfoYear.length() > 0) {
                     if(infoHeading != null)  infoHeading.setVisibility(View.VISIBLE);
                      if(infoLine != null)
                     infoLine.setVisibility(View.VISIBLE);
                                    if		(textInfo != null) {
                       textInfo.setText(trackInfoYear);
                          textInfo.setVisibility(View.VISIBLE);
                    }
               } else {
                       if(infoHeading != null) infoHeading.setVisibility(View.GONE);
                         if(infoLine != null) infoLine.setVisibility(View.GONE);
                          if(textInfo != null) textInfo.setVisibility(View.GONE);
                   }
                    infoHeading =                                                                                                                                                                                                                                                         trackInfoView
                                                                                                             .findViewById(R.id.shoutcast_heading);
                   infoLine =                                                                                                                                                                                                                                                                         trackInfoView
                                                                                                                      .findViewById(R.id.shoutcast_line);
                   textInfo =                                                                                                                                                                                                                                                                                 (TextView)trackInfoView
                                                                                                                                     .findViewById(R.id.shoutcast_text);
                   if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                       if(infoHeading != null) infoHeading.setVisibility(View.VISIBLE);
                       if(infoLine != null) infoLine.setVisibility(View.VISIBLE);
                              if								   (textInfo != null) {
                         textInfo.setText(trackInfoShoutcast);
                         textInfo.setVisibility(View.VISIBLE);
                           }
                     } else {
                       if(infoHeading != null) infoHeading.setVisibility(View.GONE);
                      if(infoLine != null) infoLine.setVisibility(View.GONE);
                    if(textInfo != null) textInfo.setVisibility(View.GONE);
                    }
                    infoHeading = trackInfoView.findViewById(R.id.description_heading);
                   infoLine = trackInfoView.findViewById(R.id.description_line);
                    textInfo = (TextView)trackInfoView.findViewById(R.id.description_text);
                  if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                       if(infoHeading != null)   infoHeading.setVisibility(View.VISIBLE);
                       if(infoLine != null)     infoLine.setVisibility(View.VISIBLE);
                     if(textInfo != null) {
                           textInfo.setText(trackInfoDescription);
                                   textInfo.setVisibility(View.VISIBLE);
                                       final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                         if(scrollView != null) {
                            // The scroll is posted so it runs after the new description is laid
                            // out; scrolling before that would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                               @Override
                                               public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                                         });
                           }
                        }
                    } else {
                  if(infoHeading != null) infoHeading.setVisibility(View.GONE);
                     if(infoLine != null) infoLine.setVisibility(View.GONE);
                      if(textInfo != null) textInfo.setVisibility(View.GONE);
                  }
                        }
            break;

         // Starts the lookup for the pending item. Live streams use StreamInfoTask, unless the uri
         // is the last bad one, which shows empty info at once. Assets use AssetTrackInfoTask on a
         // file descriptor from the app's assets, and anything else uses UrlTrackInfoTask. Each
         // task ends in showTrackInfo. With no pending item, the dialog is removed.
         case DIALOG_GETTING_TRACK_INFO:
               final AudioItem audioItem = gettingTrackInfoItem;
            if(audioItem != null) {
               if(audioItem.streamInfo.isLive()) {
                  if(isNotLastBadUri(audioItem.uri)) {
                     gettingTrackInfoItem = audioItem;
                        OnDownloadFinishedListener onFinishedListener =
                                                   new OnDownloadFinishedListener() {
                                                      @Override
                                                      public void onDownloadFinished(DownloadResult dld) {
                                                         showTrackInfo(audioItem, dld);
                                                         }
                                                   };
                        StreamInfoTask task =
                                                           new StreamInfoTask
                                                               (onFinishedListener);
                        trackInfoTaskRunning = task;
                        task.execute   (new String[]{audioItem.uri});
                     } else {
                             showTrackInfo(audioItem,   DownloadResult.empty());
                         }
                 } else {
                       gettingTrackInfoItem = audioItem;
                  OnDownloadFinishedListener onFinishedListener =
                                             new OnDownloadFinishedListener() {
                                                @Override
                                                public void onDownloadFinished(DownloadResult dld) {
                                                 showTrackInfo(audioItem,
                                                                                    dld);
                                            }
                                          };
                    if(audioItem.isAsset()) {
                        AssetTrackInfoTask task =
                                                 new AssetTrackInfoTask(onFinishedListener);
                     trackInfoTaskRunning = task;
                      try {
                         String fileName = audioItem.uri;
                         String folder =  playlist.folder;
                      // The playlist folder prefixes the asset name, so folder "audio" and uri
                      // "ep1.mp3" open "audio/ep1.mp3"; a null or empty folder leaves the name
                      // unchanged.
                      if(folder != null && !"".equals(folder))
                                fileName = folder + '/' +
                                                                                              fileName;
                         AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                   } catch(IOException e) {
                         e.printStackTrace();
                                trackInfoTaskRunning = null;
                           gettingTrackInfoItem = null;
               if(handler != null) handler.post(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                      applyTrackInfo(audioItem,   DownloadResult.empty());
                                                   showTrackInfo(audioItem,   DownloadResult.empty());
                                                      }
                                             });
                        }
                   } else {
                         UrlTrackInfoTask task =         new UrlTrackInfoTask(onFinishedListener);
               trackInfoTaskRunning = task;
                  task.execute(new String[]{audioItem.uri});
                  }
               }
            }
            else {
               // Posted so the dialog is removed after this prepare call has finished.
               if(handler != null) handler.post(new Runnable() {
                                              @Override
                                              public void run() { removeDialog(DIALOG_GETTING_TRACK_INFO); }
                                         });
            }
          }
    }

   /**
    * Cancels a running lookup and drops the pending item and the service reference before the base
    * class tears down.
    */
   @Override
   protected void onDestroy() {
         if                      (trackInfoTaskRunning != null) {
           trackInfoTaskRunning.cancel(true);
               trackInfoTaskRunning = null;
         }
      gettingTrackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

}
