/*
 * Runs playlist work off the main thread by handling LOAD, EXPAND, SAVE and CANCEL intents one at
 * a time in onHandleIntent, and reports each outcome through local broadcasts. A load reads a
 * saved playlist through a PlaylistLoader and keeps it only if it is new enough; an expand builds
 * a fuller playlist from four string-array resources; a save writes the current playlist back to a
 * file. The playlist produced by a load or an expand goes into a static field, so a later expand
 * or save in the same process works on it. Each step records a PlaylistStatus both in a field and
 * in shared preferences, which the static query methods read back. Cancel requests are handled as
 * soon as they arrive, by flagging the loader and expander that a queued task may be using.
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

public class Radio234630_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared with setLoadedPlaylist and
     * getLoadedPlaylist; EXPAND and SAVE read it rather than taking a playlist in the intent.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the worker thread writes it and onDestroy, on the main thread, reads it;
     * broadcastError copies its name into every error intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Passing 0 as the maximum age turns off the freshness check in loadPlaylist, so a playlist
     * loaded through this intent is used however old its file is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio234630_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio234630_PlaylistManager() {
        super("Radio234630_PlaylistManager");
    }

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader the worker last created, for either a load or a save, so that the
     * main thread can flag it as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here, before the intent is queued, because onHandleIntent runs
        // queued intents one at a time and would only reach it after the current task ended.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            
            if(expander != null) {
                expander.cancel();
            }
            
            stopSelf();
        }
        
        // The cancel intent is still passed on and queued; when onHandleIntent reaches it, that
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not stop a save;
        // only a pending or running load is marked cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
            // LOADING is saved before the filename is checked, so callers polling
            // isLoadingOrExpanding see the request at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // An empty or missing filename ends the request with ERROR_LOADING and an error
            // broadcast without touching the loader.
            if((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked before the null result, so a cancelled load reports
            // CANCELLED_LOADING through the error broadcast rather than a not-loaded broadcast.
            if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if(playlist == null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } else if(playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Only a fresh playlist replaces the shared one, so a later EXPAND or SAVE acts on
                // it.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist toExpand = loadedPlaylist;
            // Expanding needs a playlist left by an earlier load or expand in this process, or one
            // passed to setLoadedPlaylist.
            if(toExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            final String playlistId = toExpand.id;
            
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs both the flag and a non-empty name; a missing filename
            // passes this check and is then refused by savePlaylist with ERROR_SAVING.
            final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            Playlist expandedPlaylist = null;

            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if(toExpand != null) {
                final Resources resources = getResources();
                if(resources != null) {
                    // The new expander copies the id, name, link, image URL, path and description
                    // of the current playlist, then adds the entries from the four resource
                    // arrays.
                    expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                    if(expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.link = toExpand.link;
                        expander.imageUrl = toExpand.imageUrl;
                        expander.path = toExpand.path;
                        expander.description = toExpand.description;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that reaches the expander during expand wins over any result, so a partly
            // built playlist is dropped.
            if((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if(expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                
                // The audio service hears of the expanded playlist before the broadcast goes out
                // and before the shared field is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                
                if(expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                
                if(saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        else if(ACTION_SAVE.equals(action)) {
            // Saving always writes the shared playlist; savePlaylist refuses it when it is null or
            // the filename is empty.
            setStatus(PlaylistStatus.SAVING);
            final Playlist toSave = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(toSave, filename);
        }
        else if(ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }
    
    /**
     * Returns the playlist only when the load succeeded and the file is new enough; otherwise
     * returns null with the reason stored as the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null; 
        
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before load runs, so the age is measured from when the request began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled() || loader.isFailed()) {
                    /*
                      Loading was cancelled or failed, so there is no
                      playlist to return.
                    */
                    if(loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    // Example: with the one-day default and a timestamp two hours old, the age is
                    // 7,200,000 ms, within 86,400,000, so the status is FRESH; a timestamp later
                    // than now gives a negative age and counts as STALE.
                    final long age = (now - loader.timestamp);
                    if((maxAgeMillis <= 0L) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                    return playlist;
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
    
    /**
     * Reports either a saved broadcast or an error broadcast, and sets SAVED or ERROR_SAVING to
     * match.
     */
    private void savePlaylist(final Playlist toSave, final String filename) {
        if((toSave == null) || (filename == null) || ("".equals(filename))
           ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        // The save reuses the loader field; with the status at SAVING, onDestroy will not cancel
        // it.
        loader = new Playlist.PlaylistLoader(toSave);
        if(loader == null) {
            return;
        } else {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
        }
    }
    
    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when given, so receivers must allow them to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * These queries read the status stored in preferences, not the field, so they work from any
     * context but only show the last status written, not whether work is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * commit writes to preferences at once, so a readStatus call that comes right after it sees
     * the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        
        final SharedPreferences pref = getSharedPreferences(PREF_GROUP, Context.MODE_PRIVATE);
        if(pref == null) {
            return;
        }
        
        final SharedPreferences.Editor editor = pref.edit();
        if(editor == null) {
            return;
        }
        
        editor.putString(PREF_PLAYLIST_STATUS, status.name());
        editor.commit();
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * When the key was never written, UNKNOWN is returned; otherwise the stored enum name is
     * turned back into a PlaylistStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        final PlaylistStatus unknownStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences(PREF_GROUP, Context.MODE_PRIVATE);
        if((pref == null) || !(pref.contains(PREF_PLAYLIST_STATUS))) {
            return unknownStatus;
        }
        return PlaylistStatus.valueOf(pref.getString(PREF_PLAYLIST_STATUS, unknownStatus.name()));
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Shared start of the action and broadcast names; the extra keys and the preference group are
     * spelled out in full below.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app226377.Radio234630.PlaylistManager.";
    }

    /**
     * Built from the prefix method at class initialisation, and compared with the incoming intent
     * action in onStartCommand and onHandleIntent.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    /**
     * Each resource-id extra defaults to 0 when absent and is handed as is to
     * Resources.getStringArray during expansion.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the age check; when the extra is absent the load uses one
     * day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Both {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID} will be provided in the
     * Intent.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries the status name and the filename, so receivers can tell a missing file from a stale
     * one.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Preference file that holds the status under the STATUS key, read and written with
     * MODE_PRIVATE.
     */
    private static final String PREF_GROUP = "com.mivorio.dev241078.app226377.Radio234630.PlaylistManager";
    private static final String PREF_PLAYLIST_STATUS = "STATUS";
}
