/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * a field and in SharedPreferences, so other components can query progress through the static
 * readStatus helpers. The current playlist sits in a static field that LOAD and EXPAND fill and
 * that EXPAND and SAVE read, so EXPAND and SAVE need an earlier successful load in the same
 * process. CANCEL is handled in onStartCommand on the main thread, where it sets volatile flags
 * and cancels whichever loader or expander is running.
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

public class Radio234636_PlaylistManager extends IntentService {
    static final String ACTION_PREFIX = 
            "com.mivorio.dev241078.app226377.Radio234636.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
            "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * EXTRA_PREFIX lacks the Radio234636 segment that ACTION_PREFIX has, so senders and receivers
     * must use these constants rather than build names from one prefix.
     */
    static final String EXTRA_PREFIX = 
            "com.mivorio.dev241078.app226377.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + 
            "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + 
            "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + 
            "SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = 
            "com.mivorio.dev241078.app226377.Radio234636.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when a LOAD intent carries no max-age
     * extra, and createLoadIntent always supplies 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 
            24 * 60 * 60 * 1000L;
    
    /**
     * Static, so it outlives any one service instance and is shared by every caller in the
     * process.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * These are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread. cancelled is only ever set to true, so once
     * a CANCEL arrives, every later LOAD or EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the most recent load or save, since savePlaylist replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcaster;
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    static Playlist getLoadedPlaylist() {
        return(loadedPlaylist);
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, 
                null, 
                context, 
                Radio234636_PlaylistManager.class); 
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return(intent);
    }
    
    /**
     * Returns a playlist only when the load completed and was not stale; otherwise it returns null
     * and leaves the reason in status for onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader(); 
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader is cancelled, no status is set here. Status stays LOADING and
                // null is returned. A failed loader sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistTimestamp = loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a playlist saved 25 hours ago, age
                    // is 90,000,000, which is more than the limit, so the result is STALE. A
                    // timestamp in the future gives a negative age and is also STALE.
                    long age = now - playlistTimestamp;
                    // A saved playlist older than the allowed age is not used
                    if (maxAgeMillis > 0 && 
                            (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }
    
    /**
     * Reads the persisted value rather than the instance field, so it works from any component and
     * any instance. It returns UNKNOWN when nothing was ever stored, and valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            String statusName = prefs.getString(
                    PREFS_KEY_STATUS, 
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return(status);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    public Radio234636_PlaylistManager() {
        super("Radio234636_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is left alone while saving so that a save in progress can finish; an expander
        // is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread, for one intent at a time in arrival order, so
     * LOAD, EXPAND and SAVE never overlap each other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so even a rejected request
                // changes the stored status.
                setStatus(PlaylistStatus.LOADING);
                String filename = 
                        intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = 
                            loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just before CANCEL is discarded and never stored.
                    if (cancelled || (loader != null && loader.isCancelled()) || 
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent notification = new Intent();
                                notification.setAction(
                                        BROADCAST_PLAYLIST_LOADED);
                                notification.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so a receiver that
                                // calls getLoadedPlaylist sees the new one.
                                setLoadedPlaylist(playlist);
                                notification.putExtra(EXTRA_FILENAME, 
                                        filename);
                                notification.putExtra(EXTRA_PLAYLIST_ID, 
                                        playlist.id);
                                broadcaster.sendBroadcast(notification);
                            }
                        }
                        else {
                            Intent notification = new Intent();
                            notification.setAction(
                                    BROADCAST_PLAYLIST_NOT_LOADED);
                            notification.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                            // apart.
                            notification.putExtra(EXTRA_STATUS, 
                                    status.name());
                            notification.putExtra(EXTRA_FILENAME, 
                                    filename);
                            broadcaster.sendBroadcast(notification);
                        }
                    }
                }
                else {
                    // Reached when the filename is null or empty; the error broadcast then carries
                    // no filename extra if it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without an earlier successful LOAD or EXPAND this is null, and the request fails
                // with ERROR_EXPANDING and an error broadcast that has neither filename nor
                // playlist id.
                Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four ids default to 0, so a caller must supply every one of them for the
                    // getStringArray calls below.
                    int filesResourceId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // An empty filename turns saving off even when the save flag is true.
                    boolean saveAfterExpanding = 
                            !"".equals(filename) && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // This catches a CANCEL that arrived before this intent started to run.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                Playlist.PlaylistExpander expander = 
                                        new Playlist.PlaylistExpander(
                                                playlist.id, 
                                                playlist.name);
                                if (expander != null) {
                                    // Publishing the local expander to the field lets
                                    // onStartCommand and onDestroy cancel it while expand runs on
                                    // this thread.
                                    this.expander = expander;
                                    String[] files = 
                                            resources.getStringArray(
                                                    filesResourceId); 
                                    String[] titles = 
                                            resources.getStringArray(
                                                    titlesResourceId); 
                                    String[] descriptions = 
                                            resources.getStringArray(
                                                    descriptionsResourceId); 
                                    String[] trackTypeNames = 
                                            resources.getStringArray(
                                                trackTypesResourceId); 
                                    // The source playlist's metadata is copied onto the expander
                                    // so the built playlist keeps it.
                                    expander.link = playlist.link;
                                    expander.path = playlist.path;
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    Playlist.PlaylistExpander configuredExpander =
                                        expander.expand(
                                                files, 
                                                titles, 
                                                descriptions, 
                                                trackTypeNames);
                                    expandedPlaylist = 
                                            configuredExpander.build();
                                }
                            }
                        }
                    }
                    // CANCELLED_EXPANDING here means the error was already broadcast, and this
                    // branch prevents a second broadcast.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been reported above.
                    }
                    else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent notification = new Intent();
                                notification.setAction(
                                        BROADCAST_PLAYLIST_EXPANDED);
                                notification.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one, so a later SAVE
                                // writes the expanded version.
                                setLoadedPlaylist(expandedPlaylist);
                                notification.putExtra(EXTRA_PLAYLIST_ID, 
                                        expandedPlaylist.id);
                                broadcaster.sendBroadcast(notification);
                            }
                            // The save runs inside this same intent, so its SAVED or error
                            // broadcast always follows the EXPANDED one.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is currently stored; a null playlist or a missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                String filename = 
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename); 
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, since the cancelled flag
                // gets set by onStartCommand. 
            }
        }
    }
    
    /**
     * This runs on the main thread before the intent is queued, so CANCEL acts on a job already in
     * progress instead of waiting behind it. The CANCEL intent is still queued by super and
     * reaches onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also leads to onDestroy, which cancels any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        return(super.onStartCommand(intent, flags, startId));
    }
    
    /**
     * Persists the playlist and reports SAVED. Any other outcome, including bad arguments or an
     * IOException, falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a CANCEL now targets the save loader, while
            // onDestroy spares it because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent notification = new Intent();
                notification.setAction(
                        BROADCAST_PLAYLIST_SAVED);
                notification.addCategory(
                        Intent.CATEGORY_DEFAULT);
                notification.putExtra(EXTRA_FILENAME, 
                        filename);
                broadcaster.sendBroadcast(notification);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
     
    /**
     * The status extra comes from the field, so every caller sets the status first and receivers
     * see the reason for the failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorNotification = new Intent();
        errorNotification.setAction(BROADCAST_ERROR);
        errorNotification.addCategory(Intent.CATEGORY_DEFAULT);
        errorNotification.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorNotification.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorNotification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorNotification);
    }
    
    /**
     * The field is updated first and then commit() writes the preference synchronously, so
     * readStatus in any component sees the new value as soon as this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
}
