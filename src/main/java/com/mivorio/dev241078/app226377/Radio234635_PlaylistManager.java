/*
 * An IntentService that loads, saves and expands a Playlist on its worker thread and reports
 * results as local broadcasts, each with an action that starts with the getActionPrefix string.
 * Progress is kept in two places: the volatile status field, and a private SharedPreferences file
 * written by setStatus. The static helpers such as isExpanding read that file, so they work
 * without a service instance. A loaded or expanded playlist becomes the static currentPlaylist,
 * which SAVE and EXPAND then work on, so LOAD or setCurrentPlaylist must run first. A CANCEL
 * intent is caught in onStartCommand and flags the running loader or expander, and onHandleIntent
 * checks those flags once the work returns.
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

public class Radio234635_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate, which Android runs before any intent arrives; every broadcast in this class
     * goes through it, so receivers must register with LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and flagged from onStartCommand and onDestroy on the main
     * thread; volatile makes each new reference visible across those threads. Each load or save
     * replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus by this instance. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send it as their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and not cleared anywhere here, so once set, every later LOAD and
     * EXPAND in this service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives each service instance, which IntentService stops once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    public Radio234635_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Radio234635_PlaylistManager");
    }

    /**
     * Reads the persisted status, so it reflects the last value any instance wrote, even one that
     * has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus curStatus = getStatus(context);
        return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus curStatus = getStatus(context);
        return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Every action and broadcast action string in this class starts with this value; the extra
     * keys do not.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev241078.app226377.Radio234635.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that SAVE and EXPAND use without a LOAD first.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing was stored. setStatus stores value.name(), which valueOf maps
     * back to the same constant; a string that names no constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        final PlaylistStatus defValue = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = defValue;

        final String FILENAME = "com.mivorio.dev241078.app226377.Radio234635.PlaylistManager";
        SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", defValue.name()));
        return status;
    }

    /**
     * The field is updated first, so a broadcast that follows carries the new value. commit writes
     * synchronously, so the stored value is in place before the next step runs.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;

        final String FILENAME = "com.mivorio.dev241078.app226377.Radio234635.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * All failures share the ERROR action, and receivers tell them apart by the STATUS extra. That
     * extra is read from the status field, so setStatus must be called before this. FILENAME and
     * PLAYLIST_ID are left out when null; for example, EXPAND errors pass a null filename.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final String bcastAction = "com.mivorio.dev241078.app226377.Radio234635.PlaylistManager.broadcast.ERROR";
        Intent intent = new Intent();
        intent.setAction(bcastAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Success ends with status SAVED and a PLAYLIST_SAVED broadcast carrying FILENAME. A null
     * playlist, a null or empty filename, or an IOException from save ends with ERROR_SAVING and
     * an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            final String bcastAction = "com.mivorio.dev241078.app226377.Radio234635.PlaylistManager.broadcast.PLAYLIST_SAVED";

            // Kept in the shared field, so a CANCEL during the save sets this loader's state,
            // while onDestroy leaves it alone as long as status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                IOException err = null;
                try
                {
                    loader.save(this, filename);
                    // Reached only when save returned without throwing; an IOException skips this
                    // success path and leaves err set for the block below.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(bcastAction);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    err = ex;
                }
                if (err != null)
                {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns null for a cancelled, failed, stale, missing or unreadable file, and the status it
     * leaves behind says which one. onHandleIntent copies that status into PLAYLIST_NOT_LOADED. A
     * maxAgeMillis of 0 or less turns off the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Read the playlist from the file, unless it is older than maxAgeMillis.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            IOException err = null;

            try
            {
                // Taken before load, so the time the read itself takes is not counted in the
                // file's age.
                final long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open returns null without changing the status; a failed one
                // returns null with ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed())
                {
                    playlist = null;
                    if (loader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    long ageMillis = nowMillis - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and ageMillis 90000000, the age is too
                    // high, so the result is STALE and null. A negative age, meaning a timestamp
                    // later than now, is treated as stale too.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null; // null means "not loaded because it's stale"
                    }
                    else
                    {
                        // FRESH is set only after createPlaylist returns. AudioService hears of
                        // the playlist before onHandleIntent broadcasts it.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // above the next one for a missing file to report NOT_FOUND instead of
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                err = ex;
            }
            if (err != null)
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Builds an explicit LOAD intent for this service with MAX_AGE_MILLISECS 0, so the file loads
     * at any age. Without that extra, onHandleIntent would apply its default of 86400000.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final String action = "com.mivorio.dev241078.app226377.Radio234635.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, context, Radio234635_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", ((long)0));

        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the queue empties or after stopSelf from a CANCEL. A pending or running load is
     * flagged as cancelled, but a save is left to finish. A pending or running expansion is always
     * cancelled.
     */
    @Override
    public void onDestroy()
    {
        // Leave the file operation running while saving.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev241078.app226377.Radio234635.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
                final long maxMillis = intent.getLongExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename fails before any file access.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist newPlaylist = loadPlaylist(filename, maxMillis);
                    // Checked after loadPlaylist returns, so a CANCEL that arrived during the read
                    // reports CANCELLED_LOADING even if a playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (newPlaylist != null)
                        {
                            if (newPlaylist != null)
                            {
                                final String bcastAction = "com.mivorio.dev241078.app226377.Radio234635.PlaylistManager.broadcast.PLAYLIST_LOADED";
                                Intent bcast = new Intent();
                                bcast.setAction(bcastAction);
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sendBroadcast, so a receiver that calls
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = newPlaylist;
                                bcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
                                bcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcaster.sendBroadcast(bcast);
                            }
                        }
                        else
                        {
                            final String bcastAction = "com.mivorio.dev241078.app226377.Radio234635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
                            Intent bcast = new Intent();
                            bcast.setAction(bcastAction);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries why nothing loaded, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            bcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS", status.name());
                            bcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(bcast);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app226377.Radio234635.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Uses the static currentPlaylist; when nothing has set it, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev241078.app226377.Radio234635.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                // Captured before the work so the error broadcasts below can still name the
                // playlist.
                final String playlistId = playlist != null ? playlist.id : null;

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // Each ID defaults to 0, which names no resource, so getStringArray below
                    // would throw Resources.NotFoundException; callers must pass all four.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
                    // The empty-string test lets a null filename through; savePlaylist then
                    // reports ERROR_SAVING for it.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before the resource work, so a CANCEL that came earlier skips the
                    // expansion entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander takes its id and name from the current playlist, and
                            // the lines below copy over the remaining metadata.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                final String[] paths = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descsResId);
                                final String[] types = resources.getStringArray(typesResId);

                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.path = playlist.path;
                                expander.link = playlist.link;

                                newPlaylist = expander.expand(paths, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A CANCEL during expand ends as CANCELLED_EXPANDING, whatever expand
                    // returned.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (newPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told before the broadcast and before any save.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null)
                            {
                                final String bcastAction = "com.mivorio.dev241078.app226377.Radio234635.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
                                Intent bcast = new Intent();
                                bcast.setAction(bcastAction);
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                bcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcaster.sendBroadcast(bcast);
                            }

                            // savePlaylist moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING, so after a save the persisted status is no longer
                            // EXPANDED.
                            if (save)
                                savePlaylist(newPlaylist, filename);
                        }
                        else
                        {
                            // Reached when getResources returned null or the built playlist was
                            // null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app226377.Radio234635.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Android calls this on the main thread for every startService, even while onHandleIntent is
     * busy, so a CANCEL takes effect in the middle of a running job. stopSelf then leads to
     * onDestroy. The CANCEL intent is still passed to super and queued, and onHandleIntent does
     * nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if ("com.mivorio.dev241078.app226377.Radio234635.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
