/*
 * An IntentService that loads, expands and saves playlists on its single worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus in a volatile field and also commits it to SharedPreferences, so other components
 * can poll it through the static readStatus helpers. The last loaded or expanded playlist is kept
 * in a static field shared across the process. Expand and save both read that field, so a load (or
 * setCurrentPlaylist) must come first. Cancel requests are acted on in onStartCommand on the main
 * thread, which marks the loader and expander that the worker thread checks.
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

public class Radio234608_PlaylistManager extends IntentService {

    /**
     * Replaced on every load and save. It is volatile because the worker thread writes it and
     * onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * The in-memory status is copied into error and not-loaded broadcasts, so setStatus must run
     * before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared in this class. For the rest of this service
     * instance, later loads report CANCELLED_LOADING and expands that get past the
     * current-playlist check report CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance. A successful load, a successful expand or
     * setCurrentPlaylist replaces it.
     */
    private static Playlist currentPlaylist;

    static final String ACTION_PREFIX = "com.mivorio.dev241078.app226377.Radio234608.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND= ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226377.PlaylistManager.extra.";
    static final String PLAYLIST_ID_EXTRA =  EXTRA_PREFIX + "PLAYLIST_ID";
    static final String FILENAME_EXTRA =  EXTRA_PREFIX + "FILENAME";
    static final String FILES_RES_ID_EXTRA =  EXTRA_PREFIX + "FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA =  EXTRA_PREFIX + "TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA =  EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA =  EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING_EXTRA =  EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String MAX_AGE_EXTRA =  EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String STATUS_EXTRA =  EXTRA_PREFIX + "STATUS";

    static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    static final String SHARED_PREFS_NAME = "com.mivorio.dev241078.app226377.Radio234608.PlaylistManager";
    static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Used as the max age when a load intent has no MAX_AGE_EXTRA: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms.
     */
    static final long MAX_DOWNLOAD_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hours

    public Radio234608_PlaylistManager() {
        super("Radio234608_PlaylistManager");
    }

    // Convenience method for creating a load request intent
    static Intent buildLoadIntent(final Context context, final String filename) {
        // A max age of 0 switches off the age test in loadPlaylist, so any successfully read file
        // is accepted however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio234608_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null with the status giving the reason: STALE, ERROR_LOADING or
     * NOT_FOUND. A cancelled load returns null and leaves the status at LOADING; onHandleIntent
     * then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the file is read, so time spent loading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(Radio234608_PlaylistManager.this, filename);
                if (!loader.isFailed() && !loader.isCancelled()) {
                    // Max age test
                    long age = now - loader.timestamp;
                    // With maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000 and
                    // the result is STALE with null returned. A timestamp in the future (negative
                    // age) is also stale. A maxAge of 0 or less skips the test.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.createPlaylist(Radio234608_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the caller stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                        return result;
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Return the action prefix for Radio234608_PlaylistManager.
     *
     * @return The action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status so code outside the service can check progress, and returns
     * UNKNOWN if no status was ever written. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
            String statusStr = prefs.getString(SHARED_PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            ps = PlaylistStatus.valueOf(statusStr);
        }
        return ps;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Only a successful write ends in SAVED and a saved broadcast carrying the filename. A null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME_EXTRA, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Receivers tell failures apart by the STATUS_EXTRA status name. The filename and playlist id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the next step runs and
     * readStatus in other components sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor spe = prefs.edit();
            if (spe != null) {
                spe.putString(SHARED_PREFS_KEY_STATUS, status.name());
                spe.commit();
            }
        }
    }

    // Returns the current playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish. Pending or running loads and expands are
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A missing extra falls back to 24 hours, while buildLoadIntent always sends 0.
                final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, MAX_DOWNLOAD_AGE_MILLISECS);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Three sources of cancellation are checked: the service-wide flag, this
                    // load's loader, and an expander left from an earlier expand in this instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(ACTION_PLAYLIST_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bIntent.putExtra(FILENAME_EXTRA, filename);
                            bIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcaster.sendBroadcast(bIntent);
                        } else {
                            Intent bIntent = new Intent();
                            bIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bIntent.putExtra(STATUS_EXTRA, status.name());
                            bIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcaster.sendBroadcast(bIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works from a snapshot, so a setCurrentPlaylist call during the expand does not
                // change the source playlist.
                final Playlist oldPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // All four resource ids default to 0. Each must name a string-array resource,
                    // because getStringArray throws Resources.NotFoundException for an id it
                    // cannot find.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename turns saving off. A null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.link = oldPlaylist.link;
                                expander.path = oldPlaylist.path;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                // The expander starts from the old playlist's metadata and items
                                // before expand is applied with the four resource arrays.
                                expander.items.addAll(oldPlaylist.items);
                                newPlaylist = expander
                                        .expand(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation is checked before the null result, so a cancelled expand
                    // reports CANCELLED_EXPANDING even if it built a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            bIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                            broadcaster.sendBroadcast(bIntent);
                        }
                        // Saving happens after the expanded broadcast, so receivers see the
                        // expansion first and then the saved broadcast or an error.
                        if (shouldSave) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist oldPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(oldPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker may be in the middle of a load or expand. The cancel intent is still passed to super
     * and queued, but onHandleIntent does nothing with it. stopSelf() then asks the system to stop
     * the service, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
