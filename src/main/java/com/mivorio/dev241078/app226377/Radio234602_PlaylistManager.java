/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist from string-array resources, and saving it to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static getStatus helpers. Results go out as local broadcasts named
 * ACTION_PREFIX + "broadcast." + an event name, and a successful load or expand replaces the
 * static currentPlaylist. A CANCEL intent is caught in onStartCommand on the main thread, so it
 * can flag the loader or expander while a queued job is still running.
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

public class Radio234602_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev241078.app226377.Radio234602.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = "broadcast.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226377.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Used when a LOAD intent carries no max-age extra: 24 h × 60 min × 60 s × 1000 ms =
     * 86,400,000 ms.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check requires
     * maxAgeMillis > 0; any saved file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio234602_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static, so it is shared with callers of get/setCurrentPlaylist and outlives each service
     * instance; set only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;


    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Radio234602_PlaylistManager() {
        super("Radio234602_PlaylistManager");
    }


    static boolean isExpanding(final ContextWrapper contextw) {
        PlaylistStatus s = getStatus(contextw);
        return (s == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here, and as saving in isSaving below.
     */
    static boolean isLoading(final ContextWrapper contextw) {
        PlaylistStatus s = getStatus(contextw);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper contextw) {
        PlaylistStatus s = getStatus(contextw);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; stored names come from setStatus via
     * name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextw.getSharedPreferences("com.mivorio.dev241078.app226377.Radio234602.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs, since every result and error path sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A loader running a save is left alone, so a save in progress is not marked cancelled
        // when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) &&(fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without this extra is treated as stale once older than one day.
                long ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

                if ((filename != null) && (! "".equals(filename))) {

                    Playlist pl = loadPlaylist(filename,ms);

                    // A cancel from any source wins over the result: even a playlist returned by
                    // loadPlaylist is dropped, not made current, and only an error broadcast is
                    // sent.
                    if ( cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            if (pl != null) {
                                // It worked!
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_LOADED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast is sent, so
                                // receivers can read it through getCurrentPlaylist.
                                currentPlaylist = pl;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcaster.sendBroadcast(resultIntent);
                            }
                        } else {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                                // ERROR_LOADING.
                                resultIntent.putExtra(EXTRA_STATUS, status.name());
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcaster.sendBroadcast(resultIntent);
                        }
                    }

                } else {
                    // Null or empty filename: nothing is read and the error broadcast carries no
                    // filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean ok = false;

                Playlist wp = currentPlaylist;

                Playlist output = null;
                if (wp != null) {
                    String plid = wp.id;
                    // Absent resource-id extras default to 0.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; with the flag set, savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Cancelled before any work starts: return at once, sending the error with the
                    // playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, wp.id);
                        return;
                    } else if (wp != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(wp.id, wp.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResID);
                                String[] titles = r.getStringArray(titlesResID);
                                String[] descriptions = r.getStringArray(descriptionsResID);
                                String[] trackTypes = r.getStringArray(trackTypesResID);
                                // The expander copies these metadata fields from the working
                                // playlist, since its constructor takes only id and name.
                                expander.link = wp.link;
                                expander.path = wp.path;
                                expander.description = wp.description;
                                expander.imageUrl = wp.imageUrl;
                                Playlist pl = expander.expand(files, titles, descriptions, trackTypes).build();
                                if (pl != null) {
                                    ok = true;
                                    output = pl;
                                }
                            }
                        }
                    }

                    // A cancelled expander is reported as cancelled even if build() returned a
                    // playlist.
                    if ( (expander != null) && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                    } else if (ok) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist
                        // is replaced.
                        AudioService.onPlaylistExpanded(output);
                        if (output != null) {
                            // It worked!
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = output;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, output.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                        // Saving follows the expand, so the status ends as SAVED or ERROR_SAVING
                        // rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(output, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plid);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this intent reaches the worker thread.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread for every start intent before it is queued, so a CANCEL reaches a
     * job already running on the worker thread; super then queues the cancel intent too, where
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service, which also triggers onDestroy's own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and is fresh
     * enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves
     * LOADING in place when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist pl = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Time is taken before the load, so the age is measured from when the request
                // began.
                long currmillis = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if ((!fileLoader.isCancelled()) && (!fileLoader.isFailed())) {
                    long ageMillis = currmillis - fileLoader.timestamp;
                    // Example with the one-day default: a file stamped 90,000,000 ms ago gives
                    // ageMillis 90,000,000 > 86,400,000, so STALE and null; a timestamp in the
                    // future gives a negative age and is also stale.
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = fileLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (fileLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Any failure, whether a null playlist, a null or empty filename, or an IOException, ends in
     * ERROR_SAVING plus an error broadcast; success sets SAVED and sends PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist pl, String filename) {
        boolean ok = false;
        if ((pl != null) && (filename != null) && (!"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces fileLoader, so onDestroy and a cancel act on this save loader from now
                // on.
                fileLoader = new Playlist.PlaylistLoader(pl);
                if (fileLoader != null) {
                    try {
                        fileLoader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_SAVED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(resultIntent);
                        ok = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        }
        if(!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries the status set just before, so receivers can tell which job failed and why; filename
     * and id extras are added only when known.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + "ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistID != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(resultIntent);
    }


    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app226377.Radio234602.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", s.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                prefsEditor.commit();
            }
        }
    }

}
