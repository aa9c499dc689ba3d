/*
 * Runs playlist work on an IntentService queue: loading a saved playlist file, expanding the
 * current playlist from string-array resources, and saving it, each started by its own action
 * intent. setStatus tracks progress as a PlaylistStatus in a field and in private
 * SharedPreferences, so the static is...() checks can read it from any ContextWrapper without a
 * service instance. Results go out as local broadcasts, and the static currentPlaylist carries a
 * loaded playlist into a later expand or save. A cancel intent is handled in onStartCommand on the
 * main thread, which flags the running loader or expander through volatile fields.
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

public class Radio234623_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by static callers. LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it, so a playlist must be loaded or set before either of those runs.
     */
    private static Playlist currentPlaylist;
    public static String getActionPrefix() { return "com.mivorio.dev241078.app226377.Radio234623.PlaylistManager."; }
    private static final String PREFS_NAME = "com.mivorio.dev241078.app226377.Radio234623.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = String.valueOf(getActionPrefix()) + "action.LOAD";
    private static final String ACTION_EXPAND = String.valueOf(getActionPrefix()) + "action.EXPAND";
    private static final String ACTION_SAVE = String.valueOf(getActionPrefix()) + "action.SAVE";
    private static final String ACTION_CANCEL = String.valueOf(getActionPrefix()) + "action.CANCEL";

    /**
     * The broadcast names are public so that receivers can register for them. All of them share
     * this prefix with the actions.
     */
    public static final String STATUS_BROADCAST_PREFIX = String.valueOf(getActionPrefix()) + "broadcast.";
    public static final String PLAYLIST_LOADED = String.valueOf(STATUS_BROADCAST_PREFIX) + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = String.valueOf(STATUS_BROADCAST_PREFIX) + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = String.valueOf(STATUS_BROADCAST_PREFIX) + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = String.valueOf(STATUS_BROADCAST_PREFIX) + "PLAYLIST_SAVED";
    public static final String ERROR = String.valueOf(STATUS_BROADCAST_PREFIX) + "ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226377.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = String.valueOf(EXTRA_PREFIX) + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = String.valueOf(EXTRA_PREFIX) + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = String.valueOf(EXTRA_PREFIX) + "MAX_AGE_MILLISECS";
    /**
     * Carries the PlaylistStatus name on NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = String.valueOf(EXTRA_PREFIX) + "STATUS";

    /**
     * Resource ids of the string arrays that an EXPAND intent hands to the expander. Each id reads
     * as 0 when its extra is absent.
     */
    public static final String EXTRA_FILES_RES_ID = String.valueOf(EXTRA_PREFIX) + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = String.valueOf(EXTRA_PREFIX) + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = String.valueOf(EXTRA_PREFIX) + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = String.valueOf(EXTRA_PREFIX) + "TRACK_TYPES_RES_ID";
    /**
     * Asks EXPAND to save the result under the intent's EXTRA_FILENAME. An empty filename turns
     * this off.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = String.valueOf(EXTRA_PREFIX) + "SAVE_AFTER_EXPANDING";

    /**
     * onStartCommand and onDestroy write these on the main thread, and onHandleIntent reads them
     * on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * savePlaylist reuses this field, so it may hold a saving loader rather than a loading one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value passed to setStatus. The static getters read the persisted copy
     * instead.
     */
    private volatile PlaylistStatus status;

    public Radio234623_PlaylistManager() {
        super("Radio234623_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets the max age to 0, so loadPlaylist accepts the saved file whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio234623_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the value persisted by setStatus. It returns UNKNOWN when nothing has been stored yet,
     * so it works whether or not the service is running.
     */
    static PlaylistStatus getStatus( final ContextWrapper contextWrapper )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if( prefs != null && prefs.contains(PREFS_KEY_STATUS) )
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return( status );
    }

    /**
     * Each check below reads the persisted status once, so it reflects the latest setStatus call
     * from any instance.
     */
    static boolean isLoadingOrExpanding( final ContextWrapper contextWrapper )
    {
        final PlaylistStatus status = getStatus( contextWrapper );
        final boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;

        return result;
    }

    static boolean isExpanding( final ContextWrapper contextWrapper )
    {
        final PlaylistStatus status = getStatus( contextWrapper );
        final boolean result = status == PlaylistStatus.EXPANDING ;

        return result;
    }

    static boolean isSavingOrExpanding( final ContextWrapper contextWrapper )
    {
        final PlaylistStatus status = getStatus( contextWrapper );
        final boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals( action ) )
            {
                cancelled = true;
                if( loader != null )
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if( expander != null )
                    expander.cancel();

                stopSelf();
            }
        }

        // The cancel intent is still queued afterwards, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader being used for a save is left alone while status is SAVING. The expander is
        // cancelled whatever the status.
        if( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if( expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Status is written first so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours. It applies only when the intent has no max-age extra;
                // createLoadIntent always sets 0.
                final long    maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // ERROR_LOADING is set before broadcastError because that method reads status for
                // its extra.
                if (filename == null || "".equals(filename)) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result. A playlist that finished loading as
                // the cancel arrived is dropped, currentPlaylist is left unchanged, and FRESH is
                // overwritten with CANCELLED_LOADING.
                if (cancelled || isCancelled()) {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    // No setStatus call is needed here because loadPlaylist has already set FRESH.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast so that receivers calling getCurrentPlaylist see
                    // the new playlist.
                    setCurrentPlaylist( playlist );

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It
                    // is ERROR_LOADING also when the loader failed without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus( PlaylistStatus.EXPANDING );

                // Uses whatever LOAD or setCurrentPlaylist left. If that is nothing, the final
                // else reports ERROR_EXPANDING with neither filename nor id.
                final Playlist collapsedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if( collapsedPlaylist != null ) {
                    final String collapsedPlaylistId = collapsedPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String collapsedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, which passes this test. savePlaylist then
                    // rejects the null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(collapsedPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checks the cancel flag before any resource arrays are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylistId);
                        return;
                    } else {
                        final Resources resources = collapsedPlaylist != null ? getResources() : null;
                        if (resources != null) {

                            // The expander takes the id and name here and the remaining metadata
                            // below, so the expanded playlist keeps the collapsed one's identity,
                            // description, image, link and path.
                            expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);

                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = collapsedPlaylist.description;
                                expander.imageUrl = collapsedPlaylist.imageUrl;
                                expander.link = collapsedPlaylist.link;
                                expander.path = collapsedPlaylist.path;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }

                        }
                    }

                    // A cancel during expand takes precedence over a built playlist, which is then
                    // discarded without a broadcast.
                    if( expander != null && ( expander.isCancelled() )) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError(null, collapsedPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // EXPANDED is set before any save. With saveAfterExpanding, the final
                        // status therefore becomes SAVED or ERROR_SAVING.
                        setStatus( PlaylistStatus.EXPANDED );

                        // Receives the expanded playlist, called before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded( expandedPlaylist );

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist( expandedPlaylist );

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, collapsedPlaylistFilename);
                        }

                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError(null, collapsedPlaylistId);
                    }

                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and then reports SAVED or ERROR_SAVING. A null
                // currentPlaylist or filename ends in ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when it loaded and is fresh enough. Otherwise it returns null, and
     * status shows why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after a cancel without
     * failure.
     */
    private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs ) {
        Playlist playlist = null;

        // Kept in the field so that onStartCommand and onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();
        if( loader != null ) {
            try {
                // Taken before load so that the age is measured from when loading started.
                final long startTime = System.currentTimeMillis();

                loader.load( Radio234623_PlaylistManager.this, filename );

                if( loader.isCancelled() || loader.isFailed()) {
                    if( loader.isFailed() )
                        setStatus( PlaylistStatus.ERROR_LOADING );
                    return null;
                }

                // Example: with a max age of 86400000, a timestamp 90000000 ms before startTime
                // gives an age of 90000000, which is over the limit, so the result is STALE. A
                // timestamp after startTime gives a negative age, which is also STALE.
                final long ageMillisecs = startTime - loader.timestamp;

                // A max age of 0 or less accepts the saved playlist whatever its age
                if( maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) ) {
                    setStatus( PlaylistStatus.STALE );
                    return null;
                }

                playlist = loader.createPlaylist( Radio234623_PlaylistManager.this );
                setStatus( PlaylistStatus.FRESH );

                // Notifies AudioService of the fresh playlist before onHandleIntent stores and
                // broadcasts it.
                AudioService.onPlaylistLoaded( playlist );

            } catch( FileNotFoundException e ) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report NOT_FOUND rather than ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Only a successful save returns early. A rejected argument or an IOException falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist( final Playlist playlist, final String filename ) {
        if( playlist != null && filename != null && !"".equals(filename) )
        {
            setStatus( PlaylistStatus.SAVING );

            // Replaces the loader field, so a cancel now targets this save. onDestroy skips it
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader( playlist );
            if( loader == null )
                return;

            try {
                loader.save( Radio234623_PlaylistManager.this, filename );

                setStatus( PlaylistStatus.SAVED );

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(broadcastIntent);

                return;

            } catch( IOException e ) {
                e.printStackTrace();
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * commit() writes synchronously, so getStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if( prefs != null )
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so every caller must call setStatus first. The filename and id are
     * added only when they are non-null.
     */
    private void broadcastError( final String filename,  final String collapsedPlaylistId ) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if( filename != null )
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if( collapsedPlaylistId != null )
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, collapsedPlaylistId);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private boolean isCancelled() {
        // && binds tighter than ||, so the result is true when either the loader or the expander
        // reports cancelled.
        return loader != null && loader.isCancelled() || expander != null && expander.isCancelled();
    }

    /**
     * Package-visible so that other code can set the playlist that a later EXPAND or SAVE works
     * on.
     */
    static void setCurrentPlaylist( final Playlist playlist ) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
