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
 * An {@link IntentService} which handles loading, expanding and/or saving of the application's
 * playlist.
 *
 * <p><code>Intent intent = Radio234631_PlaylistManager.loadIntent(context, filename);
 *    context.startService(intent);
 * </code>
 * <p>initiates loading (in a background thread) of a specified playlist. The result is reported
 * by a local PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
 *
 * <p>An EXPAND action initiates expanding (in a background thread) of an already loaded playlist
 * using the resource IDs supplied to find the string arrays used to generate the expanded playlist.
 * If SAVE_AFTER_EXPANDING is <b>true</b> it also initiates the saving of the playlist.
 * <p>The result of the expand action, plus (if a save is requested) the save action, is
 * reported by local broadcasts as well.
 */
public class Radio234631_PlaylistManager  extends IntentService {
    /**
     * Also the name of the shared preferences file that holds the status, so changing it loses the
     * remembered status. The EXTRA_ keys below use a different base string.
     */
    private static final String prefix = "com.mivorio.dev241078.app226377.Radio234631.PlaylistManager";
    /* Actions which can be handled */
    private static final String ACTION_LOAD = prefix + ".action.LOAD";
    private static final String ACTION_EXPAND = prefix + ".action.EXPAND";
    private static final String ACTION_SAVE = prefix + ".action.SAVE";
    private static final String ACTION_CANCEL = prefix + ".action.CANCEL";
    /* Correspond with the above, and represent the associated broadcast Intent actions */
    private static final String BROADCAST_PLAYLIST_LOADED = prefix + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = prefix + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = prefix + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = prefix + ".broadcast.ERROR";
    /* Extra information in each of the above actions / broadcasts */
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RESID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /* Current status, also remembered in the shared preferences: */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the loaded playlist outlives a single service instance; an IntentService is
     * destroyed once its queue is empty.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a CANCEL arrives, every later LOAD or EXPAND handled by this
     * instance reports a cancelled result.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /** Prepare an Intent requesting a specified playlist is loaded.
    *
    * @param context the context used to create the Intent
    * @param filename the name of the file to be loaded
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio234631_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would fall back to 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio234631_PlaylistManager() {
        super("Radio234631_PlaylistManager");
    }

    /**
     * Carries out the actual loading and parsing of the specified file, unless either the
     * maximum age criterion is not met (if supplied) or the playlist is not properly formed.
     * @param filename the name of the file to be loaded
     * @param maxAgeMilliSecs maximum age of the file
     * @return the loaded and parsed Playlist (or null)
     */
    @SuppressWarnings("ConstantConditions")
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled while it reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so the time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failure sets ERROR_LOADING; a cancellation returns without setting a status,
                // so the caller's LOADING stays until the caller checks for cancellation.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // For example, lastModified 1000 ms before now gives an age of 1000. A negative
                // age means a timestamp in the future, and that also counts as stale.
                long ageMillisecs = now - loader.timestamp;
                // A maximum age of 0 or less skips the check entirely.
                if (maxAgeMilliSecs > 0)
                    if (ageMillisecs < 0 || ageMillisecs > maxAgeMilliSecs) {

                        // File is older than the maximum age - it is stale:
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                // Data is OK - parse it:
                playlist = loader.createPlaylist(this);
                // FRESH is recorded before the audio service is told about the new playlist.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after a caught exception, so the method returns null.
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * @return the prefix used by the PlaylistManager, ending with a dot
     */
    public static String getPrefix() {
        return prefix + ".";
    }

    /**
     * Reads the persisted status, so it works without a running service instance. A stored name
     * that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefix, Context.MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets or resets the remembered loaded playlist (kept as a member variable here).
     * @param playlist the currently loaded playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Static, so every instance and caller sees the same value.
        loadedPlaylist = playlist;
    }

    /**
     * Save the specified PLaylist in the specified file. This is done synchronously.
     * Relevant values of PlaylistStatus (SAVING, SAVED, ERROR_SAVING) are set, together
     * with the resultant broadcast Intent.
     * @param playlist the Playlist to be saved
     * @param filename the name of the file to be written
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename writes nothing and reports ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field. onDestroy skips cancelling it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // The status is persisted before the broadcast, so receivers that call getStatus see
            // SAVED.
            setStatus(PlaylistStatus.SAVED);
            Intent playlistIntent = new Intent();
            playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(playlistIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * An error has occurred - broadcast an ERROR event with relevant data.
     * @param filename the file (if any) involved in the error
     * @param playlistId the ID of the playlist (if any) involved in the error
     */
    private void sendError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, so callers set the error status before calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * commit() writes synchronously, so getStatus in other components sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(prefix, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gets the currently loaded playlist, if one has been loaded.
     * @return the currently loaded playlist
     **/
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * @return true if there is a playlist expansion in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reflects the last persisted status, not whether an expansion is actually running.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the local broadcaster used to report results:
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is flagged by setting its state directly. This is skipped while saving,
        // because the same loader field then holds the writer.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            // Loading in progress - set cancelled flag;
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Expansion in progress - cancel it:
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before validating the filename so that getStatus reports LOADING
                // at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default (86400000 ms) applies only when the extra is absent.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                // Load the playlist:
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // The expander field still holds the last expansion of this instance, so a
                // cancelled expansion also turns this load into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Cancel has been requested (set that as the result):
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }
                Intent playlistIntent;
                // A null playlist means STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist != null) {
                    playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                } else {
                    playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                }
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (playlist != null) {
                    // Remember that this is the loaded playlist:
                    loadedPlaylist = playlist;
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                } else {
                    // The status lets receivers tell apart the reasons no playlist was loaded.
                    playlistIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                }
                broadcaster.sendBroadcast(playlistIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, because the static loadedPlaylist can be replaced by other calls.
                Playlist working = loadedPlaylist;
                if (working == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String loadedPlaylistId = working.id;
                // The IDs default to 0. getStringArray throws Resources.NotFoundException for an
                // ID that names no array.
                int filesId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
                boolean save = (!("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false));
                Playlist playlist = null;
                if (cancelled) {
                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   sendError(null, working.id);
                   return;
                } else if (working != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so a CANCEL or onDestroy can stop the expansion.
                        expander = new Playlist.PlaylistExpander(working.id, working.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            expander.path = working.path;
                            expander.description = working.description;
                            expander.link = working.link;
                            expander.imageUrl = working.imageUrl;
                            playlist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation during expansion takes precedence over any result it produced.
                if (expander != null && expander.isCancelled()) {
                    // Cancel has been requested (set that as the result):
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, loadedPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Tell the audio service about the expansion:
                    AudioService.onPlaylistExpanded(playlist);
                    // Now if playlist is non-null, we're OK ...
                    Intent playlistIntent;
                    playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later SAVE writes the
                    // expanded version.
                    if (playlist != null) {
                        // Remember that this is the new playlist:
                        loadedPlaylist = playlist;
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(playlistIntent);
                    }
                    // Saving runs synchronously after the EXPANDED broadcast, so receivers get
                    // EXPANDED before SAVED or ERROR.
                    if (save) {
                        // Save the expanded playlist:
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, loadedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is nothing to save.
                setStatus(PlaylistStatus.SAVING);
                Playlist working = loadedPlaylist;
                savePlaylist(working, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so a
        // CANCEL takes effect while the worker is busy. super still queues the CANCEL intent, and
        // onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy then cancels any running load or expansion once more.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
