/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a larger playlist from four string-array
 * resources, and SAVE writes a playlist to a file. Each step records its status with setStatus,
 * which keeps it in a field and also persists it to SharedPreferences, so the static helpers can
 * report progress to other components. Results go out as local broadcasts, and the static
 * currentPlaylist passes a loaded playlist on to a later EXPAND or SAVE. CANCEL is intercepted in
 * onStartCommand on the calling thread and flags or cancels the running loader and expander, which
 * the worker checks when its step returns.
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
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through local broadcasts.
 */
public class Radio234621_PlaylistManager extends IntentService {

    // Most recently loaded or expanded playlist.
    private static Playlist currentPlaylist;

    // Status of playlist operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Current loader/saver and expander
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept in a field, not a local, so that onStartCommand and onDestroy can cancel an expansion
     * that is still running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, so it is
     * volatile. Nothing in this class sets it back to false, so after a CANCEL it stays true for
     * the life of this service instance.
     */
    private volatile boolean cancelled;

    // Sends status of current task to anyone who wants it
    private LocalBroadcastManager broadcaster;

    /**
     * The name passed to super becomes the name of the IntentService worker thread.
     */
    public Radio234621_PlaylistManager() {
        super("Radio234621_PlaylistManager");
    }

    /**
     * Gets the last persisted status of a playlist operation.
     * @param context Context used to retrieve SharedPreferences.
     * @return status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when the key has never been written. setStatus stores
        // newStatus.name(), so valueOf maps the stored string back to the same constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Returns true for both LOADING and EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static, so it is shared by every instance of the service and outlives any single instance. A
     * LOAD or an EXPAND that succeeds replaces it, and a SAVE reads it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }


    /**
     * Puts a max age of 0, which loadPlaylist treats as no limit, so a load started this way never
     * ends as STALE. The one-day default in onHandleIntent applies only when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.action.LOAD",
                null, context, Radio234621_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Every action and broadcast string in this class begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once in onCreate, before any intent is handled. Every success and error broadcast is
        // sent through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename is checked, so isLoading reports true for the whole
                // request, including one that fails validation.
                setStatus(PlaylistStatus.LOADING);
                // Playlist filename
                final String playlistFileName = intent.getStringExtra(
                        "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
                // Cached playlist max age (one day if not present in intent)
                final long maxAge = intent.getLongExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000l);
                // A missing or empty filename fails at once with ERROR_LOADING. A null name is
                // left out of the error broadcast, while an empty one is sent as "".
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    // Load the playlist
                    Playlist result = loadPlaylist(playlistFileName, maxAge);
                    // Checked after loadPlaylist returns, and it wins over any result, so a
                    // finished load still ends as CANCELLED_LOADING. The expander tested here is
                    // the one left by the most recent EXPAND on this instance, if there was one.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                        // Exit
                    } else if (result != null) { // Result is not null; loaded OK
                        // Tell the world that the new playlist is ready.
                        if (result != null) {
                            // currentPlaylist is updated before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist gets the new playlist.
                            Intent broadcastComplete = new Intent();
                            broadcastComplete.setAction("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastComplete.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep reference to current playlist
                            currentPlaylist = result;
                            broadcastComplete.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME",
                                    playlistFileName);
                            broadcastComplete.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID",
                                    result.id);
                            broadcaster.sendBroadcast(broadcastComplete);
                        }
                    } else { // Load failed. Broadcast the error to anyone who is listening.
                        // A null result here means loadPlaylist has already set the reason in
                        // status. For example, a file older than maxAge leaves STALE, and that is
                        // what the STATUS extra carries.
                        Intent broadcastError = new Intent();
                        broadcastError.setAction("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells listeners why the load failed. The status is STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastError.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS", status.name());
                        broadcastError.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", playlistFileName);
                        broadcaster.sendBroadcast(broadcastError);
                    }
                }
            } else if ("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.action.EXPAND".equals(action)) {
                // Expands whatever currentPlaylist holds, so a successful LOAD or a call to
                // setCurrentPlaylist must come first. With no playlist, the request ends in
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist result = null;

                    // Resource ids of the string arrays used to expand the playlist.
                    int filesResId;
                    int titlesResId;
                    int descriptionsResId;
                    int trackTypesResId;

                    // Each id falls back to 0 when its extra is missing. The four arrays are read
                    // together and passed to expand as one set.
                    filesResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
                    // Needs both a filename that is not empty and the flag set to true. A null
                    // filename still passes this test: with the flag true, savePlaylist is called
                    // and rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Check for cancellation before starting.
                    if (cancelled) {
                        // Returns before any resources are read or an expander is built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Resources holding the string arrays.
                        Resources res = getResources();
                        if (res != null) {

                            // Assigned to the field before expand runs, so a CANCEL that arrives
                            // during the expansion can reach it through expander.cancel().
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {

                                // Load the string arrays.
                                String[] filesRes = res.getStringArray(filesResId);
                                String[] titlesRes = res.getStringArray(titlesResId);
                                String[] descriptionsRes = res.getStringArray(descriptionsResId);
                                String[] trackTypesRes = res.getStringArray(trackTypesResId);
                                // Copy settings from the current playlist
                                expander.link = playlist.link;
                                expander.imageUrl = playlist.imageUrl;
                                expander.path = playlist.path;
                                expander.description = playlist.description;
                                result = expander.expand(filesRes,
                                        titlesRes, descriptionsRes, trackTypesRes).build();
                            }
                        }
                    }
                    // Report success or failure once we finish.
                    boolean doBroadcast = false;
                    // Cancellation is checked first and wins even when build returned a result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the PLAYLIST_EXPANDED
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(result);
                        doBroadcast = true;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    if (doBroadcast) {
                        // Tell the world that the new playlist is ready.
                        if (result != null) {
                            Intent broadcastComplete = new Intent();
                            broadcastComplete.setAction("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastComplete.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep reference to the expanded playlist.
                            currentPlaylist = result;
                            broadcastComplete.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID",
                                    result.id);
                            broadcaster.sendBroadcast(broadcastComplete);
                        }

                        // Save the expanded playlist if a save was requested.
                        if (saveAfterExpanding) {
                            // savePlaylist overwrites the EXPANDED status with SAVING, and then
                            // with SAVED or ERROR_SAVING.
                            savePlaylist(result, fileName);
                        }
                    }
                } else {
                    // No current playlist exists, so the error broadcast carries no filename and
                    // no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds when the intent reaches the worker thread,
                // which may be a playlist loaded or expanded by an earlier queued intent.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles a cancel request immediately instead of queueing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can reach the work in
        // progress that the worker thread is running. The CANCEL intent is still passed to super
        // and queued, and it later reaches the empty branch in onHandleIntent.
        if (intent != null && "com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Set a flag so that the next time the worker thread checks,
            // it knows to exit immediately.
            this.cancelled = true;
            // Stop loader and expander.
            if (loader != null) {
                // The loader is stopped by setting its state directly, which loader.isCancelled()
                // then reports.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stop this service.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Leaves the loader alone while saving, because savePlaylist reuses the loader field for
        // the write and cancelling it would interrupt the save.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit writes to disk before it returns, so readStatus called from another component sees
     * the new value once this method has finished.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Set status field
        status = newStatus;
        // Persist for later
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager",
                Context.MODE_PRIVATE);
        // Write status if we were able to load prefs
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * now is read before load runs, and age = now - loader.timestamp. For example, with maxAge
     * 86400000 and a file stamped two days earlier, age is 172800000, which exceeds maxAge, so the
     * result is STALE and null is returned. A negative age, meaning a timestamp later than now, is
     * also treated as stale. A maxAge of 0 or less skips the check.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Allow unlimited maximum age.
                    if (maxAgeMillis > 0) {
                        // Too old: report it as stale and return null.
                        if (age < 0 || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            result = loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // Hand the loaded playlist to the audio service.
                            AudioService.onPlaylistLoaded(result);
                        }
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else {
                    // A load that does not throw can still end cancelled or failed. Status is set
                    // accordingly and null is returned.
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND and not as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes a playlist to disk.
     * @param playlist Playlist
     * @param filename File name
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends in ERROR_SAVING without any file
        // being written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a loader built around the playlist. While status is
            // SAVING, onDestroy does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast that the playlist was saved.
                    Intent broadcastComplete = new Intent();
                    broadcastComplete.setAction("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastComplete.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastComplete.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastComplete);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sends a locally broadcast intent informing other components of an error.
     * @param filename File name
     * @param playlistId Playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        // The STATUS extra is read from the status field, so each caller sets status before
        // calling this method.
        Intent broadcastError = new Intent();
        broadcastError.setAction("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.broadcast.ERROR");
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastError.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastError.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcastError);
    }
}
