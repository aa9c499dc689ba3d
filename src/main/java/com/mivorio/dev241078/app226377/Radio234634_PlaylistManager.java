/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a named playlist file, checks
 * its age and publishes it as the process-wide current playlist; an EXPAND rebuilds that current
 * playlist from four string-array resources and can then save it; a SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in the instance field and in private
 * shared preferences, which the static query methods read. A CANCEL intent is caught on the main
 * thread in onStartCommand, so it can flag work that is already running.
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

public class Radio234634_PlaylistManager extends IntentService {

    /**
     * Read by broadcastError and onDestroy, and kept in step with the persisted copy by setStatus.
     * It is volatile because onDestroy and onStartCommand run on the main thread while
     * onHandleIntent writes it from the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader created most recently, either by loadPlaylist for reading or by
     * savePlaylist for writing; onDestroy leaves it alone while the status is SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by the EXPAND branch; onStartCommand or onDestroy may cancel it while expand() is
     * still running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent. The LOAD and EXPAND branches check it after their work and report a
     * cancellation instead of a result.
     */
    private volatile boolean cancelled;

    // Static so can be passed to other components
    private static Playlist currentPlaylist;

    /**
     * Local broadcasts stay inside this app's process. Obtained in onCreate, so it is null before
     * that.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Also used as the shared preferences file name for the persisted status. With a trailing dot
     * it is the start of every broadcast action.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev241078.app226377.Radio234634.PlaylistManager";
    /**
     * Extra keys use this shorter prefix, so they do not start with getActionPrefix().
     */
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.dev241078.app226377.PlaylistManager";
    /**
     * The action strings are private; createLoadIntent is the only builder here, and only for
     * LOAD.
     */
    private static final String PLAYLIST_MANAGER_LOAD = "com.mivorio.dev241078.app226377.Radio234634.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_EXPAND = "com.mivorio.dev241078.app226377.Radio234634.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_SAVE = "com.mivorio.dev241078.app226377.Radio234634.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_MANAGER_CANCEL = "com.mivorio.dev241078.app226377.Radio234634.PlaylistManager.action.CANCEL";

    // Used to broadcast completion/error situations to listening components. Note that loaded/not loaded
    // won't be sent when a load is cancelled.
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS with the status name at send time, plus the filename or playlist id
     * when known.
     */
    public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR";

    public static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.STATUS";
    public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * A long in milliseconds. Zero or less accepts a file of any age; when absent, onHandleIntent
     * uses 24 hours (86,400,000 ms).
     */
    public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * Read only when EXTRA_FILENAME is not an empty string.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of string arrays; the four arrays are passed to PlaylistExpander.expand
     * together.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    public Radio234634_PlaylistManager() {
        super("Radio234634_PlaylistManager");
    }

    /**
     * Matches the start of every PLAYLIST_MANAGER_BROADCAST_* action, so receivers can filter on
     * it.
     */
    public static String getActionPrefix() {
        return (PLAYLIST_MANAGER_PREFIX + ".");
    }

    static Intent createLoadIntent(Context context, String baseFileName) {
        Intent intent = new Intent(PLAYLIST_MANAGER_LOAD, null, context, Radio234634_PlaylistManager.class);
        // The base file name goes unchanged to PlaylistLoader.load. With a max age of 0L,
        // loadPlaylist's age test passes for any timestamp, so a file that reads successfully is
        // never reported STALE.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, baseFileName);
        // Force refresh
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status persisted by setStatus, not the instance field, so any component in the app
     * can call it, and it still returns the last status after the service is destroyed. Returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER_PREFIX, MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Updates the field first, then writes the name synchronously with commit(), so getStatus
     * already returns the new value when a later broadcast is received.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFIX, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null){
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }

    /**
     * Process-wide. LOAD and EXPAND replace it, while EXPAND and SAVE read it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they show the last step the service recorded, not
     * whether the service is alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs the service as a Context, so it cannot be obtained before onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the saving loader, so it is not flagged. The
        // expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    // Flag the loader to cancel
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect while an earlier intent is still being processed. The CANCEL intent is
            // still queued afterwards, and onHandleIntent ignores it.
            if (PLAYLIST_MANAGER_CANCEL.equals(action)) {
                this.cancelled = true;
                // Flag the loader to cancel
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stop the service - onDestroy() will be then called
                this.stopSelf();
            }
        }
        // Passing the intent on is what queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // The default is 24*60*60*1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAge);
                    // Because we could have cancelled the load or expanding after loading...
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // The cancel test comes first, so a playlist that finished loading before
                        // the flag was seen is dropped and not published.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so receivers can fetch it with
                            // getCurrentPlaylist.
                            Radio234634_PlaylistManager.setCurrentPlaylist(playlist);
                            i.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, playlistFileName);
                            i.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                    else {
                        // Reached when loadPlaylist left STALE, NOT_FOUND or ERROR_LOADING; the
                        // status extra tells receivers which one.
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());
                        i.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, playlistFileName);
                        broadcaster.sendBroadcast(i);
                    }
                }
                else {
                    // A null or empty file name never reaches loadPlaylist; when it was null, the
                    // error carries no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (PLAYLIST_MANAGER_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                playlist = Radio234634_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // An empty filename turns saving off. savePlaylist also rejects null or empty
                    // names with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Because we could have cancelled the load or expanding after loading...
                    if (cancelled) {
                        // A cancel that arrived before expansion skips building entirely.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the id and name, and link, path, description and
                            // image URL are copied below. Only the track lists come from the
                            // resources.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.link = playlist.link;
                                expander.path = playlist.path;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                // Runs synchronously on the worker thread. A cancel from
                                // onStartCommand flags this expander while it runs, and the check
                                // below detects it.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Checked before the result, so a cancelled expansion is reported even when
                    // build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Uses the expanded playlist, not the original one
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only after history was recorded.
                            Radio234634_PlaylistManager.setCurrentPlaylist(playlist);
                            i.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            // Saving happens after the EXPANDED broadcast, so receivers get
                            // EXPANDED first and then SAVED or ERROR. The persisted status moves
                            // on from EXPANDED to SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error has
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (PLAYLIST_MANAGER_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports its own outcome, including
                // ERROR_SAVING when there is no current playlist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio234634_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
            }
            else if (PLAYLIST_MANAGER_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Reads the file with a new PlaylistLoader kept in the loader field, so a cancel can flag it.
     * It returns a playlist only when the read succeeded and the file is young enough; otherwise
     * it returns null and leaves the reason in the status. With the default max age of 86,400,000
     * ms, a file stamped 2 hours earlier (age 7,200,000) becomes FRESH and one stamped 30 hours
     * earlier (108,000,000) becomes STALE.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so reading time does not count towards the
                // age.
                long now = System.currentTimeMillis();
                // Synchronous load, this already runs on the service's worker thread
                loader.load(Radio234634_PlaylistManager.this, playlistFileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A timestamp later than now gives a negative age, which counts as stale
                    // unless maxAge is zero or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.createPlaylist(Radio234634_PlaylistManager.this);

                        setStatus(PlaylistStatus.FRESH);

                        // Even though not yet expanded, add loaded tracks to saved track history
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass; a missing file is reported as NOT_FOUND, not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapped around it and ends with exactly one
     * broadcast. On success that is SAVED with the filename; when the input is null or empty, or
     * save throws IOException, it is ERROR with status ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean ioException = false;

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a later cancel or onDestroy sees this saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Radio234634_PlaylistManager.this, filename);
                    // Set status so any shared prefs reader knows that the save has
                    // succesfully completed...
                    setStatus(PlaylistStatus.SAVED);
                } catch (IOException e) {
                    e.printStackTrace();
                    ioException = true;
                }
            }
        }
        else
            ioException = true;

        if (ioException) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            Intent i = new Intent();
            i.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(i);
        }
    }

    /**
     * The status is read from the field at send time, so callers set it first. A null filename or
     * id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());
        if (filename != null)
            i.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);
    }

}
