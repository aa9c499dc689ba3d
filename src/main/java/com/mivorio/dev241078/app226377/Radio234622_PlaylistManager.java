/*
 * Loads a playlist from a named file, expands the current playlist with tracks from string-array
 * resources, and saves it back, handling one intent at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus in the volatile field and in private SharedPreferences
 * through setStatus, so other components can poll progress with readStatus and the is… helpers.
 * Outcomes are sent as local broadcasts whose actions start with getPrefix(). The loaded or
 * expanded playlist is kept in the static currentPlaylist, which expand and save both read, so a
 * load or setCurrentPlaylist must happen first. Cancel intents act in onStartCommand on the main
 * thread, so they can reach a loader or expander that is already running.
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

/**
 *
 * An {@link IntentService}.
 *
 */
public class Radio234622_PlaylistManager extends IntentService
{
    /**
     * Actions carry the full getPrefix() prefix, and onStartCommand and onHandleIntent match them
     * with equals, so a sender must use these constants exactly.
     */
    static final String ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";
    static final String ACTION_CANCEL_PLAYLIST = getPrefix() + "action.CANCEL";

    // extras use a key prefix without the "Radio234622." part
    static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent, onHandleIntent uses one day (86,400,000 ms). buildLoadIntent puts
     * 0, which turns off the age check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four are read with a default of 0 in the expand branch, and each names a string-array
     * resource passed to the expander.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This file holds only the PREF_STATUS key, so the status outlives this service instance and
     * can be read by callers that have just a Context.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev241078.app226377.Radio234622.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * The field is static, so it is shared with getCurrentPlaylist and setCurrentPlaylist callers
     * and survives after the service stops itself.
     */
    private static Playlist currentPlaylist;

    /**
     * The field is volatile because onHandleIntent changes it on the worker thread while onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Both fields are replaced for each operation. savePlaylist also reuses loader for writing,
     * which is why onDestroy leaves it alone while the status is SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The flag is set only by a cancel intent and never reset, so for the rest of this instance
     * every later load reports CANCELLED_LOADING and every expand returns early.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;


    public static String getPrefix()
    {
        return "com.mivorio.dev241078.app226377.Radio234622.PlaylistManager.";
    }

    public Radio234622_PlaylistManager()
    {
        // The name given to super becomes the name of the worker thread.
        super("Radio234622_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // All broadcasts go through this instance, so they reach only receivers registered with
        // LocalBroadcastManager in this process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running load is cancelled by writing its state directly. This is skipped
        // while saving because loader then holds the save in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The cancel action is handled here, before the intent is queued, so the flags reach the
        // job that is running now instead of waiting behind it. The intent is still queued below,
        // and its branch in onHandleIntent does nothing.
        if (intent != null)
            if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Makes an explicit load intent for this service. A max age of 0 means a saved file is
     * accepted whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio234622_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000L);

                // A null or empty filename fails at once. broadcastError leaves out the filename
                // extra when it is null but sends "" as it is.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // A cancelled expander left over from an earlier expand also turns this load into
                // CANCELLED_LOADING, and that replaces a FRESH status that loadPlaylist may
                // already have set.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    // success
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is set before the broadcast is sent, so a receiver that
                        // calls getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // broadcast if not loaded

                    Intent broadcast = new Intent();
                    // EXTRA_STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the shared playlist. If nothing has been loaded, it reports
                // ERROR_EXPANDING with neither a filename nor an id.
                Playlist playlist = currentPlaylist;

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                final String originalPlaylistId = playlist.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saving is turned off only when filename is exactly "". A null filename with
                // SAVE_AFTER_EXPANDING true still reaches savePlaylist, which then reports
                // ERROR_SAVING after a successful expand.
                boolean savePlaylist = !"".equals(filename);

                if (savePlaylist)
                    savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist result;

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);

                    return;
                }
                else if (playlist != null)
                {
                    Resources res = getResources();

                    result = null;

                    if (res != null)
                    {
                        // The expander is stored in the field before expand runs, so
                        // onStartCommand or onDestroy can cancel it during a long expansion.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.link = playlist.link;
                            expander.path = playlist.path;
                            expander.description = playlist.description;
                            // A copy of the list is added, so the expander starts from the loaded
                            // playlist's tracks.
                            expander.items.addAll(playlist.items);
                            expander.imageUrl = playlist.imageUrl;

                            // expand takes the four resource arrays, and build() returns the
                            // playlist that replaces currentPlaylist on success.
                            result = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                else
                {
                    result = null;
                }

                // Cancellation is checked before the result, so a cancelled expansion reports
                // CANCELLED_EXPANDING with the original id even if build() returned a playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
                else if (result != null)
                {
                    // On success the status goes EXPANDED, then AudioService is told,
                    // currentPlaylist is replaced, PLAYLIST_EXPANDED is sent with the new id, and
                    // the optional save moves the status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(result);

                    if (result != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = result;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);

                        broadcaster.sendBroadcast(broadcast);
                    }

                    if (savePlaylist)
                        savePlaylist(result, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The save writes whatever playlist is current. With none loaded, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL_PLAYLIST.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        // The new loader is stored in the field so that the cancel paths in onStartCommand and
        // onDestroy can reach it.
        loader = new Playlist.PlaylistLoader();

        Playlist result = null;

        if (loader != null)
            try
            {
                long loadStartTimestamp = System.currentTimeMillis();

                loader.load(this, filename);

                // This local hides the field and reflects only this loader. A failed or cancelled
                // load returns null with ERROR_LOADING or CANCELLED_LOADING.
                boolean cancelled = loader.isCancelled() || loader.isFailed();

                if (!cancelled)
                {
                    // Age is measured from when the load started. For example, with a maximum of
                    // 86,400,000 and a file timestamp 90,000,000 ms before the start, the age is
                    // 90,000,000, so the file is STALE and null is returned. A negative age, from
                    // a timestamp in the future, is also STALE. A maximum of 0 or less skips the
                    // check.
                    long fileAgeMilliseconds = loadStartTimestamp - loader.timestamp;

                    if (maxAgeMilliseconds > 0 &&
                            (fileAgeMilliseconds < 0 || fileAgeMilliseconds > maxAgeMilliseconds))
                    {
                        setStatus(PlaylistStatus.STALE);

                        return null; // result is null
                    }

                    result = loader.createPlaylist(this);

                    // FRESH is set and AudioService is told before onHandleIntent checks for
                    // cancellation, so that callback can happen for a load that is later reported
                    // as cancelled.
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);
                }
                else
                {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fileNotFoundException)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename fails with ERROR_SAVING and no file is
        // touched.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field now wraps the playlist being saved, which is why onDestroy skips
        // cancelling the loader while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try
        {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra(EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(broadcast);
        }
        catch (IOException e)
        {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * EXTRA_STATUS is taken from the current status field, so every caller sets the failure status
     * before calling this method.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(getPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(broadcast);
    }

    private void setStatus(PlaylistStatus value)
    {
        status = value;

        // commit writes synchronously, so once setStatus returns, readStatus called from another
        // component sees the new value.
        SharedPreferences pref =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null)
            {
                editor.putString(PREF_STATUS, value.name());

                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
     * if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref =
                contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (pref != null)
        {
            if (pref.contains(PREF_STATUS))
            {
                String value = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(value);
            }
        }

        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the stored status, not the field, so they work without a service
     * instance. A status such as LOADING stays stored until the next setStatus call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
}
