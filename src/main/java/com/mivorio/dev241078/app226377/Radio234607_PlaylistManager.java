/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). Every
 * state change goes through setStatus, which writes the PlaylistStatus to a volatile field and to
 * private shared preferences under the key STATUS, so the static getStoredStatus helpers can read
 * it without an instance. A successful load or expand replaces the static currentPlaylist, and
 * expand and save both start from that playlist, so neither can succeed until a load has.
 * Cancellation arrives through onStartCommand on the main thread, which marks the running loader
 * or expander cancelled; the worker checks those marks after the task returns.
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
 * Loads, saves and expands playlists in the background.
 * Work is done serially on the IntentService worker thread and can be cancelled.
 * <p>
 * Provides a static method that builds the intent for loading a playlist.
 */
public class Radio234607_PlaylistManager extends IntentService {

    /**
     * Each action selects a branch of onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
     * instead, and its branch in onHandleIntent does nothing.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev241078.app226377.Radio234607.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev241078.app226377.Radio234607.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev241078.app226377.Radio234607.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev241078.app226377.Radio234607.PlaylistManager.action.CANCEL";

    /**
     * All extra keys, including the STATUS extra on broadcasts, are built from this prefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226377.PlaylistManager.extra.";

    /**
     * parameters for saving and loading playlist
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * When absent, onHandleIntent defaults to one day (1000 * 60 * 60 * 24 = 86,400,000 ms); a
     * value of 0 or less turns off the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Ids of string array resources, read with a default of 0 and passed to
     * Resources.getStringArray during expansion.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the file name is not the empty string; a null name still passes that
     * test, and savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Prepended to every broadcast action sent here, e.g. getActionPrefix() + "broadcast.ERROR".
     */
    public static final String getActionPrefix() {
        return "com.mivorio.dev241078.app226377.Radio234607.PlaylistManager.";
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Assigned in onCreate; every broadcast goes through it, so none leaves the app process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Set only by an ACTION_CANCEL and never cleared, so afterwards every load on this instance
     * reports CANCELLED_LOADING and every expand is refused.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields so main-thread callbacks can mark the task cancelled while the worker is
     * still running it.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * static most recently loaded Playlist for app
     */
    private static Playlist currentPlaylist;

    /**
     * @see IntentService
     */
    public Radio234607_PlaylistManager() {
        // Names the worker thread.
        super("Radio234607_PlaylistManager");
        // Only the in-memory value; the preferences keep whatever an earlier instance stored until
        // setStatus first runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static final Intent createLoadIntent(Context ctx, String fileName) {
        Intent it = new Intent(ACTION_LOAD, null, ctx, Radio234607_PlaylistManager.class);
        it.putExtra(EXTRA_FILENAME, fileName);
        // load regardless of age
        it.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return it;
    }

    /*
        Reads the last stored status
         */
    static final PlaylistStatus getStoredStatus(ContextWrapper ctx) {
        // Falls back to UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if
        // the stored text is not a constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences("com.mivorio.dev241078.app226377.Radio234607.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Store most recent loaded (or expanded) Playlist in static reference
     */
    static final void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }


    /*
     *  Saving playlist
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist, or a null or empty file name, skips straight to the ERROR_SAVING
        // broadcast.
        if (playlist != null && (fileName != null && !"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in loadTask, where onDestroy leaves it alone while the status is SAVING.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                // An IOException is printed and falls through to ERROR_SAVING; the return after
                // the success broadcast is what keeps the error broadcast from also firing.
                loadTask.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent si = new Intent();
                si.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                si.addCategory(Intent.CATEGORY_DEFAULT);
                si.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(si);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);

    }

    /*
     Store status both in status instance variable and in preferences
      */
    private void setStatus(final PlaylistStatus status) {
        // commit() writes synchronously, so the stored status is in place before any broadcast
        // that follows, and a receiver calling getStoredStatus sees the new value.
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev241078.app226377.Radio234607.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * Always called after setStatus, so the STATUS extra names the failure; the file name and id
     * are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent si = new Intent();
        si.setAction(getActionPrefix() + "broadcast.ERROR");
        si.addCategory(Intent.CATEGORY_DEFAULT);
        si.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (fileName != null)
            si.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            si.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(si);
    }

    /*
     *  Loads a playlist file; returns null if it is missing, stale, cancelled or cannot be read.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Stays null on every path except a load that is neither cancelled nor failed and passes
        // the age check.
        Playlist p = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // Taken before the read, so time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loadTask.load(this, fileName);
                // A cancelled load leaves the status as the caller set it and a failed one sets
                // ERROR_LOADING; both return null.
                if (!loadTask.isCancelled() && !loadTask.isFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp two hours old, age is
                    // 7,200,000 and the playlist is accepted; a timestamp in the future gives a
                    // negative age and STALE.
                    long ageMillis = now - loadTask.timestamp;
                    if (maxAgeMillis <= 0 || (!(ageMillis < 0) && ageMillis <= maxAgeMillis)) {
                        p = loadTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loadTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Null until a load or expand has succeeded in this process.
     */
    static final Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * If last requested expansion has not completed, cancelled, or errored.
     */
    static final boolean isExpanding(ContextWrapper ctx) {
        // These checks read preferences, so they report the last stored status even after the
        // service has stopped.
        return getStoredStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static final boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStoredStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static final boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStoredStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService runs onCreate before any onHandleIntent call, so the broadcaster is ready
        // for every request.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
     *   Cancel running tasks; a save in progress is left to finish.
     */
    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the save can finish; the expander is cancelled
        // either way.
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
                // The loader is cancelled by setting its state directly, the expander through
                // cancel().
                loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     *
     * @see android.app.IntentService
     */
    @Override
    protected void onHandleIntent(Intent in) {
        if (in != null) {
            final String action = in.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the file name is checked, so isLoadingOrExpanding reports true at
                // once.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = in.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = in.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist p = loadPlaylist(fileName, maxAgeMillis);
                    // expandTask is not cleared after an expansion, so a cancelled mark left on it
                    // by an earlier request also counts here.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent si = new Intent();
                            si.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            si.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            setCurrentPlaylist(p);
                            si.putExtra(EXTRA_FILENAME, fileName);
                            si.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(si);
                        }
                    } else {
                        Intent si = new Intent();
                        si.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        si.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        si.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        si.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(si);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored first, so isExpanding reports true for the whole request.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion builds on the current playlist; with none, it fails with an error
                // broadcast that has no extras.
                Playlist speedPlaylist = getCurrentPlaylist();
                if (speedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = speedPlaylist.id;
                // Missing resource ids default to 0.
                final int ifr = in.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int itr = in.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int idr = in.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int ittr = in.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = in.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfter = !("".equals(fileName)) && in.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checked once before the work; a cancel during expand is caught by the expandTask
                // check afterwards.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, speedPlaylist.id);
                    return;
                } else {
                    if (speedPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Only id and name go to the constructor; the remaining fields are
                            // copied below.
                            expandTask = new Playlist.PlaylistExpander(speedPlaylist.id, speedPlaylist.name);
                            if (expandTask != null) {
                                String[] files = r.getStringArray(ifr);
                                String[] titles = r.getStringArray(itr);
                                String[] descriptions = r.getStringArray(idr);
                                String[] trackTypes = r.getStringArray(ittr);
                                Playlist.PlaylistExpander expander = expandTask;
                                // The current playlist's tracks are handed to the expander before
                                // expand receives the resource arrays.
                                expander.items.addAll(speedPlaylist.items);
                                expander.link = speedPlaylist.link;
                                expander.description = speedPlaylist.description;
                                expander.path = speedPlaylist.path;
                                expander.imageUrl = speedPlaylist.imageUrl;
                                // The built result becomes the new current playlist below.
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                // A cancelled mark wins even when expand still produced a playlist.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the playlist is made current and broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent si = new Intent();
                        si.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        si.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        si.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(si);
                    }
                    // The save runs after the EXPANDED broadcast and moves the status on to
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = in.getStringExtra(EXTRA_FILENAME);
                final Playlist p = getCurrentPlaylist();
                savePlaylist(p, fileName);
            } else if (Radio234607_PlaylistManager.ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent in, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches tasks the worker is busy with; the intent
        // still goes on to super, which queues it.
        if (in != null) {
            final String action = in.getAction();
            if (Radio234607_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf() without a start id stops the service regardless of other pending
                // starts, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(in, flags, startId);
    }
}
