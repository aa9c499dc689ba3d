/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. Callers start it with an action intent, and
 * onHandleIntent dispatches on that action: loadPlaylist and expandPlaylist build a Playlist, and
 * savePlaylist writes one back. Meanwhile onStartCommand and onDestroy run on the main thread and
 * flag or cancel the current loader and expander. The last loaded or expanded playlist sits in a
 * static field that expand and save read. Each setStatus call also writes the status to shared
 * preferences, so the static status queries can answer from any context without an instance of the
 * service.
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

public class Radio234616_PlaylistManager extends IntentService
{
    /**
     * Broadcast action names also begin with this prefix, which getActionPrefix returns.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev241078.app226377.Radio234616.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226377.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String PREFS_FILENAME = "com.mivorio.dev241078.app226377.Radio234616.PlaylistManager";

    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, used when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * setStatus also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save so that onStartCommand and onDestroy can mark the current
     * one cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel request and never reset in this class, so it affects every later request
     * this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance; load and expand replace it, while expand and
     * save read it.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These three helpers read the persisted status rather than the instance field, so they need
     * only a context.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    public Radio234616_PlaylistManager()
    {
        super("Radio234616_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion already running on the worker; the cancel intent is still queued and later
        // ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left alone, but otherwise a pending or running loader is marked
        // cancelled; the expander below is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio234616_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Holds the maximum accepted age, one day when the extra is absent.
                long minAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, minAgeMilliSecs);
                    // Any of the three cancel signals overrides the load result and turns it into
                    // CANCELLED_LOADING with an error broadcast.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver that calls
                                // getLoadedPlaylist gets this playlist.
                                loadedPlaylist = playlist;
                                result.putExtra(EXTRA_FILENAME, filename);
                                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                        }
                        else
                        {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name tells receivers why nothing was loaded, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Snapshot of the static field, so the expansion and its error reports use one
                // source even if the field changes meanwhile.
                final Playlist fromPlaylist = loadedPlaylist;
                if (fromPlaylist != null)
                {
                    playlist = expandPlaylist(intent, fromPlaylist);
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // expandPlaylist has already reported the cancellation.
                    }
                    else if (expander != null && expander.isCancelled())
                    {
                        // The expander was cancelled by onStartCommand or onDestroy during
                        // expansion, after expandPlaylist's own cancel check had passed.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist; loadedPlaylist is replaced
                        // with the result only afterwards.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving needs both a non-empty filename and the flag; a missing filename
                        // is null, not empty, so with the flag set savePlaylist then reports
                        // ERROR_SAVING.
                        boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else 
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                    }
                }
                else
                {
                    // With no loaded playlist to expand, the error carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently loaded; a null playlist or a null or empty
                // filename yields ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null, with a matching status, for a stale, missing or unreadable file or a failed
     * load. It also returns null when the loader was cancelled, and then the status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, long minAgeMilliSecs)
    {
        Playlist playlist = null;
        // Kept in the field so that a cancel request can reach it while the load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before loading, so the age is measured from when the load began.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    final long age = currentTimeMillis - loader.timestamp;
                    // Example: with a limit of 86,400,000 ms, a file stamped 25 hours earlier has
                    // age 90,000,000, which is over the limit, so the result is STALE; a future
                    // timestamp (negative age) is stale too, and a limit of 0 or less skips the
                    // check.
                    if (minAgeMilliSecs > 0 && (age < 0 || age > minAgeMilliSecs))
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the fresh playlist here, before onHandleIntent
                        // runs its cancel checks.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is an IOException subclass, so its catch must come first
                // to report NOT_FOUND rather than ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private Playlist expandPlaylist(Intent intent, final Playlist fromPlaylist)
    {
        // A cancel that arrived before the expansion started is reported here, and onHandleIntent
        // detects this through CANCELLED_EXPANDING.
        if (cancelled)
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, fromPlaylist.id);
            return null;
        }

        if (fromPlaylist == null)
        {
            return null;
        }

        final Resources res = getResources();
        if (res == null)
        {
            return null;
        }

        // Stored in the field so that onStartCommand or onDestroy can cancel it during expansion.
        expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
        if (expander != null)
        {
            // Each resource id defaults to 0 when its extra is absent.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] trackTypes = res.getStringArray(trackTypesResId);
            // Id and name went to the constructor; these lines copy further fields of the source
            // playlist onto the expander.
            expander.description = fromPlaylist.description;
            expander.imageUrl = fromPlaylist.imageUrl;
            expander.link = fromPlaylist.link;
            expander.path = fromPlaylist.path;
            return expander.expand(files, titles, descriptions, trackTypes).build();
        }
        return null;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader in the field. A cancel from onStartCommand still marks this
            // one CANCELLED, while onDestroy skips it because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // SAVED is set only once save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_SAVED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(result);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastError(final String filename, final String fromPlaylistId)
    {
        // Reads the current status, so callers must call setStatus first; a null filename or id is
        // left out of the intent.
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (fromPlaylistId != null)
        {
            result.putExtra(EXTRA_PLAYLIST_ID, fromPlaylistId);
        }

        broadcastManager.sendBroadcast(result);
    }


    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Stays UNKNOWN when no status has been stored; a stored string is expected to be a
        // constant name written by setStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

}
