/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. It also records progress as a PlaylistStatus,
 * both in a field and in SharedPreferences, so the static helpers can report the state without
 * binding to the service. The static currentPlaylist links the steps: a successful load or expand
 * replaces it, and EXPAND and SAVE both work from it, so a load or setCurrentPlaylist must come
 * first. onStartCommand runs on the main thread before a request is queued, so a cancel sets flags
 * while an earlier request is still running, and the worker checks those flags after each long
 * step.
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

/** An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread. */
public class Radio234628_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance of the service and the rest of the package. It stays null until a
     * load, expand or setCurrentPlaylist sets it, and a null value makes EXPAND report
     * ERROR_EXPANDING and SAVE report ERROR_SAVING.
     */
    private static Playlist currentPlaylist = null;
    
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * setStatus mirrors this value into SharedPreferences, and broadcasts read EXTRA_STATUS from
     * this in-memory copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true here, so once a cancel arrives, every later request handled by this
     * instance sees it.
     */
    private volatile boolean cancelled;
    
    public Radio234628_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Radio234628_PlaylistManager.class.getSimpleName());
    }
    
    public static final String ACTION_PREFIX = "com.mivorio.dev241078.app226377.Radio234628.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    public static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226377.PlaylistManager.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * in this process that match these exact action strings get it.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age. The caller still has
     * to pass the returned intent to startService.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio234628_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    
    /**
     * Reads the same preferences file and "STATUS" key that setStatus writes, and returns UNKNOWN
     * if nothing has been stored yet. Enum valueOf throws IllegalArgumentException for a string
     * that is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev241078.app226377.Radio234628.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this field, and onCreate always runs before onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A loader is left alone while SAVING, because during a save the loader field holds the
        // loader doing the save.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The cancel intent is still passed to super, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to 86400000 ms, which is 24 hours;
                // loadIntent always puts 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails before any loader is created, so the error
                // broadcast carries ERROR_LOADING.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // An expander cancelled during an earlier EXPAND also makes this load count as
                    // cancelled, because the expander field keeps its last value.
                    if(cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // This broadcast carries the status loadPlaylist left, such as STALE or
                    // NOT_FOUND, so receivers can tell why no playlist came back.
                    if(playlist == null) {
                        Intent status = new Intent();
                        status.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        status.addCategory(Intent.CATEGORY_DEFAULT);
                        status.putExtra(EXTRA_STATUS, this.status.name());
                        status.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(status);
                    } else if(playlist != null) {
                        Intent status = new Intent();
                        status.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        status.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed load keeps the
                        // previous playlist.
                        currentPlaylist = playlist;
                        status.putExtra(EXTRA_FILENAME, filename);
                        status.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(status);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taking a local copy means a setCurrentPlaylist during expansion cannot change
                // the source halfway through.
                final Playlist original = currentPlaylist;
                if(original != null) {
                    final String playlistId = original.id;
                    // Each id defaults to 0 when missing, and the ids are passed to getStringArray
                    // as given, so callers have to supply all four as string-array resources.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this check: if
                    // the flag is true, savePlaylist(playlist, null) then sets ERROR_SAVING after
                    // the EXPANDED broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if(resources != null) {
                            // The expander copies the original's id, name and metadata, so the
                            // expanded playlist keeps the same id and the broadcast and
                            // AudioService refer to the same playlist.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if(expander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                expander.description = original.description;
                                expander.path = original.path;
                                expander.imageUrl = original.imageUrl;
                                expander.link = original.link;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancel that arrives during expand() makes the expander report cancelled,
                    // and the built playlist is then discarded.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if(playlist != null) {
                        
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the expanded playlist, and the status is
                        // EXPANDED before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if(playlist != null) {
                            Intent status = new Intent();
                            status.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            status.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only after AudioService has the expanded
                            // playlist and just before the broadcast.
                            currentPlaylist = playlist;
                            status.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(status);
                        }
                        
                        // Saving comes after the EXPANDED broadcast, so receivers see EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is no id to report, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current when this request runs, which may be the result of an
                // earlier load or expand in the queue.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Updates the field first, then the preferences. commit() writes before returning, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app226377.Radio234628.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Creates a new loader and stores it in the field, so onStartCommand and onDestroy can cancel
     * it. Only FRESH produces a playlist and notifies AudioService, while STALE, NOT_FOUND and
     * ERROR_LOADING return null. For example, with a max age of 86400000 and a timestamp 7200000
     * ms before now, the age 7200000 is within the limit, so the result is FRESH. A timestamp
     * later than now gives a negative age, which is STALE unless the max age is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The clock is read before load() runs, so the time the load takes does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // A max age of zero or less accepts a playlist of any age.
                    if(maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(playlist);
                        
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught first to get
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, and with status SAVING, onDestroy leaves this loader
            // unmarked.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent status = new Intent();
                status.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                status.addCategory(Intent.CATEGORY_DEFAULT);
                status.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(status);
                // Returning here skips the error path below. A null playlist, a null or empty
                // filename, or an IOException all fall through to ERROR_SAVING.
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The status extra comes from this.status, so callers set the failure status before calling.
     * The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent status = new Intent();
        status.setAction(BROADCAST_ACTION_ERROR);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            status.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            status.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(status);
    }
    
}
