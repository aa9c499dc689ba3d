/*
 * Drives a radio playlist screen: it builds or loads a playlist, binds to AudioService to play it,
 * and mirrors the player's state in play/pause buttons, a position text and a now-playing title.
 * The playlist is either built at once from resource arrays in onCreate or loaded/expanded by
 * Radio234611_PlaylistManager, whose result comes back through PlaylistManagerReceiver and is
 * handed to the service by applyPlaylist, playTrackAt or the player connection callback, then
 * shown by refreshPlaylistView. Player state returns through AudioServiceReceiver broadcasts and
 * the self-rescheduling progressUpdater, which refreshPlaybackUi starts only while
 * isPlayingPlaylist holds. onStart binds the service and registers three local receivers; onStop
 * reverses that, stops the timers and saves an expandable playlist. Context-menu entries route
 * ringtone, share, info, cache and playback actions, with ringtone writes passing through a
 * write-settings grant and then the storage permission flow.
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
 * The activity is its own click listener for the player bar buttons and receives row clicks and
 * context-menu creation from PlaylistAdapter, so the row callbacks and the button handler share
 * the playlist, service and view fields below.
 */
public class Radio234611 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean debugEnabled = true;

  /**
   * Shared by all instances of this screen; isParentReachable asks it whether the parent activity
   * can be reached, passing the "material" key.
   */
  private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
   * first connection, which is why nearly every use is preceded by a null check.
   */
  private AudioService audioService;
  /**
   * Set when cacheConnection connects; while it is null, the cache actions in
   * onContextItemSelected fall back to starting AudioCacheService with an intent instead of
   * calling it directly.
   */
  private AudioCacheService audioCacheService;

  // Broadcast receivers
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Each receiver is created and registered in onStart and unregistered and nulled in onStop; a
   * null field means "not registered", which is what keeps onStart from registering a second copy.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Obtained in onCreate, which runs before onStart registers the receivers with it.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Cancelled and cleared in onStop so a background sync does not outlive the visible screen.
   */
  private CacheSyncTask cacheTask;

  private boolean cacheBound;

  // Track information display
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog; onSaveInstanceState captures it from the scroll view
   * and onPrepareDialog reapplies it after the text is laid out.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are filled by showTrackInfo and read by onPrepareDialog for dialog 2; a
   * null or empty value hides that row's label, divider and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; it is non-null while the progress dialog 3 is pending
   * and is saved as a parcelable, so after recreation onCreate counts the info dialog as showing.
   */
  AudioItem trackInfoItem;
  /**
   * Cancelled when the progress dialog is cancelled and in onDestroy; showTrackInfo clears it once
   * a result arrives.
   */
  TrackInfoTask trackInfoTask;

  // The stream whose statistics could not be read. While it stays the same,
  // the track info shows the generic message right away.
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe an expandable playlist; it decides whether the playlist
   * goes through the manager's load/expand/save cycle or is built directly in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track is started as soon as both the playlist and the service are
   * available, either in onServiceConnected or in refreshPlaylistView, and the flag is then
   * cleared.
   */
  private boolean autoPlayPending;
  /**
   * True between onRetainCustomNonConfigurationInstance and the following onPause.
   */
  private boolean retainedConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * requestRefreshMenu spins this item at once when it exists; otherwise it sets
   * startProgressWhenReady so that onCreateOptionsMenu starts the spinner once the item has been
   * created.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
   * expandable and is saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while the info dialog 2 should be shown; its OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * The activity's playlist; onServiceConnected may replace it with the service's own instance of
   * the same playlist so that both sides share one object.
   */
  private Playlist playlist;
  private CacheCallback cacheListener;
  /**
   * Not looked up in onCreate; the Stopped broadcast looks it up lazily and onStop drops it.
   * progressUpdater reschedules itself on whichever of seekBar or positionView is available.
   */
  private SeekBar seekBar;
  private TextView positionView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton skipButton;
  /**
   * -1 means not yet resolved; onCreate fills it from ResourceColors.getDefaultColor, and the
   * share actions pass it to ResourceColors.getLabel for their fallback text.
   */
  int appIdentifier = -1;
  /**
   * pendingPermissionRequest holds request code 1, 2 or 3 (ringtone, notification, alarm) and
   * pendingPermissionType the playlist position; -1 in either means nothing is pending. They
   * survive the permission and settings round trips and are reset on every outcome.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionType = -1;
  /**
   * Re-read from PodcastPreferences in each onStart.
   */
  private StreamMode streamMode = StreamMode.STREAM;
  /**
   * One Toast is reused so rapid mode toggles replace the shown text instead of queuing several
   * toasts.
   */
  private Toast toast = null;
  private int accentColor = -536870913;
  private int accentDarkColor = -536870913;
  /**
   * bindRequested is set when bindService is issued and serviceBound once the connection arrives;
   * onStart binds only when both are false, and onStop resets both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags gate the ringtone, notification, alarm and share entries both when the context
   * menu is built and again when an entry is selected.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotification = false;
  private boolean canSetAlarm = false;
  private boolean canShare = true;
  private boolean showShareAction = true;

  /**
   * Blink phase: each BlinkTimer tick sets visibility from it and then flips it, so the position
   * text alternates between visible and invisible.
   */
  private boolean statusVisible = false;
  // The message shown in the status field
  private String statusText;
  private int toolbarColor;
  /**
   * Created with the activity on the main thread, so runnables posted to it from fetch callbacks
   * run on the UI thread.
   */
  private final Handler handler = new Handler();

  // The last rotation of the screen.
  private int lastRotation = -1;

  // The track index to automatically start playing, -1 to disable auto-playing
  private int autoPlayTrackIndex = -1;
  /**
   * Takes over or hands over the playlist when the player service connects, then consumes any
   * pending auto-play request.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
        // The service is reached through the ServiceBinder's serviceRef; the result is
        // null-checked below before it is used.
        Radio234611.this.audioService = ((AudioService)((ServiceBinder)service).serviceRef.get());
        Radio234611.this.serviceBound = true;
        // Runs after audioService is assigned because refreshPlaybackUi reads the service's state
        // and position.
        Radio234611.this.refreshPlaybackUi();
        // If the service is already paused on this playlist, the position text resumes blinking to
        // show the paused state.
        if ((Radio234611.this.audioService != null) && (Radio234611.this.isPlayingPlaylist())
            && (Radio234611.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
          if (Radio234611.this.blinkHelper != null)
            Radio234611.this.blinkHelper.start();
        }

        // If the service already holds a playlist with the same id, take it over;
        // if it holds none, hand ours over.
        if ((Radio234611.this.playlist != null) && (Radio234611.this.audioService != null)) {
          Playlist servicePlaylist = Radio234611.this.audioService.getPlaylist();
          // An empty playlist in the service is treated like none at all, so ours is handed over
          // in the else branch.
          if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
            // When the service holds a different non-empty playlist, nothing is changed, so
            // whatever it is playing keeps playing.
            if (Radio234611.this.playlist.isSameAs(servicePlaylist)) {
              Radio234611.this.playlist = servicePlaylist;
              Radio234611.this.audioService.playerType = 3;
              // isCacheEnabled returns false, so auto-play is switched off here and in the else
              // branch.
              Radio234611.this.audioService.setAutoPlay(isCacheEnabled());
              // The adapter is repointed so the rows render the service's object, which carries
              // the live current index and player state.
              PlaylistAdapter adapter = (PlaylistAdapter) Radio234611.this.recyclerView.getAdapter();
              if (adapter != null)
                adapter.setPlaylist(servicePlaylist);
            }
          } else {
            Radio234611.this.audioService.setPlaylist(Radio234611.this.playlist);
            Radio234611.this.audioService.playerType = 3;
            Radio234611.this.audioService.setAutoPlay(isCacheEnabled());
          }
          // An explicit track from the launching intent wins over the generic auto-play flag.
          // Example: started with AutoPlayTrack=2, track 2 is played and both requests are
          // cleared, so a later rebind does not start it again.
          if (Radio234611.this.autoPlayTrackIndex >= 0) {
            Radio234611.this.playTrackAt(Radio234611.this.autoPlayTrackIndex);
            Radio234611.this.autoPlayTrackIndex = -1;
            Radio234611.this.autoPlayPending = false;
          } else if (Radio234611.this.autoPlayPending) {
            Radio234611.this.playTrackAt(0);
            Radio234611.this.autoPlayPending = false;
          }
        }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        Radio234611.this.serviceBound = false;
      }
    };
  private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
        Radio234611.this.audioCacheService = ((AudioCacheService)((ServiceBinder)service).serviceRef.get());
        Radio234611.this.cacheBound = true;
        // The shared cache file is opened first, then the per-screen cache file is merged into it
        // and deleted; reversing the steps would merge into a file that is not open.
        Radio234611.this.audioCacheService.openFile("audio_cache.dat");
        Radio234611.this.audioCacheService.mergeAndDelete("Radio234611_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        Radio234611.this.cacheBound = false;
        // The listener is dropped with the connection so nothing keeps calling into a disconnected
        // service.
        Radio234611.this.cacheListener = null;
      }
    };
  // Toggles the position text while playback is paused
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
  {
      @Override
      public final void run()
      {
        // positionView may not be looked up yet; the tick does nothing until setPositionText has
        // found it.
        if (Radio234611.this.positionView != null)
        {
          if (Radio234611.this.statusVisible)
            Radio234611.this.positionView.setVisibility(View.VISIBLE);
          else
            Radio234611.this.positionView.setVisibility(View.INVISIBLE);
          Radio234611.this.statusVisible = !Radio234611.this.statusVisible;
        }
      }
    });
  /**
   * Polls the player once a second while it is playing, writing the position to the seek bar (when
   * present) and the position text. It reschedules itself only while isPlaying() is true, so it
   * stops on its own after pause or stop and refreshPlaybackUi restarts it.
   */
  private Runnable progressUpdater = new Runnable()
  {
      @Override
      public final void run()
      {
        if (Radio234611.this.audioService != null)
        {
          if (Radio234611.this.seekBar != null)
          {
            int i = Radio234611.this.audioService.getPosition();
            // getPosition returns -1 when no position is known; the text then shows "0:00" while
            // the seek bar receives the -1 as given.
            if (i != -1)
            {
              Radio234611.this.seekBar.setProgress(i);
              Radio234611.this.setPositionText(TimeFormatter.format(i));
            }
            else
            {
              Radio234611.this.seekBar.setProgress(i);
              Radio234611.this.setPositionText("0:00");
            }
            if (Radio234611.this.audioService.isPlaying())
              Radio234611.this.seekBar.postDelayed(Radio234611.this.progressUpdater, 1000L);
            return;
          }
          // Without a seek bar the same polling continues on positionView, which setPositionText
          // has looked up.
          int position = Radio234611.this.audioService.getPosition();
          if (position != -1)
            Radio234611.this.setPositionText(TimeFormatter.format(position));
          else
            Radio234611.this.setPositionText("0:00");
          if (Radio234611.this.audioService.isPlaying())
            Radio234611.this.positionView.postDelayed(Radio234611.this.progressUpdater, 1000L);
        }
      }
    };

  /**
   * Returns false, so the service's auto-play is switched off whenever the playlist is handed over
   * on connection.
   */
  private static boolean isCacheEnabled()
  {
    return false;
  }

  /**
   * A color of -1 means "derive from the theme": accentColor becomes the contrast color of
   * colorAccent, or keeps its previous value if the attribute is missing. accentDarkColor is then
   * the theme accent blended with accentColor, falling back to accentColor itself. The play,
   * pause, skip and both text views are tinted with accentColor.
   */
  private void applyAccentColors(int color) {
    if (color == -1) {
      int attrId = ThemeAttributes.resolveAttribute(this, R.attr.colorAccent);
      if (attrId != 0) {
        color = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, attrId));
        this.accentColor = color;
      }
    } else {
      this.accentColor = color;
    }
    this.accentDarkColor = this.accentColor;
    int attrId = ThemeAttributes.resolveAttribute(this, R.attr.colorAccent);
    if (attrId != 0)
      this.accentDarkColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, attrId), this.accentColor);
    ImageView playImage = (ImageView)findViewById(R.id.playButton);
    if (playImage != null)
      playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseImage = (ImageView)findViewById(R.id.pauseButton);
    if (pauseImage != null)
      pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    TextView nowPlayingText = (TextView)findViewById(R.id.nowPlayingText);
    if (nowPlayingText != null)
      nowPlayingText.setTextColor(this.accentColor);
    TextView positionText = (TextView)findViewById(R.id.positionText);
    if (positionText != null)
      positionText.setTextColor(this.accentColor);
    ImageView skipImage = (ImageView)findViewById(R.id.skipButton);
    if (skipImage != null)
      skipImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * From API 23 writing system settings needs a user grant checked with Settings.System.canWrite;
   * on older versions no grant is needed, so it reports true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * Stops the refresh spinner and clears the deferred start, so a later menu rebuild does not spin
   * it again.
   */
  private void cancelRefreshMenu()
  {
    if (this.refreshMenuItem != null)
      MenuItemProgress.stop(this.refreshMenuItem);
    this.startProgressWhenReady = false;
  }

  /**
   * Starts a background expansion of the playlist: a bare template playlist is stored as the
   * manager's current playlist, and the intent tells the manager which resource arrays to read,
   * which file to save to and to save afterwards. The outcome arrives as PLAYLIST_EXPANDED or
   * ERROR in PlaylistManagerReceiver, which stops the spinner started here.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234611_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio234611/radio_playlist_226377_241078_234611";
    expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
    expander.playlistMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    // The template must be stored before startService, because the manager picks it up from
    // setCurrentPlaylist rather than from the intent.
    Radio234611_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio234611_track_files);
    expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio234611_track_titles);
    expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio234611_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio234611_track_types);
    expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234611_playlist.json");
    expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    requestRefreshMenu();
  }

  /**
   * Builds share text from an item: the title, then artist, album and year in parentheses,
   * skipping empty parts. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
   * 1999)". With no title the uri is used; a null item yields an empty string. The result is
   * finally placed into the notification_text resource string.
   */
  private String formatTrackTitle(AudioItem item)
  {
    String result = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear)
        {
          title = title + " (";
          if (hasArtist)
          {
            title = title + artist;
            if (hasAlbum)
              title = title + ", " + album;
            if (hasYear)
              title = title + ", " + year;
          }
          else if (hasAlbum)
          {
            title = title + album;
            if (hasYear)
              title = title + ", " + year;
          }
          else if (hasYear)
          {
            title = title + year;
          }
          title = title + ")";
        }
        result = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          result = item.uri;
      }
    }
    return getString(R.string.notification_text, new Object[] { result });
  }

  /**
   * A named preferences file, unlike savePlaybackState and refreshPlaylistView, which use this
   * activity's own getPreferences file; the PLAYLIST_MODE and REPEAT_MODE keys are written here.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Yields "radio_event".
   */
  private static String getEventName()
  {
    return "Radio".toLowerCase() + '_' + "event";
  }

  /**
   * Precedence: the local playlist's mode, then the mode of the service's playlist, then
   * SEQUENTIAL when neither exists.
   */
  private Playlist.PlaylistMode getPlaylistMode()
  {
    Playlist.PlaylistMode mode = null;
    if (mode == null)
    {
      if (this.playlist != null)
        return this.playlist.playlistMode;
      if (this.audioService != null)
        return this.audioService.getPlaylistMode();
      mode = Playlist.PlaylistMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
   * IllegalArgumentException, so callers must pass one of those three.
   */
  private String getRingtoneTypeName(int type)
  {
    switch (type)
    {
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    case 1:
      return getString(R.string.ringtone);
    case 2:
      return getString(R.string.notification_tone);
    case 4:
      return getString(R.string.alarm_tone);
    }
  }

  /**
   * A missing TelephonyManager is counted as having telephony; phone type 0 (PHONE_TYPE_NONE)
   * means the device has no phone radio.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  /**
   * True when the uri differs from the last stream whose stats failed; a null uri gives false, so
   * the info request for it shows the dialog without a network fetch.
   */
  private boolean isNewBadHtml(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  /**
   * All three must hold: a bound service, a local playlist, and the service playing a playlist
   * that isSameAs ours. The broadcast receiver and the UI refresh both rely on this to ignore
   * other screens' playback.
   */
  private boolean isPlayingPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * Asks the manager to load the saved playlist file if it is not older than maxAgeMillis;
   * onCreate passes 86400000 (24 hours) or 0. The result comes back as PLAYLIST_LOADED, or
   * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.action.LOAD", null, this, Radio234611_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234611_playlist.json");
    intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The local current index moves even without a service, so the row highlights; playback starts
   * only when the adapter returns an item and the service is bound. If the service is not yet
   * bound, the same play intent is used to bind and the UI refresh waits for onServiceConnected.
   */
  private void playTrackAt(int trackIndex) {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(trackIndex);
    // recyclerView is set up in onCreate, so this is expected to be called only after it.
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem track = null;
    if (adapter != null)
      track = adapter.getItem(trackIndex);
    if ((track != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Dropping the cached title view makes refreshPlaybackUi look it up again and write the new
      // now-playing text.
      this.titleView = null;
      if (!this.serviceBound)
      {
        this.bindRequested = true;
        // Flag 1 is Context.BIND_AUTO_CREATE, the same flag onStart uses.
        bindService(intent, this.playerConnection, 1);
        return;
      }
      refreshPlaybackUi();
    }
  }

  /**
   * Updates the title, position and buttons only when the service is playing this playlist. The
   * title is rewritten only when titleView is null, which playTrackAt and onStop arrange.
   */
  private void refreshPlaybackUi()
  {
    if ((this.audioService != null) && (isPlayingPlaylist()))
    {
      if (this.audioService.isActive())
      {
        if (this.titleView == null)
          setTitleText(this.audioService.getNowPlayingText());
        int i = this.audioService.getPosition();
        setPositionText(i != -1 ? TimeFormatter.format(i) : "0:00");
        if ((this.audioService.isPlaying()) && (this.positionView != null)) {
          // Callbacks are removed before posting so repeated refreshes keep a single polling loop;
          // without it two loops would each tick once a second.
          this.positionView.removeCallbacks(this.progressUpdater);
          this.positionView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        setPositionText("0:00");
      }
      updateControlButtons(this.audioService.isPlaying());
    }
  }

  /**
   * Example: called from onCreate before the menu exists, refreshMenuItem is null, so
   * startProgressWhenReady becomes true and onCreateOptionsMenu starts the spinner later.
   */
  private void requestRefreshMenu()
  {
    boolean startWhenReady = true;
    if (this.refreshMenuItem != null)
    {
      MenuItemProgress.start(this.refreshMenuItem);
      startWhenReady = false;
    }
    this.startProgressWhenReady = startWhenReady;
  }

  /**
   * Ensures WRITE_EXTERNAL_STORAGE before setting a tone. If it is missing, either a rationale
   * dialog or the system prompt is shown and onRequestPermissionsResult finishes the job with the
   * same code; if granted, request codes 1, 2 and 3 map to tone types 1, 2 and 4 and the pending
   * state is cleared.
   */
  private void requestRingtonePermission(int requestCode, int position)
  {
    this.pendingPermissionRequest = requestCode;
    this.pendingPermissionType = position;
    // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnClickListener onOkClicked = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. The positive
            // branch reads the field, not the parameter, because it runs after this method has
            // returned.
            switch (which)
            {
              case -1:
                ActivityCompat.requestPermissions(Radio234611.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio234611.this.pendingPermissionRequest);
                return;
              case -2:
              default:
                Radio234611.this.pendingPermissionRequest = -1;
                Radio234611.this.pendingPermissionType = -1;
                return;
            }
          }
        };
        showConfirmDialog(getString(R.string.set_ringtone_explanation), onOkClicked, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            Radio234611.this.pendingPermissionRequest = -1;
            Radio234611.this.pendingPermissionType = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    switch (requestCode)
    {
    case 1:
      setAsRingtone(position, 1);
      break;
    case 2:
      setAsRingtone(position, 2);
      break;
    case 3:
      setAsRingtone(position, 4);
      break;
    default:
      break;
    }
    this.pendingPermissionRequest = -1;
    this.pendingPermissionType = -1;
  }

  /**
   * Asks the user to open the system screen that lets this package write settings; it is started
   * with request code 50, which onActivityResult uses to resume the pending ringtone request.
   */
  private void requestSettingsPermission(int requestCode, int position)
  {
    this.pendingPermissionRequest = requestCode;
    this.pendingPermissionType = position;
    DialogInterface.OnClickListener onOkClicked = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case -1:
          {
            // Let the user grant the permission to modify system settings
            Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            settingsIntent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
            Radio234611.this.startActivityForResult(settingsIntent, 50);
            return;
          }
          case -2:
          default:
            Radio234611.this.pendingPermissionRequest = -1;
            Radio234611.this.pendingPermissionType = -1;
            return;
        }
      }
    };
    showConfirmDialog(getString(R.string.set_ringtone_grant_settings), onOkClicked, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        Radio234611.this.pendingPermissionRequest = -1;
        Radio234611.this.pendingPermissionType = -1;
      }
    });
  }

  /**
   * Stores the first fully visible row, the player state name and the current track index. When no
   * row is fully visible (-1, e.g. an empty list) the stored row is 0. commit writes
   * synchronously, so the values are on disk before onPause returns.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1)
        i = 0;
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", i);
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
   * Same handoff as expandPlaylist: the playlist is stored on the manager before the save intent
   * is started, and the manager reports back with PLAYLIST_SAVED.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.action.SAVE", null, this, Radio234611_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234611_playlist.json");
    Radio234611_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Checks run in order: mounted external storage, a playlist, a valid index, a non-stream track,
   * and telephony for type 1 only. Example: type 2 on a device with no phone radio still starts
   * SetRingtoneService, while type 1 shows no_telephony. Each failure shows its own long toast.
   */
  private void setAsRingtone(int position, int type)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem selectedTrack = null;
        if (this.playlist.isValidIndex(position))
          selectedTrack = this.playlist.getItem(position);
        if (selectedTrack != null)
          if (selectedTrack.type.isStream())
          {
            Toast.makeText(this, getString(R.string.only_dash_music, new Object[] { getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
          }
          else if ((hasTelephony()) || (type != 1))
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", selectedTrack);
            intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
          else
          {
            Toast.makeText(this, R.string.no_telephony, Toast.LENGTH_LONG).show();
          }
        else
          Toast.makeText(this, R.string.cannot_get_media, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, getString(R.string.external_storage_needed, new Object[] { getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
  }

  /**
   * Applies the mode to both the local and the service's playlist, which may be the same object,
   * and persists its name so later sessions reuse it.
   */
  private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
    if (this.playlist != null)
      this.playlist.playlistMode = playlistMode;
    Playlist playlist = null;
    if (this.audioService != null)
      playlist = this.audioService.getPlaylist();
    if (playlist != null)
      playlist.playlistMode = playlistMode;

    // Save the playlist mode for the future
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playlistMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0))
      showToast(toastMessage);
  }

  /**
   * Looks up the position text view on first use and caches it; nothing happens if the layout
   * lacks it.
   */
  private void setPositionText(String text)
  {
    if (this.positionView == null)
      this.positionView = ((TextView)findViewById(R.id.positionText));
    if (this.positionView != null)
      this.positionView.setText(text);
  }

  /**
   * Applies the mode to the service and the local playlist and stores its name under REPEAT_MODE;
   * a null or empty message shows no toast, as the options menu does.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    // Save the status in the audio player
    if (this.audioService != null)
      this.audioService.setRepeatMode(repeatMode);
    // Save the status in the local playlist
    if (this.playlist != null)
      this.playlist.repeatMode = repeatMode;

    // Save the repeat mode for the future
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    // Show a message to the user
    if ((toastMessage != null) && (toastMessage.length() > 0))
      showToast(toastMessage);
  }

  /**
   * statusText is stored even when the view is missing, so onSaveInstanceState can restore the
   * text after recreation.
   */
  private void setTitleText(String text) {
    this.statusText = text;
    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.nowPlayingText));
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Empty or null messages show nothing; otherwise the single reused toast gets the new text.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * The same listener serves both buttons and tells them apart by its which argument; back or
   * outside touch goes to onCancelled instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onOKClicked, DialogInterface.OnCancelListener onCancelled)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOKClicked).setNegativeButton(android.R.string.cancel, onOKClicked).setOnCancelListener(onCancelled).create().show();
  }

  /**
   * The pause button shows only when the player is playing this playlist; in every other case the
   * play button shows, so exactly one of the two is visible when both exist.
   */
  private void updateControlButtons(boolean playerPlaying)
  {
    boolean showPause = (playerPlaying) && (isPlayingPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.playButton));
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pauseButton));
    if (this.pauseButton != null)
    {
      if (showPause)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  // Hands a freshly loaded playlist to the player, keeping the track the player is on.
  private void applyPlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist current = this.audioService.getPlaylist();
      if (current != null)
      {
        Playlist.prepare();
        // When the player already holds the new playlist itself, the index search is skipped and
        // only the player state is copied over.
        if (current != newPlaylist)
        {
          // A playlist with a different id is not applied at all, so the service keeps its own.
          if (!current.isSameAs(newPlaylist))
            return;
          // The service's current index is kept when its item matches what is playing. Otherwise
          // the playing item is searched in the new playlist, first as an item and then by uri; if
          // neither finds it the index stays -1 and isValidIndex rejects it.
          int index = current.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem playingItem = this.audioService.getCurrentItem();
            if (playingItem != null)
            {
              index = newPlaylist.indexOf(playingItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(playingItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The player's state is copied onto the new playlist so the rows show it as playing or
        // paused.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  @Override
  public final void onItemClick(int itemIndex)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (itemIndex < 0)
      return;

    // Play the selected track
    playTrackAt(itemIndex);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and the
   * item id carries the playlist position, which onContextItemSelected decodes.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex)
  {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(itemIndex)))
      return;
    AudioItem item = this.playlist.getItem(itemIndex);
    if (item != null)
    {
      contextMenu.setHeaderTitle(item.title);
      contextMenu.add(6, itemIndex, 0, R.string.more_information);
    }
    else
    {
      contextMenu.setHeaderTitle(R.string.no_audio_item);
    }
    // The ringtone entry also needs telephony, matching the check setAsRingtone makes for type 1.
    if ((this.canSetRingtone) && (hasTelephony()))
      contextMenu.add(1, itemIndex, 0, R.string.set_ringtone);
    if (this.canSetNotification)
      contextMenu.add(2, itemIndex, 0, R.string.set_notification);
    if (this.canSetAlarm)
      contextMenu.add(3, itemIndex, 0, R.string.set_alarm);
    if (this.canShare)
      contextMenu.add(4, itemIndex, 0, R.string.share);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.title_audio_activity);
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
    return getResources().getStringArray(R.array.parent_activities);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared checker with the "material" key.
    return reachabilityChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 is the write-settings screen. If the grant is still missing, the pending
   * request is dropped; otherwise the storage permission step runs with the saved code and
   * position.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Retry the pending ringtone request once settings may be written
    if (requestCode == 50)
    {
      if (!canWriteSettings())
      {
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
      }
      else if ((this.pendingPermissionRequest != -1) && (this.pendingPermissionType != -1))
        requestRingtonePermission(this.pendingPermissionRequest, this.pendingPermissionType);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Player bar and mode buttons. Play hands the playlist to the service and starts at its current
   * index, or 0 without a playlist. Previous and next control the service only when it plays this
   * playlist; otherwise they move the local index.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int id = view.getId();
    Intent intent;
    if (id == R.id.playButton) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pauseButton) {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    } else if (id == R.id.skipButton) {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
    } else if (id == R.id.previous_button) {
      if (isPlayingPlaylist()) {
        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
        startService(intent);
      } else if (this.playlist != null) {
        // Example: at index 0, previous computes -1, isValidIndex rejects it and the index stays
        // 0; the list is still redrawn.
        int previousIndex = this.playlist.getCurrentIndex() - 1;
        if (this.playlist.isValidIndex(previousIndex))
          this.playlist.setCurrentIndex(previousIndex);

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next_button) {
      if (isPlayingPlaylist()) {
        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(intent);
      } else if (this.playlist != null) {
        int nextIndex = this.playlist.getCurrentIndex() + 1;
        if (this.playlist.isValidIndex(nextIndex))
          this.playlist.setCurrentIndex(nextIndex);

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.shuffleModeButton) {
      Playlist.PlaylistMode playlistMode = getPlaylistMode();
      // Anything other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL.
      if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.playlist_mode_shuffle));
      else
        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.playlist_mode_sequential));
    } else if (id == R.id.repeatModeButton) {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or null mode counts
      // as OFF.
      Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
      if ((this.playlist != null) && (this.playlist.repeatMode != null))
        repeatMode = this.playlist.repeatMode;
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_mode_one_track));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_mode_all_tracks));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_mode_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Dispatches by group id with the item id as playlist position; an item id of -1 is passed
   * straight to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case 1:
        if (this.canSetRingtone) {
          // The write-settings grant is checked first; without it the settings screen is
          // requested, and onActivityResult then continues with requestRingtonePermission.
          if (canWriteSettings())
            requestRingtonePermission(1, itemId);
          else
            requestSettingsPermission(1, itemId);
        }
        break;
      case 2:
        if (this.canSetNotification) {
          if (canWriteSettings())
            requestRingtonePermission(2, itemId);
          else
            requestSettingsPermission(2, itemId);
        }
        break;
      case 3:
        if (this.canSetAlarm) {
          if (canWriteSettings())
            requestRingtonePermission(3, itemId);
          else
            requestSettingsPermission(3, itemId);
        }
        break;
      // Shares formatTrackTitle's text as plain text through the system chooser; the app label
      // wrapped in notification_text is used when that text is empty.
      case 4:
        if (this.canShare) {
          if (this.playlist != null)
          {
            AudioItem track = this.playlist.getItem(itemId);
            if (track != null)
            {
              String shareText = formatTrackTitle(track);
              if (shareText.length() == 0)
                shareText = getString(R.string.notification_text, new Object[] { ResourceColors.getLabel(this, this.appIdentifier) });
              Intent shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
              startActivity(shareIntent);
            }
            else
            {
              Toast.makeText(this, R.string.cannot_get_media, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case 6:
        if (this.playlist != null) {
          AudioItem track = this.playlist.getItem(itemId);
          if (track != null) {
            // The info request is parked in trackInfoItem; showDialog(3) opens the progress dialog
            // and onPrepareDialog starts the fetch.
            track.type.isStream();
            this.trackInfoItem = track;
            showDialog(3);
          }
        }
        break;
      case 11:
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(itemId);
          if ((track != null) && (track.isDownloadable()) && (!track.type.isStream()))
          {
            // Each PendingIntent gets a fresh request code from IdGenerator, so the play and load
            // intents do not replace earlier ones the system would otherwise consider equal.
            int pendingPlayIntentRequestCode = IdGenerator.next();
            Playlist playlist = this.playlist;
            String title = track.title;
            Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            // The play intent carries the playlist id, the manager prefix and a pending load
            // intent, so the service can reload this playlist file when the download finishes.
            if (playlist != null)
              playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", playlist.id);

            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234611_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty()))
              playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);

            Intent loadIntent = Radio234611_PlaylistManager.createLoadIntent(this, "Radio234611_playlist.json");
            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingPlayIntent = PendingIntent.getService(this, pendingPlayIntentRequestCode, playIntent, 0);
            if (pendingPlayIntent != null)
            {
              // A bound cache service is called directly; otherwise a DOWNLOAD intent with
              // AUTOPLAY true starts the service.
              if (this.audioCacheService != null)
              {
                this.audioCacheService.startDownload(track.uri, false, true, pendingPlayIntent);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", track.uri);
                intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.cache_start_play_failed, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Same download path without auto-play; stream items and items that are not downloadable are
      // skipped.
      case 12:
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(itemId);
          if ((track != null) && (track.isDownloadable()) && (!track.type.isStream()))
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.downloadFile(track.uri);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", track.uri);
              downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; there is no intent fallback.
      case 13:
        if ((this.playlist != null) && (this.audioCacheService != null))
        {
          AudioItem track = this.playlist.getItem(itemId);
          if (track != null)
            this.audioCacheService.cancelDownload(track.uri);
        }
        break;
      case 14:
      case 15:
        playTrackAt(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and next act only when the service plays this playlist and the position is playable;
      // auto-play is turned off first.
      case 16:
        if ((this.audioService != null) && (this.playlist != null)
                && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isPlayable(itemId)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null)
                && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isPlayable(itemId)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(nextIntent);
        }
        break;
      // Stops playback when this track's playlist is playing, and in both branches resets the
      // cached progress of the item to 0 when the cache service is bound; the list is redrawn only
      // when something changed.
      case 18:
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean cacheChanged = false;
          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isPlayable(itemId)))
          {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.audioService.stopPlayback();
            if (this.audioCacheService != null)
              this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
            cacheChanged = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
            cacheChanged = true;
          }
          if (cacheChanged)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletes the cached file directly or through a DELETE intent when the cache service is not
      // bound.
      case 19:
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(itemId);
          if (track != null)
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.deleteFromCache(track.uri);
            }
            else
            {
              Intent deleteIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", track.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Handled groups report true even when their guards skipped the action.
    return true;
  }

  /**
   * Sets up views, restores transient state, then either starts a playlist load or builds the
   * playlist at once. The launch intent is read only on a fresh start, and accent colors are
   * applied last, once the player bar exists.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.title_audio_activity);
    final ViewStub boilerplateView = (ViewStub)findViewById(R.id.boilerplate);
    if (boilerplateView != null) {
      boilerplateView.setLayoutResource(R.layout.station_player_bar);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id; if inflation yields null
      // the stub is hidden.
      boilerplateView.setInflatedId(-1);
      if (boilerplateView.inflate() == null) {
          boilerplateView.setVisibility(View.GONE);
      }
    }

    // The buttons are looked up after the stub is inflated, so views coming from the inflated
    // layout can be found.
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
      skipButton = (ImageButton)findViewById(R.id.skipButton);
    }
    if (skipButton != null) {
        skipButton.setOnClickListener(this);
    }

    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler_view));
    // recyclerView is used without a null check, so the content layout must provide recycler_view.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.appIdentifier == -1) {
        this.appIdentifier = ResourceColors.getDefaultColor(this);
    }

    // Default values for transient data. May be restored from the
    // saved instance state.
    boolean showingTrackInfo;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      // The keys here must match the ones written in onSaveInstanceState.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null)
        showingTrackInfo = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTitleText(this.statusText);
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      showingTrackInfo = false;
    }

    Intent intent = getIntent();
    // Launch extras are read only on a fresh start, so a rotation does not trigger auto-play
    // again.
    if ((intent != null) && (savedInstanceState == null)) {
      this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.autoPlayPending = false;

    // If the manager is already loading or expanding, no second request is made and the playlist
    // arrives by broadcast. On a fresh start the expandable flags are recomputed, and the spinner
    // is restarted when an expansion is running.
    if (!Radio234611_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.radio234611_track_types, R.array.radio234611_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // Example: a fresh start with no info dialog passes 86400000 ms (24 hours); a recreation
        // with the info dialog showing or fetching passes 0.
        loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable playlist is built synchronously from the four resource arrays and shown
        // right away.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio234611/radio_playlist_226377_241078_234611";
        builder = builder.fromResources(this, R.array.radio234611_track_files, R.array.radio234611_track_titles, R.array.radio234611_track_descriptions, R.array.radio234611_track_types);
        builder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        this.playlist = builder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        boolean fromNew = Playlist.isExpandable(this, R.array.radio234611_track_types, R.array.radio234611_track_files);
        this.playlistExpandable = fromNew;
        this.needRefreshAction = fromNew;
      }
      if (Radio234611_PlaylistManager.isExpanding(this))
        requestRefreshMenu();
    }

    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
    setVolumeControlStream(3);

    AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.banner_container));

    // "window" is Context.WINDOW_SERVICE; the current rotation is recorded in lastRotation.
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();

    if (display != null)
      this.lastRotation = display.getRotation();

    // -1 asks applyAccentColors to derive the colors from the theme's colorAccent.
    applyAccentColors(-1);
  }

  /**
   * Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog to
   * fill. Dialog 3 is the indeterminate progress dialog shown while info is fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.dialog_show_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.dialog_title_track_info).setView(this.trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            Radio234611.this.showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            Radio234611.this.showingTrackInfo = false;
          }
        }).create();
    case 3:
    {
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.gettingTrackInfo));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            if (Radio234611.this.trackInfoTask != null)
            {
              Radio234611.this.trackInfoTask.cancel(true);
              Radio234611.this.trackInfoTask = null;
              Radio234611.this.trackInfoItem = null;
              // removeDialog discards the dialog, so the next showDialog(3) creates a fresh one
              // and onPrepareDialog starts a new fetch.
              Radio234611.this.removeDialog(3);
            }
          }
        });
      return progressDialog;
    }
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.station_options, menu);

    if (this.showShareAction)
    {
      MenuItem item = menu.findItem(R.id.menu_item_share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.menu_item_share);
    }
    // The refresh item is kept only when needRefreshAction is set; a spinner deferred by
    // requestRefreshMenu starts here now that the item exists.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.menu_item_refresh);
      if (this.startProgressWhenReady)
        requestRefreshMenu();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.menu_item_refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.banner_container));
  }

  /**
   * An in-flight info fetch is cancelled before the activity goes away, and the service reference
   * is dropped.
   */
  @Override
  protected void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // A false value hands the item to the superclass after the switch; the playlist mode entries
    // apply the mode and still pass the item on.
    boolean consumed = true;
    Playlist.RepeatMode repeatMode;
    Playlist.PlaylistMode playlistMode;
    Intent intent;
    switch (item.getItemId())
    {
    case R.id.menu_item_party_mode:
      Toast.makeText(this, R.string.help_message, Toast.LENGTH_LONG).show();
      break;
    case R.id.menu_item_refresh:
      // Scroll position and state are stored before re-expanding, so refreshPlaylistView can
      // scroll back when the new playlist arrives.
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      break;
    // Repeat mode actions
    case R.id.menu_item_repeat_all_tracks:
      if (this.playlist != null) {
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
      } else {
        // Without a playlist the repeat entries do nothing here and the item goes to the
        // superclass.
        consumed = false;
      }
      break;
    case R.id.menu_item_repeat_off:
      if (this.playlist != null) {
        repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
      } else {
        consumed = false;
      }
      break;
    case R.id.menu_item_repeat_one_track:
      if (this.playlist != null) {
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
      } else {
        consumed = false;
      }
      break;
    // Send the current playing track to another application
    case R.id.menu_item_share:
      // With an active service the now-playing text is used unless it is the unknown-station
      // placeholder, plus the stream uri for streams; otherwise the local current track is
      // formatted. If both are empty, the app label is shared.
      String nowPlayingMessage = "";
      if ((this.audioService != null) && (this.audioService.isActive()))
      {
        String title = this.audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.unknown_radio_station))))
          nowPlayingMessage = getString(R.string.notification_text, new Object[] { title });
        AudioItem audioItem = this.audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.isStream()))
        {
          if (nowPlayingMessage.length() > 0)
            nowPlayingMessage = nowPlayingMessage + " ";
          nowPlayingMessage = nowPlayingMessage + audioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        nowPlayingMessage = formatTrackTitle(this.playlist.getCurrentItem());
      }
      if (nowPlayingMessage.length() == 0)
        nowPlayingMessage = getString(R.string.notification_text, new Object[] { ResourceColors.getLabel(this, this.appIdentifier) });
      intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", nowPlayingMessage);
      startActivity(intent);
      break;
    // Playlist mode actions
    case R.id.menu_item_play_in_sequential_order:
      playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
      setPlaylistMode(playlistMode, null);
      consumed = false;
      break;
    case R.id.menu_item_play_in_custom_order:
      playlistMode = Playlist.PlaylistMode.SHUFFLE;
      setPlaylistMode(playlistMode, null);
      consumed = false;
      break;
    case R.id.skipButton:
      if (this.audioService != null) {
        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
      break;
    default:
      consumed = false;
      break;
    }
    if (!consumed)
    {
      if (super.onOptionsItemSelected(item))
        return true;
      return false;
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Runs on every pause, so the list position survives the activity being killed in the
    // background.
    savePlaybackState();
    this.retainedConfig = false;
  }

  /**
   * Dialog 2 fills each row from the trackInfo fields. Dialog 3 starts the fetch that later calls
   * showTrackInfo: streams through Downloader unless the uri is the last bad one, assets through
   * AssetTrackInfoTask, and other files through TrackInfoLoader.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == 2)
    {
      // Nothing is filled unless the info dialog is meant to be showing and its view has been
      // inflated.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
          return;
      }
      TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.track_info_title);
      if (titleText != null)
        titleText.setText(((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) ? this.trackInfoTitle : getString(R.string.track_info_untitled));

      // Each of the artist, album, year, stream-stats and description rows shows its label,
      // divider and text when its value is non-empty and hides all three with GONE otherwise.
      View artistLabel = this.trackInfoView.findViewById(R.id.artist_label);
      View artistDivider = this.trackInfoView.findViewById(R.id.artist_divider);
      TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_panel);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (artistLabel != null)
          artistLabel.setVisibility(View.VISIBLE);
        if (artistDivider != null)
          artistDivider.setVisibility(View.VISIBLE);
        if (artistText != null)
        {
          artistText.setText(this.trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (artistLabel != null)
          artistLabel.setVisibility(View.GONE);
        if (artistDivider != null)
          artistDivider.setVisibility(View.GONE);
        if (artistText != null)
          artistText.setVisibility(View.GONE);
      }

      View albumLabel = this.trackInfoView.findViewById(R.id.album_label);
      View albumDivider = this.trackInfoView.findViewById(R.id.album_divider);
      TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_panel);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (albumLabel != null)
          albumLabel.setVisibility(View.VISIBLE);
        if (albumDivider != null)
          albumDivider.setVisibility(View.VISIBLE);
        if (albumText != null)
        {
          albumText.setText(this.trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (albumLabel != null)
          albumLabel.setVisibility(View.GONE);
        if (albumDivider != null)
          albumDivider.setVisibility(View.GONE);
        if (albumText != null)
          albumText.setVisibility(View.GONE);
      }

      View yearLabel = this.trackInfoView.findViewById(R.id.year_label);
      View yearDivider = this.trackInfoView.findViewById(R.id.year_divider);
      TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_panel);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (yearLabel != null)
          yearLabel.setVisibility(View.VISIBLE);
        if (yearDivider != null)
          yearDivider.setVisibility(View.VISIBLE);
        if (yearText != null)
        {
          yearText.setText(this.trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (yearLabel != null)
          yearLabel.setVisibility(View.GONE);
        if (yearDivider != null)
          yearDivider.setVisibility(View.GONE);
        if (yearText != null)
          yearText.setVisibility(View.GONE);
      }

      View shoutcastLabel = this.trackInfoView.findViewById(R.id.shoutcast_label);
      View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_divider);
      TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_panel);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (shoutcastLabel != null)
          shoutcastLabel.setVisibility(View.VISIBLE);
        if (shoutcastDivider != null)
          shoutcastDivider.setVisibility(View.VISIBLE);
        if (shoutcastText != null)
        {
          shoutcastText.setText(this.trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (shoutcastLabel != null)
          shoutcastLabel.setVisibility(View.GONE);
        if (shoutcastDivider != null)
          shoutcastDivider.setVisibility(View.GONE);
        if (shoutcastText != null)
          shoutcastText.setVisibility(View.GONE);
      }

      View descriptionLabel = this.trackInfoView.findViewById(R.id.description_label);
      View descriptionDivider = this.trackInfoView.findViewById(R.id.description_divider);
      TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_panel);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (descriptionLabel != null)
          descriptionLabel.setVisibility(View.VISIBLE);
        if (descriptionDivider != null)
          descriptionDivider.setVisibility(View.VISIBLE);
        if (descriptionText != null)
        {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          // The scroll is posted so it runs after the new text is laid out; the saved offset
          // depends on the content height.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.track_info_scroll_view);
          if (scrollView != null)
            scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, Radio234611.this.trackInfoScrollY);
                }
              });
        }
      }
      else
      {
        if (descriptionLabel != null)
          descriptionLabel.setVisibility(View.GONE);
        if (descriptionDivider != null)
          descriptionDivider.setVisibility(View.GONE);
        if (descriptionText != null)
          descriptionText.setVisibility(View.GONE);
      }
      return;
    }
    // Handle track info requests
    if (id == 3) {
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        if (item.type.isStream())
        {
          // Example: the first failed fetch for a uri stores it in lastBadHtml; the next request
          // for that uri skips the network and shows TrackStats.empty(), which showTrackInfo
          // treats as no stats.
          if (isNewBadHtml(item.uri))
          {
            this.trackInfoItem = item;
            TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener()
              {
                @Override
                public void onTrackInfo(TrackStats result)
                {
                  // A null result marks the stream as bad before the dialog is shown with whatever
                  // stats exist.
                  TrackStats stats = (result instanceof TrackStats) ? (TrackStats) result : null;
                  if (stats == null)
                    Radio234611.this.lastBadHtml = item.uri;
                  Radio234611.this.showTrackInfo(item, stats);
                }
              };
            Downloader downloader = new Downloader(streamCallback);
            this.trackInfoTask = downloader;
            downloader.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, TrackStats.empty());
          return;
        }
        this.trackInfoItem = item;
        // The file callback ignores the result and passes null stats, so file items show their
        // title and description without stream statistics.
        TrackInfoTask.Listener fileCallback = new TrackInfoTask.Listener()
          {
            @Override
            public void onTrackInfo(TrackStats result)
            {
              Radio234611.this.showTrackInfo(item, null);
            }
          };
        if (item.isAsset())
        {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileCallback);
          this.trackInfoTask = assetTask;
          try
          {
            String assetName = item.uri;
            String folder = (this.playlist != null) ? this.playlist.folder : null;
            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
            // opens "a.mp3".
            String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + assetName : assetName;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
          }
          catch (IOException e)
          {
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null)
              this.handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    Radio234611.this.showTrackInfo(item, null);
                  }
                });
          }
          return;
        }
        TrackInfoLoader loader = new TrackInfoLoader(fileCallback);
        this.trackInfoTask = loader;
        loader.execute(new String[] { item.uri });
        return;
      }
      // With no item to fetch, the progress dialog is removed in a posted runnable, after
      // onPrepareDialog has returned.
      if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public void run() {
            Radio234611.this.removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * An empty grantResults, as with an interrupted request, counts as denial. Codes 1, 2 and 3 map
   * to tone types 1, 2 and 4, and the pending state is cleared for every code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsRingtone(this.pendingPermissionType, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsRingtone(this.pendingPermissionType, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsRingtone(this.pendingPermissionType, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingPermissionRequest = -1;
    this.pendingPermissionType = -1;
  }

  /**
   * For expandable playlists, a restart repeats the last finished manager step: EXPANDED expands
   * again, SAVED reloads with a 24-hour age limit, and other statuses start nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdBannerHelper.reset();
      PlaylistStatus status = Radio234611_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainedConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The saved keys mirror the ones read in onCreate; the scroll offset is captured only while the
   * info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (this.trackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.track_info_scroll_view);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds to AudioService with the START action unless a bind is already bound or pending,
   * registers the player, ringtone and playlist receivers once each, then refreshes the player bar
   * from whatever state is known.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    this.streamMode = PodcastPreferences.getStreamMode(this);

    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (this.audioServiceReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
          this.broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
          this.broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
    }
    if (this.playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
          this.broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
    }

    refreshPlaybackUi();
  }

  /**
   * Reverses onStart: saves an expandable playlist unless the manager is busy saving or expanding,
   * cancels the cache sync, unbinds, unregisters the receivers, stops blinking and polling, and
   * drops cached views so the next start looks them up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (this.playlistExpandable && !Radio234611_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    if (this.serviceBound) {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      // bindRequested is reset together with serviceBound so the next onStart binds again.
      this.bindRequested = false;
    }

    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    // The blinking and the progress updates restart from onServiceConnected.
    if ((this.blinkHelper != null) && (this.positionView != null)) {
      this.blinkHelper.stop();
      this.positionView.setVisibility(View.VISIBLE);
    }
    if (this.positionView != null)
      this.positionView.removeCallbacks(this.progressUpdater);
    if (this.seekBar != null)
      this.seekBar.removeCallbacks(this.progressUpdater);

    this.titleView = null;
    this.seekBar = null;

    // The spinner is stopped because PlaylistManagerReceiver, which would stop it, is no longer
    // registered.
    cancelRefreshMenu();
  }

  /**
   * A backgroundColor of -1 leaves the banner background unchanged; a headerColor of -1 makes
   * applyAccentColors fall back to the theme accent.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int headerColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.toolbarBannerStub);
      if (bannerLayout != null)
        bannerLayout.setBackgroundColor(this.toolbarColor);
    }
    applyAccentColors(headerColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Creates or repoints the adapter, scrolls to the stored listIndex (0 by default), then consumes
   * a pending auto-play. Auto-play starts only when the service is stopped, or paused on a
   * different playlist. Example: autoPlayTrackIndex 3 while the service plays another playlist
   * leaves playback untouched, yet the request is cleared.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null)
      return;

    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.grid_item));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
      {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrackIndex >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
        {
          playTrackAt(this.autoPlayTrackIndex);
        }
        // The request is cleared even when nothing was started, so it applies at most once.
        this.autoPlayTrackIndex = -1;
      }
      else
      {
        if (!this.autoPlayPending)
            return;
        boolean samePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
        {
          playTrackAt(0);
        }
      }
      this.autoPlayPending = false;
    }
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.recyclerview);
  }

  /**
   * Clears the fetch state right away, then does the UI work on the handler. Example: title
   * "Station" with song "X" becomes "Station", two line separators, "X". The stats text lists five
   * resource strings filled from the stats fields; artist, album and year are cleared and the
   * scroll is reset before dialog 2 opens.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackStats stats)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable()
               {
                 @Override
                 public final void run() {
                   Radio234611.this.removeDialog(3);
                   String statsText = "";
                   // The comparison is by reference, so only the instance from TrackStats.empty()
                   // is recognized as the no-stats marker.
                   if ((stats != null) && (stats != TrackStats.empty())) {
                     String system_line_separator = System.getProperty("line.separator");
                     Radio234611.this.trackInfoTitle = (stats.getSongTitle().length() > 0 ? audioItem.title + system_line_separator + system_line_separator + stats.getSongTitle() : audioItem.title);
                     // streamStatus picks between the tsIcy and tsIce headers; the line separator
                     // comes from the system property so the text matches the platform.
                     statsText = Radio234611.this.getString(stats.streamStatus != 0 ? R.string.tsIcy : R.string.tsIce) + system_line_separator + Radio234611.this.getString(R.string.tsNumMetaInt, new Object[]{Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)}) + system_line_separator + Radio234611.this.getString(R.string.tsBitRate, new Object[]{Integer.valueOf(stats.peakListeners)}) + system_line_separator + Radio234611.this.getString(R.string.tsAudioInfo, new Object[]{Integer.valueOf(stats.maxListeners)}) + system_line_separator + Radio234611.this.getString(R.string.tsPublic, new Object[]{Integer.valueOf(stats.bitrate)});
                   } else {
                     Radio234611.this.trackInfoTitle = audioItem.title;
                   }
                   Radio234611.this.trackInfoShoutcast = statsText;
                   Radio234611.this.trackInfoArtist = "";
                   Radio234611.this.trackInfoAlbum = "";
                   Radio234611.this.trackInfoYear = "";
                   Radio234611.this.trackInfoDescription = audioItem.description;
                   Radio234611.this.trackInfoScrollY = 0;
                   Radio234611.this.showingTrackInfo = true;
                   Radio234611.this.showDialog(2);
                   Radio234611.this.isNewBadHtml(audioItem.uri);
                 }
               });
    }
  }

  // Brings the cache states of the playlist items in line with the cached files and the player.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * The task reads the activity's playlist and services through this reference instead of the
     * outer instance.
     */
    Radio234611 owner;

    /**
     * Reconciles cache records with files and the player. A record flagged downloaded whose file
     * is gone, or checked while isWifi() is false, loses the flag. A DOWNLOADED state without the
     * flag regains it when the file exists, otherwise becomes NONE. With a player, queued items
     * start downloading, stale PLAYING/STREAMING marks become STOPPED, and the current track gets
     * STREAMING, PLAYING or PAUSED.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = this.owner.playlist;
      boolean needReport = false;
      if ((playlist != null) && (this.owner.audioCacheService != null)) {
        boolean isOnline = ConnectivityHelper.isWifi();
        boolean canQueue = ConnectivityHelper.canDownload();
        if (this.owner.audioService != null) {
          boolean isPlayingPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
          // playing_track is the service's current item only when this playlist is the one
          // playing; otherwise AudioItem.empty() is compared against.
          AudioItem playing_track = (isPlayingPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty());
          int trackCount = this.owner.playlist.size();
          // isCancelled is checked on each step, so cancelling in onStop stops the loop
          // mid-playlist.
          for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
          {
            AudioItem track = this.owner.playlist.getItem(i);
            if (track != null) {
              String link = track.uri;
              boolean isCurrentTrack = track.isSameAs(playing_track);

              if (this.owner.audioCacheService.isTracked(link)) {
                CacheItem cacheItem = this.owner.audioCacheService.getItem(link);
                if (cacheItem.downloaded) {
                  if ((!isOnline) || (this.owner.audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                          || (!new File(this.owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                  {
                    this.owner.audioCacheService.setDownloaded(link, false);
                    needReport = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if ((isOnline) && (this.owner.audioCacheService != null)
                          && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                          && (new File(this.owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                  {
                    this.owner.audioCacheService.setDownloaded(link, true);
                  }
                  else
                  {
                    this.owner.audioCacheService.setItemStatus(link, CacheItem.CacheState.NONE);
                  }
                  needReport = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                if (canQueue && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if ((track.isDownloadable()) && (!track.type.isStream())) {
                    this.owner.audioCacheService.downloadFile(track.uri);
                  }
                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                        && ((!isPlayingPlaylist) || (!isCurrentTrack))) {
                  this.owner.audioCacheService.setItemStatus(link, CacheItem.CacheState.STOPPED);
                  needReport = true;
                }
              }

              if ((isPlayingPlaylist) && (isCurrentTrack)) {
                if (this.owner.audioService.isPlaying()) {
                  if (this.owner.audioService.isStreaming()) {
                    this.owner.audioCacheService.setItemStatus(link, CacheItem.CacheState.STREAMING);
                  } else {
                    this.owner.audioCacheService.setItemStatus(link, CacheItem.CacheState.PLAYING);
                  }
                  needReport = true;
                } else if (this.owner.audioService.isPaused()) {
                  this.owner.audioCacheService.setItemStatus(link, CacheItem.CacheState.PAUSED);
                  needReport = true;
                }
              }
            }
          }
        }
        else {
          int trackCount = this.owner.playlist.size();
          for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
          {
            AudioItem track = this.owner.playlist.getItem(i);
            if (track != null) {
              String link = track.uri;
              if (this.owner.audioCacheService.isTracked(link)) {
                CacheItem cacheItem = this.owner.audioCacheService.getItem(link);
                if (cacheItem.downloaded) {
                  if ((!isOnline) || (this.owner.audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                          || (!new File(this.owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                  {
                    this.owner.audioCacheService.setDownloaded(link, false);
                    needReport = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if ((isOnline) && (this.owner.audioCacheService != null)
                          && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                          && (new File(this.owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                  {
                    this.owner.audioCacheService.setDownloaded(link, true);
                  }
                  else
                  {
                    this.owner.audioCacheService.setItemStatus(link, CacheItem.CacheState.NONE);
                  }
                  needReport = true;
                }
              }
            }
          }
        }
      } else if (this.owner.playlist != null) {
        AudioCacheService cacheService = this.owner.audioCacheService;
      }
      // True tells onPostExecute that at least one record changed and the list must be redrawn.
      return new Boolean(needReport);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean needsRefresh = (Boolean) result;
      // The redraw is skipped when the task was cancelled or nothing changed.
      if ((!isCancelled()) && (needsRefresh) && (this.owner.recyclerView != null)) {
        RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {  }

    @Override
    public void onReceive(Context context, Intent intent) {  }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // We only show the status of our own playlist
      if (!Radio234611.this.isPlayingPlaylist()) {
        return;
      }

      if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
        intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws NullPointerException for a missing extra and
        // IllegalArgumentException for an unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing shows the pause button, stops blinking and resets the position to zero
          // before playback begins.
          case Preparing:
            if (Radio234611.this.audioService != null) {
              Radio234611.this.setTitleText(Radio234611.this.audioService.getNowPlayingText());
            }
            updateControlButtons(true);
            if ((Radio234611.this.blinkHelper != null) && (Radio234611.this.positionView != null)) {
              Radio234611.this.blinkHelper.stop();
              Radio234611.this.positionView.setVisibility(View.VISIBLE);
            }
            if (Radio234611.this.seekBar != null) {
              Radio234611.this.seekBar.setProgress(0);
            }
            setPositionText("0:00");
            break;
          case Stopped:
            // The seek bar is looked up lazily here; the title is cleared unless it holds the
            // unknown-station text.
            if (Radio234611.this.seekBar == null) {
              Radio234611.this.seekBar = ((SeekBar) Radio234611.this.findViewById(R.id.seekBar));
            }
            if (Radio234611.this.seekBar != null) {
              Radio234611.this.seekBar.setProgress(0);
            }
            setPositionText("0:00");
            updateControlButtons(false);
            if ((Radio234611.this.blinkHelper != null) && (Radio234611.this.positionView != null)) {
              Radio234611.this.blinkHelper.stop();
              Radio234611.this.positionView.setVisibility(View.VISIBLE);
            }
            if ((Radio234611.this.statusText != null) &&
                    (!Radio234611.this.statusText.equals(Radio234611.this.getString(R.string.unknown_radio_station)))) {
              setTitleText("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updateControlButtons(true);
            if ((Radio234611.this.blinkHelper != null) && (Radio234611.this.positionView != null)) {
              Radio234611.this.blinkHelper.stop();
              Radio234611.this.positionView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused shows the play button and starts blinking the position text; Playing and
          // Preparing stop it again.
          case Paused:
            updateControlButtons(false);
            if (Radio234611.this.blinkHelper != null) {
              Radio234611.this.blinkHelper.start();
            }
            break;
          default:
            break;
        }

        // The list is redrawn after each state change so the rows reflect the new player state.
        RecyclerView.Adapter adapter = Radio234611.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
        if (Radio234611.this.seekBar != null) {
          // A missing SEEK_POSITION extra is read as 0 and shown as "0:00".
          int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
          Radio234611.this.seekBar.setProgress(seekPosition);
          setPositionText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
          setPositionText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String statusText = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text is replaced by the unknown-station text so the title never
        // goes blank for that reason.
        if ((statusText == null) || (statusText.length() == 0)) {
          statusText = Radio234611.this.getString(R.string.unknown_radio_station);
        } else {
          // While stopped, a new text only clears a status other than the unknown-station one.
          if ((Radio234611.this.audioService != null) && (Radio234611.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
                  (Radio234611.this.statusText != null) &&
                  (!Radio234611.this.statusText.equals(Radio234611.this.getString(R.string.unknown_radio_station)))) {
            statusText = "";
          }
        }
        Radio234611.this.setTitleText(statusText);
      } else if (!"com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)
              && "com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
        // ERROR shows the service's message as the title; TRACK_CHANGED is matched by the filter
        // but changes nothing here.
        String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Radio234611.this.setTitleText(errorMessage);
        }
      }
    }
  }

  /**
   * Applies playlists produced by the manager. LOADED and EXPANDED both take the manager's
   * playlist, reset its modes, apply it to the service and show it; LOADED also saves it and
   * refreshes the player bar. NOT_LOADED falls back to expanding, and an expanding error stops the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced, so it compares the service's playlist with the
        // previous local one; a service with no playlist also counts as ours.
        boolean playing_our_playlist = false;
        if ((Radio234611.this.audioService != null) &&
                ((Radio234611.this.audioService.getPlaylist() == null) ||
                 (Radio234611.this.audioService.getPlaylist().isSameAs(Radio234611.this.playlist)))) {
          playing_our_playlist = true;
        }

        // Repeat mode is reset to OFF, while the playlist mode is read through getPlaylistMode
        // before the field changes, so the previous mode carries over.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaylistMode playlistMode = Radio234611.this.getPlaylistMode();
        Playlist loadedPlaylist = Radio234611_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Radio234611.this.playlist = loadedPlaylist;
          Radio234611.this.playlist.repeatMode = repeatMode;
          Radio234611.this.playlist.playlistMode = playlistMode;
          Radio234611.this.applyPlaylist(Radio234611.this.playlist);
          Radio234611.this.refreshPlaylistView();
          // Saving right after a load keeps the file fresh for the 24-hour age check in later
          // loads.
          Radio234611.this.savePlaylist();
          if (playing_our_playlist) {
            Radio234611.this.audioService.setPlaylist(Radio234611.this.playlist);
            Radio234611.this.audioService.playerType = 3;
          }
          Radio234611.this.refreshPlaybackUi();
          if ((Radio234611.this.audioService != null) && (Radio234611.this.isPlayingPlaylist()) && (Radio234611.this.audioService.getState() == AudioService.PlaybackState.Paused) &&
                  (Radio234611.this.blinkHelper != null)) {
            Radio234611.this.blinkHelper.start();
          }
        }
      } else if ("com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Radio234611.this.expandPlaylist();
      } else if ("com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playing_our_playlist = false;
        if ((Radio234611.this.audioService != null) &&
                ((Radio234611.this.audioService.getPlaylist() == null) ||
                 (Radio234611.this.audioService.getPlaylist().isSameAs(Radio234611.this.playlist)))) {
          playing_our_playlist = true;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaylistMode playlistMode = Radio234611.this.getPlaylistMode();
        Playlist expandedPlaylist = Radio234611_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          Radio234611.this.playlist = expandedPlaylist;
          Radio234611.this.playlist.repeatMode = repeatMode;
          Radio234611.this.playlist.playlistMode = playlistMode;
          Radio234611.this.applyPlaylist(Radio234611.this.playlist);
          Radio234611.this.refreshPlaylistView();
          if (playing_our_playlist) {
            Radio234611.this.audioService.setPlaylist(Radio234611.this.playlist);
            Radio234611.this.audioService.playerType = 3;
          }
        }
        // The spinner stops even when the manager returned no playlist.
        Radio234611.this.cancelRefreshMenu();
      } else if ("com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        return;
      } else if ("com.mivorio.dev241078.app226377.Radio234611.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // An unknown status name throws IllegalArgumentException from valueOf; saving and
          // loading errors are accepted without further action.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Radio234611.this.cancelRefreshMenu();
              break;
            default:
              return;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
