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

/** Background service that loads, expands and saves playlists. Intents are handled one at a time,
 *  so a playlist is never loaded while another one is being expanded.
 *  App components call the static methods <code>isLoadingOrExpanding(...)</code> or 
 *  <code>isSavingOrExpanding(...)</code> to check if this service is busy loading and/or expanding
 *  a playlist or saving and/or expanding a playlist. <br /><br /> 
 *  
 *  Results are sent as local broadcasts through {@link LocalBroadcastManager}:
 *  <br /> <code>com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.broadcast.PLAYLIST_LOADED</code>: 
 *  broadcast in {@link #onHandleIntent(Intent)} if a playlist was loaded successfully;
 *  <br /> <code>com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</code>: 
 *  broadcast in {@link #onHandleIntent(Intent)} if a playlist was not loaded successfully;
 *  <br /> <code>com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.broadcast.PLAYLIST_EXPANDED</code>: 
 *  broadcast in {@link #onHandleIntent(Intent)} if a loaded playlist was expanded successfully.
 *  <br /> <code>com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.broadcast.PLAYLIST_SAVED</code>: 
 *  broadcast in {@link #onHandleIntent(Intent)} if a playlist was saved successfully.
 *  <br /> <code>com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.broadcast.ERROR</code>: 
 *  broadcast in {@link #onHandleIntent(Intent)} after an error occurred saving or loading or expanding a playlist,
 *  or after such an operation was cancelled. */
public class Radio234627_PlaylistManager extends IntentService {    
    /** Intent action constant for loading a playlist. */    
    static final String ACTION_LOAD_PLAYLIST
        = getPrefix() + "action.LOAD";
    /** Filename for playlist to load or save (if necessary). */
    static final String EXTRA_FILENAME
        = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME";
    /** The maximum age, in milliseconds, of the file for the playlist to be considered valid 
     *  and will be loaded. */
    static final String EXTRA_MAX_AGE_MILLISECS
        = "com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Broadcast action constant called after a playlist has been loaded successfully. */
    static final String BROADCAST_PLAYLIST_LOADED 
        = getPrefix() + "broadcast.PLAYLIST_LOADED";
    /** Broadcast action constant called after a playlist has been saved successfully. */
    static final String BROADCAST_PLAYLIST_SAVED
        = getPrefix() + "broadcast.PLAYLIST_SAVED";
    /** Broadcast action constant called after a playlist has not been loaded successfully. */
    static final String BROADCAST_PLAYLIST_NOT_LOADED
        = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** Intent action constant for expanding a playlist. */    
    static final String ACTION_EXPAND_PLAYLIST
        = getPrefix() + "action.EXPAND";
    /** Broadcast action constant called after a playlist has been expanded successfully. */
    static final String BROADCAST_PLAYLIST_EXPANDED 
        = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** Intent action constant for saving a playlist. */    
    static final String ACTION_SAVE_PLAYLIST
        = getPrefix() + "action.SAVE";
    /** Intent action constant for cancelling a loading, expanding, or saving operation. */    
    static final String ACTION_CANCEL
        = getPrefix() + "action.CANCEL";
    /** Broadcast action constant called after an operation failed or was cancelled. */
    static final String BROADCAST_ERROR
        = getPrefix() + "broadcast.ERROR";
    /** Extra holding the id of the playlist. */
    static final String EXTRA_PLAYLIST_ID
        = "com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID";
    /** Check if a save operation should take place after expanding a playlist. */
    static final String EXTRA_SAVE_AFTER_EXPANDING
        = "com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Status of {@link Radio234627_PlaylistManager} sent in broadcasts upon failed loading of 
     *  a playlist, or expansion of a playlist, or saving of a playlist. */
    static final String EXTRA_STATUS
        = "com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS";
    /** Shared preferences file containing status of current activity. */
    private static final String SHARED_PREFERENCES_FILE
        = getPrefix().substring(0, getPrefix().length() - 1);
    /** Shared preferences key for playlist manager state. */
    private static final String PLAYLIST_MANAGER_STATE
        = "STATUS";
    /** Resource identifier for array of file names for expanded playlist. */
    static final String EXTRA_FILES_RES_ID
        = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID";
    /** Resource identifier for array of titles for expanded playlist. */
    static final String EXTRA_TITLES_RES_ID
        = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID";
    /** Resource identifier for array of descriptions for expanded playlist. */
    static final String EXTRA_DESCRIPTIONS_RES_ID
        = "com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Resource identifier for array of track types for expanded playlist. */
    static final String EXTRA_TRACK_TYPES_RES_ID
        = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID";    
    /** Sends the local broadcasts with the results of this service. */
    private LocalBroadcastManager broadcastManager;
    /** Retrieves the prefix string for broadcast and intent action constants. */
    public static String getPrefix() {
        // The trailing dot matters: SHARED_PREFERENCES_FILE drops exactly the last character, so
        // the preferences file is named by this string without its final dot. Changing the ending
        // renames that file, and any stored status is no longer found.
        return "com.mivorio.dev241078.app226377.Radio234627.PlaylistManager.";
    }
    /** Playlist most recently loaded or expanded. */
    private static Playlist currentPlaylist = null;
    /** Creates an intent for a PlaylistManager that requests loading a playlist.  
     *  @param context valid android.content.Context instance for this application. 
     *  @param playlistFile file name of the playlist to load.
     *  @return An intent for the PlaylistManager requesting loading of a playlist. */
    static Intent createLoadIntent(Context context, String playlistFile) {
        // The explicit component means only this service receives the intent. The action picks the
        // branch in onHandleIntent.
        Intent intent = new Intent(Radio234627_PlaylistManager.ACTION_LOAD_PLAYLIST, null, 
            context, Radio234627_PlaylistManager.class);
        intent.putExtra(Radio234627_PlaylistManager.EXTRA_FILENAME, playlistFile);
        /** A maximum age of 0 disables the check for a stale playlist file. */
        intent.putExtra(Radio234627_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    /** Retrieves the last known status of the PlaylistManager; this value is stored in a 
     *  shared preferences file and can be retrieved after the service has been destroyed.
     *  @return the last known status of the PlaylistManager. */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFERENCES_FILE, 
            MODE_PRIVATE);
        if(prefs != null) { 
            if(prefs.contains(PLAYLIST_MANAGER_STATE)) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name. setStatus stores name(), so renaming a constant
                // breaks statuses already saved under the old name.
                status = PlaylistStatus.valueOf(prefs.getString(
                    PLAYLIST_MANAGER_STATE, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    /** Utility method to return true if the PlaylistManager instance is busy expanding.
     *  @param ctx component to retrieve shared preferences file data 
     *  @return true if the PlaylistManager instance is busy expanding. */
    static boolean isExpanding(ContextWrapper ctx) {
        // This reads the persisted value, so it reflects the last status written by any instance,
        // even after the service is gone.
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    /** Utility method to return true if the PlaylistManager instance is busy loading or expanding.
     *  @param ctx component to retrieve shared preferences file data 
     *  @return true if the PlaylistManager instance is busy loading or expanding. */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        // Every other status counts as idle, including UNKNOWN, FRESH, STALE and the ERROR_ and
        // CANCELLED_ states.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    /** Utility method to return true if the PlaylistManager instance is busy saving or expanding.
     *  @param ctx component to retrieve shared preferences file data 
     *  @return true if the PlaylistManager instance is busy saving or expanding. */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }     
    /** Stores the current playlist so that other components may reference it. */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so it outlives the service instance. onHandleIntent overwrites it
        // only after a successful load or expand.
        Radio234627_PlaylistManager.currentPlaylist = playlist;
    }
    /** Get the current playlist in use. */
    static Playlist getCurrentPlaylist() {
        return Radio234627_PlaylistManager.currentPlaylist;
    }
    /** Set once cancellation has been requested. */
    private volatile boolean cancelled = false;
    /** Playlist loader used by this PlaylistManager instance. Used for cancellation of commands.
     *  @see #onStartCommand(android.content.Intent, int, int). */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /** Playlist expander used by this PlaylistManager instance. Used for cancellation of commands.
     *  @see #onStartCommand(android.content.Intent, int, int). */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /** Status of this PlaylistManager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Creates a Radio234627_PlaylistManager instance. */
    public Radio234627_PlaylistManager() {
        // The name is used for the IntentService worker thread on which onHandleIntent runs.
        super("Radio234627_PlaylistManager");
    }
    
    /** Loads a playlist.
     *  @param path Filename of the playlist file to load.
     *  @param maxAgeMillis maximum age of the file; 0 or less accepts any age.
     *  @return the loaded playlist; null will be returned if the file does not exist, is too old, 
     *  or if there was a read error.
     *  @see #isLoadingOrExpanding(android.content.ContextWrapper). */
    private Playlist loadPlaylist(String path, long maxAgeMillis) {
        Playlist playlist = null;        
        // A new loader is made for every call. It is kept in the field so onStartCommand and
        // onDestroy can halt it from another thread.
        playlistLoader = new Playlist.PlaylistLoader();        
        if(playlistLoader != null) {        
            try {                
                // The time is taken before the read, so a slow load does not make the file look
                // older than it was.
                long currTime = System.currentTimeMillis();
                playlistLoader.load(this, path);
                // If the loader was cancelled or failed without throwing, the playlist stays null.
                // A failure sets ERROR_LOADING; a cancellation is reported by the caller.
                if (! (playlistLoader.isCancelled() || playlistLoader.isFailed())) {
                    // Example: a file two hours old with a limit of 86,400,000 gives millis =
                    // 7,200,000, which is accepted. A file timestamp in the future gives a
                    // negative value, which counts as stale whenever a limit is set.
                    long millis = currTime - playlistLoader.timestamp; // playlist file date.
                    if(maxAgeMillis <= 0) {
                        playlist =  playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else if((millis >= 0) && (millis <= maxAgeMillis)) {
                        playlist =  playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else { 
                        // The playlist stays null, so the caller broadcasts NOT_LOADED with status
                        // STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            /** Will be thrown if the file does not exist. */
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            /** Will be thrown if there is an error reading the playlist file. */
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /** Saves a playlist and broadcasts the result.
     *  @param playlist playlist to be saved.
     *  @param path file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String path) {
        // A null playlist, or a null or empty path, skips the save and reports ERROR_SAVING.
        if((playlist != null) && (path != null) && !("".equals(path))) {                               
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field. This is why onDestroy checks for SAVING before
            // halting the loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null) {
                try {
                    playlistLoader.save(this, path);
                    // SAVED is persisted before the broadcast, so a receiver that calls getStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra(Radio234627_PlaylistManager.EXTRA_FILENAME, path);
                    broadcastManager.sendBroadcast(sendIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(path, null);                    
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }    
    /** Broadcasts the current status after an error or a cancellation.  
     *  @param path playlist file name, or null.
     *  @param id playlist id, or null. */
    private void broadcastError(String path, String id) {                                        
        Intent sendIntent = new Intent();
        sendIntent.setAction(BROADCAST_ERROR);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the last setStatus call, so callers must set the error or cancel
        // status first. The path and id extras are added only when they are non-null.
        sendIntent.putExtra(EXTRA_STATUS, status.name());
        if(path != null) {
            sendIntent.putExtra(Radio234627_PlaylistManager.EXTRA_FILENAME, path);
        }
        if(id != null) {
            sendIntent.putExtra(Radio234627_PlaylistManager.EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(sendIntent);
    }
    /** Stores the current state of this PlaylistManager instance, also in the shared preferences. 
     *  @param status the new status. */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILE, 
            MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putString(PLAYLIST_MANAGER_STATE, status.name());
                // commit() writes synchronously on the worker thread, so the new value is readable
                // by getStatus as soon as this returns.
                ed.commit();
            }
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any broadcast. onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /** Destroys the current object instance and stops loading or expanding a playlist.
     *  @see #onHandleIntent(android.content.Intent)
     */
    @Override
    public void onDestroy() {
        // While a save is running, the loader field holds the saver, and it is left to finish.
        // Only loads are halted.
        if(status != PlaylistStatus.SAVING) {            
            if((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if((playlistExpander != null) && (playlistExpander.isPending() || 
            playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    /**
     * Loads, expands or saves a playlist on a background thread.
     * @see #onStartCommand(android.content.Intent, int, int) 
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                String playlistFileName;               
                Intent sendIntent = null;
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding
                // reports busy for the whole request.
                setStatus(PlaylistStatus.LOADING);
                // The one-day default below is 24*60*60*1000 = 86,400,000 ms. It applies only when
                // the extra is missing; createLoadIntent always sets 0, which accepts any age.
                playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                /** Maximum file age in milliseconds; defaults to one day. */ 
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                    24 * 60 * 60 * 1000);                
                Playlist playlist = null;
                // A missing or empty name ends the request here, before the cancellation check.
                if((playlistFileName != null) && !("".equals(playlistFileName))) {
                    playlist = loadPlaylist(playlistFileName, maxAgeInMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                /** Cancellation may have been requested in 
                 *  {@link #onStartCommand(android.content.Intent, int, int)} while loading. */
                if((cancelled) || ((playlistLoader != null) && playlistLoader.isCancelled()) 
                    || ((playlistExpander != null) && playlistExpander.isCancelled())) {                    
                    // Cancellation wins over the result: a loaded playlist is dropped and
                    // currentPlaylist stays unchanged. The expander field may still hold one from
                    // an earlier expand.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                } else if(playlist == null) {                    
                    // The status here comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    // It is ERROR_LOADING when the loader failed without throwing.
                    sendIntent = new Intent();
                    sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra(EXTRA_STATUS, status.name());
                    sendIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(sendIntent);
                } else if(playlist != null) {
                    if(playlist != null) {
                        sendIntent = new Intent();
                        sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        Radio234627_PlaylistManager.currentPlaylist = playlist;
                        sendIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(sendIntent);
                    }
                }                
            } else if(ACTION_EXPAND_PLAYLIST.equals(action)) {                                    
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the current playlist, so a load must have succeeded
                // first.
                Playlist sourcePlaylist = Radio234627_PlaylistManager.currentPlaylist;
                if(sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                Playlist playlist = null;
                // All four resource ids are needed. A missing extra gives 0, and getStringArray(0)
                // throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
                        0);                
                String outputFileName = intent.getStringExtra(
                    EXTRA_FILENAME);
                // A null file name passes this test. savePlaylist then reports ERROR_SAVING
                // instead of writing anything.
                boolean saveAfterExpanding = !("".equals(outputFileName)) && 
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Intent sendIntent = null;
                Resources res = null; 
                // The flag is checked only before expanding. During expansion, cancellation goes
                // through the expander's own cancel().
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if(sourcePlaylist != null) {
                    res = getResources();
                    if(res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(
                            sourcePlaylist.id, 
                            sourcePlaylist.name);
                        if(playlistExpander != null) {
                            String [] files = res.getStringArray(filesResId);               
                            String [] titles = res.getStringArray(titlesResId);
                            String [] descriptions = res.getStringArray(
                                descriptionsResId);                
                            String [] trackTypesStr = res.getStringArray(
                                trackTypesResId);
                            /** Preserve this information after expansion. */
                            playlistExpander.description = 
                                sourcePlaylist.description;
                            playlistExpander.imageUrl = 
                                sourcePlaylist.imageUrl;
                            playlistExpander.link = 
                                sourcePlaylist.link;
                            playlistExpander.path = 
                                sourcePlaylist.path;
                            playlist = playlistExpander.expand(files, titles, 
                                    descriptions, trackTypesStr).build();                    
                        }
                    }
                }
                if((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(playlist != null) {                    
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if(playlist != null) {
                        sendIntent = new Intent();
                        sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // After this, a further EXPAND would work on the expanded playlist.
                        Radio234627_PlaylistManager.currentPlaylist = playlist;
                        sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(sendIntent);
                    }
                    // The save runs after the EXPANDED broadcast. The status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if(saveAfterExpanding == true) {
                        savePlaylist(playlist, outputFileName);
                    }
                } else {                    
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(ACTION_SAVE_PLAYLIST.equals(action)) {                                    
                // SAVING is set here so isSavingOrExpanding reports busy at once; savePlaylist
                // sets it again.
                setStatus(PlaylistStatus.SAVING);
                String outputFileName = intent.getStringExtra(EXTRA_FILENAME);                
                // A null current playlist gives ERROR_SAVING.
                savePlaylist(Radio234627_PlaylistManager.currentPlaylist, outputFileName);
            } else if(ACTION_CANCEL.equals(action)) {
                // Nothing to do; this is performed in onStartCommand(...)
            }
        }
    }
    /** Processes intents to start service; handles cancellation requests right away.
     *  @param intent intent that started the service. 
     *  @return the value returned by super.onStartCommand(...). */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. A cancel therefore reaches an
        // operation already running on the worker thread, instead of waiting behind it in the
        // queue.
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Fields are volatile so the worker thread sees these writes.
                cancelled = true;
                if(playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                /** Stop the service. */
                stopSelf();
            }
        }
        // super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
