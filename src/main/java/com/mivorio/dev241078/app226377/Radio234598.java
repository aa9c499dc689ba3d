/*
 * Activity listing a radio playlist in a RecyclerView under a now-playing toolbar, with playback
 * run by a bound AudioService. The playlist is either built at once from string-array resources
 * or, when those make it expandable, loaded, expanded and saved by Radio234598_PlaylistManager,
 * whose local broadcasts return it through PlaylistManagerReceiver. AudioServiceReceiver turns the
 * service's broadcasts into button, seek bar and label updates, but only while this activity's
 * playlist is the service's. Context menu entries carry an action in the group id and a track
 * position in the item id. Track info comes from background tasks whose listeners post results to
 * uiHandler for a dialog.
 */
package com.mivorio.dev241078.app226377;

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
import android.graphics.PorterDuff;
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
import unnamed.IdGenerator;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.MenuItemProgress;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ResourceColors;
import unnamed.ServiceBinder;
import unnamed.Downloader;
import unnamed.StreamMode;
import unnamed.ThemeAttributes;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;
import unnamed.TrackStats;
import android.support.v4.content.ContextCompat;

public class Radio234598 extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean defaultFlag = true;
  /**
   * Static, so every instance shares it; isParentReachable asks it whether the "material" parent
   * can be reached from this activity.
   */
  private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
  /**
   * Dialog ids for showDialog: DIALOG_TRACK_INFO shows the collected track fields, and
   * DIALOG_FETCHING_TRACK_INFO is the progress dialog whose onPrepareDialog starts the fetch;
   * onCreateDialog builds both.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_FETCHING_TRACK_INFO = 3;
  /**
   * Set only by onToolbarSwatchReady, and only when the swatch supplies a background color other
   * than -1.
   */
  private int toolbarColor;
  /**
   * Last text passed to setNowPlayingText, kept even when the toolbar view is missing; it is saved
   * under "StatusText", restored in onCreate, and compared against the placeholder string before
   * the label is cleared on stop.
   */
  private String statusText;
  /**
   * Set in onServiceConnected from the binder's reference and cleared in onDestroy; every use
   * checks it for null because clicks and broadcasts can arrive before the connection exists or
   * after teardown.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * When this is null, the download, download-and-play and delete menu actions start
   * AudioCacheService with explicit intents instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * LocalBroadcastManager for this process; all three receivers are registered through it in
   * onStart and unregistered in onStop, so they only see broadcasts sent through the same manager.
   */
  private LocalBroadcastManager receiverRegistrar;
  /**
   * Cancelled and cleared in onStop, so a running reconciliation stops walking the playlist once
   * the activity is no longer visible.
   */
  private PlaylistCacheSyncTask playlistSyncTask;
  /**
   * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
   * and onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track info text, saved and restored so a recreated dialog reopens at
   * the same place; showTrackDetails resets it to 0 for each new track.
   */
  int trackInfoScrollY;
  /**
   * Fields shown by the track info dialog; each is saved to and restored from the bundle under its
   * own key, and a null or empty field hides its row in onPrepareDialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; non-null means a fetch is running, so onSaveInstanceState
   * stores it under "GettingTrackInfo", and in onCreate it makes an expandable playlist load with
   * a max age of 0.
   */
  AudioItem pendingTrack;
  /**
   * Running fetch task, kept so cancelling the progress dialog or destroying the activity can
   * cancel it; showTrackDetails and the failure paths clear it.
   */
  TrackInfoTask currentTask;
  /**
   * Uri of the last stream whose download listener reported a status instead of stats; isNewHtml
   * returns false for it, so reopening info for that stream skips the download. volatile makes a
   * write from a listener callback visible to later reads on any thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe an expandable playlist; it decides whether onStop saves
   * the playlist and whether onRestart reloads or re-expands it, and it survives recreation in the
   * bundle.
   */
  private boolean playlistExpandable;
  /**
   * When true, onServiceConnected starts track 0 unconditionally, while refreshList does so only
   * if the service is stopped or paused on another playlist; both clear it after acting.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh item of the options menu; null until onCreateOptionsMenu finds it, and it stays null
   * when needRefreshAction is false because the item is then removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers that the refresh spinner was requested while refreshMenuItem was still null, so
   * onCreateOptionsMenu can start it once the item exists; it is saved in the bundle.
   */
  private boolean startProgressOnReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh action; it is set whenever the playlist
   * turns out to be expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog should be on screen; its OK button or cancel clears it, it is
   * saved in the bundle, and it gates both filling the dialog and saving its scroll offset.
   */
  boolean showingTrackInfo;
  /**
   * Playlist shown by the list; replaced when the playlist manager reports a load or an expansion,
   * and swapped for the service's own instance in onServiceConnected when isSameAs matches them.
   */
  private Playlist playlist;
  private CacheCallback seekPoller;
  /**
   * Looked up lazily with findViewById; onStop sets it to null so the next use looks it up again.
   */
  private SeekBar seekBar;
  private TextView timeView;
  /**
   * Doubles as a flag: refreshPlaybackState writes the service's now-playing text only while this
   * is null, so playTrackAt and onStop null it to force a fresh write.
   */
  private TextView nowPlayingView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not yet resolved; onCreate fills it from ResourceColors.getDefaultColor, and the
   * share fallbacks pass it to ResourceColors.getLabel.
   */
  int defaultColor = -1;
  /**
   * Ringtone request waiting on a permission: the type setting 1, 2 or 3 and the track position,
   * with -1 meaning none; every path that ends the request resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Reread from PodcastPreferences on every onStart.
   */
  private StreamMode streamMode = StreamMode.STREAM;
  /**
   * Created on first use by showToast and reused for every later message.
   */
  private Toast toast = null;
  /**
   * Starting colors for the toolbar controls; applyColors overwrites them.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBound follows the playback connection; serviceBinding is set before each bindService
   * call and cleared only in onStop together with serviceBound, which keeps onStart from binding
   * again while a bind is outstanding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These gate both the context menu entries and their handlers; the ringtone entry also needs
   * telephony.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotification = false;
  private boolean canSetAlarm = false;
  /**
   * canShare gates the per-item share entry; shareActionEnabled decides whether the toolbar share
   * action stays in the menu.
   */
  private boolean canShare = true;
  private boolean shareActionEnabled = true;
  /**
   * Visibility phase of the time label for blinker, flipped on every tick.
   */
  private boolean blinkState = false;
  /**
   * Created with the Looper of the thread constructing the activity, the main thread; fetch
   * results and dialog removals are posted through it so their UI work runs there.
   */
  private final Handler uiHandler = new Handler();
  private int rotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed by
   * onServiceConnected or refreshList, whichever runs with both a playlist and a service.
   */
  private int pendingAutoPlayIndex = -1;
  // ============
  /**
   * ServiceConnection for streaming and playing podcast and stream items
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder is cast to the app's ServiceBinder, whose serviceRef yields the AudioService
      // instance.
      ServiceBinder binder = (ServiceBinder) service;

      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // Refreshes the toolbar as soon as the service is known, before the playlist hand-over
      // below.
      refreshPlaybackState();

      // A service left paused on this playlist makes the time label blink right away, matching
      // what a Paused broadcast does.
      if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      // Both sides need a playlist; when the service already holds a non-empty one that isSameAs
      // matches, the activity adopts the service's instance so both share one object and its
      // current index.
      if (playlist != null && audioService != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null && currentPlaylist.size() != 0) {
          if (playlist.isSameAs(currentPlaylist)) {
            playlist = currentPlaylist;
            // playerType 3 and autoplay off accompany every playlist hand-over in this class.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());

            if (adapter != null) {
              adapter.setPlaylist(currentPlaylist);
            }
          }
        } else {
          // the service has no playlist yet
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // A pending auto-play index wins over autoPlayPending and clears both, so one connection
        // starts at most one track; for example AutoPlayTrack 2 plays the third item, not the
        // first.
        if (pendingAutoPlayIndex >= 0) {
          playTrackAt(pendingAutoPlayIndex);
          pendingAutoPlayIndex = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  // ============
  /**
   * ServiceConnection for the audio cache service
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;

      // Same binder pattern as the playback connection; cacheBound tracks the link, and the
      // disconnect callback clears it along with seekPoller.
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      audioCacheService.openFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio234598_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      seekPoller = null;
    }
  };
  // ============
  /**
   * Blinks the time label
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {

    @Override
    public final void run() {
      // Each tick swaps the label between VISIBLE and INVISIBLE; INVISIBLE keeps its space so the
      // toolbar does not shift, and stopBlinking forces VISIBLE afterwards so the label is not
      // left hidden.
      if (timeView != null) {
        if (blinkState) {
          timeView.setVisibility(View.VISIBLE);
        } else {
          timeView.setVisibility(View.INVISIBLE);
        }
        blinkState = !blinkState;
      }
    }
  });
  // ============
  /**
   * Updates the seek bar and time label once a second while playing
   */
  private Runnable seekRunnable = new Runnable()
  {

    @Override
    public final void run() {
      // A position of -1 means the service has none and shows "0:00"; otherwise TimeFormatter
      // formats it. The runnable reposts itself every 1000 ms only while isPlaying, so it ends by
      // itself on pause or stop. It is posted on seekBar when that exists and on timeView
      // otherwise, and onStop removes it from both.
      if (audioService != null) {
        int position;
        if (seekBar != null) {
          position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeLabel(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeLabel("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Radio234598.this.seekRunnable, 1000L);
          }
          return;
        }
        position = audioService.getPosition();
        if (position != -1) {
          setTimeLabel(TimeFormatter.format(position));
        } else {
          setTimeLabel("0:00");
        }
        if (audioService.isPlaying()) {
          timeView.postDelayed(Radio234598.this.seekRunnable, 1000L);
        }
      }
    }
  };
  // ============
  private String formatTrackTitle(AudioItem track) {
    // Example: title "Song", artist "Band", year "1999" gives "Song (Band, 1999)"; with only an
    // album "Live" it gives "Song (Live)". A stream appends a space and its uri; without a title
    // only the uri is used, and with neither the inserted text is empty. The result always passes
    // through the share_now_playing format.
    String title = "";
    if (track != null) {
      String trackTitle = track.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Parentheses appear only when at least one of artist, album and year is non-empty, and
        // the present parts join with ", " in that fixed order.
        if (hasArtist || hasAlbum || hasYear) {
          String composed = trackTitle + " (";
          if (hasArtist) {
            composed += artist;
            if (hasAlbum) {
              composed += ", " + album;
            }
            if (hasYear) {
              composed += ", " + year;
            }
          } else if (hasAlbum) {
            composed += album;
            if (hasYear) {
              composed += ", " + year;
            }
          } else if (hasYear) {
            composed += year;
          }
          trackTitle = composed + ")";
        }
        if (track.isStream()) {
          title = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + track.uri;
        } else {
          title = trackTitle;
        }
      } else {
        String uri = track.uri;
        if (uri != null && uri.length() > 0) {
          title = track.uri;
        }
      }
    }
    return getString(R.string.share_now_playing, new Object[] { title });
  }
  // ============
  private void setRingtoneWithPermission(int typeSetting, int trackIndex) {
    // Stored first so the permission callback, which only receives the request code, still knows
    // which track to use.
    this.pendingRequestCode = typeSetting;
    this.pendingTrackIndex = trackIndex;
    // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs only when storage write access
    // is missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      // When a rationale is due, the request waits for the dialog: -1 is
      // DialogInterface.BUTTON_POSITIVE, which asks with pendingRequestCode as request code, while
      // the other button or a cancel drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showAlertDialog(getString(R.string.permission_write_external_storage_rationale), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case -1:
                ActivityCompat.requestPermissions(Radio234598.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The type setting doubles as the request code, so cases 1 to 3 in
      // onRequestPermissionsResult map back to the same ringtone type; the pending fields stay set
      // for that callback.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, typeSetting);
      return;
    }
    // With the permission held, 1, 2 and 3 map to the ringtone, notification and alarm types; any
    // other value does nothing, and the pending fields are cleared either way.
    switch (typeSetting) {
      case 1:
        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  // ============
  private void loadPlaylist(long maxAgeMillis) {
    // Asks Radio234598_PlaylistManager to load the saved JSON playlist with maxAgeMillis as its
    // max age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
    // PlaylistManagerReceiver expand the playlist from resources instead.
    Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234598.PlaylistManager.action.LOAD", null, this, Radio234598_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234598_playlist.json");
    intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  // ============
  void showTrackDetails(final AudioItem item, final TrackStats stats) {
    // Clears the fetch bookkeeping at once, then does all dialog work in a runnable posted to
    // uiHandler, which keeps it on the thread that created the activity even though the fetch
    // listeners call this method.
    currentTask = null;
    pendingTrack = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable()
      {
        @Override
        public final void run() {
          Radio234598.this.removeDialog(DIALOG_FETCHING_TRACK_INFO);

          String lineSep = System.getProperty("line.separator");
          String streamText = "";
          // Stats are compared by reference against TrackStats.empty(), the value the failure
          // paths pass; either way the description, the scroll offset and the dialog are set up
          // below.
          if (stats != null && stats != TrackStats.empty()) {
            // With a song title, the dialog title becomes the item title, an empty line and the
            // song, e.g. "Station", blank line, "Tune".
            if (stats.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSep + lineSep + stats.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            String status;
            // A nonzero streamStatus picks the streaming text and zero the buffering text; the
            // lines after it come from bitrate, sample rate and three listener counts, each
            // through its own format string, joined by the system line separator.
            if (stats.streamStatus != 0) {
              status = getString(R.string.now_streaming);
            } else {
              status = getString(R.string.now_buffering);
            }
            streamText = status + lineSep + getString(R.string.stream_data_rate, new Object[] { Integer.valueOf(stats.bitrate), Integer.valueOf(stats.sampleRate) }) + lineSep + getString(R.string.track_length, new Object[] { Integer.valueOf(stats.currentListeners) }) + lineSep + getString(R.string.bytes_read, new Object[] { Integer.valueOf(stats.peakListeners) }) + lineSep + getString(R.string.buffer_health, new Object[] { Integer.valueOf(stats.maxListeners) });
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = streamText;
          // Artist, album and year are cleared on this path, so only the title, stream text and
          // description rows can appear.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          Radio234598.this.isNewHtml(item.uri);
        }
      });
    }
  }
  // ============
  private void setPlaybackOrder(Playlist.PlaylistMode order, String message) {
    // Applies the order to the activity's playlist and to the service's, which may be a different
    // object, then persists it as "PLAYLIST_MODE" so getPlaybackOrder and later loads use it.
    // commit writes synchronously. The toast appears only for a non-empty message, so menu callers
    // pass null to stay silent.
    if (playlist != null) {
      playlist.playlistMode = order;
    }
    Playlist playerPlaylist = null;
    if (audioService != null) {
      playerPlaylist = audioService.getPlaylist();
    }
    if (playerPlaylist != null) {
      playerPlaylist.playlistMode = order;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", order.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  // ============
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // Same pattern for repeat: the service gets it through setRepeatMode, the local playlist
    // directly, and "REPEAT_MODE" is what PlaylistManagerReceiver reads back after every load or
    // expansion.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  // ============
  /**
   * Show alert dialog
   *
   * @param message Message to show
   * @param clickListener Click listener
   * @param cancelListener Cancel listener
   */
  private void showAlertDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share clickListener, which tells them apart by `which`. cancelListener runs
    // only on back or an outside touch.
    new AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, clickListener)
    .setNegativeButton(android.R.string.cancel, clickListener)
    .setOnCancelListener(cancelListener)
    .create().show();
  }
  // ============
  /**
   * Update play buttons visibility
   */
  private void updatePlayButtons(boolean state) {
    // The caller's flag counts only when this activity's playlist is the service's, so a service
    // playing another list leaves the play button shown here. Play and pause are never both
    // visible, and GONE removes the hidden one from the layout.
    boolean playing = state && isPlaybackActive();

    // play button
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.toolbar_play_button);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    // pause button
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.toolbar_pause_button);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }
  // ============
  private boolean isCachedFilePresent(String fileName) {
    // False without a cache service or for an empty name; otherwise the service maps the name to a
    // path and the file system decides.
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
  }
  // ============
  private boolean isNewHtml(String url) {
    // True for a non-null url unless it equals lastBadHtml. Example: after the stream at "u"
    // reported a status, isNewHtml("u") is false and onPrepareDialog shows empty stats instead of
    // downloading again.
    boolean brokenHtml = false;
    if (url != null) {
      if (url.equals(lastBadHtml)) {
        brokenHtml = true;
      }
    }
    return url != null && !brokenHtml;
  }
  // ============
  private void requestWriteSettings(int kind, int index) {
    // The pending type and track survive the trip to the system screen; OK (-1) opens the
    // write-settings page for this package with request code 50, which onActivityResult matches,
    // while the other button or a cancel drops the request.
    this.pendingRequestCode = kind;
    this.pendingTrackIndex = index;
    String message = getString(R.string.permission_write_settings_rationale);
    showAlertDialog(message, new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case -1:
            Intent request = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            request.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
            startActivityForResult(request, 50);
            return;
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  // ============
  /**
   * Hands a freshly loaded playlist to the audio service,
   * keeping the service's current track selected in it
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // With no service playlist, newPlaylist is handed over as is. If the service's list is another
    // object that isSameAs rejects, nothing changes. Otherwise the service's current index is kept
    // when it still names the service's current item; if not, the item is searched with indexOf,
    // then indexOfUri. Example: the service plays item B at index 4 and the new list has B at 2,
    // so 2 becomes current.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When both are the same object, the index search is skipped and only the player state is
        // copied.
        if (servicePlaylist != newPlaylist) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int currentTrackIndex = servicePlaylist.getCurrentIndex();
          if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentTrackIndex = newPlaylist.indexOf(currentItem);
              if (currentTrackIndex == -1) {
                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentTrackIndex = -1;
            }
          }
          // A position not found (-1) fails isValidIndex, leaving the new playlist's own current
          // index in place.
          if (newPlaylist.isValidIndex(currentTrackIndex)) {
            newPlaylist.setCurrentIndex(currentTrackIndex);
          }
        }
        // The new list takes over the service's playback state before the hand-over below.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }
  // ============
  private void showToast(String message) {
    // One Toast is created lazily and reused, so a new message updates it instead of creating
    // another; null or empty messages are ignored.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  // ============
  private void applyColors(int swatchAccentColor) {
    // -1 means no accent was supplied: the accent then becomes a contrast color for the theme's
    // nowPlayingBarColor, and if the theme lacks that attribute primaryColor keeps its previous
    // value. secondaryColor is a blend of the bar color and the accent, or the accent itself
    // without the attribute. SRC_IN tints the play, pause and stop icons while keeping their
    // shapes.
    if (swatchAccentColor == -1) {
      int colorRes = ThemeAttributes.resolveAttribute(this, R.attr.nowPlayingBarColor);
      if (colorRes != 0) {
        swatchAccentColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, colorRes));
        primaryColor = swatchAccentColor;
      }
    } else {
      primaryColor = swatchAccentColor;
    }
    secondaryColor = primaryColor;
    int colorRes = ThemeAttributes.resolveAttribute(this, R.attr.nowPlayingBarColor);
    if (colorRes != 0) {
      secondaryColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, colorRes), primaryColor);
    }

    ImageView playView = (ImageView) findViewById(R.id.toolbar_play_button);
    if (playView != null) {
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.toolbar_pause_button);
    if (pauseView != null) {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView nowPlaying = (TextView) findViewById(R.id.toolbar_now_playing);
    if (nowPlaying != null) {
      nowPlaying.setTextColor(primaryColor);
    }
    TextView time = (TextView) findViewById(R.id.toolbar_time);
    if (time != null) {
      time.setTextColor(primaryColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.toolbar_stop_button);
    if (stopView != null) {
      stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }
  // ============
  /**
   * Set the requested type of ringtone
   *
   * @param trackIndex Index of track in playlist
   * @param type Type: RingtoneManager.TYPE_RINGTONE,
   *        RingtoneManager.TYPE_ALARM, etc.
   */
  private void setRingtone(int trackIndex, int type) {
    // Checks run in order: external storage must be "mounted" (Environment.MEDIA_MOUNTED), the
    // position must name a track, streams are refused, and a ringtone, type 1 which is
    // RingtoneManager.TYPE_RINGTONE, needs telephony. Only then does SetRingtoneService get the
    // item, the playlist folder and the type.
    String state = Environment.getExternalStorageState();
    if (!"mounted".equals(state)) {
      Toast.makeText(this, getString(R.string.external_storage_required, new Object[] { ringtoneTypeName(type) }), Toast.LENGTH_LONG)
      .show();
      return;
    }
    if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
      }
      if (item != null) {
        if (item.type.isStream()) {
          Toast.makeText(this, getString(R.string.set_ringtone_remote_file, new Object[] { ringtoneTypeName(type) }), Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && type == 1) {
          Toast.makeText(this, R.string.no_telephony, Toast.LENGTH_LONG).show();
        } else {
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
      } else {
        Toast.makeText(this, R.string.track_not_found, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.internal_error, Toast.LENGTH_LONG).show();
    }
  }
  // ============
  private void setTimeLabel(String text) {
    // Looked up on first use; when the view cannot be found the text is silently dropped.
    if (timeView == null) {
      timeView = (TextView) findViewById(R.id.toolbar_time);
    }
    if (timeView != null) {
      timeView.setText(text);
    }
  }
  // ============
  /**
   * Starts playing the track at the given playlist position
   *
   * @param index Zero-based index of track in playlist
   */
  private void playTrackAt(int index) {
    // The index is set on the playlist first, then the item is looked up through the adapter;
    // nothing plays without both an item and a service. The service receives the playlist and a
    // play intent carrying the index. When not yet bound, the same intent binds, and
    // onServiceConnected refreshes the toolbar; otherwise the refresh runs here.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

    if (adapter != null) {
      item = adapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
      startService(intent);
      // Resetting the cached view makes the following refreshPlaybackState write the new track's
      // now-playing text.
      nowPlayingView = null;

      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackState();
    }
  }
  // ============
  /**
   * Sets the now playing text in the toolbar text view
   *
   * @param text The text to set
   */
  private void setNowPlayingText(String text) {
    // statusText is updated even when the view cannot be found, so the text still survives
    // recreation.
    statusText = text;

    if (nowPlayingView == null) {
      nowPlayingView = (TextView) findViewById(R.id.toolbar_now_playing);
    }
    if (nowPlayingView != null) {
      nowPlayingView.setText(text);
    }
  }
  // ============
  private String ringtoneTypeName(int type) {
    int resId;

    // Only the three RingtoneManager types have names; any other value throws
    // IllegalArgumentException, so callers pass just those.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone_type_ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.ringtone_type_notification;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.ringtone_type_alarm;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }
  // ============
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }
  // ============
  /**
   * Send intent to expand current playlist
   */
  private void expandPlaylist() {
    // Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
    // as JSON afterwards. A template playlist with the fixed path, AUTOMATIC build, the current
    // order, repeat OFF and this class as owner goes through the static setCurrentPlaylist before
    // the intent starts. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
    // hides it.
    Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234598.PlaylistManager.action.EXPAND", null,
    getApplicationContext(), Radio234598_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.path = "Radio234598/radio_playlist_226377_241078_234598";
    expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
    expander.playlistMode = getPlaybackOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio234598_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_file_paths);
    intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
    intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
    intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);

    intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234598_playlist.json");
    intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }
  // ============
  private void refreshList() {
    // Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
    // to "listIndex" from this activity's own preferences, as written by savePosition.
    RecyclerView list = recyclerView;
    if (list == null) {
      return;
    }

    // Specify an adapter
    if (list.getAdapter() == null) {
      list.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.playlist_item));
    } else {
      PlaylistAdapter adapter = ((PlaylistAdapter) list.getAdapter());
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // show last scroll position
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      int indexNow = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(indexNow);
      }
    }
    // start a pending auto play
    if (playlist != null && audioService != null) {
      if (pendingAutoPlayIndex >= 0) {
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrackAt(pendingAutoPlayIndex);
        }
        pendingAutoPlayIndex = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }
  // ============
  private SharedPreferences getPrefs() {
    // Named preference file holding playback order and repeat mode, separate from the
    // activity-private getPreferences(0) file that holds scroll and player state; any code opening
    // the same name shares these values.
    return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
  }
  // ============
  private Playlist.PlaylistMode getPlaybackOrder() {
    // Precedence: the saved "PLAYLIST_MODE", then the activity's playlist, then the service, then
    // SEQUENTIAL. A saved name must match a PlaylistMode constant, since valueOf throws
    // IllegalArgumentException otherwise.
    Playlist.PlaylistMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String savedMode = prefs.getString("PLAYLIST_MODE", null);
      if (savedMode != null) {
        mode = Playlist.PlaylistMode.valueOf(savedMode);
      }
    }

    if (mode == null) {
      if (playlist != null) {
        return playlist.playlistMode;
      }
      if (audioService != null) {
        return audioService.getPlaylistMode();
      }
      mode = Playlist.PlaylistMode.SEQUENTIAL;
    }
    return mode;
  }
  // ============
  private void savePosition() {
    // Stores the first fully visible row, using 0 when none is fully visible (-1), so refreshList
    // can scroll back to it; the playlist's player state and current index go into the same file,
    // and commit writes synchronously.
    LinearLayoutManager manager = layoutManager;

    if (manager != null) {
      int listIndex = manager.findFirstCompletelyVisibleItemPosition();

      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(0);

      if (prefs != null) {
        SharedPreferences.Editor prefsEdit = prefs.edit();

        if (prefsEdit != null) {
          prefsEdit.putInt("listIndex", listIndex);
          if (playlist != null) {
            prefsEdit.putString("playerState", playlist.playerState.name());
            prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEdit.commit();
        }
      }
    }
  }
  // ============
  /**
   * Checks if there is active playback
   *
   * @return True if service is bound, there is a playlist,
   * and the playlist belongs to the service
   */
  private boolean isPlaybackActive() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }
  // ============
  private void stopBlinking() {
    // Stopping the timer can leave the label INVISIBLE from its last tick, so it is forced
    // VISIBLE; without timeView the timer is not stopped either.
    if (blinker != null && timeView != null) {
      blinker.stop();
      timeView.setVisibility(View.VISIBLE);
    }
  }
  // ============
  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }
  // ============
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seek_bar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeLabel("0:00");
  }
  // ============
  private boolean canWriteSettings() {
    // Before Build.VERSION_CODES.M writing system settings needs no runtime grant, so true is
    // returned there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  // ============
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  // ============
  // Start showing the progress indicator
  private void showRefreshProgress() {
    // If the refresh item exists the spinner starts now; otherwise startProgressOnReady records
    // the request for onCreateOptionsMenu.
    boolean needStart = true;

    if (refreshMenuItem != null) {
      MenuItemProgress.start(refreshMenuItem);
      needStart = false;
    }
    startProgressOnReady = needStart;
  }
  // ============
  // Stop showing the progress indicator
  private void hideRefreshProgress() {
    // Also clears the deferred request, so a later menu creation does not restart the spinner.
    if (refreshMenuItem != null) {
      MenuItemProgress.stop(refreshMenuItem);
    }
    startProgressOnReady = false;
  }
  // ============
  private void refreshPlaybackState() {
    // Does nothing unless this activity's playlist is the service's. For an active service it
    // writes the now-playing text only when nowPlayingView is null, shows the position or "0:00",
    // and removes any queued seekRunnable before posting a new one, so a single update loop runs.
    // Buttons then follow isPlaying.
    if (audioService != null && isPlaybackActive()) {
      if (audioService.isActive()) {
        // show current track title
        if (nowPlayingView == null) {
          setNowPlayingText(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();

        if (position != -1) {
          setTimeLabel(TimeFormatter.format(position));
        } else {
          setTimeLabel("0:00");
        }
        if (audioService.isPlaying() && timeView != null) {
          timeView.removeCallbacks(seekRunnable);
          timeView.postDelayed(seekRunnable, 1000L);
        }
      } else {
        setTimeLabel("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }
  // ============
  private void savePlaylist() {
    // The playlist travels through the manager's static setCurrentPlaylist rather than the intent,
    // so it is set before the SAVE intent starts.
    Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234598.PlaylistManager.action.SAVE", null, this, Radio234598_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234598_playlist.json");
    Radio234598_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  // ============
  /**
   * Playlist item clicked
   *
   * @param position The position in the recycler view
   */
  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored; any other goes straight to playTrackAt.
    if (position < 0) {
      return;
    }
    playTrackAt(position);

    getEventName();
    getActivityTitleForAnalytics();
  }
  // ============
  /**
   * Context menu opening
   * @param menu The context menu
   * @param position The position in the recycler view
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // The group id carries the action and the item id the track position, which
    // onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Entries
    // appear only for a valid position and an enabled feature.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      // Track info needs an item; a null item gets the stream header and no info entry.
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.context_get_track_info);
      } else {
        menu.setHeaderTitle(R.string.stream_item_menu_header);
      }
      if (canSetRingtone && hasTelephony()) {
        menu.add(1, position, 0, R.string.set_ringtone_text);
      }
      if (canSetNotification) {
        menu.add(2, position, 0, R.string.set_notification_text);
      }
      if (canSetAlarm) {
        menu.add(3, position, 0, R.string.set_alarm_text);
      }
      if (canShare) {
        menu.add(4, position, 0, R.string.share_only_this_item);
      }
    }
  }
  // ============
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.title_activity_radio);
  }
  // ============
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }
  // ============
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  // ============
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.material_parent_class_names);
  }
  // ============
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  // ============
  @Override
  protected boolean isParentReachable() {
    return parentHelper.isReachable(this, "material");
  }
  // ============
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  // ============
  @Override
  protected void onActivityResult(int request, int result, Intent intent) {
    // 50 is the request code from requestWriteSettings. If write access now exists and a request
    // is pending, setRingtoneWithPermission resumes it, which may in turn ask for storage
    // permission; otherwise the pending request is dropped. super runs in every case.
    if (request == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(request, result, intent);
  }
  // ============
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  // ============
  @Override
  public void onClick(View v) {
    if (v != null) {
      int itemId = v.getId();
      // Play hands this playlist to the service and starts its current index, or 0 without a
      // playlist; pause and stop only send the service's action.
      if (itemId == R.id.toolbar_play_button) {
        // play
        if (audioService != null) {
          audioService.setPlaylist(this.playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (itemId == R.id.toolbar_pause_button) {
        // pause
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (itemId == R.id.toolbar_stop_button) {
        // stop
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (itemId == R.id.toolbar_rewind_button) {
        // While this list is playing, the service skips; otherwise only the local selection moves.
        // Example: current index 0 with rewind gives -1, which fails isValidIndex, so nothing
        // moves; the list is redrawn either way.
        if (isPlaybackActive()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          int previousIndex = playlist.getCurrentIndex() - 1;
          if (playlist.isValidIndex(previousIndex)) {
            playlist.setCurrentIndex(previousIndex);
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.internal_error, Toast.LENGTH_LONG).show();
        }
      } else if (itemId == R.id.toolbar_fast_forward_button) {
        if (isPlaybackActive()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          int nextIndex = playlist.getCurrentIndex() + 1;
          if (playlist.isValidIndex(nextIndex)) {
            playlist.setCurrentIndex(nextIndex);
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.internal_error, Toast.LENGTH_LONG).show();
        }
      } else if (itemId == R.id.toggle_playlist_order_button) {
        // Toggles between the two orders, with a toast naming the new one.
        if (getPlaybackOrder() == Playlist.PlaylistMode.SEQUENTIAL) {
          setPlaybackOrder(Playlist.PlaylistMode.SHUFFLE, getString(R.string.playlist_order_shuffle_now));
        } else {
          setPlaybackOrder(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.playlist_order_sequential_now));
        }
      } else if (itemId == R.id.repeat_mode_button) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or null
        // mode counts as OFF, so the first tap then sets ONE_TRACK.
        Playlist.RepeatMode current = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (current) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_track_now));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_now));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_none_now));
            break;
          default:
            break;
        }
      }
    }
  }
  // ============
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    // -1 cannot be a track position, so such items go to super; for the rest the group picks the
    // action and the item id is the position. Handled groups return true even when their guards
    // fail.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();

    switch (groupId) {
      case 6:
        // track info
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null) {
            trackItem.type.isStream();
            // pendingTrack is set before showDialog because onPrepareDialog reads it to start the
            // fetch.
            pendingTrack = trackItem;
            showDialog(DIALOG_FETCHING_TRACK_INFO);
          }
        }
        return true;
      case 1:
        // Without write-settings access the request first goes through the system settings page,
        // and onActivityResult resumes it.
        if (canSetRingtone) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, itemId);
          } else {
            requestWriteSettings(1, itemId);
          }
        }
        return true;
      case 2:
        if (canSetNotification) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, itemId);
          } else {
            requestWriteSettings(2, itemId);
          }
        }
        return true;
      case 3:
        if (canSetAlarm) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, itemId);
          } else {
            requestWriteSettings(3, itemId);
          }
        }
        return true;
      case 4:
        if (canShare) {
          Intent shareIntent = null;

          if (playlist != null) {
            AudioItem shareItem = playlist.getItem(itemId);
            if (shareItem != null) {
              // The label fallback applies only when the formatted text is empty.
              String shareText = formatTrackTitle(shareItem);

              if (shareText.length() == 0) {
                shareText = getString(R.string.share_now_playing, new Object[] { ResourceColors.getLabel(this, defaultColor) });
              }
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.track_not_found, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.internal_error, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        return true;
      case 11:
        // download and play afterwards
        if (playlist != null) {
          AudioItem downloadItem = playlist.getItem(itemId);
          // Download-and-play needs a downloadable, non-stream item. The play intent for
          // AudioService carries the position, player type, playlist id, manager prefix, title and
          // a PendingIntent that reloads this activity's playlist; it is wrapped in its own
          // PendingIntent and passed on as the autoplay intent.
          if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isStream()) {
            // Each PendingIntent gets a fresh IdGenerator request code, so the play and reload
            // intents stay distinct from one another and from earlier requests.
            int requestId = IdGenerator.next();
            Playlist playPlaylist = playlist;
            String title = downloadItem.title;
            Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            if (playPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", playPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234598_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
            }
            // playlist reload intent for current activity
            Intent reloadIntent = Radio234598_PlaylistManager.createLoadIntent(this, "Radio234598_playlist.json");
            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));

            PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
            // A null PendingIntent ends the action with a failure toast.
            if (playPendingIntent == null) {
              Toast.makeText(this, R.string.failed_to_open_audio_file, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service starts the download directly; otherwise an explicit DOWNLOAD
            // intent carries the uri, autoplay true and the play intent.
            if (audioCacheService != null) {
              audioCacheService.startDownload(downloadItem.uri, false, true, playPendingIntent);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", downloadItem.uri);
              downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      case 12:
        // download only
        if (playlist != null) {
          AudioItem downloadItem = playlist.getItem(itemId);
          if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isStream()) {
            // Download only: the same fallback to a DOWNLOAD intent, with autoplay false.
            if (audioCacheService != null) {
              audioCacheService.downloadFile(downloadItem.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", downloadItem.uri);
            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
        return true;
      case 13:
        // cancel download
        if (playlist != null && audioCacheService != null) {
          AudioItem cancelItem = playlist.getItem(itemId);
          if (cancelItem != null) {
            audioCacheService.cancelDownload(cancelItem.uri);
          }
        }
        return true;
      case 14:
      case 15:
        // Groups 14 and 15 both just play the track.
        playTrackAt(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16:
        // pause the current track
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
          // Pause and stop act only when this playlist is the service's and the position is
          // playable.
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return true;
      case 17:
        // stop the current track
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return true;
      case 18:
        // Stops the service when it plays this list at a playable position and resets the stored
        // progress for the track's uri to 0; the list is redrawn only when something changed, so
        // with no cache service and another list playing nothing happens.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case 19:
        // delete from cache
        if (playlist != null) {
          AudioItem deleteItem = playlist.getItem(itemId);
          if (deleteItem != null) {
            // Deleting uses the bound cache service when present, else a DELETE intent carrying
            // the uri.
            if (audioCacheService != null) {
              audioCacheService.deleteFromCache(deleteItem.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", deleteItem.uri);
            startService(deleteIntent);
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }
  // ============
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    receiverRegistrar = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.title_activity_radio);

    // lazy load extra toolbar content
    ViewStub toolbarStub = (ViewStub) findViewById(R.id.now_playing_bar);
    // The stub inflates the now-playing toolbar before any toolbar view is looked up; View.NO_ID
    // lets the inflated root keep its own id. If inflation yields nothing, the stub is hidden.
    if (toolbarStub != null) {
      toolbarStub.setLayoutResource(R.layout.layout_now_playing_toolbar);
      toolbarStub.setInflatedId(View.NO_ID);
      if (toolbarStub.inflate() == null) {
        toolbarStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.toolbar_play_button);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.toolbar_pause_button);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.toolbar_stop_button);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // list view
    recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    // A fixed size lets RecyclerView skip resizing itself when the adapter's contents change.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultColor == -1) {
      defaultColor = ResourceColors.getDefaultColor(this);
    }
    boolean extraWait = false;

    // Restores track info, status text and menu flags; a saved pendingTrack marks an interrupted
    // fetch and sets extraWait.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        extraWait = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setNowPlayingText(statusText);
      }
      startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // check for autoplay track index
    Intent intent = getIntent();
    // Auto-play is read only on a fresh start, so recreation does not start the track again.
    if (intent != null && savedInstanceState == null) {
      pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // load playlist unless the playlist manager is already loading or expanding it
    if (!Radio234598_PlaylistManager.isLoadingOrExpanding(this)) {
      // When the manager is idle, expandable playlists load asynchronously with a max age of
      // 86400000 ms (24 hours), or 0 while track info is showing or being fetched; other playlists
      // are built here from resources and shown at once.
      playlistExpandable = Playlist.isExpandable(this, R.array.playlist_track_types, R.array.playlist_file_paths);
      if (playlistExpandable) {
        needRefreshAction = true;

        long maxAge;

        if (showingTrackInfo || extraWait) {
          maxAge = 0L;
        } else {
          maxAge = 86400000L;
        }
        loadPlaylist(maxAge);
      } else {
        // build the playlist from resources
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio234598/radio_playlist_226377_241078_234598";
        Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.playlist_file_paths, R.array.playlist_titles,
        R.array.playlist_descriptions, R.array.playlist_track_types);
        tracks.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        tracks.playlistMode = getPlaybackOrder();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();
        // show playlist
        refreshList();
      }
    } else {
      // When the manager is already busy its result arrives by broadcast; on a fresh start the
      // expandable flags are computed here, otherwise they come from the bundle, and a running
      // expansion shows the spinner.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.playlist_track_types, R.array.playlist_file_paths);
      }
      // if still getting tracks, show progress
      if (Radio234598_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // ad banner
    AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.linearLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 makes applyColors derive the accent from the theme until onToolbarSwatchReady supplies
    // one.
    applyColors(-1);
  }
  // ============
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    // Managed dialogs are built once per id and refilled by onPrepareDialog; the info dialog
    // clears showingTrackInfo on OK or cancel, and cancelling the progress dialog cancels a
    // running fetch and removes the dialog so the next showDialog builds a new one.
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.layout_track_info, null);
        dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.dialog_track_info)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case DIALOG_FETCHING_TRACK_INFO:
        ProgressDialog progressDlg = new ProgressDialog(this);
        progressDlg.setMessage(getString(R.string.dialog_fetching_track_info));
        progressDlg.setIndeterminate(true);
        progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {

          @Override
          public final void onCancel(DialogInterface dialog) {
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingTrack = null;
              Radio234598.this.removeDialog(DIALOG_FETCHING_TRACK_INFO);
            }
          }
        });
        dialog = progressDlg;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }
  // ============
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.menu_radio_234598, menu);
    // Share is pinned to the bar when enabled and removed otherwise.
    if (shareActionEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.action_share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_popup_menu_share_mtrl_alpha);
        }
      }
    } else {
      menu.removeItem(R.id.action_share);
    }
    // Refresh stays only when needRefreshAction is set, and then replays a spinner requested
    // earlier through startProgressOnReady.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.action_refresh);
      if (startProgressOnReady) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.action_refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  // ============
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // ad banner
    AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.linearLayout));
  }
  // ============
  @Override
  protected void onDestroy() {
    // Cancels any running fetch and drops the references to the pending track and the service
    // before teardown.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingTrack = null;
    audioService = null;

    super.onDestroy();
  }
  // ============
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();

    switch (itemId) {
      case R.id.action_help:
        Toast.makeText(this, R.string.v4_help_message, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.action_refresh:
        // The scroll position is saved before expansion replaces the list, so refreshList can
        // return to it.
        savePosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_all_tracks:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_one_track:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.action_share:
        String shareString = "";
        // if player service available and has a track
        if (audioService != null && audioService.isActive()) {
          // Share text prefers the service's now-playing text unless it is the placeholder, then
          // appends a stream's uri after a space; without an active service the current playlist
          // item is formatted, and an empty result falls back to the label for defaultColor.
          String msg = audioService.getNowPlayingText();
          if (msg != null && msg.length() > 0 && !msg.equals(getString(R.string.now_playing_placeholder))) {
            shareString = getString(R.string.share_now_playing, new Object[] { msg });
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isStream()) {
            if (shareString.length() > 0) {
              shareString += " ";
            }
            shareString += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareString = formatTrackTitle(playlist.getCurrentItem());
        }
        if (shareString.length() == 0) {
          shareString = getString(R.string.share_now_playing, new Object[] { ResourceColors.getLabel(this, defaultColor) });
        }
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", shareString);
        startActivity(shareIntent);
        handled = true;
        break;
      // These two order items leave handled false, so the item is also offered to super.
      case R.id.playlist_order_sequential:
        setPlaybackOrder(Playlist.PlaylistMode.SEQUENTIAL, null);
        break;
      case R.id.playlist_order_shuffle:
        setPlaybackOrder(Playlist.PlaylistMode.SHUFFLE, null);
        break;
      case R.id.toolbar_stop_button:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        handled = true;
      }
    }
    return handled;
  }
  // ============
  @Override
  protected void onPause() {
    super.onPause();

    // Saves the list position on every pause so refreshList can restore it.
    savePosition();

    retainingInstance = false;
  }
  // ============
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      // Filled only while showingTrackInfo is set and the view exists. Each of the five sections
      // shows its icon, divider and text only for non-empty data, so a track with only a title and
      // description shows just those rows.
      if (showingTrackInfo && (trackInfoView != null)) {
        // header
        TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.trackTitle);
        if (trackInfoTitleView != null) {
          String title;

          // A null or empty title shows the no-data string.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            title = trackInfoTitle;
          } else {
            title = getString(R.string.dialog_no_track_data);
          }
          trackInfoTitleView.setText(title);
        }
        // artist
        View artistIcon = trackInfoView.findViewById(R.id.trackArtistIcon);
        View artistDivider = trackInfoView.findViewById(R.id.trackArtistDivider);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.trackArtistText);
        boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
        if (hasArtist) {
          if (artistIcon != null) {
            artistIcon.setVisibility(View.VISIBLE);
          }
          if (artistDivider != null) {
            artistDivider.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistIcon != null) {
            artistIcon.setVisibility(View.GONE);
          }
          if (artistDivider != null) {
            artistDivider.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        // album
        View albumIcon = trackInfoView.findViewById(R.id.trackAlbumIcon);
        View albumDivider = trackInfoView.findViewById(R.id.trackAlbumDivider);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.trackAlbumText);
        boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
        if (hasAlbum) {
          if (albumIcon != null) {
            albumIcon.setVisibility(View.VISIBLE);
          }
          if (albumDivider != null) {
            albumDivider.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumIcon != null) {
            albumIcon.setVisibility(View.GONE);
          }
          if (albumDivider != null) {
            albumDivider.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        // year
        View yearIcon = trackInfoView.findViewById(R.id.trackYearIcon);
        View yearDivider = trackInfoView.findViewById(R.id.trackYearDivider);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.trackYearText);
        boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
        if (hasYear) {
          if (yearIcon != null) {
            yearIcon.setVisibility(View.VISIBLE);
          }
          if (yearDivider != null) {
            yearDivider.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearIcon != null) {
            yearIcon.setVisibility(View.GONE);
          }
          if (yearDivider != null) {
            yearDivider.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        // shoutcast data
        View shoutcastIcon = trackInfoView.findViewById(R.id.trackShoutcastIcon);
        View shoutcastDivider = trackInfoView.findViewById(R.id.trackShoutcastDivider);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.trackShoutcastText);
        boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
        if (hasShoutcast) {
          if (shoutcastIcon != null) {
            shoutcastIcon.setVisibility(View.VISIBLE);
          }
          if (shoutcastDivider != null) {
            shoutcastDivider.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastIcon != null) {
            shoutcastIcon.setVisibility(View.GONE);
          }
          if (shoutcastDivider != null) {
            shoutcastDivider.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        // description
        View descriptionIcon = trackInfoView.findViewById(R.id.trackDescriptionIcon);
        View descriptionDivider = trackInfoView.findViewById(R.id.trackDescriptionDivider);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.trackDescriptionText);
        boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
        if (hasDescription) {
          if (descriptionIcon != null) {
            descriptionIcon.setVisibility(View.VISIBLE);
          }
          if (descriptionDivider != null) {
            descriptionDivider.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // The scroll restore is posted because the ScrollView can only reach the offset after
            // the new text has been laid out.
            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.trackInfoScrollView);
            if (scroll != null) {
              // restore the scroll position after layout
              scroll.post(new Runnable()
              {
                @Override
                public final void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionIcon != null) {
            descriptionIcon.setVisibility(View.GONE);
          }
          if (descriptionDivider != null) {
            descriptionDivider.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_FETCHING_TRACK_INFO) {
      // The fetch starts from pendingTrack; each path ends in showTrackDetails or a toast, and
      // both remove the progress dialog.
      final AudioItem item = pendingTrack;
      if (item != null) {
        // Streams are downloaded unless isNewHtml rejects the uri; a status instead of stats
        // records the uri in lastBadHtml and still shows the dialog with empty stats, so the next
        // attempt skips the download.
        if (item.type.isStream()) {
          if (isNewHtml(item.uri)) {
            this.pendingTrack = item;
            Downloader.DownloadListener listener = new Downloader.DownloadListener()
            {
              @Override
              public void onTrackStats(TrackStats stats) {
                showTrackDetails(item, stats);
              }

              @Override
              public void onStatus(String html, int status) {
                lastBadHtml = item.uri;
                showTrackDetails(item, TrackStats.empty());
              }
            };
            Downloader task = new Downloader(listener);
            currentTask = task;
            task.execute(new String[] { item.uri });
            return;
          }
          // A stream already in lastBadHtml shows the dialog right away with empty stats.
          showTrackDetails(item, TrackStats.empty());
          return;
        }
        this.pendingTrack = item;
        // For files, stats show the dialog, while a status clears the bookkeeping and shows
        // track_file_not_found with the uri.
        Downloader.DownloadListener listener = new Downloader.DownloadListener()
        {
          @Override
          public void onTrackStats(TrackStats stats) {
            showTrackDetails(item, stats);
          }

          @Override
          public void onStatus(String html, int status) {
            currentTask = null;
            pendingTrack = null;
            if (uiHandler != null) {
              uiHandler.post(new Runnable()
              {
                @Override
                public final void run() {
                  removeDialog(DIALOG_FETCHING_TRACK_INFO);
                  Toast.makeText(Radio234598.this, getString(R.string.track_file_not_found, new Object[] { item.uri }), Toast.LENGTH_LONG).show();
                }
              });
            }
          }
        };
        // Assets open through AssetManager.openFd, with the playlist folder prefixed when
        // non-empty: folder "audio" and uri "a.mp3" give "audio/a.mp3". An IOException clears the
        // fetch and shows the same not-found toast.
        if (item.isAsset()) {
          AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
          currentTask = task;
          try {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            currentTask = null;
            this.pendingTrack = null;
            if (uiHandler != null) {
              uiHandler.post(new Runnable()
              {
                @Override
                public final void run() {
                  removeDialog(DIALOG_FETCHING_TRACK_INFO);

                  Toast.makeText(Radio234598.this,
                    getString(R.string.track_file_not_found, new Object[] { item.uri }),
                    Toast.LENGTH_LONG).show();
                }
              });
            }
            return;
          }
        }
        // Other files go to TrackInfoLoader with the plain uri.
        TrackInfoLoader loader = new TrackInfoLoader(listener);
        currentTask = loader;
        loader.execute(new String[] { item.uri });
        return;
      }
      // With no pending track there is nothing to fetch, so the progress dialog is removed once
      // the current showDialog has finished.
      if (uiHandler != null) {
        uiHandler.post(new Runnable()
        {
          @Override
          public final void run() {
            Radio234598.this.removeDialog(DIALOG_FETCHING_TRACK_INFO);
          }
        });
      }
    }
  }
  // ============
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }
  // ============
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the type setting from setRingtoneWithPermission; a grant sets that type
    // for pendingTrackIndex, a denial or an empty result does nothing, and the pending request is
    // cleared in every case.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  // ============
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react: a stored EXPANDED status triggers expansion again, SAVED a
    // load with a 24-hour max age, any other status nothing.
    if (playlistExpandable) {
      AdBannerHelper.reset();
      PlaylistStatus status = Radio234598_PlaylistManager.readStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  // ============
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  // ============
  @Override
  protected void onResume() {
    super.onResume();
  }
  // ============
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Sets retainingInstance, which onPause clears.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  // ============
  @Override
  public void onSaveInstanceState(Bundle saved) {
    super.onSaveInstanceState(saved);

    // pendingTrack is stored only when set, so its absence on restore means no fetch was running.
    AudioItem track = pendingTrack;

    if (track != null) {
      saved.putParcelable("GettingTrackInfo", track);
    }
    saved.putString("LastBad7Html", lastBadHtml);
    boolean isInfo = showingTrackInfo;

    saved.putBoolean("ShowingTrackInfo", isInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no offset
    // is saved and onCreate restores 0.
    if (isInfo) {
      if (trackInfoView != null) {
        View view = trackInfoView.findViewById(R.id.trackInfoScrollView);

        if (view != null) {
          trackInfoScrollY = view.getScrollY();
          saved.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    saved.putString("TrackInfoTitle", trackInfoTitle);
    saved.putString("TrackInfoAlbum", trackInfoAlbum);
    saved.putString("TrackInfoArtist", trackInfoArtist);
    saved.putString("TrackInfoYear", trackInfoYear);
    saved.putString("TrackInfoShoutcast", trackInfoShoutcast);
    saved.putString("TrackInfoDescription", trackInfoDescription);
    saved.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
    saved.putBoolean("NeedRefreshAction", needRefreshAction);
    saved.putBoolean("PlaylistIsExpandable", playlistExpandable);
    saved.putString("StatusText", statusText);
  }
  // ============
  /**
   * Called when Activity is visible
   */
  @Override
  protected void onStart() {
    super.onStart();

    streamMode = PodcastPreferences.getStreamMode(this);
    // Binds only when neither bound nor binding; BIND_AUTO_CREATE creates the service if needed,
    // and onServiceConnected finishes the setup.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only when its field is null, and onStop unregisters
    // and nulls it, so registrations stay paired across start and stop.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");

      filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        receiverRegistrar.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        receiverRegistrar.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234598.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.mivorio.dev241078.app226377.Radio234598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev241078.app226377.Radio234598.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev241078.app226377.Radio234598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev241078.app226377.Radio234598.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        receiverRegistrar.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Updates the toolbar from a service that is already connected; on a first bind the connection
    // callback does this later.
    refreshPlaybackState();
  }
  // ============
  /**
   * Called when Activity is no longer visible
   */
  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable && !Radio234598_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (playlistSyncTask != null) {
      playlistSyncTask.cancel(true);
      playlistSyncTask = null;
    }
    // Unbinding clears both flags, so the next onStart binds again.
    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null) {
      receiverRegistrar.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      receiverRegistrar.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      receiverRegistrar.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The blinking and the progress updates restart from onServiceConnected.
    stopBlinking();
    // seekRunnable may be queued on either view, so both are cleared.
    if (timeView != null) {
      timeView.removeCallbacks(seekRunnable);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(seekRunnable);
    }
    // The cached views are dropped so they are looked up again, and the null nowPlayingView lets
    // refreshPlaybackState rewrite the text.
    nowPlayingView = null;
    seekBar = null;

    // Ends the spinner and any deferred spinner request.
    hideRefreshProgress();
  }
  // ============
  /**
   * The toolbar swatch is ready to be used.
   * Override this method to apply it to your toolbar.
   *
   * @param swatchBgColor      The current toolbar bg color
   * @param swatchAccentColor  The color for the toolbar controls
   */
  @Override
  protected void onToolbarSwatchReady(int swatchBgColor, int swatchAccentColor) {
    // A background of -1 leaves the bar color unchanged; the accent is always passed on, where -1
    // again means theme-derived.
    if (swatchBgColor != -1) {
      toolbarColor = swatchBgColor;

      LinearLayout toolContent = (LinearLayout) findViewById(R.id.now_playing_bar);
      if (toolContent != null) {
        toolContent.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(swatchAccentColor);
  }
  // ============
  @Override
  protected void onUserLeaveHint() {
  }
  // ============
  /**
   * Sets the activity content from a layout resource.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.activity_radio_234598);
  }
  // ============
  /**
   * Receives broadcasts from the set ringtone service
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();

          if (!"com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
              "com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action);
          }
      }
  }
  // ============
  /**
   * Receives broadcasts from playlist manager
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();

          if ("com.mivorio.dev241078.app226377.Radio234598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
              // Computed before playlist is replaced, so isSameAs compares the service's list with
              // the old playlist; a service without any list also takes the new one.
              boolean updateAudioService = audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

              // Repeat and order come from the saved preferences and override the loaded
              // playlist's values; a stored repeat name must match a RepeatMode constant or
              // valueOf throws.
              Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
              Playlist.PlaylistMode newPlaybackOrder = getPlaybackOrder();

              Playlist loadedPlaylist = Radio234598_PlaylistManager.getCurrentPlaylist();

              if (loadedPlaylist != null) {
                  playlist = loadedPlaylist;

                  playlist.repeatMode = newRepeatMode;
                  playlist.playlistMode = newPlaybackOrder;

                  // After a load the steps run in this order: sync with the service, refresh the
                  // list, save it back through the manager, hand it to the service when allowed,
                  // update the toolbar, and blink the time label if this playlist's playback is
                  // paused.
                  syncServicePlaylist(playlist);
                  refreshList();
                  savePlaylist();

                  if (updateAudioService) {
                      audioService.setPlaylist(playlist);
                      audioService.playerType = 3;
                  }
                  refreshPlaybackState();

                  if (audioService != null && isPlaybackActive()
                      && audioService.getState() == AudioService.PlaybackState.Paused) {
                      startBlinking();
                  }
              }
              return;
          }
          if ("com.mivorio.dev241078.app226377.Radio234598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
              // No saved playlist could be loaded, so it is rebuilt by expansion.
              expandPlaylist();
              return;
          }
          if ("com.mivorio.dev241078.app226377.Radio234598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
              // Expansion is handled like a load but without saving or refreshing the toolbar, and
              // the spinner is hidden even when no playlist came back.
              boolean updateAudioService = audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

              Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
              Playlist.PlaylistMode newPlaybackOrder = getPlaybackOrder();

              Playlist loadedPlaylist = Radio234598_PlaylistManager.getCurrentPlaylist();

              if (loadedPlaylist != null) {
                  playlist = loadedPlaylist;

                  playlist.repeatMode = newRepeatMode;
                  playlist.playlistMode = newPlaybackOrder;

                  syncServicePlaylist(playlist);
                  refreshList();

                  if (updateAudioService) {
                      audioService.setPlaylist(playlist);
                      audioService.playerType = 3;
                  }
              }
              hideRefreshProgress();
              return;
          }
          // Only the ERROR action reaches the status switch; ERROR_EXPANDING hides the spinner, a
          // missing status is ignored, and a present one must be a PlaylistStatus name for
          // valueOf.
          if (!"com.mivorio.dev241078.app226377.Radio234598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.mivorio.dev241078.app226377.Radio234598.PlaylistManager.broadcast.ERROR".equals(action)) {
              String statusString = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");

              if (statusString != null) {
                  PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                  switch (status) {
                      case ERROR_SAVING:
                      case ERROR_LOADING:
                          break;
                      case ERROR_EXPANDING:
                          hideRefreshProgress();
                          return;
                      default:
                          return;
                  }
              }
          }
      }
  }
  // ============
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  // ============
  /**
   * Receives broadcasts from audio service
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();

          // Broadcasts are ignored unless this activity's playlist is the service's, so playback
          // of another list leaves this toolbar untouched.
          if (!isPlaybackActive()) {
              return;
          }
          if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
              String stateString = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
              intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);

              // The state extra must name a PlaybackState constant. Preparing shows the new text
              // and the pause button with the time reset; Stopped resets and clears real text;
              // Playing restarts the position loop; Paused shows play and blinks. The list is
              // redrawn after every state change.
              switch (AudioService.PlaybackState.valueOf(stateString)) {
                  case Preparing:
                      if (audioService != null) {
                          setNowPlayingText(audioService.getNowPlayingText());
                      }
                      updatePlayButtons(true);
                      stopBlinking();
                      // reset seek pos to zero
                      if (seekBar != null) {
                          seekBar.setProgress(0);
                      }
                      setTimeLabel("0:00");
                      break;
                  case Stopped:
                      resetSeekBar();
                      updatePlayButtons(false);
                      stopBlinking();
                      // The placeholder string stays; any other text is cleared.
                      if (statusText != null && !statusText.equals(getString(R.string.now_playing_placeholder))) {
                          setNowPlayingText("");
                      }
                      break;
                  case Playing:
                      refreshPlaybackState();
                      updatePlayButtons(true);
                      stopBlinking();
                      break;
                  case Paused:
                      updatePlayButtons(false);
                      startBlinking();
                      break;
                  default:
                      break;
              }
              RecyclerView.Adapter adapter = recyclerView.getAdapter();

              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
              return;
          }
          if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
              if (seekBar != null) {
                  // A missing position extra counts as 0.
                  int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);

                  seekBar.setProgress(seekPosition);
                  setTimeLabel(TimeFormatter.format(seekPosition));
                  return;
              }
              int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);

              setTimeLabel(TimeFormatter.format(seekPosition));
              return;
          }
          if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
              String status = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");

              // Empty text shows the placeholder; real text arriving while the service is stopped
              // and the label already holds real text clears the label instead.
              if (status == null || status.length() == 0) {
                  status = getString(R.string.now_playing_placeholder);
              } else {
                  if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                      statusText != null && !statusText.equals(getString(R.string.now_playing_placeholder))) {
                      status = "";
                  }
              }
              setNowPlayingText(status);
              return;
          }
          if (!"com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)
              && "com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
              // Errors replace the now-playing text only when they carry a message.
              String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");

              if (errorMessage != null) {
                  setNowPlayingText(errorMessage);
              }
          }
      }
  }
  // ============
  final class PlaylistCacheSyncTask
  extends AsyncTask
  {
    /**
     * Must be set before execute, since every step reads the activity through it.
     */
    Radio234598 owner;
    // ============
    @Override
    protected final Object doInBackground(Object[] par) {
      // Reconciles each playlist track's cache entry with the file system and the service,
      // stopping early once cancelled, and returns whether anything changed so onPostExecute can
      // redraw the list. hasInet comes from isWifi, so without Wi-Fi every downloaded entry is
      // marked not downloaded.
      boolean needUpdate = false;
      Playlist playlist = owner.playlist;
      if (playlist != null && owner.audioCacheService != null) {
        AudioCacheService cacheService = owner.audioCacheService;
        boolean hasInet = ConnectivityHelper.isWifi();
        boolean canDownload = ConnectivityHelper.canDownload();
        if (owner.audioService != null) {
          boolean isCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
          AudioItem playingTrack = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int totalItems = owner.playlist.size();
          for (int itemIndex = 0; itemIndex < totalItems && !isCancelled(); itemIndex++) {
            AudioItem track = owner.playlist.getItem(itemIndex);
            if (track != null) {
              String fetchUrl = track.uri;
              boolean isPlayingTrack = track.isSameAs(playingTrack);
              // Only tracked uris are touched. A downloaded flag is cleared unless Wi-Fi is up and
              // the file exists; an entry in state DOWNLOADED without the flag either gains the
              // flag or is reset to NONE.
              if (cacheService.isTracked(fetchUrl)) {
                CacheItem cachedData = cacheService.getItem(fetchUrl);
                if (cachedData.downloaded) {
                  if (!(hasInet && owner.isCachedFilePresent(cachedData.fileName))) {
                    cacheService.setDownloaded(fetchUrl, false);
                    needUpdate = true;
                  }
                } else if (cachedData.state == CacheItem.CacheState.DOWNLOADED) {
                  if (hasInet && owner.isCachedFilePresent(cachedData.fileName)) {
                    cacheService.setDownloaded(fetchUrl, true);
                  } else {
                    cacheService.setItemStatus(fetchUrl, CacheItem.CacheState.NONE);
                  }
                  needUpdate = true;
                }
                CacheItem.CacheState status = cachedData.state;
                // Queued entries start downloading when canDownload allows and the track is a
                // downloadable, non-stream item; PLAYING or STREAMING entries that are not the
                // service's current track become STOPPED.
                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.type.isStream()) {
                    cacheService.downloadFile(track.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                    && (!isCurrent || !isPlayingTrack)) {
                  cacheService.setItemStatus(fetchUrl, CacheItem.CacheState.STOPPED);
                  needUpdate = true;
                }
              }
              // The current track's state mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED when paused, and left unchanged through continue otherwise.
              if (isCurrent && isPlayingTrack) {
                CacheItem.CacheState newState;
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!owner.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                cacheService.setItemStatus(fetchUrl, newState);
                needUpdate = true;
              }
            }
          }
        } else {
          // Without a service only the downloaded flags are reconciled; an entry needing no change
          // skips through continue, so it does not set needUpdate.
          int totalItems = owner.playlist.size();
          for (int itemIndex = 0; itemIndex < totalItems && !isCancelled(); itemIndex++) {
            AudioItem track = owner.playlist.getItem(itemIndex);
            if (track != null) {
              String fetchUrl = track.uri;
              if (cacheService.isTracked(fetchUrl)) {
                CacheItem cachedData = cacheService.getItem(fetchUrl);

                if (cachedData.downloaded) {
                  if (hasInet && owner.isCachedFilePresent(cachedData.fileName)) {
                    continue;
                  }
                  cacheService.setDownloaded(fetchUrl, false);
                } else {
                  if (cachedData.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (hasInet && owner.isCachedFilePresent(cachedData.fileName)) {
                    cacheService.setDownloaded(fetchUrl, true);
                  } else {
                    cacheService.setItemStatus(fetchUrl, CacheItem.CacheState.NONE);
                  }
                }
                needUpdate = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(needUpdate);
    }
    // ============
    @Override
    protected final void onCancelled() {
    }
    // ============
    @Override
    protected final void onPostExecute(Object result) {
      // The list is redrawn only for an uncancelled run that changed something.
      boolean needRefresh = ((Boolean) result).booleanValue();
      if (!isCancelled() && needRefresh && owner.recyclerView != null) {
        RecyclerView.Adapter adapter =
            owner.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
