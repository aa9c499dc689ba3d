/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can read progress through
 * the static getStatus helpers without binding to the service. The loaded or expanded playlist
 * sits in a static field shared through getCurrentPlaylist and setCurrentPlaylist, and expand and
 * save requests work on whatever that field holds, so a load or setCurrentPlaylist must come
 * first. Cancel requests arrive on the main thread in onStartCommand and set flags that the worker
 * checks after each long step.
 */
package com.mivorio.dev241078.app226377;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.PlaylistStatus;

public class Radio234625_PlaylistManager extends IntentService
{
  /**
   * Action names address requests to this service, broadcast names label its replies, and extras
   * carry the arguments of both; the preferences file name reuses the action prefix.
   */
  static final String
    ACTION_PREFIX = "com.mivorio.dev241078.app226377.Radio234625.PlaylistManager",
    ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL",
    ACTION_LOAD = ACTION_PREFIX + ".action.LOAD",
    ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND",
    ACTION_SAVE = ACTION_PREFIX + ".action.SAVE",
    BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast",
    BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR",
    BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED",
    BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED",
    BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED",
    BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED",
    PREFERENCES_NAME = ACTION_PREFIX,
    PREFERENCES_KEY_STATUS = "STATUS",
    EXTRA_PREFIX = "com.mivorio.dev241078.app226377.PlaylistManager.extra",
    EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME",
    EXTRA_STATUS = EXTRA_PREFIX + ".STATUS",
    EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS",
    EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID",
    EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID",
    EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID",
    EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID",
    EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING"
  ;
  /**
   * Static, so the playlist outlives any one service instance and is shared with every caller in
   * the process; it is replaced after each successful load or expansion.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
   * on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  /**
   * Holds the latest loader so a cancel or onDestroy can reach work in progress; savePlaylist also
   * stores its saving loader here.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel request; load and expand requests check it to finish as cancelled.
   */
  private volatile boolean cancelled;

  public Radio234625_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super(Radio234625_PlaylistManager.class.getSimpleName());
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file is accepted
   * whatever its timestamp; without this extra the age limit would default to 86400000 ms, one
   * day.
   */
  static Intent createLoadIntent(final Context context, final String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio234625_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX + ".";
  }

  /**
   * Returns UNKNOWN when the key is absent; a stored name that is not a PlaylistStatus constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(final ContextWrapper context)
  {
    final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    PlaylistStatus status = defaultStatus;
    final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains(PREFERENCES_KEY_STATUS))
      {
        String statusName = prefs.getString(PREFERENCES_KEY_STATUS, defaultStatus.name());
        status = PlaylistStatus.valueOf(statusName);
      }
    }
    return status;
  }

  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every outcome path in onHandleIntent sends through broadcaster, so it must be set before any
    // intent is handled.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  // Cancel is handled here so it can interrupt work that is already running in onHandleIntent.
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        // The loader state is written directly and the expander is told through cancel(); the
        // worker sees these only after its current step returns.
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent still reaches super, so it is also queued for onHandleIntent, where its
    // action matches no branch and nothing happens.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left alone, since savePlaylist also keeps its loader in this field;
    // pending or running loads and expansions are cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) &&
        (loader.isPending() || loader.isRunning()))
    {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (intent == null) return;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // createLoadIntent always sets 0 here, so the one-day default applies only to intents built
      // elsewhere.
      final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      // A missing or empty filename fails before any loader is made, and the error broadcast
      // carries ERROR_LOADING.
      if ((filename == null) || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      final Playlist result = this.loadPlaylist(filename, maxAgeMilliSecs);
      // Checked even when result is non-null, so a cancelled load discards its playlist;
      // loadPlaylist sets no status on cancel, so it is set here.
      if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // On null, loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and that status
      // name goes in the broadcast.
      if (result != null)
      {
        if (result != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The static playlist is replaced before the broadcast goes out, so receivers that call
          // getCurrentPlaylist see the new one.
          setCurrentPlaylist(result);
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
          broadcaster.sendBroadcast(broadcast);
        }
      }
      else
      {
        final Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(notLoadedIntent);
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // The resource id extras below default to 0 when absent.
      final Playlist source = getCurrentPlaylist();
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String playlistId = source.id;
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test, in which case savePlaylist rejects it and broadcasts
      // ERROR_SAVING after the expansion broadcast.
      final boolean saveAfterExpanding = (!"".equals(filename) &&
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
      Playlist result = null;
      // This cancel check runs before any resources are read, so a cancelled request does no
      // expansion work.
      if (cancelled)
      {
        result = null;
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      }
      else if (source != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // Stored in the field before expand runs so a cancel on the main thread can reach it.
          expander =
              new Playlist.PlaylistExpander(source.id, source.name);
          if (expander != null)
          {
            // Each of the four id extras must name a string array; an id left at 0 names no
            // resource, so getStringArray throws Resources.NotFoundException.
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);
            // Copies the source metadata so the expanded playlist keeps the link, path,
            // description and image.
            expander.link = source.link;
            expander.path = source.path;
            expander.description = source.description;
            expander.imageUrl = source.imageUrl;
            result =
                expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked before the null test so a cancelled expansion reports CANCELLED_EXPANDING rather
      // than ERROR_EXPANDING; playlistId was captured from the source earlier.
      if ((expander != null) && expander.isCancelled())
      {
        result = null;
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (result == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      // The status and AudioService are updated before the broadcast, so receivers see EXPANDED
      // and the service already holds the new playlist.
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(result);
      if (result != null)
      {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(result);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
        broadcaster.sendBroadcast(broadcast);
      }
      if (saveAfterExpanding)
      {
        // Runs within the same request, so the SAVED or ERROR_SAVING broadcast always follows the
        // EXPANDED one.
        savePlaylist(result, filename);
      }
    }
    else if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      final Playlist playlist = getCurrentPlaylist();
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // With no current playlist, savePlaylist broadcasts ERROR_SAVING with the filename.
      savePlaylist(playlist, filename);
    }
  }
  
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    // Starts true so each path that misses the success branch, whether a null playlist, a null or
    // empty filename or an IOException, ends in ERROR_SAVING and an error broadcast.
    boolean error = true;
    if ((playlist != null) && (filename != null) &&
        !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the shared field while the status is SAVING, which makes onDestroy leave it
      // running.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
        error = false;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    if (error)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
    
  /**
   * Returns null on cancellation, failure, staleness, a missing file or an IOException. All but
   * cancellation change the status.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
  {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before load so the age is measured from when loading began.
        final long startTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.isFailed())
        {
          // A cancelled load returns null without a status, leaving onHandleIntent to set
          // CANCELLED_LOADING.
          if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }
        final long savedTime = loader.timestamp;
        final long diff = startTime - savedTime;
        // Example: startTime = 100000000 and timestamp = 10000000 give diff = 90000000, which exceeds
        // 86400000, so the result is STALE. A negative diff means a timestamp in the future and is
        // also stale.
        if ((maxAgeMilliSecs > 0) && ((diff < 0) || (diff > maxAgeMilliSecs)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        // AudioService is told of the playlist here, before onHandleIntent runs its own
        // cancellation check.
        result = loader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(result);
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return result;
  }

  /**
   * Reads the status field, so callers set the status first; filename and playlist id are added
   * only when non-null.
   */
  private void broadcastError(final String filename, final String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(broadcast);
  }
  
  /**
   * The field is set first so a broadcast that follows reads it; commit() writes synchronously, so
   * getStatus elsewhere sees the new value once this returns.
   */
  private void setStatus(final PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREFERENCES_KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(final ContextWrapper context)
  {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  /**
   * EXPANDING counts as loading here.
   */
  static boolean isLoading(final ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.LOADING) ||
        (status == PlaylistStatus.EXPANDING));
  }

  /**
   * EXPANDING counts as saving here as well.
   */
  static boolean isSaving(final ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.SAVING) || 
        (status == PlaylistStatus.EXPANDING));
  }
}
