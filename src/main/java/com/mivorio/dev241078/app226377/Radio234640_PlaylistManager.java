/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * every outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile field
 * and in shared preferences under "STATUS", so the static isLoading/isSaving/isExpanding helpers
 * can read the last status from any context. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which ACTION_EXPAND and ACTION_SAVE read, so a successful load or a
 * setCurrentPlaylist call must come first. Cancel intents are caught in onStartCommand on the main
 * thread, so they reach a request that is already running in onHandleIntent.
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

public class Radio234640_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_CANCEL = "com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD   = "com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE   = "com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.action.SAVE";
    // Broadcasts
    private static final String BROADCAST_ERROR               = "com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Parameters
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME             = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID         = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS    = "com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID          = "com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS               = "com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID        = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Set once a cancel request arrives
    private volatile boolean cancelled;
    // The playlist managed by this session
    private static Playlist currentPlaylist;
    // Status of the current session
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Loader and expander
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    // Internal broadcaster
    private LocalBroadcastManager broadcaster;

    /**
     * Sets max age 0, which loadPlaylist treats as "accept a file of any age", unlike the one-day
     * default onHandleIntent uses when the extra is missing.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio234640_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader was neither cancelled nor failed and the file is
     * young enough; otherwise returns null and leaves the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING), which onHandleIntent forwards in the not-loaded broadcast. A cancelled load
     * changes no status here.
     */
    private Playlist loadPlaylist(String filename, long allowedAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAge = now - loader.timestamp;
                    // A zero or negative allowedAge skips the check; otherwise, with 86400000 ms
                    // allowed, a file 7200000 ms old loads as FRESH, one 108000000 ms old is
                    // STALE, and a timestamp later than now gives a negative age and is also
                    // STALE.
                    if (allowedAge <= 0L || ((fileAge >= 0L) && (fileAge <= allowedAge))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.";
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus even after the service is
     * gone; returns UNKNOWN when nothing was stored, and valueOf throws if the stored text is not
     * an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev241078.app226377.Radio234640.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Because the field is static, the playlist set here is what the next expand or save request
     * works on, in any service instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * playlist is written through a loader and a PLAYLIST_SAVED broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, and onDestroy does not cancel the loader while
            // status is SAVING, so a save is not marked cancelled on destroy.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast the filename of the playlist that has been saved
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        }
    }

    /**
     * The broadcast carries the current status name, so callers must call setStatus first;
     * filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app226377.Radio234640.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading and as saving too, so during an expand isExpanding,
        // isLoading and isSaving all return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio234640_PlaylistManager() {
        super("Radio234640_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this LocalBroadcastManager, so only receivers registered
        // with it in this process get the results.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running; an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the extras are checked, so isLoading is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long allowedAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist pl;
                if (filename == null || "".equals(filename)) {
                    pl = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    pl = loadPlaylist(filename, allowedAge);
                    // Cancellation wins over the result: even a playlist that did load is dropped
                    // and CANCELLED_LOADING is broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            // Broadcast the ID of the loaded playlist
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = pl;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(result);
                        }
                    } else {
                        // The file wasn't found, was stale or couldn't be read
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers get the reason: NOT_FOUND, STALE or ERROR_LOADING.
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(result);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Only the current playlist can be expanded
                Playlist pl = currentPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = pl.id;
                // Each array resource ID defaults to 0, which getStringArray rejects with a
                // NotFoundException, so callers must supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables the follow-up save, but a null one passes this test
                // and then ends in ERROR_SAVING inside savePlaylist.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPl;
                // The cancel flag is checked only once before expanding; a cancel that arrives
                // later is seen through expander.isCancelled below.
                if (cancelled) {
                    expandedPl = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else if (pl != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The original playlist's metadata is copied into the expander so the
                            // built playlist keeps it.
                            expander.description = pl.description;
                            expander.imageUrl = pl.imageUrl;
                            expander.path = pl.path;
                            expander.link = pl.link;
                            expandedPl = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else
                            expandedPl = null;
                    } else
                        expandedPl = null;
                } else
                    expandedPl = null;

                // A cancel during expansion is reported even when a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPl);
                    if (expandedPl != null) {
                        // Broadcast the ID of the expanded playlist
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later ACTION_SAVE
                        // writes the expanded version.
                        currentPlaylist = expandedPl;
                        result.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                        broadcaster.sendBroadcast(result);
                    }
                    // The save runs after the EXPANDED broadcast, so status then moves on to
                    // SAVING and SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPl, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued. A cancel sets a
     * flag that is never cleared, so it affects every later request in this instance. It also
     * cancels any active loader or expander and stops the service; the cancel intent itself is
     * still passed to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for a ACTION_CANCEL intent
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
