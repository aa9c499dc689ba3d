/*
 * Runs one radio station's playlist screen. It gets the track list either straight from resource
 * arrays or, when the resources say the list must be expanded, from a playlist manager service
 * that loads, expands and saves a JSON file and reports back through local broadcasts. The list
 * appears in a RecyclerView, and playback is controlled by binding to AudioService. Receivers
 * registered in onStart turn the service's state, position, text and error broadcasts into
 * play/pause buttons, a blinking position label and a status line; onStop saves, unbinds and
 * unregisters them. A per-track context menu offers a track info dialog, ringtone, notification
 * and alarm setting behind write-settings and storage permission flows, sharing, and cache
 * download actions.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import unnamed.Downloader;
import unnamed.IdGenerator;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.MenuItemProgress;
import android.support.v4.content.ContextCompat;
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

public class Radio234624
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
   * can be reached for the "material" key.
   */
  private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  /**
   * Last text passed to setStatusText; it is saved as "StatusText" so recreation can put it back,
   * and the Stopped handling compares it with the idle string.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and dropped in onDestroy; it stays null until the
   * bind completes, so each use checks it first.
   */
  private AudioService audioService;
  /**
   * Registered in onStart and unregistered and nulled in onStop; the null check in onStart stops a
   * second registration if onStart runs again without onStop.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Bound service used for cache work; when it is null, the download, delete and autoplay-download
   * actions fall back to sending intents to AudioCacheService instead.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Background reconciliation of cache records; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog each time that dialog is
   * shown.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track info text; onSaveInstanceState reads it from the live view,
   * onPrepareDialog restores it, and showTrackInfo resets it to 0 for new content.
   */
  int trackInfoScrollY;
  /**
   * These six strings are set by fillTrackInfo, survive recreation through the saved Bundle, and
   * are shown by onPrepareDialog; an empty or null value hides that row.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while progress dialog 3 is up; it is saved as
   * "GettingTrackInfo" so a recreated screen restarts the fetch, and cleared when the result
   * arrives or the fetch is cancelled.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a stream URI before a stream fetch starts; when they match, onPrepareDialog
   * skips the download and shows empty stats.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays call for expansion by the playlist manager; it chooses
   * load-from-file in onCreate, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next service connection or list refresh starts track 0 if no auto-play track is
   * waiting; both paths clear it after use.
   */
  private boolean refreshPending;
  /**
   * Set when the platform asks for a non-configuration instance and cleared on each pause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item; it is null until the options menu is built, and also when the menu drops
   * the refresh item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers that the refresh spinner was asked for before the menu item existed, so
   * onCreateOptionsMenu can start it once the item is available.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is showing; OK and cancel clear it, and onCreate restores it
   * to decide how old a cached playlist may be.
   */
  boolean showingTrackInfo;
  /**
   * The screen's playlist; onServiceConnected may swap it for the service's matching instance so
   * both work on one object.
   */
  private Playlist playlist;
  private CacheCallback cacheSession;
  private SeekBar seekBar;
  private TextView nowPlayingView;
  private TextView statusView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton skipButton;
  /**
   * -1 means no color has been chosen yet; onCreate then fills in ResourceColors' default.
   */
  int themeColor = -1;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) carried across the asynchronous permission
   * and settings flows; -1 means no flow is in progress.
   */
  private int pendingRequestCode = -1;
  /**
   * Track index paired with pendingRequestCode; both return to -1 whenever a flow completes, is
   * refused or is cancelled.
   */
  private int pendingTrackIndex = -1;
  /**
   * Read again from PodcastPreferences on every onStart.
   */
  private StreamMode streamMode = StreamMode.STREAM;
  /**
   * One Toast is reused so a new message replaces the old text instead of queueing another toast.
   */
  private Toast toast = null;
  private int accentColor = -536870913;
  private int accentColorDark = -536870913;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  /**
   * Visibility the blink runnable will apply next; each tick applies it and then flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity; fetch callbacks post dialog changes through
   * it.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation taken in onCreate.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; it is read only on a fresh
   * launch and reset to -1 once consumed.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection for AudioService, bound from onStart and from playTrackAt when no bind exists yet.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      // The binder holds a reference to the service instance, so the activity calls it directly
      // rather than through intents.
      Radio234624.this.audioService = ((AudioService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get());
      Radio234624.this.serviceBound = true;
      Radio234624.this.updatePlaybackUi();
      // Connecting while our playlist is paused restarts the blinking that onStop stopped.
      if ((Radio234624.this.audioService != null) && (Radio234624.this.isPlayingCurrentPlaylist()) && (Radio234624.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        Radio234624.this.startBlinking();
      }
      if ((Radio234624.this.playlist != null) && (Radio234624.this.audioService != null))
      {
        Playlist servicePlaylist = Radio234624.this.audioService.getPlaylist();
        // A service with a non-empty playlist keeps it, and ours is merged only if it matches; a
        // service with no playlist or an empty one is given ours.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Radio234624.this.playlist.isSameAs(servicePlaylist))
          {
            // Taking the service's object means index and state changes made by either side are
            // seen by both, and the adapter is pointed at the same instance.
            Radio234624.this.playlist = servicePlaylist;
            Radio234624.this.audioService.playerType = 3;
            Radio234624.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Radio234624.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          Radio234624.this.audioService.setPlaylist(Radio234624.this.playlist);
          Radio234624.this.audioService.playerType = 3;
          Radio234624.this.audioService.setAutoPlay(false);
        }
        // A pending auto-play track takes precedence over refreshPending, and both are cleared so
        // a later reconnect does not replay.
        if (Radio234624.this.autoPlayTrack >= 0)
        {
          Radio234624.this.playTrackAt(Radio234624.this.autoPlayTrack);
          Radio234624.this.autoPlayTrack = -1;
          Radio234624.this.refreshPending = false;
          return;
        }
        if (Radio234624.this.refreshPending)
        {
          Radio234624.this.playTrackAt(0);
          Radio234624.this.refreshPending = false;
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      Radio234624.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      // Same binder pattern as the audio service: the service is reached through the binder's
      // reference.
      Radio234624.this.audioCacheService = ((AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get());
      Radio234624.this.cacheBound = true;
      // The shared cache file is opened first, then this screen's own cache file is merged into it
      // and deleted.
      Radio234624.this.audioCacheService.openFile("audio_cache.dat");
      Radio234624.this.audioCacheService.mergeAndDelete("Radio234624_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      Radio234624.this.cacheBound = false;
      // The cache session only lives as long as the binding.
      Radio234624.this.cacheSession = null;
    }
  };
  // Toggles the position text on and off while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio234624.this.nowPlayingView != null)
      {
        if (Radio234624.this.blinkVisible) {
          Radio234624.this.nowPlayingView.setVisibility(View.VISIBLE);
        } else {
          Radio234624.this.nowPlayingView.setVisibility(View.INVISIBLE);
        }
        Radio234624.this.blinkVisible = !Radio234624.this.blinkVisible;
      }
    }
  });
  /**
   * Refreshes the seek bar and position label, then reposts itself one second later only while the
   * service reports playing, so the loop ends by itself on pause or stop; onStop removes any post
   * still waiting.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio234624.this.audioService == null) {
        return;
      }
      if (Radio234624.this.seekBar != null)
      {
        int position = Radio234624.this.audioService.getPosition();
        // A position of -1 means the service has none, so the label falls back to 0:00.
        if (position != -1)
        {
          Radio234624.this.seekBar.setProgress(position);
          Radio234624.this.setNowPlayingText(Radio234624.formatPosition(position));
        }
        else
        {
          Radio234624.this.seekBar.setProgress(position);
          Radio234624.this.setNowPlayingText("0:00");
        }
        // The repost goes through the seek bar when it exists, otherwise through the position
        // label in the branch below.
        if (Radio234624.this.audioService.isPlaying()) {
          Radio234624.this.seekBar.postDelayed(Radio234624.this.progressUpdater, 1000L);
        }
        return;
      }
      int position = Radio234624.this.audioService.getPosition();
      if (position != -1) {
        Radio234624.this.setNowPlayingText(Radio234624.formatPosition(position));
      } else {
        Radio234624.this.setNowPlayingText("0:00");
      }
      if (Radio234624.this.audioService.isPlaying()) {
        Radio234624.this.nowPlayingView.postDelayed(Radio234624.this.progressUpdater, 1000L);
      }
    }
  };
  
  /**
   * Builds the share text for a track. With a title, any artist, album and year are added in
   * brackets, with a stream's URI after a space; without a title the URI alone is used. The result
   * is put into the share_now_playing format string. Example: title "Song", artist "A", no album,
   * year "1999" gives "Song (A, 1999)".
   */
  private String buildTrackInfoText(AudioItem paramAudioItem)
  {
    String text = "";
    if (paramAudioItem != null)
    {
      String title = paramAudioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = paramAudioItem.artist;
        String album = paramAudioItem.album;
        String year = paramAudioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // The bracket is only added when at least one detail is present; title "Song" with album
        // "B" alone gives "Song (B)".
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        // Streams have their address appended, so "Song (B)" becomes "Song (B) " followed by the
        // URI.
        if (paramAudioItem.isStream()) {
          text = (title.length() > 0 ? title + " " : title) + paramAudioItem.uri;
        } else {
          text = title;
        }
      }
      else
      {
        // A null or empty title falls back to the URI, and an item with neither leaves the text
        // empty.
        String uri = paramAudioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = paramAudioItem.uri;
        }
      }
    }
    return getString(R.string.share_now_playing, new Object[] { text });
  }
  
  /**
   * Entry point of the storage permission step for setting a ringtone type. The code and index are
   * stored first because the permission result arrives later in onRequestPermissionsResult, which
   * reads them back. If permission is already granted, request codes map to ringtone types 1→1,
   * 2→2 and 3→4, the same values getRingtoneTypeName accepts.
   */
  private void setRingtoneWithPermission(int paramInt1, int paramInt2)
  {
    this.pendingRequestCode = paramInt1;
    this.pendingTrackIndex = paramInt2;
    // checkSelfPermission returns 0 when granted, so any other value starts the request flow.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // The platform asks for a rationale after an earlier refusal; the dialog's positive button
      // then makes the request, and any other choice or a cancel ends the flow.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.storage_permission_rationale), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            switch (paramAnonymousInt)
            {
            // -1 is the positive button; the same listener serves both buttons, so the default
            // branch handles the negative one.
            case -1: 
              ActivityCompat.requestPermissions(Radio234624.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio234624.this.pendingRequestCode);
              return;
            default: 
              Radio234624.this.pendingRequestCode = -1;
              Radio234624.this.pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            Radio234624.this.pendingRequestCode = -1;
            Radio234624.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The request code doubles as the ringtone kind, which is how onRequestPermissionsResult
      // knows which type to set.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      return;
    }
    switch (paramInt1)
    {
    case 1: 
      startSetRingtone(paramInt2, 1);
      break;
    case 2: 
      startSetRingtone(paramInt2, 2);
      break;
    case 3: 
      startSetRingtone(paramInt2, 4);
      break;
    default: 
      break;
    }
    // The granted path finishes here, so the pending pair is reset for the next flow.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * Asks the playlist manager to load this screen's JSON file if it is no older than the given age
   * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
   * the receiver handles the second by expanding the playlist from resources.
   */
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.mivorio.dev241078.app226377.Radio234624.PlaylistManager.action.LOAD", null, this, Radio234624_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234624_playlist.json");
    localIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }
  
  /**
   * Delivery point for every track info fetch. The task and pending item are cleared at once so a
   * recreation does not restart the fetch. Dialog changes are posted to the handler, so they run
   * on the thread that built the activity whatever thread the callback came from.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final TrackStats paramTrackStats)
  {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed before the info dialog is filled and shown, so the two
          // are never on screen together.
          Radio234624.this.removeDialog(3);
          Radio234624.this.fillTrackInfo(paramAudioItem, paramTrackStats);
          Radio234624.this.trackInfoScrollY = 0;
          Radio234624.this.showingTrackInfo = true;
          Radio234624.this.showDialog(2);
          Radio234624.this.isDifferentFromLastHtml(paramAudioItem.uri);
        }
      });
    }
  }
  
  /**
   * Sets the playback order on the screen's playlist and on the service's playlist, which may be
   * the same object, and stores it under "PLAYLIST_MODE". getPlaylistMode reads that key before
   * its fallbacks. commit writes synchronously, so the next read sees the new value.
   */
  private void setPlaylistMode(Playlist.PlaylistMode paramPlaybackOrder, String paramString)
  {
    if (this.playlist != null) {
      this.playlist.playlistMode = paramPlaybackOrder;
    }
    Playlist localPlaylist = null;
    if (this.audioService != null) {
      localPlaylist = this.audioService.getPlaylist();
    }
    if (localPlaylist != null) {
      localPlaylist.playlistMode = paramPlaybackOrder;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", paramPlaybackOrder.name());
        editor.commit();
      }
    }
    // The options menu passes null to change the order without a toast; the toggle button passes a
    // message.
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  /**
   * Sets the repeat mode through the service setter and on the screen's playlist, and stores it
   * under "REPEAT_MODE". Playlists that arrive by broadcast have getDefaultRepeatMode applied
   * instead of this stored value.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(paramRepeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = paramRepeatMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", paramRepeatMode.name());
        editor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  /**
   * Fills the dialog fields from the item and fetched stats. With real stats, the song title
   * reported by the stream is added to the item title after a blank line, and a five-line stream
   * status block is built with the platform line separator. Without stats the block is empty.
   * Artist, album and year are emptied in both cases, so their rows are hidden.
   */
  private void fillTrackInfo(AudioItem paramAudioItem, TrackStats paramTrackStats)
  {
    String shoutcast;
    if ((paramTrackStats != null) && (paramTrackStats != TrackStats.empty()))
    {
      String separator = System.getProperty("line.separator");
      if (paramTrackStats.getSongTitle().length() > 0) {
        this.trackInfoTitle = paramAudioItem.title + separator + separator + paramTrackStats.getSongTitle();
      } else {
        this.trackInfoTitle = paramAudioItem.title;
      }
      shoutcast = new StringBuilder().append(getString(paramTrackStats.streamStatus != 0 ? R.string.stream_online : R.string.stream_offline)).append(separator)
          .append(getString(R.string.stream_listeners, new Object[] { Integer.valueOf(paramTrackStats.bitrate), Integer.valueOf(paramTrackStats.sampleRate) }))
          .append(separator).append(getString(R.string.stream_peak_listeners, new Object[] { Integer.valueOf(paramTrackStats.currentListeners) })).append(separator)
          .append(getString(R.string.stream_max_listeners, new Object[] { Integer.valueOf(paramTrackStats.peakListeners) })).append(separator)
          .append(getString(R.string.stream_bitrate, new Object[] { Integer.valueOf(paramTrackStats.maxListeners) })).toString();
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }
  
  /**
   * Both buttons share one click listener, so callers switch on the button value to tell them
   * apart; cancelling by back or outside touch goes to the separate cancel listener.
   */
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(17039370, paramOnClickListener).setNegativeButton(17039360, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }
  
  /**
   * The pause button shows only when the service is playing and its playlist matches this
   * screen's; otherwise play is shown. Buttons are looked up lazily because they live in the
   * inflated player bar.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    boolean showPause = (paramBoolean) && (isPlayingCurrentPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.playButton));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pauseButton));
    }
    if (this.pauseButton != null)
    {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * True only when the cache service is bound, the name is non-empty and a file exists at the
   * service's path for it; it touches the file system and is called from CacheSyncTask's
   * background loop.
   */
  private boolean isCachedFile(String paramString)
  {
    return (this.audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.audioCacheService.getFilePath(paramString)).exists());
  }
  
  private boolean isDifferentFromLastHtml(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }
  
  private static String formatPosition(int paramInt)
  {
    return TimeFormatter.format(paramInt);
  }
  
  /**
   * Write-settings step of the ringtone flow. The positive button opens the system screen for
   * modifying system settings for this package with request code 50, and onActivityResult resumes
   * the flow from there. The negative button or a cancel clears the pending pair.
   */
  private void requestWriteSettings(int paramInt1, int paramInt2)
  {
    this.pendingRequestCode = paramInt1;
    this.pendingTrackIndex = paramInt2;
    showConfirmDialog(getString(R.string.write_settings_rationale), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        switch (paramAnonymousInt)
        {
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
          Radio234624.this.startActivityForResult(intent, 50);
          return;
        default: 
          Radio234624.this.pendingRequestCode = -1;
          Radio234624.this.pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        Radio234624.this.pendingRequestCode = -1;
        Radio234624.this.pendingTrackIndex = -1;
      }
    });
  }
  
  // Hands the new playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    // Nothing is handed over until the service is bound and a playlist is given.
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service already holds this very object, index matching is skipped; a different
        // object is only used if it matches the new playlist, and otherwise the method returns
        // without touching the service.
        if (servicePlaylist != this.playlist)
        {
          if (!servicePlaylist.isSameAs(paramPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if it still points at the item the service reports
          // as current; otherwise that item is searched for in the new list, first as an item and
          // then by URI. Example: the service is on index 4 with URI X, the index no longer
          // matches, and X sits at 6 in the new list, so 6 is selected.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null)
            {
              index = paramPlaylist.indexOf(item);
              if (index == -1) {
                index = paramPlaylist.indexOfUri(item.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index that is not found (-1) or out of range leaves the new playlist's selection
          // unchanged.
          if (paramPlaylist.isValidIndex(index)) {
            paramPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes on the service's playback state so rows and saved state show what
        // is actually playing.
        paramPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.playerType = 3;
    }
  }
  
  private void showToast(String paramString)
  {
    // Null or empty messages are ignored, so callers can pass an optional message unchecked.
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }
  
  /**
   * Works out the accent colour and applies it to the player bar. -1 means derive it as the
   * contrast colour of the theme's stationAccentColor; if that attribute does not resolve, the
   * previous accent stays. The dark variant is the theme colour blended with the accent, or the
   * accent itself without the attribute. The play, pause and skip icons are tinted with SRC_IN and
   * both text labels recoloured.
   */
  private void applyThemeColors(int paramInt)
  {
    if (paramInt == -1)
    {
      int resId = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
      if (resId != 0)
      {
        paramInt = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, resId));
        this.accentColor = paramInt;
      }
    }
    else
    {
      this.accentColor = paramInt;
    }
    this.accentColorDark = this.accentColor;
    int resId = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
    if (resId != 0) {
      this.accentColorDark = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, resId), this.accentColor);
    }
    ImageView localImageView = (ImageView)findViewById(R.id.playButton);
    if (localImageView != null) {
      localImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView)findViewById(R.id.pauseButton);
    if (localImageView != null) {
      localImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView = (TextView)findViewById(R.id.nowPlayingText);
    if (localTextView != null) {
      localTextView.setTextColor(this.accentColor);
    }
    localTextView = (TextView)findViewById(R.id.positionText);
    if (localTextView != null) {
      localTextView.setTextColor(this.accentColor);
    }
    localImageView = (ImageView)findViewById(R.id.skipButton);
    if (localImageView != null) {
      localImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Checks in this order: external storage mounted, a playlist exists, the index is valid, the
   * track is not a stream, and a phone is present when the type is ringtone (1). Each failure
   * shows a long toast and stops. If all pass, SetRingtoneService is started with the item, the
   * playlist folder and the type. The type must be 1, 2 or 4, because the error messages pass it
   * to getRingtoneTypeName, which throws for anything else.
   */
  private void startSetRingtone(int paramInt1, int paramInt2)
  {
    if (!"mounted".equals(Environment.getExternalStorageState()))
    {
      Toast.makeText(this, getString(R.string.ringtone_needs_storage, new Object[] { getRingtoneTypeName(paramInt2) }), Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem localAudioItem1;
    if (this.playlist != null)
    {
      if (this.playlist.isValidIndex(paramInt1)) {
        localAudioItem1 = this.playlist.getItem(paramInt1);
      } else {
        localAudioItem1 = null;
      }
      if (localAudioItem1 != null)
      {
        if (localAudioItem1.type.isStream())
        {
          Toast.makeText(this, getString(R.string.ringtone_stream_refused, new Object[] { getRingtoneTypeName(paramInt2) }), Toast.LENGTH_LONG).show();
          return;
        }
        if ((!hasPhoneService()) && (paramInt2 == 1))
        {
          Toast.makeText(this, R.string.ringtone_needs_phone, Toast.LENGTH_LONG).show();
          return;
        }
        Intent localIntent = new Intent(this, SetRingtoneService.class);
        localIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", localAudioItem1);
        localIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        localIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", paramInt2);
        startService(localIntent);
        return;
      }
      Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  }
  
  /**
   * Writes the elapsed-time text: nowPlayingView holds the positionText view, while setStatusText
   * writes to the nowPlayingText view.
   */
  private void setNowPlayingText(String paramString)
  {
    if (this.nowPlayingView == null) {
      this.nowPlayingView = ((TextView)findViewById(R.id.positionText));
    }
    if (this.nowPlayingView != null) {
      this.nowPlayingView.setText(paramString);
    }
  }
  
  /**
   * Selects the index and, if both the adapter has an item there and the service is bound, hands
   * the playlist to the service and sends a play intent with the index. Without a bound service
   * only the selection changes.
   */
  private void playTrackAt(int paramInt)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(paramInt);
    }
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem localAudioItem;
    if (localPlaylistAdapter != null) {
      localAudioItem = localPlaylistAdapter.getItem(paramInt);
    } else {
      localAudioItem = null;
    }
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Clearing the cached status view makes updatePlaybackUi fetch the service's now-playing
      // text again, because it only sets the status when this view is null.
      this.statusView = null;
      // If the bind is not complete, binding now lets onServiceConnected refresh the UI once it
      // arrives.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(localIntent, this.audioServiceConnection, 1);
        return;
      }
      updatePlaybackUi();
    }
  }
  
  /**
   * The text is kept in statusText as well so onSaveInstanceState can store it even if the view is
   * absent.
   */
  private void setStatusText(String paramString)
  {
    this.statusText = paramString;
    if (this.statusView == null) {
      this.statusView = ((TextView)findViewById(R.id.nowPlayingText));
    }
    if (this.statusView != null) {
      this.statusView.setText(paramString);
    }
  }
  
  private static Playlist.RepeatMode getDefaultRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }
  
  /**
   * Maps ringtone types to display names: 1 ringtone, 2 notification, 4 alarm; any other value
   * throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int paramInt)
  {
    switch (paramInt)
    {
    default: 
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    case 4: 
      return getString(R.string.ringtone_kind_alarm);
    case 2: 
      return getString(R.string.ringtone_kind_notification);
    case 1: 
      return getString(R.string.ringtone_kind_ringtone);
    }
  }
  
  private static String getAnalyticsEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Starts a full rebuild from resources. A playlist built with this screen's path, the current
   * order, repeat OFF and the class name as owner is handed to the manager; the EXPAND intent then
   * carries the four resource array ids, the JSON file name and a request to save afterwards. The
   * refresh spinner starts now and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
   * arrives.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev241078.app226377.Radio234624.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234624_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.path = "Radio234624/radio_playlist_226377_241078_234624";
    localPlaylistExpander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
    localPlaylistExpander.playlistMode = getPlaylistMode();
    localPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
    localPlaylistExpander.ownerClassName = getClass().getName();
    Radio234624_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio234624_track_files);
    localIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio234624_track_titles);
    localIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio234624_track_descriptions);
    localIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio234624_track_types);
    localIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234624_playlist.json");
    localIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    updateRefreshAction();
  }
  
  /**
   * Shows the current playlist, creating the adapter on first use and otherwise swapping its
   * playlist, then scrolls to the row stored by savePlaylistState. A pending auto-play track or
   * refresh then starts playback, but only if the service is stopped, or paused on a different
   * playlist, so a track already playing is not interrupted.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.radio234624_playlist_row));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setPlaylist(this.playlist);
      }
    }
    // getPreferences(0) is this activity's private preferences, separate from the named file used
    // for order and repeat mode.
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int i = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(i);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      // The auto-play index is used once: it is cleared even when playback was left alone because
      // something else was playing.
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.refreshPending) {
          return;
        }
        // Example: the service is paused on another station, so samePlaylist is false and track 0
        // starts; paused on this same station, nothing happens.
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(0);
        }
      }
      this.refreshPending = false;
    }
  }
  
  /**
   * Named preferences file holding the "PLAYLIST_MODE" and "REPEAT_MODE" keys.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
  }
  
  // The stored order comes first; the fallbacks only apply when no order is stored.
  private Playlist.PlaylistMode getPlaylistMode()
  {
    SharedPreferences prefs = getAudioPreferences();
    String orderName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    // valueOf throws IllegalArgumentException if the stored name is not a known order.
    Playlist.PlaylistMode order = orderName != null ? Playlist.PlaylistMode.valueOf(orderName) : null;
    if (order == null)
    {
      // Without a stored order, the screen's playlist wins, then the service's order, and
      // SEQUENTIAL is the last resort.
      if (this.playlist != null) {
        return this.playlist.playlistMode;
      }
      if (this.audioService != null) {
        return this.audioService.getPlaylistMode();
      }
      order = Playlist.PlaylistMode.SEQUENTIAL;
    }
    return order;
  }
  
  /**
   * Saves the first fully visible row (0 if none is fully visible), plus the playlist's state name
   * and current index. Nothing is written before the layout manager exists. refreshPlaylistView
   * reads "listIndex" back to restore the scroll.
   */
  private void savePlaylistState()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Compares playlist content with isSameAs rather than object identity, so a reloaded copy of the
   * same list still counts as current.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  private void stopBlinking()
  {
    // After stopping, the label is forced visible so it does not remain hidden from the last off
    // phase.
    if ((this.blinkTimer != null) && (this.nowPlayingView != null))
    {
      this.blinkTimer.stop();
      this.nowPlayingView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Before API 23, write-settings access was granted at install time, so only newer systems need
   * the runtime check.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * A missing TelephonyManager is treated as a phone being present; phone type 0, which the
   * platform uses for no phone, means none.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  /**
   * Starts the spinner on the refresh item now if it exists; otherwise startProgressWhenReady
   * tells onCreateOptionsMenu to start it later.
   */
  private void updateRefreshAction()
  {
    boolean startLater;
    if (this.refreshMenuItem != null)
    {
      MenuItemProgress.start(this.refreshMenuItem);
      startLater = false;
    }
    else
    {
      startLater = true;
    }
    this.startProgressWhenReady = startLater;
  }
  
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekBar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setNowPlayingText("0:00");
  }
  
  /**
   * Clearing the flag keeps a later menu rebuild from restarting a finished spinner.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      MenuItemProgress.stop(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }
  
  /**
   * Does nothing unless the service is bound and playing this screen's playlist. When the service
   * is active, the status text (only when the view cache was reset), the position and, while
   * playing, the one-second progress loop are set; otherwise the position shows 0:00. The buttons
   * follow the playing flag in both cases.
   */
  private void updatePlaybackUi()
  {
    if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
    {
      if (this.audioService.isActive())
      {
        if (this.statusView == null) {
          setStatusText(this.audioService.getNowPlayingText());
        }
        int i = this.audioService.getPosition();
        setNowPlayingText(i != -1 ? TimeFormatter.format(i) : "0:00");
        if ((this.audioService.isPlaying()) && (this.nowPlayingView != null)) {
          this.nowPlayingView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        setNowPlayingText("0:00");
      }
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }
  
  /**
   * The playlist is handed to the manager before the SAVE intent is sent, since the manager saves
   * its current playlist.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev241078.app226377.Radio234624.PlaylistManager.action.SAVE", null, this, Radio234624_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234624_playlist.json");
    Radio234624_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }
  
  private void startBlinking()
  {
    if (this.blinkTimer != null) {
      this.blinkTimer.start();
    }
  }
  
  @Override
  public final void onItemClick(int paramInt)
  {
    // Negative positions come from rows no longer in the adapter and are ignored.
    if (paramInt < 0) {
      return;
    }
    playTrackAt(paramInt);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
   * item id carries the track index; onContextItemSelected decodes them the same way. Invalid
   * indexes get no menu items at all.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.context_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.context_header_untitled);
      }
      // The ringtone entry also needs a phone, matching the check startSetRingtone makes for type
      // 1.
      if ((this.ringtoneAllowed) && (hasPhoneService())) {
        paramContextMenu.add(1, paramInt, 0, R.string.context_set_ringtone);
      }
      if (this.notificationAllowed) {
        paramContextMenu.add(2, paramInt, 0, R.string.context_set_notification);
      }
      if (this.alarmAllowed) {
        paramContextMenu.add(3, paramInt, 0, R.string.context_set_alarm);
      }
      if (this.shareAllowed) {
        paramContextMenu.add(4, paramInt, 0, R.string.context_share_track);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.radio234624_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.station_parent_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    // Code 50 is the write-settings screen opened by requestWriteSettings. If access was granted,
    // the stored flow continues with its permission step; if not, the pending pair is cleared.
    if (paramInt1 == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
          setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Routes the player bar and list buttons. Next and previous go to the service when it plays this
   * playlist; otherwise only the local selection moves within bounds and the list redraws.
   * Example: at index 0, previous gives -1, which is invalid, so nothing changes. The order button
   * toggles SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView == null) {
      return;
    }
    int i = paramView.getId();
    if (i == R.id.playButton)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // Without a playlist, index 0 is sent.
        intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (i == R.id.pauseButton)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (i == R.id.skipButton)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (i == R.id.next_button)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        int nextIndex = this.playlist.getCurrentIndex() + 1;
        if (this.playlist.isValidIndex(nextIndex)) {
          this.playlist.setCurrentIndex(nextIndex);
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (i == R.id.previous_button)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        int previousIndex = this.playlist.getCurrentIndex() - 1;
        if (this.playlist.isValidIndex(previousIndex)) {
          this.playlist.setCurrentIndex(previousIndex);
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (i == R.id.shuffleModeButton)
    {
      // Any order other than SEQUENTIAL switches back to SEQUENTIAL.
      if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.order_shuffle_toast));
      } else {
        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.order_sequential_toast));
      }
    }
    else if (i == R.id.repeatModeButton)
    {
      // A missing playlist or repeat mode is treated as OFF, so the first press gives ONE_TRACK.
      Playlist.RepeatMode localRepeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (localRepeatMode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_toast));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_toast));
        break;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off_toast));
        break;
      default: 
        break;
      }
    }
  }
  
  /**
   * Decodes the group and item ids written by onCreateItemContextMenu; the item id is the track
   * index. An id of -1 is not a track entry and goes to the superclass. Cases that break out of
   * the switch reach the final return true, so the event counts as handled even when nothing was
   * done.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    if (i == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    int groupId = paramMenuItem.getGroupId();
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if (localAudioItem != null)
        {
          localAudioItem.type.isStream();
          // The item is stored and progress dialog 3 shown; onPrepareDialog for that dialog starts
          // the fetch from pendingTrackInfoItem.
          this.pendingTrackInfoItem = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1: 
      if (this.ringtoneAllowed)
      {
        // Write-settings access is checked before storage permission; each step can pause the flow
        // and resume it later from its callback.
        if (canWriteSettings()) {
          setRingtoneWithPermission(1, i);
        } else {
          requestWriteSettings(1, i);
        }
        return true;
      }
      break;
    case 2: 
      if (this.notificationAllowed)
      {
        if (canWriteSettings()) {
          setRingtoneWithPermission(2, i);
        } else {
          requestWriteSettings(2, i);
        }
        return true;
      }
      break;
    case 3: 
      if (this.alarmAllowed)
      {
        if (canWriteSettings()) {
          setRingtoneWithPermission(3, i);
        } else {
          requestWriteSettings(3, i);
        }
        return true;
      }
      break;
    case 4: 
      if (this.shareAllowed)
      {
        Intent localIntent = null;
        if (this.playlist != null)
        {
          AudioItem localAudioItem = this.playlist.getItem(i);
          if (localAudioItem != null)
          {
            String text = buildTrackInfoText(localAudioItem);
            // If the built text is empty, the station's label from ResourceColors is shared
            // instead.
            if (text.length() == 0) {
              text = getString(R.string.share_now_playing, new Object[] { ResourceColors.getLabel(this, this.themeColor) });
            }
            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", text);
          }
          else
          {
            Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (localIntent != null)
        {
          startActivity(localIntent);
          return true;
        }
      }
      break;
    case 11: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isStream()))
        {
          // Separate request codes from IdGenerator keep these PendingIntents from matching and
          // replacing ones made earlier, since pending intents with the same code and equal intent
          // are treated as one.
          int requestCode = IdGenerator.next();
          Playlist localPlaylist = this.playlist;
          String title = localAudioItem.title;
          Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", i);
          playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
          if (localPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", localPlaylist.id);
          }
          playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234624_PlaylistManager.getPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
          }
          // A pending load intent travels with the play intent so the playlist can be reloaded
          // from its JSON file when the download finishes.
          Intent loadIntent = Radio234624_PlaylistManager.createLoadIntent(this, "Radio234624_playlist.json");
          playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (localPendingIntent != null)
          {
            // A bound cache service is called directly; otherwise a DOWNLOAD intent with the
            // autoplay extras starts it.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.startDownload(localAudioItem.uri, false, true, localPendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", localAudioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", localPendingIntent);
              startService(downloadIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          // A null PendingIntent means the download cannot be set up, so a toast is shown and the
          // item still counts as handled.
          Toast.makeText(this, R.string.error_cannot_cache_track, Toast.LENGTH_LONG).show();
          return true;
        }
      }
      break;
    // Plain download without autoplay, using the same bound-or-intent choice as the autoplay case.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isStream()))
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.downloadFile(localAudioItem.uri);
            return true;
          }
          Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", localAudioItem.uri);
          downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
          startService(downloadIntent);
          return true;
        }
      }
      break;
    case 13: 
      // Cancelling needs the bound cache service; without it the case falls through to return
      // true.
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if (localAudioItem != null)
        {
          this.audioCacheService.cancelDownload(localAudioItem.uri);
          return true;
        }
      }
      break;
    case 14: 
    case 15: 
      playTrackAt(i);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      return true;
    case 16: 
      // Pause and stop act only when the service plays this playlist and the index is playable.
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isPlayable(i)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isPlayable(i)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    case 18: 
      // Resets the track's stored cache progress to 0. If the track belongs to the playing
      // playlist, playback stops first; otherwise only the cache record changes. The list redraws
      // only when something changed.
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isPlayable(i)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          this.audioService.stopPlayback();
          if (this.audioCacheService != null) {
            this.audioCacheService.setProgress2(this.playlist.getUri(i), 0);
          }
          changed = true;
        }
        else if (this.audioCacheService != null)
        {
          // Without a bound cache service, nothing changes for a track outside the playing
          // playlist.
          this.audioCacheService.setProgress2(this.playlist.getUri(i), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    case 19: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if (localAudioItem != null)
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.deleteFromCache(localAudioItem.uri);
            return true;
          }
          Intent deleteIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", localAudioItem.uri);
          startService(deleteIntent);
          return true;
        }
      }
      break;
    default: 
      return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }
  
  /**
   * Setup order: the player bar is inflated into the toolbar stub, buttons are wired, the list is
   * prepared, saved state is restored, and then the playlist is obtained. The layout must contain
   * recyclerView, as it is used without a check.
   */
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.radio234624_title);
    ViewStub stub = (ViewStub)findViewById(R.id.toolbarBannerStub);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.station_player_bar);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.playButton));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pauseButton));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.skipButton == null) {
      this.skipButton = ((ImageButton)findViewById(R.id.skipButton));
    }
    if (this.skipButton != null) {
      this.skipButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recyclerView));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeColor == -1) {
      this.themeColor = ResourceColors.getDefaultColor(this);
    }
    boolean bool;
    // bool ends up true when a track info dialog was showing or a fetch was in progress before
    // recreation.
    if (paramBundle != null)
    {
      bool = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = bool;
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.pendingTrackInfoItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackInfoItem != null) {
        bool = true;
      }
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null) {
        setStatusText(this.statusText);
      }
      this.startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      bool = false;
    }
    Intent intent = getIntent();
    // Auto-play is read only on a fresh launch, so recreating the screen after a rotation does not
    // restart a track.
    if (intent != null && paramBundle == null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.refreshPending = false;
    // If the manager is not busy, the playlist is either loaded from its file or built directly
    // from the resource arrays; otherwise its broadcast will deliver the result.
    if (!Radio234624_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.radio234624_track_types, R.array.radio234624_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // A cached playlist up to one day old is accepted (86,400,000 ms = 24 × 60 × 60 × 1000);
        // with a dialog to restore, the age limit is 0.
        loadPlaylist((!this.showingTrackInfo) && (!bool) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.path = "Radio234624/radio_playlist_226377_241078_234624";
        Playlist.PlaylistExpander filledExpander = localPlaylistExpander.fromResources(this, R.array.radio234624_track_files, R.array.radio234624_track_titles, R.array.radio234624_track_descriptions, R.array.radio234624_track_types);
        filledExpander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        filledExpander.playlistMode = getPlaylistMode();
        filledExpander.repeatMode = Playlist.RepeatMode.OFF;
        filledExpander.ownerClassName = getClass().getName();
        this.playlist = filledExpander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // While the manager is busy on a fresh start, the expandable flags are computed here because
      // no saved state holds them; if it is expanding, the spinner is started.
      if (paramBundle == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.radio234624_track_types, R.array.radio234624_track_files);
      }
      if (Radio234624_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }
    // 3 is the platform's music stream, so the hardware volume keys change playback volume on this
    // screen.
    setVolumeControlStream(3);
    AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.main_linear_layout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
    applyThemeColors(-1);
  }
  
  /**
   * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
   * fetched; either one clears the state kept for it when it is closed.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    switch (paramInt)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.station_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(17039370, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          Radio234624.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          Radio234624.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.track_info_loading));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          // Cancelling the progress dialog stops the fetch and clears the pending item so
          // onSaveInstanceState does not keep it.
          if (Radio234624.this.trackInfoTask != null)
          {
            Radio234624.this.trackInfoTask.cancel(true);
            Radio234624.this.trackInfoTask = null;
            Radio234624.this.pendingTrackInfoItem = null;
            Radio234624.this.removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default: 
      return super.onCreateDialog(paramInt);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.station_options, paramMenu);
    // Value 2 asks the platform to always show the share item as an action button.
    if (this.showShareAction)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.menu_item_share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_station);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.menu_item_share);
    }
    // The refresh item stays only when needed, and any spinner requested before the menu existed
    // is started now.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = paramMenu.findItem(R.id.menu_item_refresh);
      if (this.startProgressWhenReady) {
        updateRefreshAction();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.menu_item_refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.main_linear_layout));
  }
  
  @Override
  protected void onDestroy()
  {
    // The fetch is cancelled so its callback cannot post a dialog for a destroyed screen.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean handled;
    switch (paramMenuItem.getItemId())
    {
    case R.id.menu_item_party_mode: 
      Toast.makeText(this, R.string.help_message, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.menu_item_refresh: 
      // The scroll position is saved before expanding so the rebuilt list reopens at the same row.
      savePlaylistState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.menu_item_repeat_all_tracks: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.menu_item_repeat_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.menu_item_repeat_one_track: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.menu_item_share: 
      // An active service shares its now-playing text, unless that is the idle string, plus a
      // stream's URI; otherwise the playlist's selected track is described. An empty result falls
      // back to the station label.
      String shareText = "";
      if ((this.audioService != null) && (this.audioService.isActive()))
      {
        String status = this.audioService.getNowPlayingText();
        if ((status != null) && (status.length() > 0) && (!status.equals(getString(R.string.status_idle)))) {
          shareText = getString(R.string.share_now_playing, new Object[] { status });
        }
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isStream()))
        {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        shareText = buildTrackInfoText(this.playlist.getCurrentItem());
      }
      if (shareText.length() == 0) {
        shareText = getString(R.string.share_now_playing, new Object[] { ResourceColors.getLabel(this, this.themeColor) });
      }
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(localIntent);
      handled = true;
      break;
    // The two order items leave handled false, so the superclass still receives the item after the
    // order is changed.
    case R.id.menu_item_play_in_sequential_order: 
      setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.menu_item_play_in_custom_order: 
      setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.skipButton: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(paramMenuItem);
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // The list position and playlist state are saved on every pause.
    savePlaylistState();
    this.retainingInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    // Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
    // fetch for pendingTrackInfoItem.
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.playerTitle);
        if (titleView != null) {
          titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_info_untitled));
        }
        showTrackInfoRow(R.id.artist_divider_top, R.id.artist_divider_bottom, R.id.artistText, this.trackInfoArtist);
        showTrackInfoRow(R.id.album_divider_top, R.id.album_divider_bottom, R.id.albumText, this.trackInfoAlbum);
        showTrackInfoRow(R.id.year_divider_top, R.id.year_divider_bottom, R.id.yearText, this.trackInfoYear);
        showTrackInfoRow(R.id.shoutcast_divider_top, R.id.shoutcast_divider_bottom, R.id.shoutcastText, this.trackInfoShoutcast);
        View descriptionLabel = this.trackInfoView.findViewById(R.id.description_divider_top);
        View descriptionDivider = this.trackInfoView.findViewById(R.id.description_divider_bottom);
        TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.descriptionText);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionLabel != null) {
            descriptionLabel.setVisibility(View.VISIBLE);
          }
          if (descriptionDivider != null) {
            descriptionDivider.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null)
          {
            descriptionView.setText(this.trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after layout, when the text has its height;
            // scrolling earlier could be clamped to the top.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.trackInfoScroll);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Radio234624.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionLabel != null) {
            descriptionLabel.setVisibility(View.GONE);
          }
          if (descriptionDivider != null) {
            descriptionDivider.setVisibility(View.GONE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (paramInt == 3)
    {
      // Fetch choice: a stream is downloaded unless its URI equals lastBadHtml; an asset is read
      // from the APK through a file descriptor; anything else goes to TrackInfoLoader. Each result
      // goes to showTrackInfo.
      final AudioItem item = this.pendingTrackInfoItem;
      if (item != null)
      {
        if (item.type.isStream())
        {
          if (isDifferentFromLastHtml(item.uri))
          {
            this.pendingTrackInfoItem = item;
            Downloader downloader = new Downloader(new TrackInfoTask.Listener()
            {
              @Override
              public void onTrackInfo(TrackStats stats)
              {
                Radio234624.this.showTrackInfo(item, stats);
              }
            });
            this.trackInfoTask = downloader;
            downloader.execute(new String[] { item.uri });
            return;
          }
          // A stream whose URI matches lastBadHtml gets empty stats straight away, without a
          // download.
          showTrackInfo(item, TrackStats.empty());
          return;
        }
        this.pendingTrackInfoItem = item;
        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
        {
          @Override
          public void onTrackInfo(TrackStats stats)
          {
            Radio234624.this.showTrackInfo(item, stats);
          }
        };
        if (item.isAsset())
        {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
          this.trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder
            // leaves "a.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException localIOException)
          {
            // An asset that cannot be opened still ends the progress dialog and shows the basic
            // info with empty stats.
            localIOException.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Radio234624.this.removeDialog(3);
                  Radio234624.this.showTrackInfo(item, TrackStats.empty());
                }
              });
            }
            return;
          }
        }
        TrackInfoLoader loader = new TrackInfoLoader(callback);
        this.trackInfoTask = loader;
        loader.execute(new String[] { item.uri });
        return;
      }
      // No pending item (for example after the fetch finished before recreation) means there is
      // nothing to load, so the progress dialog is removed.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Radio234624.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Shows or hides a row's label, divider and value together, so there is never a label without
   * its value; null or empty values hide all three.
   */
  private void showTrackInfoRow(int labelId, int dividerId, int valueId, String value)
  {
    View label = this.trackInfoView.findViewById(labelId);
    View divider = this.trackInfoView.findViewById(dividerId);
    TextView valueView = (TextView)this.trackInfoView.findViewById(valueId);
    if ((value != null) && (value.length() > 0))
    {
      if (label != null) {
        label.setVisibility(View.VISIBLE);
      }
      if (divider != null) {
        divider.setVisibility(View.VISIBLE);
      }
      if (valueView != null)
      {
        valueView.setText(value);
        valueView.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (label != null) {
        label.setVisibility(View.GONE);
      }
      if (divider != null) {
        divider.setVisibility(View.GONE);
      }
      if (valueView != null) {
        valueView.setVisibility(View.GONE);
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  /**
   * Codes 1, 2 and 3 map to ringtone types 1, 2 and 4; a grant is result 0 in the first slot. An
   * empty result array (an interrupted request) or a denial sets nothing, and the pending pair is
   * cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        startSetRingtone(this.pendingTrackIndex, 1);
      }
      break;
    case 2: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        startSetRingtone(this.pendingTrackIndex, 2);
      }
      break;
    case 3: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        startSetRingtone(this.pendingTrackIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Coming back to an expandable playlist: if the manager's last step was expanding, it expands
    // again; if it was saving, the file is reloaded with the one-day limit. Other statuses leave
    // the playlist as it is.
    if (this.playlistExpandable)
    {
      AdBannerHelper.reset();
      PlaylistStatus status = Radio234624_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // These keys mirror the ones onCreate reads; the pending item is written only when a fetch is
    // in progress.
    if (this.pendingTrackInfoItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog shows; otherwise the last
    // stored value is kept.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.trackInfoScroll);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    // The stream mode is re-read on each start so a change made on another screen takes effect.
    this.streamMode = PodcastPreferences.getStreamMode(this);
    // serviceBinding guards against a second bind while the first is still pending; onStop resets
    // both flags after unbinding.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
      bindService(intent, this.audioServiceConnection, 1);
    }
    // All three receivers use the local broadcast manager and are created only if absent, so
    // repeated starts do not register duplicates.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234624.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev241078.app226377.Radio234624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev241078.app226377.Radio234624.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev241078.app226377.Radio234624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev241078.app226377.Radio234624.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // This is a no-op until the service connection arrives, which calls it again.
    updatePlaybackUi();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // The playlist is saved unless the manager is already saving or expanding, in which case it
    // will save itself.
    if ((this.playlistExpandable) && (!Radio234624_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Only a completed bind is undone; both flags are reset so the next onStart binds again.
    if (this.serviceBound)
    {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // The blinking and the progress updates restart from onStart and onServiceConnected.
    stopBlinking();
    if (this.nowPlayingView != null) {
      this.nowPlayingView.removeCallbacks(this.progressUpdater);
    }
    if (this.seekBar != null) {
      this.seekBar.removeCallbacks(this.progressUpdater);
    }
    // Dropping these views makes them be looked up again and makes updatePlaybackUi fetch fresh
    // status text after restart.
    this.statusView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }
  
  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 means no toolbar colour was found, leaving the banner background as it is; the accent is
    // recomputed either way, and -1 there means the theme attribute is used.
    if (paramInt1 != -1)
    {
      this.toolbarColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.toolbarBannerStub);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(paramInt2);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.station_screen);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!"com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Reacts to the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
   * with the default repeat mode and the current order, sync it with the service, and redraw;
   * LOADED also saves and refreshes the player UI. NOT_LOADED starts an expansion, and an ERROR
   * with status ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      boolean loaded = "com.mivorio.dev241078.app226377.Radio234624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean attachToService = false;
      if (loaded)
      {
        // Whether to attach is decided before the playlist is replaced, so it compares the service
        // against the playlist the screen held before this broadcast.
        if ((Radio234624.this.audioService != null) && ((Radio234624.this.audioService.getPlaylist() == null) || (Radio234624.this.audioService.getPlaylist().isSameAs(Radio234624.this.playlist)))) {
          attachToService = true;
        }
        Playlist.RepeatMode repeatMode = Radio234624.getDefaultRepeatMode();
        Playlist.PlaylistMode playbackOrder = Radio234624.this.getPlaylistMode();
        Playlist loadedPlaylist = Radio234624_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Radio234624.this.playlist = loadedPlaylist;
          Radio234624.this.playlist.repeatMode = repeatMode;
          Radio234624.this.playlist.playlistMode = playbackOrder;
          Radio234624.this.syncServicePlaylist(Radio234624.this.playlist);
          Radio234624.this.refreshPlaylistView();
          // The loaded playlist is written back right away, so the order applied above is stored
          // in the file.
          Radio234624.this.savePlaylist();
          if (attachToService)
          {
            Radio234624.this.audioService.setPlaylist(Radio234624.this.playlist);
            Radio234624.this.audioService.playerType = 3;
          }
          Radio234624.this.updatePlaybackUi();
          // A loaded playlist that the service has paused resumes the blinking label.
          if ((Radio234624.this.audioService != null) && (Radio234624.this.isPlayingCurrentPlaylist()) && (Radio234624.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Radio234624.this.startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev241078.app226377.Radio234624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Radio234624.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev241078.app226377.Radio234624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Radio234624.this.audioService != null) && ((Radio234624.this.audioService.getPlaylist() == null) || (Radio234624.this.audioService.getPlaylist().isSameAs(Radio234624.this.playlist)))) {
          attachToService = true;
        }
        Playlist.RepeatMode repeatMode = Radio234624.getDefaultRepeatMode();
        Playlist.PlaylistMode playbackOrder = Radio234624.this.getPlaylistMode();
        Playlist expandedPlaylist = Radio234624_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Radio234624.this.playlist = expandedPlaylist;
          Radio234624.this.playlist.repeatMode = repeatMode;
          Radio234624.this.playlist.playlistMode = playbackOrder;
          Radio234624.this.syncServicePlaylist(Radio234624.this.playlist);
          Radio234624.this.refreshPlaylistView();
          if (attachToService)
          {
            Radio234624.this.audioService.setPlaylist(Radio234624.this.playlist);
            Radio234624.this.audioService.playerType = 3;
          }
        }
        // The spinner stops whether or not the manager had a playlist ready.
        Radio234624.this.stopRefreshAnimation();
        return;
      }
      if ((!"com.mivorio.dev241078.app226377.Radio234624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev241078.app226377.Radio234624.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = paramIntent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws IllegalArgumentException for a status name the enum does not know.
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            Radio234624.this.stopRefreshAnimation();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {}
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      // Every broadcast is ignored unless the service is playing this screen's playlist, so
      // another station's events do not change this screen.
      if (!Radio234624.this.isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action))
      {
        String state = paramIntent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
        paramIntent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
        // Preparing shows the pause button and clears the position; Stopped resets progress and
        // clears a non-idle status; Playing refreshes everything; Paused shows play and starts
        // blinking. The list redraws after any state so row highlighting follows.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing: 
          if (Radio234624.this.audioService != null) {
            Radio234624.this.setStatusText(Radio234624.this.audioService.getNowPlayingText());
          }
          Radio234624.this.updatePlayPauseButtons(true);
          Radio234624.this.stopBlinking();
          if (Radio234624.this.seekBar != null) {
            Radio234624.this.seekBar.setProgress(0);
          }
          Radio234624.this.setNowPlayingText("0:00");
          break;
        case Stopped: 
          Radio234624.this.resetProgress();
          Radio234624.this.updatePlayPauseButtons(false);
          Radio234624.this.stopBlinking();
          if ((Radio234624.this.statusText != null) && (!Radio234624.this.statusText.equals(Radio234624.this.getString(R.string.status_idle)))) {
            Radio234624.this.setStatusText("");
          }
          break;
        case Playing: 
          Radio234624.this.updatePlaybackUi();
          Radio234624.this.updatePlayPauseButtons(true);
          Radio234624.this.stopBlinking();
          break;
        case Paused: 
          Radio234624.this.updatePlayPauseButtons(false);
          Radio234624.this.startBlinking();
          break;
        default: 
          break;
        }
        RecyclerView.Adapter adapter = Radio234624.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action))
      {
        // The seek bar is updated only when it has been looked up; the position label is updated
        // either way.
        if (Radio234624.this.seekBar != null)
        {
          int position = paramIntent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
          Radio234624.this.seekBar.setProgress(position);
          Radio234624.this.setNowPlayingText(Radio234624.formatPosition(position));
          return;
        }
        int position = paramIntent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
        Radio234624.this.setNowPlayingText(Radio234624.formatPosition(position));
        return;
      }
      if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = paramIntent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows the idle string; a non-empty text is blanked if the
        // service is stopped and the current status is not idle.
        if ((text != null) && (text.length() != 0))
        {
          if ((Radio234624.this.audioService != null) && (Radio234624.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio234624.this.statusText != null) && (!Radio234624.this.statusText.equals(Radio234624.this.getString(R.string.status_idle)))) {
            text = "";
          }
        }
        else
        {
          text = Radio234624.this.getString(R.string.status_idle);
        }
        Radio234624.this.setStatusText(text);
        return;
      }
      // TRACK_CHANGED needs no handling here; only ERROR shows its message in the status line.
      if ((!"com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)))
      {
        String message = paramIntent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
        if (message != null) {
          Radio234624.this.setStatusText(message);
        }
      }
    }
  }
  
  /**
   * Background pass that reconciles the cache service's records for this playlist with the files
   * on disk and the current playback state, returning whether any record changed. The activity
   * field must be set before execute. onPostExecute redraws the list on the main thread when
   * something changed and the task was not cancelled.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Radio234624 activity;
    
    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist playlist = this.activity.playlist;
      boolean changed = false;
      if ((playlist != null) && (this.activity.audioCacheService != null))
      {
        // Storage and network availability are read once per pass and used for every item.
        boolean storageAvailable = "mounted".equals(Environment.getExternalStorageState());
        boolean networkAvailable = ConnectivityHelper.canDownload();
        if (this.activity.audioService != null)
        {
          boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          // The loop checks isCancelled on each step, so onStop's cancel ends it between items.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (this.activity.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                // A downloaded record whose file is gone loses its downloaded flag; a DOWNLOADED
                // state without the flag gets the flag if the file exists, or is reset to NONE if
                // not.
                if (cacheItem.downloaded)
                {
                  if (!((storageAvailable) && (this.activity.isCachedFile(cacheItem.fileName))))
                  {
                    this.activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((storageAvailable) && (this.activity.isCachedFile(cacheItem.fileName))) {
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued items start downloading once the network allows it, but only downloadable
                // non-stream tracks.
                if ((networkAvailable) && (status == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isStream())) {
                    this.activity.audioCacheService.downloadFile(item.uri);
                  }
                }
                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentItem)))
                {
                  this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED when paused; a stopped service leaves it unchanged.
              if ((isCurrentPlaylist) && (isCurrentItem))
              {
                AudioCacheService service;
                CacheItem.CacheState newStatus;
                if (this.activity.audioService.isPlaying())
                {
                  service = this.activity.audioCacheService;
                  newStatus = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                }
                else
                {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  service = this.activity.audioCacheService;
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a bound audio service, only the file-existence checks run.
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (this.activity.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if ((storageAvailable) && (this.activity.isCachedFile(cacheItem.fileName))) {
                    continue;
                  }
                  this.activity.audioCacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((storageAvailable) && (this.activity.isCachedFile(cacheItem.fileName))) {
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService service = this.activity.audioCacheService;
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object paramObject)
    {
      // The result is the changed flag from doInBackground; a cancelled task changes nothing.
      Boolean result = (Boolean)paramObject;
      if ((!isCancelled()) && (result) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
