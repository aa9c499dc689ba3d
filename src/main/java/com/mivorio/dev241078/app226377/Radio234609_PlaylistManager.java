/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one at a time,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static getStatus and is… helpers can
 * read progress from other components. A successful load or expand replaces the static
 * currentPlaylist, which save writes out and expand reads. Cancel requests are acted on in
 * onStartCommand before the intent is queued: it sets the cancelled flag and marks the active
 * loader or expander cancelled. onDestroy does the same except during a save.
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

public class Radio234609_PlaylistManager extends IntentService {

    private final static String ACTION_PREFIX = "com.mivorio.dev241078.app226377.Radio234609.PlaylistManager.";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";

    // Extras use a prefix without the radio id
    private static final String EXTRA = "com.mivorio.dev241078.app226377.PlaylistManager.extra.";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA + "STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";

    /**
     * Persisting the status here lets the static getStatus work from any component, even when no
     * service instance is running.
     */
    private static final String PREF_FILE = "com.mivorio.dev241078.app226377.Radio234609.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * The expander and loader are written on the worker thread but cancelled from the main thread
     * in onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives a single service instance; load, expand and setCurrentPlaylist
     * replace it, and save and expand read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last setStatus value, used by broadcastError, the not-loaded broadcast
     * and onDestroy without a preferences read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio234609_PlaylistManager() {
        super("Radio234609_PlaylistManager");
    }

    /**
     * Build an intent that loads a playlist file and makes it the current playlist when passed
     * to startService().
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio234609_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is, instead of the
        // one-day default that onHandleIntent uses when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Get the action prefix used for broadcasts.
     * @return A String with the common prefix for all actions received and broadcast by this
     * PlaylistManager.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Get the current status (state).
     * @param context A Context object
     * @return The current status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status has been stored yet; setStatus stores the enum
        // name, which valueOf maps back to the constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(Radio234609_PlaylistManager.PREF_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;

    }

    /**
     * Replaces the shared playlist without a load, so no status is set and no broadcast is sent.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads only the header first, and reads the body only when the file is young enough. Returns
     * null when the load is stale, missing, failed, cancelled or has a header error; the status
     * tells which. A cancel leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before reading, so the age is measured from when this
                // load began.
                long startMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() &&
                    !loader.isFailed()) {
                    long playlistLoadTime = loader.timestamp;
                    // Example: with maxAge 86400000, a file stamped 1000 ms before the start is
                    // fresh, while one stamped after the start gives a negative age and counts as
                    // stale.
                    long ageMillisecs = startMillisecs - playlistLoadTime;
                    if (maxAge <= 0 ||
                        (ageMillisecs >= 0 &&
                         ageMillisecs <= maxAge)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, but currentPlaylist is only
                        // replaced by onHandleIntent once its cancel checks pass.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename ends with ERROR_SAVING and an error
        // broadcast, and a null filename is then left out of the intent.
        if (playlist == null ||
            filename == null ||
            "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field with a wrapper around the playlist lets onDestroy see it,
            // and onDestroy skips cancelling while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is committed before the broadcast, so receivers that call getStatus
                    // already see it.
                    setStatus(PlaylistStatus.SAVED);
                   
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Reports whatever status the latest setStatus stored, so every caller sets the error status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // The field is updated first; commit then writes synchronously, so getStatus elsewhere
        // sees the new value before any broadcast that follows.
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Get the current playlist.
     * @return The current playlist.
     */
    // The playlist's id is also reported in BROADCAST_PLAYLIST_LOADED and
    //     BROADCAST_PLAYLIST_EXPANDED.
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Are we expanding the current playlist?
     * @param context A Context object
     * @return true if we are expanding the current playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last setStatus even after the service has
        // stopped.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Are we expanding the current playlist or loading a new one?
     * @param context A Context object
     * @return true if we are expanding the current playlist or loading a new one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Are we expanding or saving the current playlist?
     * @param context A Context object
     * @return true if we are expanding or saving the current playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent reaches onHandleIntent, so every broadcast finds this
        // manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel the current save operation
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isRunning() ||
             loader.isPending())) {
            // The loader is cancelled by writing its state field directly, whereas the expander
            // below is cancelled through its cancel method.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null &&
            (expander.isRunning() ||
             expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // NOTE: this code runs in a separate worker thread (see documentation for IntentService);
        //       only one intent is handled at a time
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so that isLoadingOrExpanding reports true for the whole
                // load, including the error path for a missing filename.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day (86400000 ms) are treated as stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

                if (filename == null ||
                    "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    
                    // Any of the three cancel markers turns the outcome into CANCELLED_LOADING,
                    // even when loadPlaylist returned a playlist, and currentPlaylist then stays
                    // unchanged.
                    if (cancelled ||
                        (loader != null &&
                         loader.isCancelled()) ||
                        (expander != null &&
                         expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent;
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the only place a load replaces the shared playlist, after
                            // the cancel checks have passed.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The broadcast carries the status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Resources resources;
                Playlist playlist = null;
                // Takes a snapshot of the shared playlist so the expansion works on a single
                // playlist even if the static field changes meanwhile.
                Playlist originalPlaylist = currentPlaylist;
                String filename;

                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String originalPlaylistId = originalPlaylist.id;

                    // The caller supplies all four array resource ids; they are resolved through
                    // getStringArray once the expander exists.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, and a requested save then ends in
                    // savePlaylist with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Cancellation is checked once before the expansion starts; this path returns
                    // without building or broadcasting a playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist == null) {
                        // Nothing to expand
                    } else {
                        resources = getResources();
                        if (resources != null) {
                            // The expander receives the id and path, and the remaining metadata is
                            // copied from the original so the built playlist keeps it.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                                                     originalPlaylist.path);
                            if (expander != null) {
                                expander.link = originalPlaylist.link;
                                expander.path = originalPlaylist.path;
                                expander.description = originalPlaylist.description;
                                expander.imageUrl = originalPlaylist.imageUrl;

                                String[] expandFiles = resources.getStringArray(filesResId);
                                String[] expandTitles = resources.getStringArray(titlesResId);
                                String[] expandDescriptions =
                                    resources.getStringArray(descriptionsResId);
                                String[] expandTrackTypes =
                                    resources.getStringArray(trackTypesResId);

                                playlist = expander.expand(expandFiles, expandTitles, expandDescriptions,
                                                           expandTrackTypes).build();
                            }
                        }
                    }
                    
                    // A cancel that arrives during the expansion, from onStartCommand or
                    // onDestroy, takes precedence over a built playlist.
                    if (expander != null &&
                        expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the expanded playlist, before
                        // currentPlaylist is replaced by it.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcastIntent;
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread, so the status goes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and the saved
                        // broadcast follows the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
                // (cancel work is done by onStartCommand())
            }
        }
    }

    // Cancel the current work and stop the service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the superclass queues the intent, so a cancel
        // reaches the work in progress at once instead of waiting behind it.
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
                // Requests the service stop; onDestroy then also marks any running or pending
                // loader or expander cancelled.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and when onHandleIntent receives it, it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
