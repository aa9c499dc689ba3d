package com.mivorio.dev241078.app226377;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import unnamed.AdBannerHelper;
import unnamed.AssetTrackInfoTask;
import unnamed.BlinkTimer;
import unnamed.CacheCallback;
import unnamed.ConnectivityHelper;
import android.support.v4.content.ContextCompat;
import unnamed.Downloader;
import unnamed.IdGenerator;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.MenuItemProgress;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ResourceColors;
import unnamed.ServiceBinder;
import unnamed.StreamMode;
import unnamed.ThemeAttributes;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;
import unnamed.TrackStats;

/**
 * Implements PlaylistAdapter's click and context menu callbacks itself, and is passed as both
 * listeners when refreshPlaylistAdapter creates the adapter.
 */
public class Radio234627 extends MivorioActivity
                            implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Name of the SharedPreferences file returned by getPrefs, which holds the shuffle and repeat
    * modes; the scroll index and player state go to the activity's own getPreferences file
    * instead, so the two sets of keys never share a file.
    */
   private static final String SETTINGS_NAME = "com.mivorio.dev241078.app226377.AudioActivity";
   /**
    * LIST_INDEX_KEY, CURRENT_TRACK_KEY and PLAYER_STATE_KEY are written together by
    * savePlaylistPosition into the activity's own preferences, and refreshPlaylistAdapter reads
    * LIST_INDEX_KEY back to scroll the list.
    */
   private static final String LIST_INDEX_KEY = "listIndex";
   private static final String CURRENT_TRACK_KEY = "currentTrack";
   private static final String PLAYER_STATE_KEY = "playerState";
   /**
    * Both modes are stored as the enum constant's name(), and the repeat mode is read back with
    * RepeatMode.valueOf, so the stored string must stay an exact constant name or valueOf throws.
    */
   private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
   private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

   /**
    * File name that the load, save and expand requests all pass to the playlist manager, so they
    * share one saved copy of the list.
    */
   private static final String SAVED_PLAYLIST_FILENAME = "Radio234627_playlist.json";

   /**
    * Ids for the managed dialogs: DIALOG_GET_TRACK_INFO is the progress dialog whose
    * onPrepareDialog starts the fetch, and DIALOG_TRACK_INFO shows the result that showTrackInfo
    * stored in the trackInfo fields.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GET_TRACK_INFO = 3;

   /**
    * Keys for the saved instance state bundle; onSaveInstanceState writes them and onCreate reads
    * them back, so a key renamed in one place must be renamed in the other.
    */
   static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
   static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
   private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
   private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
   private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
   private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
   private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
   private static final String STATUS_TEXT_KEY = "StatusText";

   /**
    * Refresh-related flags saved across recreation so the refresh action and its spinner come back
    * as they were.
    */
   private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
   private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
   private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

   /**
    * Value written to audioService.playerType and to the PLAYER_TYPE extra each time this activity
    * hands its list to the service or starts playback.
    */
   private static final int PLAYER_TYPE_AUDIO = 3;

   /**
    * Group id and list position of a ringtone request that waits on a permission dialog, the
    * write-settings screen or the storage permission result; -1 means nothing is pending, and each
    * completion path resets both to -1.
    */
   private int pendingPermissionCode = -1;
   private int pendingPermissionIndex = -1;

   private static boolean enabled = true;
   /**
    * One checker shared by all instances; isParentReachable delegates to it.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

   /**
    * Toolbar background colour from onToolbarSwatchReady; it changes only when the swatch colour
    * is not -1.
    */
   private int toolbarColor;
   /**
    * Stays -1 until onCreate replaces it with ResourceColors.getDefaultColor; the share paths pass
    * it to ResourceColors.getLabel for their fallback text.
    */
   int themeColorIndex = -1;

   /**
    * Refreshed from PodcastPreferences in every onStart.
    */
   private StreamMode playbackMode = StreamMode.STREAM;

   /**
    * Created lazily once and then reused, so a new message replaces the text of the toast already
    * showing instead of queuing another.
    */
   private Toast toast = null;

   /**
    * ARGB defaults with alpha 0xdf; applyThemeColor overwrites them, and when the theme attribute
    * cannot be resolved the accent keeps its previous value.
    */
   private int accentColor = 0xdfffffff;
   private int tintColor = 0xdfffffff;

   /**
    * Index from the launching intent's AutoPlayTrack extra, or -1 for none; it is read only on a
    * fresh start and consumed by whichever of onServiceConnected or refreshPlaylistAdapter first
    * finds both the playlist and the service present.
    */
   private int autoPlayTrack = -1;
   /**
    * When set, the first row is played at the point where the index would be; onCreate sets it to
    * false.
    */
   private boolean autoPlayPending;


   // Audio Service
   private AudioService audioService;

   /**
    * serviceBindPending keeps onStart from binding again while a bind started by onStart or
    * playTrackAt has not yet connected; onStop clears both flags after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceBindPending = false;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainingInstance;

   // Local Receivers
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Each receiver is created and registered with the local broadcast manager in onStart and
    * unregistered and set to null in onStop, so null means not registered.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;

   // Cache Service
   private AudioCacheService audioCacheService;
   /**
    * Follows cacheConnection's connect and disconnect callbacks.
    */
   private boolean cacheBound;
   /**
    * Cancelled and dropped in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Decided from the playlist resource arrays on a fresh onCreate and restored from the bundle
    * otherwise; it gates the save in onStop and the reload in onRestart.
    */
   private boolean playlistExpandable;

   // UI Controls
    protected RecyclerView trackList;
    /**
     * Used both to read the first fully visible row in savePlaylistPosition and to scroll back to
     * the saved row in refreshPlaylistAdapter.
     */
    protected LinearLayoutManager listLayoutManager;
   /**
    * The views below are looked up lazily; nowPlayingView is set back to null after playTrackAt
    * and in onStop so updatePlaybackUi fetches the service's now-playing text the next time it
    * runs.
    */
   private TextView nowPlayingView;
   /**
    * Last text passed to setNowPlayingText, kept even when the view is missing so it can be saved
    * in the bundle and compared against the loading message.
    */
   private String statusText;
   private TextView timeView;
   /**
    * Looked up only when a Stopped broadcast arrives and cleared in onStop; while it is null the
    * progress updates fall back to the time text alone.
    */
   private SeekBar progressBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
    private ImageButton skipButton;

    /**
     * Set only in onCreateOptionsMenu when the refresh action is wanted; while it is null a
     * spinner request is remembered in progressStartPending and started once the menu exists.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean progressStartPending;

   /**
    * Rotation of the default display, read once in onCreate.
    */
   private int displayRotation = -1;

   // Context Menu groups; the first three are also the permission request codes
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    /**
     * Every context menu entry carries its action in the group id and the list position in the
     * item id, so these group values must stay distinct from one another.
     */
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int STOP_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int PLAY_ITEM_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int SKIP_GROUP_ID = 17;
    private static final int RESET_GROUP_ID = 18;
    private static final int DELETE_GROUP_ID = 19;

    // Ringtone types
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * Values 1, 2 and 4 go to SetRingtoneService as the RINGTONE_TYPE extra; the permission paths
     * map group ids 1, 2 and 3 onto them, so for example ALARM_GROUP_ID 3 becomes
     * RINGTONE_TYPE_ALARM 4.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;


   // Audio Data
   private Playlist playlist;
   // Dialog support
   private CacheCallback dialogHelper;
   /**
    * Content view of the track info dialog, created in onCreateDialog and filled in
    * onPrepareDialog; onSaveInstanceState reads its scroll view's offset.
    */
   private View trackInfoView;
    /**
     * Item whose details are being fetched; it is non-null from the context menu choice until
     * showTrackInfo or a cancel clears it, and it is saved in the bundle so the recreated activity
     * has it again.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask currentTask;


   /**
    * Switches for the ringtone, notification and alarm entries of the item context menu;
    * onContextItemSelected checks them again before acting.
    */
   private boolean ringtoneMenuEnabled = false;
   private boolean notificationMenuEnabled = false;
   private boolean alarmMenuEnabled = false;
   private boolean shareMenuEnabled = true;

   /**
    * Decides in onCreateOptionsMenu between showing the share action and removing it.
    */
   private boolean shareMenuVisible = true;


   /**
    * Contents of the track info dialog, written by showTrackInfo on the UI thread and saved and
    * restored through the bundle so onPrepareDialog can refill the dialog after recreation.
    */
   boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical offset of the dialog's scroll view; reset to 0 for each new result and applied
     * again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * isNewHtml compares item URIs against this value to decide whether a stream fetch runs;
     * volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;

   // Now Playing UI

   private boolean blinkVisible = false;

   // UI thread handler
   private final Handler handler = new Handler();

    @Override
    public final void onItemClick(int position) {
        // do nothing if out of range
        if (position < 0) {
            return;
        }

        // playTrackAt moves the list's index and, with a service present, starts playback of that
        // row.
        playTrackAt(position);
        String eventName = getAnalyticsEventName();
        String eventSubName = getActivityTitleForAnalytics();

    }


    /**
     * Connection for AudioService; besides storing the service it reconciles the two playlists and
     * runs any autoplay request that was waiting for the service.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's serviceRef; the code below still
            // checks audioService for null before each use.
            Radio234627.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio234627.this.serviceBound = true;
            // The UI is refreshed first; updatePlaybackUi does nothing unless the service already
            // holds a list that isSameAs this one.
            Radio234627.this.updatePlaybackUi();
            // A service paused on this list restarts the blinking time display that onStop had
            // stopped.
            if (Radio234627.this.audioService != null && Radio234627.this.isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState playbackState = Radio234627.this.audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (Radio234627.this.blinkHelper != null) {
                        Radio234627.this.blinkHelper.start();
                    }
                }
            }

            // If the service already holds a non-empty list that isSameAs this one, the activity
            // adopts the service's own object so both share one index and state; if the service
            // holds nothing, it is given this list; a different non-empty list in the service is
            // left alone.
            if (Radio234627.this.playlist != null && Radio234627.this.audioService != null) {
                Playlist serviceList = Radio234627.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Radio234627.this.playlist.isSameAs(serviceList)) {
                        Radio234627.this.playlist = serviceList;
                        Radio234627.this.audioService.playerType = PLAYER_TYPE_AUDIO;
                        Radio234627.this.audioService.setAutoPlay(false);
                        // The adapter may not exist yet, in which case refreshPlaylistAdapter
                        // attaches the adopted list when it creates it.
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio234627.this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Radio234627.this.audioService.setPlaylist(Radio234627.this.playlist);
                    Radio234627.this.audioService.playerType = PLAYER_TYPE_AUDIO;
                    Radio234627.this.audioService.setAutoPlay(false);
                }
                // A specific track takes precedence over autoPlayPending; the request is cleared
                // here whether or not playTrackAt could start it, since playTrackAt needs an
                // adapter row at that index.
                if (Radio234627.this.autoPlayTrack >= 0) {
                    Radio234627.this.playTrackAt(Radio234627.this.autoPlayTrack);
                    Radio234627.this.autoPlayTrack = -1;
                    Radio234627.this.autoPlayPending = false;
                } else if (Radio234627.this.autoPlayPending) {
                    Radio234627.this.playTrackAt(0);
                    Radio234627.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays set.
            Radio234627.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; once connected, the service is used by CacheSyncTask and
     * by the download, delete and reset menu actions.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio234627.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio234627.this.cacheBound = true;

            // openFile on the shared cache file runs before mergeAndDelete is given this
            // activity's own cache file name.
            Radio234627.this.audioCacheService.openFile("audio_cache.dat");
            Radio234627.this.audioCacheService.mergeAndDelete("Radio234627_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Disconnect clears the flag and dialogHelper but keeps the audioCacheService
            // reference.
            Radio234627.this.cacheBound = false;
            Radio234627.this.dialogHelper = null;
        }
    };

   /**
    * Each tick shows the time text if blinkVisible is set and hides it otherwise, then flips the
    * flag: starting from false, the first tick hides it and the second shows it. Callers that stop
    * the timer set the view VISIBLE again because a stop may land on a hidden phase.
    */
   private final BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (Radio234627.this.timeView != null) {
            if (Radio234627.this.blinkVisible) {
               Radio234627.this.timeView.setVisibility(View.VISIBLE);
            } else {
               Radio234627.this.timeView.setVisibility(View.INVISIBLE);
            }
            Radio234627.this.blinkVisible = !Radio234627.this.blinkVisible;
         }
      }
   });

   /**
    * Listener target of the fetch tasks: the task bookkeeping is cleared at once, and all view and
    * dialog work is posted to the UI handler so it runs on the UI thread whichever thread the task
    * calls from.
    */
   void showTrackInfo(AudioItem pendingItem, final TrackStats stats) {

        currentTask = null;
        this.pendingItem = null;
        if (handler != null) {
           final AudioItem item = pendingItem;

            // run on UI thread
            handler.post(new Runnable() {
               @Override
               public final void run() {
                  // The progress dialog is removed rather than dismissed, so the next request
                  // builds it afresh.
                  Radio234627.this.removeDialog(DIALOG_GET_TRACK_INFO);
                  // Missing stats, or the TrackStats.empty() instance itself, compared by
                  // reference, leave only the item title and blank detail fields.
                  if (stats == null || stats == TrackStats.empty()) {
                     Radio234627.this.trackInfoTitle = item.title;
                     Radio234627.this.trackInfoArtist = "";
                     Radio234627.this.trackInfoAlbum = "";
                     Radio234627.this.trackInfoYear = "";
                     Radio234627.this.trackInfoShoutcast = "";
                  } else {
                     String nl = System.getProperty("line.separator");
                     // The stream's song title goes under the item title after a blank line: item
                     // title Jazz and song title Tune give Jazz, two line separators, then Tune;
                     // an empty song title leaves the item title alone.
                     Radio234627.this.trackInfoTitle = stats.getSongTitle().length() > 0? item.title + nl + nl + stats.getSongTitle() : item.title;
                     Radio234627.this.trackInfoArtist = "";
                     Radio234627.this.trackInfoAlbum = "";
                     Radio234627.this.trackInfoYear = "";

                     // The stream statistics become one text block: a stream type line chosen by
                     // whether streamStatus is non-zero, then bitrate with sample rate, current
                     // listeners, peak listeners and maximum listeners, each on its own line.
                     StringBuilder shoutcastBuffer = new StringBuilder(Radio234627.this.getString(stats.streamStatus != 0? R.string.stream_type_ogg : R.string.stream_type_mp3));
                     String streamDesc = Radio234627.this.getString(R.string.stream_info_1, stats.bitrate, stats.sampleRate);
                     shoutcastBuffer.append(nl).append(streamDesc);
                     streamDesc = Radio234627.this.getString(R.string.stream_info_2, stats.currentListeners);
                     shoutcastBuffer.append(nl).append(streamDesc);
                     streamDesc = Radio234627.this.getString(R.string.stream_info_3, stats.peakListeners);
                     shoutcastBuffer.append(nl).append(streamDesc);
                     streamDesc = Radio234627.this.getString(R.string.stream_info_4, stats.maxListeners);
                     shoutcastBuffer.append(nl).append(streamDesc);
                     Radio234627.this.trackInfoShoutcast = shoutcastBuffer.toString();
                  }
                  // The description comes from the item in both branches, and the scroll offset
                  // restarts at 0 so a new result opens at the top.
                  Radio234627.this.trackInfoDescription = item.description;
                  Radio234627.this.trackInfoScrollY = 0;
                  // The flag is set before showDialog because onPrepareDialog fills the views only
                  // while it is true.
                  Radio234627.this.showingTrackInfo = true;
                  Radio234627.this.showDialog(DIALOG_TRACK_INFO);
                  Radio234627.this.isNewHtml(item.uri);
               }

            });

        }
   }

   //////////////////////
   // Playlist Methods //
   //////////////////////

   private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
      // The mode goes to the activity's list, to the service's list (which may be the same
      // object), and to getPrefs under PLAYLIST_MODE_KEY; the options menu passes a null message,
      // so no toast appears from there.
      Playlist serviceList = null;

      // update playlist object
      if (playlist != null) {
         playlist.playlistMode = mode;
      }

      // update service
      if (audioService != null) {
         serviceList = audioService.getPlaylist();
      }
      if (serviceList != null) {
         serviceList.playlistMode = mode;
      }

      // save
      SharedPreferences settings = getPrefs();
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(PLAYLIST_MODE_KEY, mode.name());
            // commit writes synchronously, so the stored value is on disk before the method
            // returns.
            editor.commit();
         }
      }

      // show toast
      if (message != null && message.length() > 0) {
         showToast(message);
      }


   }

   /**
    * Same pattern as setPlaylistMode, except the service is told through its own setRepeatMode,
    * and the saved value is the one PlaylistManagerReceiver later applies to every loaded or
    * expanded list.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {

      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      // save
      SharedPreferences settings = getPrefs();
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(REPEAT_MODE_KEY, mode.name());
            editor.commit();
         }
      }

      // show toast
      if (message != null && message.length() > 0) {
         showToast(message);
      }

   }

   ////////////////////
   // Support Methods//
   ////////////////////

   private static String getAnalyticsEventName() {
      // Lower-cases the prefix, giving radio_event.
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Builds share text: the title with the non-empty parts of artist, album and year in brackets,
    * separated by commas, plus the link for streams; for example title Song, artist Band, no album
    * and year 1999 give Song (Band, 1999). Without a title the URI alone is used, a null item
    * gives an empty label, and the result is always passed through the now_playing_share_text
    * format.
    */
   private String buildTrackLabel(AudioItem item) {
      String text = "";
      if (item != null) {
         String trackName = item.title;
         if (trackName != null && trackName.length() > 0) {
            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;

            if (hasArtist || hasAlbum || hasYear) {
               StringBuilder textBuffer = new StringBuilder(trackName);
               textBuffer.append(" (");
               if (hasArtist) {
                  textBuffer.append(item.artist);
                  if (hasAlbum) {
                     textBuffer.append(", ");
                     textBuffer.append(item.album);
                  }
                  if (hasYear) {
                     textBuffer.append(", ");
                     textBuffer.append(item.year);
                  }
               } else if (hasAlbum) {
                  textBuffer.append(item.album);
                  if (hasYear) {
                     textBuffer.append(", ");
                     textBuffer.append(item.year);
                  }
               } else if (hasYear) {
                  textBuffer.append(item.year);
               }
               textBuffer.append(")");
               trackName = textBuffer.toString();
            }

            // append the link of linked items
            if (item.isStream()) {
               // Stream items append their URI after a space so the shared text carries the link.
               text = (trackName.length() > 0 ? trackName + " " : trackName) + item.uri;
            } else {
               text = trackName;
            }
         } else if (item.uri != null && item.uri.length() > 0) {
            text = item.uri;
         }
      }
      return getString(R.string.now_playing_share_text, text);
   }

   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         // Created once with empty text; after that only its text changes before each show.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private void applyThemeColor(int themeColor) {
      // -1 is the caller's signal to derive the accent from the theme, as the contrast colour of
      // listItemSelectedColor; if that attribute does not resolve, the accent keeps its previous
      // value.
      if (themeColor == -1) {
         int colorAttr = ThemeAttributes.resolveAttribute(this, R.attr.listItemSelectedColor);
         if (colorAttr != 0) {
            int color = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, colorAttr));
            accentColor = color;
         }
      } else {
         accentColor = themeColor;
      }

      // tintColor starts as the accent and becomes a blend of the theme colour and the accent when
      // the attribute resolves.
      tintColor = accentColor;
      int tintAttr = ThemeAttributes.resolveAttribute(this, R.attr.listItemSelectedColor);
      if (tintAttr != 0) {
         tintColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, tintAttr), accentColor);
      }


      // tint icons

      ImageView icon = (ImageView)findViewById(R.id.playButton);
      if (icon != null) {
         // SRC_IN keeps the icon's alpha shape and replaces its colour with the accent.
         icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

       icon = (ImageView)findViewById(R.id.pauseButton);
       if (icon != null) {
           icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
       }

      TextView textView = (TextView)findViewById(R.id.nowPlayingTextView);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }

      textView = (TextView)findViewById(R.id.timerTextView);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }

       icon = (ImageView)findViewById(R.id.skipButton);
       if (icon != null) {
           icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
       }



   }

   private SharedPreferences getPrefs() {
      // MODE_PRIVATE limits the file to this app.
      SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
      return prefs;
   }

    private Playlist.PlaylistMode getPlaylistModeOrDefault() {
        // Returns the list's mode whenever a list exists, even if that mode is null; the service
        // is asked only when there is no list, and SEQUENTIAL is used only when there is neither.
        Playlist.PlaylistMode mode = null;
        // if mode is not yet set, look for one
        if (mode == null) {
            // check playlist
            if (playlist != null) {
                mode = playlist.playlistMode;
            }
            // check service if still null
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            // use default if still not found
            else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaylistPosition() {

      if (listLayoutManager != null) {
          // The first fully visible row is saved; NO_POSITION, as with an empty list or no row
          // fully in view, is stored as 0.
          int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
          if (index == RecyclerView.NO_POSITION ) {
              index = 0;
          }
          // These keys go to the activity's getPreferences file, not to getPrefs, and
          // refreshPlaylistAdapter reads the index from the same file.
          SharedPreferences preferences = getPreferences(MODE_PRIVATE);
          if (preferences != null) {
              SharedPreferences.Editor editor = preferences.edit();
              if (editor != null) {
                  editor.putInt(LIST_INDEX_KEY, index);
                  if (playlist != null) {
                      // Player state and current index are stored only when a list exists; the
                      // scroll index is stored either way.
                      editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                      editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                  }
                  editor.commit();
              }
          }
      }
   }

   /**
    * Without a menu item yet, the request is kept in progressStartPending, and onCreateOptionsMenu
    * calls this again once refreshMenuItem exists.
    */
   private void showRefreshProgress() {
      if (refreshMenuItem != null) {
         MenuItemProgress.start(refreshMenuItem);
         progressStartPending = false;
      } else {
         progressStartPending = true;
      }
   }

   private void hideRefreshProgress() {
      if (refreshMenuItem != null) {
         MenuItemProgress.stop(refreshMenuItem);
      }
      // The pending flag is cleared even without a menu item, so a later menu creation does not
      // start a spinner that is no longer wanted.
      progressStartPending = false;
   }

   /**
    * Asks the playlist manager service to expand the list from the resource arrays passed as
    * extras and to save the result; the outcome returns as a PLAYLIST_EXPANDED or ERROR broadcast,
    * and those paths hide the spinner started at the end.
    */
   private void expandPlaylist() {
      Intent playlistIntent = new Intent("com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.action.EXPAND", null,
              getApplicationContext(), Radio234627_PlaylistManager.class);

      // build info
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio234627/radio_playlist_226377_241078_234627";
      expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
      expander.playlistMode = getPlaylistModeOrDefault();
      // Repeat starts OFF here; PlaylistManagerReceiver overwrites it with the saved repeat mode
      // when the expanded list arrives.
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = getClass().getName();

      // The built list is handed to the manager class through its static setter before
      // startService is called with the EXPAND intent.
      Radio234627_PlaylistManager.setCurrentPlaylist(expander.build());

      playlistIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_array_res);
      playlistIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_title_array_res);
      playlistIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_description_array_res);
       playlistIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_type_array_res);
      playlistIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
      playlistIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(playlistIntent);
      showRefreshProgress();
   }

   private void setNowPlayingText(String text) {
      // The text is stored before the view lookup, so it is kept even when the view is not in the
      // layout.
      statusText = text;
      if (nowPlayingView == null) {
         nowPlayingView = (TextView)findViewById(R.id.nowPlayingTextView);
      }
      if (nowPlayingView != null) {
         nowPlayingView.setText(text);
      }
   }

   private void setTimeText(String text) {
      if (timeView == null) {
         timeView  = (TextView)findViewById(R.id.timerTextView);
      }

      if (timeView != null) {
         timeView.setText(text);
      }
   }


   /**
    * Receives the two SetRingtoneService actions that onStart registers for it, while registered
    * between onStart and onStop.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Handles the playlist manager's results: a loaded or expanded list replaces the activity's
    * list, inherits the current repeat and shuffle modes and is reconciled with the list in
    * AudioService; a list that was not loaded triggers expansion, and an expand error stops the
    * spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();


         if ("com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // does the service have no list or this list?
            boolean servicePlaying = audioService != null
                    && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

            // determine mode
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(
                    getPrefs().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
            // Both modes are read before the list is swapped, so the new list takes the saved
            // repeat mode (OFF when none is saved) and the shuffle mode of the list it replaces,
            // or of the service, or SEQUENTIAL.
            Playlist.PlaylistMode playlistMode = getPlaylistModeOrDefault();

            // servicePlaying, worked out above, was measured against the list before this swap: it
            // says whether the service held no list or the old one.
            Playlist loadedPlaylist = Radio234627_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = mode;
               playlist.playlistMode = playlistMode;

               // match player state to manager playlist if playlist name matches
               if (audioService != null && playlist != null) {
                  // A labelled block: break syncState skips the hand-over at its end when the
                  // service plays an unrelated list, leaving that service untouched.
                  syncState: {
                     Playlist serviceList = audioService.getPlaylist();
                     if (serviceList != null) {
                        Playlist.prepare();
                        // Another object with isSameAs() true means the loaded list is a new
                        // object for the same base list, so the current position has to be carried
                        // across by hand.
                        if (serviceList != playlist) {
                           // a different base playlist leaves the service untouched
                           if (!serviceList.isSameAs(playlist)) {
                              break syncState;
                           }
                           // The service's stored index is trusted only if it points at the item
                           // the service is really playing; otherwise the playing item is looked
                           // up in the new list by item, then by URI, and -1 is used when nothing
                           // is playing. For example stored index 4 with a different playing item
                           // that sits at row 2 of the new list gives 2.
                           int currentIx = serviceList.getCurrentIndex();
                           if (currentIx == -1 ||
                                   !AudioItem.areSame(serviceList.getItem(currentIx), audioService.getCurrentItem())) {
                              AudioItem serviceItem = audioService.getCurrentItem();
                              if (serviceItem != null) {
                                 currentIx = playlist.indexOf(serviceItem);
                                 if (currentIx == -1) {
                                    currentIx = playlist.indexOfUri(serviceItem.uri);
                                 }
                              } else {
                                 currentIx = -1;
                              }
                           }
                           // An index still at -1 or out of range leaves the new list's own index
                           // as it was.
                           if (playlist.isValidIndex(currentIx)) {
                              playlist.setCurrentIndex(currentIx);
                           }
                        }
                        // The playback state is copied whenever the service has a list, including
                        // when it already holds this list.
                        playlist.playerState = audioService.getState();
                     }
                     // Reached when the service had no list, this same object or an isSameAs list,
                     // so in each of these cases the service ends up holding the new object.
                     audioService.setPlaylist(playlist);
                     audioService.playerType = PLAYER_TYPE_AUDIO;
                  }
               }

               // Attaching the list may also consume a pending autoplay request, as described at
               // refreshPlaylistAdapter.
               refreshPlaylistAdapter();

               // resave playlist
               savePlaylistToFile();

               if (servicePlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = PLAYER_TYPE_AUDIO;
               }

               // The UI refresh and the blink restart follow the swap so they compare the new list
               // with the service's.
               updatePlaybackUi();
               if (audioService != null && isCurrentPlaylistPlaying()) {
                  AudioService.PlaybackState playbackState = audioService.getState();
                  if (playbackState == AudioService.PlaybackState.Paused) {
                     if (blinkHelper != null) {
                        blinkHelper.start();
                     }
                  }
               }
            }

         } else if ("com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When the manager reports the list was not loaded, it is expanded from resources
            // instead, which also starts the spinner.
            expandPlaylist();
         } else if ("com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // does the service have no list or this list?
            boolean servicePlaying = audioService != null
                    && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

            // determine modes
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(
                    getPrefs().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
            // Same steps as the loaded case, except the list is not saved again here, since the
            // expand request already asked the manager to save after expanding, and the UI refresh
            // and blink restart are not done.
            Playlist.PlaylistMode playlistMode = getPlaylistModeOrDefault();


            Playlist expandedPlaylist = Radio234627_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = mode;
               playlist.playlistMode = playlistMode;

               // match player state to manager playlist if playlist name matches
               if (audioService != null && playlist != null) {
                  syncState: {
                     Playlist serviceList = audioService.getPlaylist();
                     if (serviceList != null) {
                        Playlist.prepare();
                        if (serviceList != playlist) {
                           // a different base playlist leaves the service untouched
                           if (!serviceList.isSameAs(playlist)) {
                              break syncState;
                           }
                           int currentIx = serviceList.getCurrentIndex();
                           if (currentIx == -1 ||
                                   !AudioItem.areSame(serviceList.getItem(currentIx), audioService.getCurrentItem())) {
                              AudioItem serviceItem = audioService.getCurrentItem();
                              if (serviceItem != null) {
                                 currentIx = playlist.indexOf(serviceItem);
                                 if (currentIx == -1) {
                                    currentIx = playlist.indexOfUri(serviceItem.uri);
                                 }
                              } else {
                                 currentIx = -1;
                              }
                           }
                           if (playlist.isValidIndex(currentIx)) {
                              playlist.setCurrentIndex(currentIx);
                           }
                        }
                        playlist.playerState = audioService.getState();
                     }
                     audioService.setPlaylist(playlist);
                     audioService.playerType = PLAYER_TYPE_AUDIO;
                  }
               }

               refreshPlaylistAdapter();

               if (servicePlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = PLAYER_TYPE_AUDIO;
               }
            }

            // The spinner stops even when the manager had no list to hand over.
            hideRefreshProgress();
         } else if ("com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

         } else if ("com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status travels as a PlaylistStatus name and is parsed with valueOf, which throws
            // for a name that is not a constant; only ERROR_EXPANDING acts, by stopping the
            // spinner that expandPlaylist started.
            String statusStr = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
               switch (PlaylistStatus.valueOf(statusStr)) {
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     hideRefreshProgress();
                     break;
                  case ERROR_SAVING:
                     break;
               }
            }


         }

      }
   }

   /**
    * Attaches the current list to the RecyclerView, restores the saved scroll row, and runs a
    * pending autoplay request when both the list and the service exist.
    */
   private void refreshPlaylistAdapter() {
      if (trackList == null) {
         return;
      }
      if (trackList.getAdapter() == null) {
         // The adapter is created once with this activity as its click and context menu listener;
         // later calls only swap its list.
         PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                 this,
                 this,
                 this,
                 playlist,
                 R.layout.playlist_item
         );
         trackList.setAdapter(playlistAdapter);

      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }


      // 0 is the value of MODE_PRIVATE; the index comes from the file savePlaylistPosition writes
      // and defaults to row 0.
      SharedPreferences preferences = getPreferences((0));
      if (preferences != null) {
         int listIx = preferences.getInt(LIST_INDEX_KEY, 0);
         if (listLayoutManager != null) {
            listLayoutManager.scrollToPosition(listIx);
         }
      }


      if (playlist != null && audioService != null) {
         // Autoplay runs only if the service is stopped, or paused on a different list, so a list
         // the service has paused is not restarted: with the service paused on this same list the
         // request is dropped without playing. The request is cleared in every case.
         if (autoPlayTrack >= 0) {
            boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !servicePlaying)) {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
         } else if (autoPlayPending) {
            boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused()  && !servicePlaying)) {
               playTrackAt(0);
            }
            autoPlayPending = false;
         }
      }
   }

   /**
    * One listener serves both buttons, so callers tell them apart by the button code; a back press
    * or outside touch goes to the cancel listener instead.
    */
   private void showConfirmDialog(String msg, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this)
              .setMessage(msg)
              .setPositiveButton(android.R.string.ok, callback)
              .setNegativeButton(android.R.string.cancel, callback)
              .setOnCancelListener(cancelListener)
              .create()
              .show();
   }

   /**
    * Starts the storage permission step of a ringtone request. The code and index are saved first
    * because the permission result returns only the code; if permission is already granted the
    * ringtone is set at once and both are cleared, otherwise the system request is made with the
    * group id as request code, after a rationale dialog when the platform asks for one.
    */
   private void requestStoragePermissionThenSet(final int code, final int listIndex) {
      pendingPermissionCode = code;
      pendingPermissionIndex = listIndex;
      if (ContextCompat.checkSelfPermission(
              this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
              PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(
                 this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
            showConfirmDialog(
                    getString(R.string.storage_permission_rationale),
                    new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int buttonCode) {
                          switch (buttonCode) {
                             case DialogInterface.BUTTON_POSITIVE:
                                // The saved code is used because this callback runs later, after
                                // the method has returned.
                                ActivityCompat.requestPermissions(
                                        Radio234627.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode );
                                break;
                             case DialogInterface.BUTTON_NEGATIVE:
                             default:
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                          }
                       }
                    },
                    new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface dialog) {
                          pendingPermissionCode = -1;
                          pendingPermissionIndex = -1;
                       }
                    }
            );
         } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    code);
         }
      } else {
         // Group ids 1, 2 and 3 select ringtone types 1, 2 and 4; any other code is dropped.
         switch (code) {
            case RINGTONE_GROUP_ID:
               setRingtoneFromItem(listIndex, RINGTONE_TYPE_RINGTONE);
               break;
            case NOTIFICATION_GROUP_ID:
               setRingtoneFromItem(listIndex, RINGTONE_TYPE_NOTIFICATION);
               break;
            case ALARM_GROUP_ID:
               setRingtoneFromItem(listIndex, RINGTONE_TYPE_ALARM);
               break;
            default: break;
         }
         pendingPermissionCode = -1;
         pendingPermissionIndex = -1;
      }
   }

   /**
    * Maps a ringtone type to its display name for warning toasts; a value outside the three types
    * throws IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type) {
      int resId;
      switch (type) {
         case RINGTONE_TYPE_RINGTONE:
            resId = R.string.ringtone_type_ringtone;
            break;
         case RINGTONE_TYPE_NOTIFICATION:
            resId = R.string.ringtone_type_notification;
            break;
         case RINGTONE_TYPE_ALARM:
            resId = R.string.ringtone_type_alarm;
            break;
         default: throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(resId);
   }

   private boolean canWriteSettings() {
      // Before API 23 there is no runtime grant for writing system settings, so the check passes.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
         return true;
      } else {
         return Settings.System.canWrite(this);
      }
   }

   /**
    * Shows a rationale, then opens the system screen that grants this package the right to modify
    * settings, with request code 50; onActivityResult checks the grant on return and continues
    * with the storage step using the code and index saved here.
    */
   private void requestWriteSettingsPermission(final int code, final int listIndex) {
      pendingPermissionCode = code;
      pendingPermissionIndex = listIndex;
      showConfirmDialog(getString(R.string.modify_settings_permission_rationale),
              new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int buttonCode) {
                    switch (buttonCode) {
                       case DialogInterface.BUTTON_POSITIVE: {
                          Intent writeSettingsIntent =
                                  new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          writeSettingsIntent.setData( Uri.parse(
                                  "package:com.mivorio.dev241078.app226377") );
                          startActivityForResult(writeSettingsIntent, 50);
                          break;
                       }
                       case DialogInterface.BUTTON_NEGATIVE:
                       default:
                          pendingPermissionCode = -1;
                          pendingPermissionIndex = -1;
                          break;
                    }
                 }
              },
              new DialogInterface.OnCancelListener() {
                 @Override
                 public void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;
                    pendingPermissionIndex = -1;
                 }
              } );
   }

   /**
    * Asks the playlist manager to load the saved list with a maximum age in milliseconds; the
    * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onRestart passes 86400000, which is
    * 24 * 60 * 60 * 1000, one day.
    */
   private void loadPlaylistWithMaxAge(long maxAge) {
      Intent loadIntent = new Intent("com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.action.LOAD",
              null,
              this,
              Radio234627_PlaylistManager.class );
      loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
      loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(loadIntent);
   }

   /**
    * Checks run in this order: external storage mounted, list present, index valid, item not a
    * stream, and for the ringtone type only, a telephony-capable device; each failure shows its
    * own long toast, and only when all pass is SetRingtoneService started with the item, the
    * list's folder and the type.
    */
   private void setRingtoneFromItem(int listIndex, int type) {

         if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Valid index
            if (playlist != null ) {
               AudioItem clickedItem = (playlist.isValidIndex(listIndex)) ?
                       playlist.getItem(listIndex) : null;
               if (clickedItem != null) {
                  if (clickedItem.type.isStream()) {
                     Toast.makeText(this,
                             getString(R.string.ringtone_not_supported_for_streams, getRingtoneTypeName(type)),
                             Toast.LENGTH_LONG )
                             .show();
                  } else if (! hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
                     Toast.makeText(this,
                             R.string.ringtone_not_supported_on_nonphones,
                             Toast.LENGTH_LONG)
                             .show();
                  } else {
                     Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                     ringtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", clickedItem);
                     ringtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     ringtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(ringtoneIntent);
                  }
               } else {
                  Toast.makeText(this,
                          R.string.no_list_item_for_ringtone,
                          Toast.LENGTH_LONG)
                          .show();
               }
            } else {
               Toast.makeText(this,
                       R.string.no_list_for_ringtone,
                       Toast.LENGTH_LONG )
                       .show();
            }
         } else {
            Toast.makeText(this,
                    getString(R.string.no_external_storage_warning, getRingtoneTypeName(type) ),
                    Toast.LENGTH_LONG )
                    .show();

         }

   }

   private boolean hasTelephony() {
      TelephonyManager telManager =
              (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE counts as no
      // telephony.
      return telManager == null ||
              telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private boolean cachedFileExists(String fileName) {
      // False without a cache service or a non-empty file name; otherwise the cache service
      // supplies the path and the file's presence on disk decides.
      return audioCacheService != null && fileName != null && fileName.length() > 0
              && new File(audioCacheService.getFilePath(fileName)).exists();
   }

   /**
    * Moves the list to the given row and, when the adapter has that row and the service exists,
    * hands the list to the service and starts it with the play action and the index.
    */
   private void playTrackAt(int index) {
      if (playlist != null) {
         // The index moves even when playback cannot start, so the list keeps the chosen row as
         // current.
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
      if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = PLAYER_TYPE_AUDIO;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
         startService(intent);
         // Clearing nowPlayingView makes updatePlaybackUi fetch the service's now-playing text
         // again.
         nowPlayingView = null;
         // Without a bound service the bind is made with the same intent, and the UI update is
         // left to onServiceConnected.
         if (!serviceBound) {
            serviceBindPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updatePlaybackUi();
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * navigating supplies the playing state; the play button is hidden and the pause button shown
    * only when that state is true and the service holds this list, so exactly one of the two is
    * visible.
    */
   private void updateNavButtons(boolean navigating) {

      boolean isPlaying = navigating && isCurrentPlaylistPlaying();

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.playButton);
      }

      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

       if (pauseButton == null) {
           pauseButton = (ImageButton)findViewById(R.id.pauseButton);
       }


       if (pauseButton != null) {
           if (isPlaying) {
               pauseButton.setVisibility(View.VISIBLE);
           } else {
               pauseButton.setVisibility(View.GONE);
           }
       }

   }

   private boolean isCurrentPlaylistPlaying() {
      // Despite the name, this tests only that the service holds a list isSameAs this one, not
      // whether audio is playing; the service receiver and the UI updates use it as their filter.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }


    /**
     * Background pass that brings the cache service's record for each track in line with the files
     * on storage and with the player, returning whether any record changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground reads the list and both services
         * through it.
         */
        Radio234627 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (radio.playlist != null && radio.audioCacheService != null) {

                String key;
                CacheItem item;

                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                // offline holds ConnectivityHelper.canDownload(), so it is true when downloading
                // is possible.
                boolean offline = ConnectivityHelper.canDownload();
                int trackCount;

                if (radio.audioService != null) {

                    // item info for player track
                    boolean currentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // For a list the service does not hold, AudioItem.empty() is used so no row
                    // matches as the player's track.
                    AudioItem playerItem = currentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    AudioItem playlistItem;
                    boolean playerTrack;
                    CacheItem.CacheState state;
                    trackCount = radio.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        playlistItem = radio.playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            key = playlistItem.uri;
                            playerTrack = playlistItem.isSameAs(playerItem);
                            // Download flags are reconciled only for records the cache service
                            // already tracks.
                            if (radio.audioCacheService.isTracked(key)) {
                                item = radio.audioCacheService.getItem(key);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is not mounted, is marked not downloaded.
                                if (item.downloaded) {
                                    // if checked item not cached, file not downloaded or deleted
                                    if (! (storageAvailable && radio.cachedFileExists(item.fileName))) {
                                        radio.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = storageAvailable && radio.cachedFileExists(item.fileName);
                                    if (cached) {
                                        radio.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                state = item.state;
                                // While downloads are possible, a QUEUED entry is queued again,
                                // but only for downloadable tracks that are not streams.
                                if (offline && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() &&
                                            !playlistItem.type.isStream()) {
                                        radio.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (! currentPlaylist || ! playerTrack) {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }

                            }
                            // The player's current track is marked STREAMING, PLAYING or PAUSED
                            // even if the cache service did not track it before; a stopped player
                            // leaves its record as it is.
                            if (currentPlaylist && playerTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }

                            }
                        }


                    }

                } else { // player is null

                    // Without a service only the download flags are reconciled; playback states
                    // stay as they are.
                    AudioItem playlistItem;
                    trackCount = radio.playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        playlistItem = radio.playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            key = playlistItem.uri;
                            if (radio.audioCacheService.isTracked(key)) {
                                item = radio.audioCacheService.getItem(key);
                                if (item.downloaded) {
                                    // if checked item not cached, file not downloaded
                                    if (! (storageAvailable && radio.cachedFileExists(item.fileName))) {
                                        radio.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = storageAvailable && radio.cachedFileExists(item.fileName);
                                    if (cached) {
                                        radio.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                        }
                    }


                }
            }


            // The result is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            // A cancelled task changes no views, even if it finished its scan.
            if (! isCancelled()) {
                if (changed) {
                    if (radio.trackList != null) {
                        RecyclerView.Adapter adapter = radio.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

   /**
    * Refreshes status text, time and buttons from the service, but only while the service holds
    * this list.
    */
   private void updatePlaybackUi() {
      // get initial state/show/position if stopped
      if (audioService != null && isCurrentPlaylistPlaying()) {
         if (audioService.isActive()) {
            // The now-playing text is fetched only after nowPlayingView has been cleared, as
            // playTrackAt and onStop do, so text set by a broadcast is not overwritten on every
            // call.
            if (nowPlayingView == null) {
               setNowPlayingText(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            // A position of -1 shows 0:00.
            String timeText = (position != -1) ? TimeFormatter.format(position) :
                    "0:00";
            setTimeText(timeText);
            if (audioService.isPlaying()) {
               if (timeView != null) {
                  // Removing before posting keeps a single one-second update chain even when this
                  // runs several times.
                  timeView.removeCallbacks(progressRunnable);
                  timeView.postDelayed(progressRunnable, 1000);
               }
            }
         } else {
            setTimeText("0:00");
         }
         // updateNavButtons gets the raw playing state and adds its own check that the service
         // holds this list.
         updateNavButtons(audioService.isPlaying());
      }
   }

   /**
    * The current list is handed to the manager class before the SAVE intent is sent with the saved
    * file name.
    */
   private void savePlaylistToFile() {
      Intent saveIntent = new Intent("com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.action.SAVE",
              null, this,
              Radio234627_PlaylistManager.class );
      saveIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
      Radio234627_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /// Overrides

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
   protected void setContentView() {
      setContentView(R.layout.audioactivity_content_layout);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.title_activity_audio);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      Resources res = getResources();
       return res.getStringArray(R.array.parent_class_names_array);
   }

   @Override
   protected void onRestoreInstanceState(Bundle inState) {
      super.onRestoreInstanceState(inState);

   }

   /**
    * Saves the pending fetch, the dialog contents, the refresh flags and the status text; onCreate
    * reads the same keys back.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (pendingItem != null) {
         // A fetch still running is saved as its item, so the recreated activity has it in
         // pendingItem again.
         outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
      }
      outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);

      outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
      // The scroll offset is read from the live dialog at save time, and saved only while the
      // dialog is showing.
      if (showingTrackInfo && trackInfoView != null) {
         View scroller = trackInfoView.findViewById(R.id.scrollView);
         if (scroller != null) {
            trackInfoScrollY = scroller.getScrollY();
            outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
         }
      }
      outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

      // save refresh values
      outState.putBoolean(START_PROGRESS_KEY, progressStartPending);
      outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

      // save now playing state
      outState.putString(STATUS_TEXT_KEY, statusText);

   }

   @Override
   protected void onPause() {
      super.onPause();

      // The scroll row and current track are saved on every pause.
      savePlaylistPosition();

      // Cleared on every pause; only a following onRetainCustomNonConfigurationInstance sets it
      // again.
      retainingInstance = false;

   }

   /**
    * Builds each managed dialog the first time its id is shown; onPrepareDialog fills it on every
    * show.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case DIALOG_TRACK_INFO:
            // The view is kept in trackInfoView because onPrepareDialog and onSaveInstanceState
            // need its children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info_dialog, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public final void onClick(DialogInterface dialog, int which) {
                          // Both OK and cancel clear showingTrackInfo, so a later save does not
                          // restore a closed dialog.
                          showingTrackInfo = false;
                       }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public final void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                       }
                    })
                    .create();
         case DIALOG_GET_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Cancelling stops the running fetch, forgets the item and removes the dialog so
                  // the next request builds a new one; with no task running nothing happens.
                  if (currentTask != null) {
                     currentTask.cancel(true);
                     currentTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GET_TRACK_INFO);
                  }
               }
            });
            return progressDialog;
         }
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * For the result dialog each section's label, separator and text are shown only when its field
    * is non-empty; for the progress dialog this is where the fetch for pendingItem starts.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.trackInfoTitleText);
            if (titleView != null) {
               // A null or empty title shows the unknown_title string.
               titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                       trackInfoTitle : getString(R.string.unknown_title));
            }

            // artist
            View artistLabel = trackInfoView.findViewById(R.id.artistLabel);
            View artistSeparator = trackInfoView.findViewById(R.id.artistSeparator);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artistText);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistLabel != null) {
                  artistLabel.setVisibility(View.VISIBLE);
               }
               if (artistSeparator != null) {
                  artistSeparator.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistLabel != null) {
                  artistLabel.setVisibility(View.GONE);
               }
               if (artistSeparator != null) {
                  artistSeparator.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            // album
            View albumLabel = trackInfoView.findViewById(R.id.albumLabel);
            View albumSeparator = trackInfoView.findViewById(R.id.albumSeparator);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.albumText);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumLabel != null) {
                  albumLabel.setVisibility(View.VISIBLE);
               }
               if (albumSeparator != null) {
                  albumSeparator.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumLabel != null) {
                  albumLabel.setVisibility(View.GONE);
               }
               if (albumSeparator != null) {
                  albumSeparator.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            // year
            View yearLabel = trackInfoView.findViewById(R.id.yearLabel);
            View yearSeparator = trackInfoView.findViewById(R.id.yearSeparator);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.yearText);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearLabel != null) {
                  yearLabel.setVisibility(View.VISIBLE);
               }
               if (yearSeparator != null) {
                  yearSeparator.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearLabel != null) {
                  yearLabel.setVisibility(View.GONE);
               }
               if (yearSeparator != null) {
                  yearSeparator.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            // shoutcast
            View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcastLabel);
            View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcastSeparator);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcastText);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastLabel != null) {
                  shoutcastLabel.setVisibility(View.VISIBLE);
               }
               if (shoutcastSeparator != null) {
                  shoutcastSeparator.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastLabel != null) {
                  shoutcastLabel.setVisibility(View.GONE);
               }
               if (shoutcastSeparator != null) {
                  shoutcastSeparator.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            // description
            View descriptionLabel = trackInfoView.findViewById(R.id.descriptionLabel);
            View descriptionSeparator = trackInfoView.findViewById(R.id.descriptionSeparator);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.descriptionText);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionLabel != null) {
                  descriptionLabel.setVisibility(View.VISIBLE);
               }
               if (descriptionSeparator != null) {
                  descriptionSeparator.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // restore the scroll position once laid out
                  final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollView);
                  if (scroller != null) {
                     // The scroll is posted so it runs after layout; it is restored only when a
                     // description exists, and the method returns right after.
                     scroller.post(new Runnable() {
                        @Override
                        public final void run() {
                           scroller.scrollTo(0, Radio234627.this.trackInfoScrollY);
                        }
                     });
                  }
                  return;
               }
            } else {
               if (descriptionLabel != null) {
                  descriptionLabel.setVisibility(View.GONE);
               }
               if (descriptionSeparator != null) {
                  descriptionSeparator.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == DIALOG_GET_TRACK_INFO) {
         // Streams are fetched with Downloader only when their URI differs from lastBadHtml,
         // otherwise an empty result is shown at once; assets are read from the app's assets at
         // folder/uri; anything else goes to TrackInfoLoader with the URI.
         final AudioItem item = pendingItem;
         if (item != null) {
            if (item.type.isStream()) {
               if (isNewHtml(item.uri)) {
                  pendingItem = item;
                  Downloader loader = new Downloader(new TrackInfoTask.Listener() {
                     @Override
                     public void onTrackInfo(TrackStats stats) {
                        showTrackInfo(item, stats);
                     }
                  });
                  currentTask = loader;
                  loader.execute(new String[]{item.uri});
                  return;
               }
               showTrackInfo(item, TrackStats.empty());
               return;
            }
            pendingItem = item;
            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
               @Override
               public void onTrackInfo(TrackStats stats) {
                  showTrackInfo(item, stats);
               }
            };
            if (item.isAsset()) {
               AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
               currentTask = assetTask;
               try {
                  String fileName = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  // For example folder music and URI a.mp3 give music/a.mp3; a null or empty
                  // folder leaves the URI as it is.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  // A file that cannot be opened ends the fetch and closes the progress dialog
                  // without a result dialog.
                  currentTask = null;
                  pendingItem = null;
                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                     });
                  }
                  return;
               }
            }
            TrackInfoLoader downloadTask = new TrackInfoLoader(callback);
            currentTask = downloadTask;
            downloadTask.execute(new String[]{item.uri});
            return;
         }
         // With no item to fetch the progress dialog is removed; the removal is posted so it runs
         // after the current showDialog call has finished.
         if (handler != null) {
            handler.post(new Runnable() {
               @Override
               public final void run() {
                  removeDialog(DIALOG_GET_TRACK_INFO);
               }
            });
         }
      }
   }

   /**
    * Shows or removes the share action and keeps the refresh item only when needRefreshAction is
    * set.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.menu_audioactivity, menu);

      if (shareMenuVisible) {
         MenuItem shareItem = menu.findItem(R.id.menu_share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.menu_share);
      }



       if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.menu_refresh);
         // A spinner requested earlier through showRefreshProgress starts now that refreshMenuItem
         // is set.
         if (progressStartPending) {
            showRefreshProgress();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.menu_refresh);
      }

      // The base class's three-argument overload finishes the menu.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Handles the player bar: play, pause and skip go through the service; previous and next go
     * through the service only when it holds this list and otherwise just move the list's own
     * index; shuffle and repeat change the modes.
     */
    @Override
    public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == R.id.playButton) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = PLAYER_TYPE_AUDIO;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX",
                       (playlist != null) ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
               startService(intent);

               String eventName = getAnalyticsEventName();
               String eventSubName = getActivityTitleForAnalytics();

            }
         } else if (id == R.id.pauseButton) {
             if (audioService != null) {
                 Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                 startService(intent);
             }
          } else if (id == R.id.skipButton) {
             if (audioService != null) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
             }
         } else if (id == R.id.previousButton) {
             if (isCurrentPlaylistPlaying()) {
                 Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                 startService(intent);
             } else if (playlist != null) {
                 // An index outside the list is not applied: previous at row 0 tries -1 and leaves
                 // the row as it is.
                 int previousIx = playlist.getCurrentIndex() - 1;
                 if (playlist.isValidIndex(previousIx)) {
                     playlist.setCurrentIndex(previousIx);
                 }
                 RecyclerView.Adapter adapter = trackList.getAdapter();
                 if (adapter != null) {
                     adapter.notifyDataSetChanged();
                 }
             } else {
                 Toast.makeText(this, R.string.no_list_for_ringtone, Toast.LENGTH_LONG).show();
             }
         } else if (id == R.id.nextButton) {
             if (isCurrentPlaylistPlaying()) {
                 Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                 startService(intent);
             } else if (playlist != null) {
                 int nextIx = playlist.getCurrentIndex() + 1;
                 if (playlist.isValidIndex(nextIx)) {
                     playlist.setCurrentIndex(nextIx);
                 }
                 RecyclerView.Adapter adapter = trackList.getAdapter();
                 if (adapter != null) {
                     adapter.notifyDataSetChanged();
                 }
             } else {
                 Toast.makeText(this, R.string.no_list_for_ringtone, Toast.LENGTH_LONG).show();
             }
           } else if (id == R.id.shuffleButton) {
             Playlist.PlaylistMode playbackMode = getPlaylistModeOrDefault();
             // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
             if (playbackMode == Playlist.PlaylistMode.SEQUENTIAL) {
                 setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                         getString(R.string.shuffle_mode));
             } else {
                 setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                         getString(R.string.sequential_mode));
             }
           } else if (id == R.id.repeatButton) {
             // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a list it
             // counts as OFF, so the first press selects ONE_TRACK.
             switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                 case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                             getString(R.string.repeat_one_track_mode));
                     break;
                 case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                             getString(R.string.repeat_all_tracks_mode));
                     break;
                 case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off_mode));
                     break;
             }
         }

      }
   }

   @Override
   protected void onToolbarSwatchReady(int color, int colorDark) {
      // -1 means the swatch gave no colour and the toolbar tray keeps its colour; colorDark is
      // still passed on, and applyThemeColor reads -1 as derive from the theme.
      if (color != -1) {
         toolbarColor = color;
         LinearLayout toolbarTray = (LinearLayout)findViewById(R.id.toolbarTray);
         if (toolbarTray != null) {
            toolbarTray.setBackgroundColor(toolbarColor);
         }
      }

      applyThemeColor(colorDark);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Items left unhandled go on to the base class, and the method returns false only when the
      // base class also declines.
      boolean handled = true;

      switch (item.getItemId()) {
         case R.id.menu_refresh:
            // The scroll position is saved before the list is expanded again.
            savePlaylistPosition();
            expandPlaylist();

            String eventName = getAnalyticsEventName();
            String eventSubName = getActivityTitleForAnalytics();

            break;
            case R.id.menu_share: {
               // form basic message
               String text = "";
               // With the service active, the share text is its now-playing text unless that is
               // empty or the loading message, followed by the URI of a stream item; otherwise it
               // is the label of the list's current item, and if both give nothing the app label
               // is used.
               if (audioService != null && audioService.isActive()) {
                  String serviceTitle = audioService.getNowPlayingText();
                  if (serviceTitle != null && serviceTitle.length() > 0 &&
                          !serviceTitle.equals(getString(R.string.loading_playlist_status_text))) {
                     text = getString(R.string.now_playing_share_text, serviceTitle);
                  }
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null && currentItem.isStream()) {
                     if (text.length() > 0) {
                        text += " ";
                     }
                     text += currentItem.uri;
                  }
               } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                  text = buildTrackLabel(playlist.getCurrentItem());
               }


               // replace with app name if still nothing
               if (text.length() == 0) {
                  String appName = ResourceColors.getLabel(this, themeColorIndex);
                  text = getString(R.string.now_playing_share_text, appName);
               }

               // send message
               Intent shareIntent = new Intent(Intent.ACTION_SEND);
               shareIntent.setType("text/plain");
               shareIntent.putExtra(Intent.EXTRA_TEXT, text);
               startActivity(shareIntent);
               break;
            }
         case R.id.menu_shuffle_off:
            // The mode is set and handled stays false so the base class also sees the item.
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.menu_shuffle_on:
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.menu_repeat_off:
            // The repeat items act only with a list and go to the base class without one.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
               handled = false;
            }
            break;
         case R.id.menu_repeat_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
               handled = false;
            }
            break;
         case R.id.menu_repeat_one:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
               handled = false;
            }
            break;

            case R.id.skipButton:
               if (audioService != null) {
                  Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;

            case R.id.timer_sleep_option:
            Toast.makeText(this, R.string.sleep_timer_indication, Toast.LENGTH_LONG).show();
            break;
         default: handled = false; break;
      }

      if (! handled) {
         if (! super.onOptionsItemSelected(item)) {
            return false;
         }
      }

      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         // Return from the write-settings screen opened with code 50: a granted right continues
         // with the storage step for the saved request, and a refused one drops it.
         case 50: {
            if (canWriteSettings()) {
               if (pendingPermissionCode != -1 &&
                       pendingPermissionIndex != -1) {
                  requestStoragePermissionThenSet(pendingPermissionCode, pendingPermissionIndex);
               }
            } else {
               pendingPermissionCode = -1;
               pendingPermissionIndex = -1;
            }
            break;
         }

         default:
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

   /**
    * The request code is the context menu group id used when asking; a grant sets the ringtone for
    * the saved list position, and the pending values are cleared whatever the outcome.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case RINGTONE_GROUP_ID:
            if (grantResults.length > 0 &&
               grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
               setRingtoneFromItem(pendingPermissionIndex, RINGTONE_TYPE_RINGTONE);
            }
            break;
         case NOTIFICATION_GROUP_ID:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
               setRingtoneFromItem(pendingPermissionIndex, RINGTONE_TYPE_NOTIFICATION);
            }
            break;
         case ALARM_GROUP_ID:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
               setRingtoneFromItem(pendingPermissionIndex, RINGTONE_TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingPermissionCode = -1;
      pendingPermissionIndex = -1;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the instance is kept across a configuration change; onPause clears it.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable lists are checked on restart: if the manager reports EXPANDED the list is
      // expanded again, and if SAVED it is reloaded with a maximum age of 86400000 ms, one day.
      if (playlistExpandable) {
         AdBannerHelper.reset();
         PlaylistStatus status = Radio234627_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistWithMaxAge(86400000L);
         }
      }
   }

   @Override
   protected void onResume() {
      super.onResume();

   }

   @Override
   protected void onStart() {
      super.onStart();
      playbackMode = PodcastPreferences.getStreamMode(this);

      // Binds only when there is neither a live binding nor a bind in progress; BIND_AUTO_CREATE
      // creates the service if needed, and onServiceConnected completes the setup.
      if (!serviceBound && !serviceBindPending) {
         serviceBindPending = true;
         Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START",
                 null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

      }

      // The local broadcast manager comes from onCreate, which always runs before onStart, so
      // registration can rely on it.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (ringtoneReceiver == null) {

         IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {

         IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Uses whatever service reference is already held; after a fresh bind onServiceConnected
      // refreshes again.
      updatePlaybackUi();
   }

   @Override
   protected void onStop() {
      super.onStop();

      // The list is saved on stop only when it is expandable and the manager is not already saving
      // or expanding, so two writes do not overlap.
      if (playlistExpandable &&
              !Radio234627_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylistToFile();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinding clears both flags so the next onStart binds again.
      if (serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBindPending = false;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // The blinking and the progress updates restart from onStart and onServiceConnected.
      if (blinkHelper != null && timeView != null) {
         blinkHelper.stop();
         timeView.setVisibility(View.VISIBLE);
      }
      // Both views may carry posted progress callbacks, since progressRunnable reposts on
      // whichever one exists.
      if (timeView != null) {
         timeView.removeCallbacks(progressRunnable);
      }
      if (progressBar != null) {
         progressBar.removeCallbacks(progressRunnable);
      }

      // Cached views are dropped so they are looked up again, and the now-playing text fetched
      // again, after a restart.
      nowPlayingView = null;
      progressBar = null;

      // hideRefreshProgress also clears any spinner request still pending.
      hideRefreshProgress();

   }

   @Override
   protected void onDestroy() {
      // The fetch task is cancelled with interruption before the references are cleared and the
      // base class tears down.
      if (currentTask != null) {
         currentTask.cancel(true); // interrupt if running
         currentTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

//////////////////////////
// Playlist Context Menu
//////////////////////////


   @Override
   public void onDelayedAdLoad() {
      // After the base class handling, the banner is loaded into adBannerLayout.
      super.onDelayedAdLoad();
      AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.adBannerLayout));
   }


    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

       // Entries are added only for a valid row; the track info entry needs a non-null item, whose
       // title heads the menu, and the ringtone entry needs both its switch and a
       // telephony-capable device.
       if (playlist != null && playlist.isValidIndex(position)) {
          // build menu group and display
          AudioItem item = playlist.getItem(position);
          if (item != null) {
             menu.setHeaderTitle(item.title);
             menu.add(TRACK_INFO_GROUP_ID,
                     position,
                     0,
                     R.string.track_info);
          } else {
             menu.setHeaderTitle(R.string.invalid_list_selection);
          }
          if (ringtoneMenuEnabled && hasTelephony()) {
             menu.add(RINGTONE_GROUP_ID,
                     position,
                     0,
                     R.string.apply_item_as_ringtone);
          }
          if (notificationMenuEnabled) {
             menu.add(NOTIFICATION_GROUP_ID,
                     position,
                     0,
                     R.string.apply_item_as_notification);
          }
          if (alarmMenuEnabled) {
             menu.add(ALARM_GROUP_ID,
                     position,
                     0,
                     R.string.apply_item_as_alarm);
          }
          if (shareMenuEnabled) {
             menu.add(SHARE_GROUP_ID,
                     position,
                     0,
                     R.string.share_item);

          }
       }
    }

   @Override
   public boolean onContextItemSelected(MenuItem item){
      boolean handled = true;

      int itemId = item.getItemId();
      // An item id of -1 carries no list position, so it goes straight to the base class.
      if (itemId != -1) {
         int groupId = item.getGroupId();
         switch (groupId) {
            case TRACK_INFO_GROUP_ID:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                     audioItem.type.isStream();
                     // pendingItem is set before showDialog because the progress dialog's
                     // onPrepareDialog reads it to start the fetch.
                     pendingItem = audioItem;
                     showDialog(DIALOG_GET_TRACK_INFO);
                  }
               }
               break;

           case RINGTONE_GROUP_ID:
              if (ringtoneMenuEnabled) {
                 // The write-settings grant is checked first; requestWriteSettingsPermission and
                 // onActivityResult then lead into the storage step.
                 if (canWriteSettings()) {
                    requestStoragePermissionThenSet(RINGTONE_GROUP_ID, itemId);
                 } else {
                    requestWriteSettingsPermission(RINGTONE_GROUP_ID, itemId);
                 }
              }
              break;

           case NOTIFICATION_GROUP_ID:
              if (notificationMenuEnabled) {
                 if (canWriteSettings()) {
                    requestStoragePermissionThenSet(NOTIFICATION_GROUP_ID, itemId);
                 } else {
                    requestWriteSettingsPermission(NOTIFICATION_GROUP_ID, itemId);
                 }
              }
              break;

           case ALARM_GROUP_ID:
              if (alarmMenuEnabled) {
                 if (canWriteSettings()) {
                    requestStoragePermissionThenSet(ALARM_GROUP_ID, itemId);
                 } else {
                    requestWriteSettingsPermission(ALARM_GROUP_ID, itemId);
                 }
              }
              break;

           case SHARE_GROUP_ID:
              if (shareMenuEnabled) {
                 String text = "";

                 Intent shareIntent = null;
                 if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null) {
                       // form message
                       text = buildTrackLabel(item1);

                       if (text.length() == 0) {
                          String appName = ResourceColors.getLabel(this, themeColorIndex);
                          text = getString(R.string.now_playing_share_text, appName);
                       }

                       // build message
                       shareIntent = new Intent(Intent.ACTION_SEND);
                       shareIntent.setType("text/plain");
                       shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                    }
                    else {
                       Toast.makeText(this, R.string.no_list_item_for_ringtone, Toast.LENGTH_LONG).show();
                    }
                 }
                 else {
                    Toast.makeText(this, R.string.no_list_for_ringtone, Toast.LENGTH_LONG).show();
                 }

                 // send message
                 if (shareIntent != null) {
                    startActivity(shareIntent);
                 }
              }
              break;

            case DOWNLOAD_AND_PLAY_GROUP_ID:
               if (playlist != null) {
                  AudioItem item1 = playlist.getItem(itemId);
                  if (item1 != null && item1.isDownloadable() &&
                          !item1.type.isStream()) {

                     // Both PendingIntents get fresh request codes from IdGenerator because
                     // PendingIntents that differ only in their extras are otherwise treated as
                     // the same one and reused.
                     int requestCode = IdGenerator.next();
                     Playlist trackList = playlist;
                     String itemTitle = item1.title;

                     // The PLAY intent handed over as the autoplay action carries the row, the
                     // player type, the list id, the manager prefix, the title when present, and a
                     // nested PendingIntent for loading the saved list.
                     Intent resumeIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY",
                             null,
                             this,
                             AudioService.class );
                     resumeIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", itemId);

                     resumeIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
                     if (trackList != null) {
                        resumeIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", trackList.id);
                     }
                     resumeIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234627_PlaylistManager.getPrefix());
                     if (itemTitle != null && !itemTitle.isEmpty()) {
                        resumeIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", itemTitle);
                     }
                     Intent loadIntent = Radio234627_PlaylistManager.createLoadIntent(
                           this,
                           SAVED_PLAYLIST_FILENAME );
                     resumeIntent.putExtra(
                            "com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0) );


                     PendingIntent pendingIntent = PendingIntent.getService(this,
                            requestCode,
                            resumeIntent,
                            0);


                     // With a bound cache service the download starts directly; otherwise the same
                     // request goes out as a DOWNLOAD intent with AUTOPLAY true and the
                     // PendingIntent.
                     if (pendingIntent != null) {
                        if (audioCacheService != null) {
                           audioCacheService.startDownload( item1.uri, false, true, pendingIntent );
                        } else {
                           Intent downloadIntent =
                                   new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI",
                                   item1.uri);
                           downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT",
                                   pendingIntent);
                           startService(downloadIntent);
                        }

                        // Analytics
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();

                     }  else {
                        Toast.makeText(this, R.string.cannot_create_resume_intent_message, Toast.LENGTH_LONG)
                                .show();
                        // Returns true at once, after the toast, when no PendingIntent could be
                        // made.
                        return true;
                     }
                  }
               }
               break;

             // A plain download takes the same two routes without the autoplay extras, and applies
             // only to downloadable items that are not streams.
             case DOWNLOAD_GROUP_ID:
                if (playlist != null) {
                   AudioItem audioItem = playlist.getItem(itemId);
                   if (audioItem != null && audioItem.isDownloadable() &&
                           !audioItem.type.isStream()) {
                      if (audioCacheService != null) {
                         audioCacheService.downloadFile(audioItem.uri);
                      } else {
                         Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                 null,
                                 getApplicationContext(),
                                 AudioCacheService.class );
                         downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI",
                                 audioItem.uri);
                         downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                         startService(downloadIntent);
                      }
                   }
                }
                break;

            case STOP_DOWNLOAD_GROUP_ID:
               if (playlist != null && audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;

            case PLAY_GROUP_ID:
            case PLAY_ITEM_GROUP_ID:
               playTrackAt(itemId);

               // Analytics
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;

            case PAUSE_GROUP_ID:
               // Pause and skip act only when the service holds this list and the row is playable.
               if (audioService != null && playlist != null &&
                       playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                  audioService.playerType = PLAYER_TYPE_AUDIO;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;

            case SKIP_GROUP_ID:
               if (audioService != null && playlist != null &&
                       playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                  audioService.playerType = PLAYER_TYPE_AUDIO;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;

            case RESET_GROUP_ID:
               boolean stateChanged = false;
               // Reset stops playback and zeroes the saved progress when the service is on this
               // list and the row is playable; otherwise only the saved progress is zeroed, which
               // needs the cache service. The list is redrawn only when something changed.
               if (audioService != null && playlist != null) {
                  boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                  boolean validIndex = playingThisList && playlist.isPlayable(itemId);
                  if (validIndex) {
                     audioService.playerType = PLAYER_TYPE_AUDIO;
                     audioService.setAutoPlay(false);
                     audioService.stopPlayback();
                     if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                     }
                     stateChanged = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                     stateChanged = true;
                  }

                  if (stateChanged) {
                     RecyclerView.Adapter adapter = trackList.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;

            case DELETE_GROUP_ID:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {

                     if (audioCacheService != null) {
                        // Delete goes to the bound cache service or, without one, out as a DELETE
                        // intent.
                        audioCacheService.deleteFromCache(audioItem.uri);
                     } else {
                        Intent deleteIntent = new Intent( "com.mivorio.dev241078.app226377.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class );
                        deleteIntent.putExtra( "com.mivorio.dev241078.app226377.extra.FROM_URI",
                                audioItem.uri );
                        startService(deleteIntent);
                     }
                  }
               }
               break;

            default:
               handled = super.onContextItemSelected(item);
         } // switch(groupId)
      } else {
         handled = super.onContextItemSelected(item);
      }


      return handled;
   } // onContextItemSelected

   /**
    * Sets up the toolbar, banner stub, buttons and list, restores saved state, reads an autoplay
    * request on a fresh start, and then either joins a load already running in the playlist
    * manager, starts a load of the saved list, or builds the list from resources at once.
    */
   @Override
   public void onCreate(Bundle savedInstanceState){ // onCreate
      // call parent

      super.onCreate(savedInstanceState);

      // Local Broadcast Manager
      broadcastManager = LocalBroadcastManager.getInstance(this);


      setToolbarTitle(R.string.title_activity_audio);

      // inflate the bottom banner stub
      ViewStub stub = (ViewStub)findViewById(R.id.toolbarTray);
      if (stub != null) {
         stub.setLayoutResource(R.layout.audioactivity_bottom_ad_banner_layout);
         // The inflated layout keeps its own id instead of taking the stub's; a null result from
         // inflate hides the stub.
         stub.setInflatedId(-1); // NO_ID
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // button listeners

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.playButton);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

       if (pauseButton == null) {
           pauseButton = (ImageButton)findViewById(R.id.pauseButton);
       }
       if (pauseButton != null) {
           pauseButton.setOnClickListener(this);
       }

      if (skipButton == null) {
         skipButton= (ImageButton)findViewById(R.id.skipButton);
      }
      if (skipButton != null) {
         skipButton.setOnClickListener(this);
      }

      // Initialize audio list

      trackList = (RecyclerView)findViewById(R.id.trackList);
       // Fixed size tells the RecyclerView that its own size does not change with the adapter's
       // contents.
       trackList.setHasFixedSize(true);

      // use a linear layout manager
       listLayoutManager = new LinearLayoutManager(this);
      trackList.setLayoutManager(listLayoutManager);


       if (themeColorIndex == -1) {
           themeColorIndex = ResourceColors.getDefaultColor(this);
       }

      // restore instance state if possible
      boolean restoredTrackInfo = false;
      if (savedInstanceState != null) {
         // Track info counts as restored when the dialog was showing or a fetch was pending; a
         // load started below then uses a maximum age of 0 instead of a day.
         showingTrackInfo = restoredTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
         lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
         pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
         if (pendingItem != null) {
            restoredTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

         statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
         if (statusText != null) {
            // The saved status text is shown again at once.
            setNowPlayingText(statusText);
         }
         progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
      }



      // Autoplay intent, to start activity at specific track

      Intent intent = getIntent();
      // The autoplay extra is read only on a fresh start, so recreating the activity does not
      // start the track again.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;



      // Load playlist from file or assets
      boolean expanding = Radio234627_PlaylistManager.isLoadingOrExpanding(this);
      // A load or expansion already running in the manager is joined rather than started again;
      // its result arrives through PlaylistManagerReceiver once onStart registers it.
      if (expanding) {
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.playlist_type_array_res, R.array.playlist_array_res);
            // On a fresh start the expandable flag, and with it the refresh action, come from the
            // resource arrays; after recreation both come from the bundle.
            needRefreshAction = playlistExpandable;
         }
         // show progress indicator, Load complete will cancel
         if (Radio234627_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
         }

      }
      // else begin load but don't start progress
      else {

         // check if playlist must be periodically checked for expansion or merging
         playlistExpandable = Playlist.isExpandable(
                 this, R.array.playlist_type_array_res,
                 R.array.playlist_array_res );


         // Expandable lists come from the saved file through the manager; 24*60*60*1000 is
         // 86,400,000 ms, one day.
         boolean isAutomatic = playlistExpandable;
         if (isAutomatic) {
            // add refresh menu item
            needRefreshAction = true;

            // only load unexpired file unless track info is being restored
            long loadMillis = (showingTrackInfo || restoredTrackInfo) ?
                    0 :
                    24*60*60*1000L; // 24 hours
            loadPlaylistWithMaxAge(loadMillis);

         } else {

            // Lists that cannot expand are built from the resource arrays right here and attached
            // at once, with no manager round trip.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio234627/radio_playlist_226377_241078_234627";
            expander = expander.fromResources(this, R.array.playlist_array_res,
                    R.array.playlist_title_array_res,
                    R.array.playlist_description_array_res,
                    R.array.playlist_type_array_res);
            expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
            expander.playlistMode = getPlaylistModeOrDefault();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.ownerClassName = getClass().getName();

            playlist = expander.build();

            // load adapter in list view
            refreshPlaylistAdapter();
         }

      }


      // The hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Initialize banner ad
      AdBannerHelper.loadBanner(
              this,
              (LinearLayout)findViewById(R.id.adBannerLayout) );

      // get Display
      WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = window.getDefaultDisplay();
      if (display != null) {
         // Kept in displayRotation as read at creation.
         displayRotation = display.getRotation();
      }

      // Tint controls to current theme
      applyThemeColor(-1);
   }

   // Updates the seek bar and time text every second while playing
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         // Shows the service's position on the seek bar and in the time text, or in the time text
         // alone without a seek bar, using 0:00 for -1, and reposts itself after 1000 ms only
         // while the service is playing, so the chain ends on pause or stop.
         if (audioService != null) {
            // update Progress Bar position
            if (progressBar != null) {
               int seekPosition = audioService.getPosition();
               if (seekPosition != -1) {
                  progressBar.setProgress(seekPosition);
                  setTimeText(TimeFormatter.format(seekPosition));
               }
               else {
                  // -1 goes to the seek bar unchanged while the text reads 0:00.
                  progressBar.setProgress(seekPosition);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  progressBar.postDelayed(progressRunnable, 1000);
               }
            } else {
               int seekPosition = audioService.getPosition();
               if (seekPosition != -1) {
                  setTimeText(TimeFormatter.format(seekPosition));
               }
               else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  timeView.postDelayed(progressRunnable, 1000);
               }
            }
         }
      }
   };


   /**
    * True for a non-null URI that differs from lastBadHtml; null gives false, so such an item
    * never starts a stream fetch.
    */
   private boolean isNewHtml(String html) {
      return html != null && !html.equals(lastBadHtml);
   }

    /**
     * Turns AudioService broadcasts into UI updates, ignoring all of them while the service holds
     * a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // quick checks and setup
         String action = intent.getAction();

         // filter messages to on for this instance's playlist
         if (!isCurrentPlaylistPlaying()) {
            return;
         }

         if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
            intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
            // The state travels as a PlaybackState name; valueOf throws for a missing or unknown
            // name.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
            switch (playbackState) {
               // Preparing shows the new now-playing text, the pause button and a reset time with
               // the blink stopped.
               case Preparing:
                  if (audioService != null) {
                     setNowPlayingText(audioService.getNowPlayingText());
                  }
                  updateNavButtons(true);
                  if (blinkHelper != null && timeView != null) {
                     blinkHelper.stop();
                     timeView.setVisibility(View.VISIBLE);
                  }
                  if (progressBar != null) {
                     progressBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;
               case Stopped:
                  // Stopped is the only place the seek bar gets looked up.
                  if (progressBar == null) {
                     progressBar = (SeekBar)findViewById(R.id.progressSeekBar);
                  }

                  if (progressBar != null) {
                     progressBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  updateNavButtons(false);
                  if (blinkHelper != null && timeView != null) {
                     blinkHelper.stop();
                     timeView.setVisibility(View.VISIBLE);
                  }
                  // clear the status unless it is the loading message
                  if (statusText != null &&
                          !statusText.equals(getString(R.string.loading_playlist_status_text)) ) {
                     setNowPlayingText("");
                  }
                  break;
               // Paused shows the play button and starts the blinking time text; the next
               // Preparing, Stopped or Playing stops the blink.
               case Paused:
                  updateNavButtons(false);
                  if (blinkHelper != null) {
                     blinkHelper.start();
                  }
                  break;
               case Playing: {
                  // Playing restarts the one-second progress chain through updatePlaybackUi.
                  updatePlaybackUi();
                  updateNavButtons(true);
                  if (blinkHelper != null && timeView != null) {
                     blinkHelper.stop();
                     timeView.setVisibility(View.VISIBLE);
                  }
                  break;
               }
               default:
                  break;
            }

            // update playlist adapter
            RecyclerView.Adapter listAdapter = trackList.getAdapter();
            // The list is redrawn after every state change so its rows show the new state.
            if (listAdapter != null) {
               listAdapter.notifyDataSetChanged();
            }

         } else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
            if (progressBar != null) {
               // A missing SEEK_POSITION extra reads as 0.
               int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
               progressBar.setProgress(seekPosition);
               setTimeText(TimeFormatter.format(seekPosition));
            }
            else {
               int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(seekPosition));
            }
         } else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
            // Empty text shows the loading message; for a stopped service, any other text becomes
            // empty unless the current status is the loading message.
            if (text == null || text.length() == 0) {
               text = getString(R.string.loading_playlist_status_text);
             } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.loading_playlist_status_text))) {
                  text = "";
               }
            }
            setNowPlayingText(text);
         } else if ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
            // The error message replaces the now-playing text; a missing message leaves it as it
            // is.
            if (message != null) {
               setNowPlayingText(message);
            }
         }

      }
    }

}
