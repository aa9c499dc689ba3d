/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through app-local broadcasts. Each step writes a PlaylistStatus both to
 * a volatile field and to private shared preferences. That lets the static readStatus, isLoading,
 * isExpanding and isSaving answer from any context without a service instance. A successful load
 * or expand replaces the static current playlist and notifies AudioService. An expand works on
 * whatever playlist the last load or expand left there, and a save writes that same playlist out.
 * A cancel intent is caught on the main thread in onStartCommand, which flags the running loader
 * or builder before the queued work next checks it.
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

public class Radio234644_PlaylistManager extends IntentService {

    /**
     * Request actions handled by onHandleIntent; CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_OPERATION = "com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager. NOT_LOADED carries the status that
     * explains the miss (STALE, NOT_FOUND or ERROR_LOADING). ERROR is sent for bad input, for
     * cancellation and for a failed expand or save.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts: FILENAME names the playlist file
     * in both directions, and STATUS holds a PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key holding the last status name written by setStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev241078.app226377.Radio234644.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Static member variables
    private static Playlist currentPlaylist;

    // Other member variables
    private volatile Playlist.PlaylistExpander builder;
    /**
     * This field and builder above it are assigned on the worker thread but cancelled from
     * onStartCommand and onDestroy on the main thread, hence volatile. The loader field holds
     * either the last load or the last save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the persisted status so broadcasts can read it without touching preferences; it
     * starts as UNKNOWN for each new service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read by the worker between steps; once set, it
     * stays true for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * @return the action prefix common to all PlaylistManager actions.
     */
    public static String getActionPrefix(){
        // Both the ACTION_ and BROADCAST_ strings begin with this prefix; the EXTRA_ keys use a
        // different one.
        return "com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.";
    }

    public Radio234644_PlaylistManager() {
        // The name is given to the IntentService worker thread that runs onHandleIntent.
        super("Radio234644_PlaylistManager");
    }

    /**
     * Creates an intent
     * @param context the context to use
     * @param filename the filename of the playlist file to load
     * @return an Intent to load the specified playlist
     */
    static Intent createLoadIntent(Context context, String filename){
        // An explicit intent, so only this service receives it.
        Intent intent = new Intent(context, Radio234644_PlaylistManager.class);
        intent.setAction(ACTION_LOAD_PLAYLIST);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age
        // loads. Intents without this extra get the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @return the currently loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives this service instance and is shared by every instance
        // and caller in the process. It is null until a load or expand succeeds or
        // setCurrentPlaylist is called.
        return currentPlaylist;
    }

    // package access only allows access from the current package
    static void setCurrentPlaylist(Playlist playlist){
        // Replaces the input that the next expand or save request will use.
        currentPlaylist=playlist;
    }

    /**
     * Reads from the application's shared preferences the current playlist status.
     * @param context the context to use to read the shared preferences.
     * @return the current playlist status, or PlaylistStatus.UNKNOWN if the status cannot be read.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same file and key that setStatus writes.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null!=preferences&&preferences.contains(PREF_STATUS)){
            // A stored name that is not a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException. The getString default never applies, because contains has
            // already confirmed the key.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Is the playlist already loading?
     * @param context the context to use to read the shared preferences.
     * @return true if a LOAD_PLAYLIST operation is in progress, otherwise false.
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus playlistStatus = readStatus(context);
        // EXPANDING counts as loading here, so this returns true during both load and expand
        // requests.
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the playlist already being expanded?
     * @param context the context to use to read the shared preferences.
     * @return true if an EXPAND_PLAYLIST operation is in progress, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context){
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the playlist saving (i.e. includes during expansion)?
     * @param context the context to use to read the shared preferences.
     * @return true if a SAVE_PLAYLIST operation is in progress, otherwise false.
     */
    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, although an expand only saves when its request set
        // SAVE_AFTER_EXPANDING with a filename.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate(){
        // The broadcaster is set here, before the first onHandleIntent, because every result path
        // sends through it.
        super.onCreate();

        // initialise the broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, possibly while the worker is still inside a load, expand or save.
     */
    @Override
    public void onDestroy(){

        // Stop whatever operation is in progress
        if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())){
            // Skipped while the status is SAVING, so a save in progress is not marked cancelled.
            // The loader is stopped by setting its state field directly.
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())){
            // Cancels an expand that is running or still pending in the builder.
            builder.cancel();
        }

        // Called last, after the cancel flags are set; IntentService.onDestroy quits the worker's
        // looper.
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time, so requests never overlap. Load,
     * expand and save each set their in-progress status first; a cancel intent does no work here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null){
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails at once with ERROR_LOADING. A null filename is
                // left out of the error broadcast, while an empty one is included.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a cancel wins even if
                    // loadPlaylist returned a playlist. It replaces the LOADING status that
                    // loadPlaylist leaves behind when its loader was cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The new playlist becomes the input for later expand and save
                            // requests before listeners hear of it. The status stays FRESH, as set
                            // by loadPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, telling the
                        // receiver why no playlist came back.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so a later setCurrentPlaylist does not change
                // the input partway through the expand.
                Playlist inputPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (inputPlaylist != null) {

                    final String inputPlaylistId = inputPlaylist.id;
                    final int DEFAULT_RES_ID = 0;
                    // Each array id defaults to 0 when absent. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so a request
                    // needs all four.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, DEFAULT_RES_ID);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, DEFAULT_RES_ID);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, DEFAULT_RES_ID);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, DEFAULT_RES_ID);
                    String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the extra is set and the filename is not empty. A null
                    // filename still passes here; savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before the builder exists ends the request here,
                    // without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field so onStartCommand or onDestroy can cancel it
                            // while expand runs.
                            builder = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                // The builder starts from the current tracks, so expand appends
                                // the resource tracks after them.
                                builder.items.addAll(inputPlaylist.items);
                                builder.link = inputPlaylist.link;
                                builder.path = inputPlaylist.path;
                                builder.description = inputPlaylist.description;
                                builder.imageUrl = inputPlaylist.imageUrl;
                                expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }

                    // Checked before the result, so a cancel during expand reports
                    // CANCELLED_EXPANDING even when a playlist was built.
                    if ((builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService hears of the expansion before currentPlaylist is replaced
                        // and the broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);

                        // tell the AudioService that the current playlist has been expanded
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // The save moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING. It sends its own broadcast after the EXPANDED one.
                            savePlaylist(expandedPlaylist, outputFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand, and the
                    // error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load or expand left. The status is already SAVING, and
                // savePlaylist turns a null playlist or filename into ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_OPERATION.equals(action)) {
                // cancelled flag has already been set
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh. It sets FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader ends cancelled, it returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field so a cancel from the main thread can change its state while load
        // blocks here.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the load's own duration does not count
                // toward the playlist's age.
                long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                // Cancelled?
                if (loader.isCancelled() || loader.isFailed()) {
                    // playlist remains null
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Check the age of the playlist
                    long age = (currentTimeMillisecs - loader.timestamp);

                    // A max age of 0 or less skips the check; otherwise a timestamp in the future,
                    // with a negative age, also counts as stale. Example: a max age of 86400000
                    // and a file stamped 90000000 ms ago give age 90000000 > 86400000, so the
                    // result is STALE and null.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        // Stale data
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file becomes a Playlist, so stale data never reaches
                        // currentPlaylist or AudioService.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // tell the AudioService that the current playlist has been loaded
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException extends IOException, so it is caught first to yield
                // NOT_FOUND instead of ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the field and the preferences together. commit writes synchronously, so the new
     * status is stored before the next step on the worker thread. broadcastError reads the field,
     * so this must be called before it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Writes the playlist to filename through a new loader and broadcasts SAVED. If an argument is
     * null or empty, or the write throws IOException, it instead sets ERROR_SAVING and sends an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if (playlist == null || filename == null || "".equals(filename)){
            error=true;
        } else {

            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; with the status at SAVING, onDestroy leaves this loader
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status first. The
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId){
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null){
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it. That is how
     * a cancel reaches the loader or builder while the worker is still busy with an earlier
     * request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL_OPERATION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        // Still called for cancel intents, so they are queued as well, and onHandleIntent does
        // nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }
}
