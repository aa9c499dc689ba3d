/*
 * Runs playlist load, expand and save jobs as an IntentService, so queued intents run one at a
 * time on its worker thread, and reports each outcome through local broadcasts. Each job records
 * its progress with setStatus, which persists it in SharedPreferences, so the static readStatus
 * and is… helpers can query it from any Context without holding the service. A successfully loaded
 * or expanded playlist becomes the static currentPlaylist, which EXPAND and SAVE then work on, so
 * one of those or setCurrentPlaylist must come first. CANCEL is caught in onStartCommand on the
 * main thread, where it flags the volatile fields that the worker checks after a load or expand
 * returns.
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

public class Radio234604_PlaylistManager extends IntentService
{
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate; every result broadcast is app-local through it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives a single service instance and EXPAND and SAVE can reach
     * what an earlier LOAD stored.
     */
    private static Playlist currentPlaylist;

    /**
     * Kept in a field only so onStartCommand and onDestroy can cancel an expansion from another
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The in-memory copy that broadcastError reads; the persisted copy lives in SharedPreferences
     * under "STATUS".
     */
    private volatile PlaylistStatus status;

    /**
     * Holds either the current load loader or the current save loader, whichever job ran last.
     */
    private volatile Playlist.PlaylistLoader loader;

    public Radio234604_PlaylistManager()
    {
        // The string names the IntentService worker thread; the in-memory status starts at UNKNOWN
        // without touching the stored value.
        super("Radio234604_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename)
    {

        Intent intent =
                new Intent("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.action.LOAD", null, context,
                        Radio234604_PlaylistManager.class);
        intent
                .putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist skip the age check, so intents built here accept a
        // playlist of any age.
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
     * A cancelled load sets no status here, so the caller's LOADING stays in place; a failed one
     * sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long ageMillis)
    {
        Playlist playlist = null;
        // Stored in the field before load starts so a CANCEL arriving mid-load can mark this
        // loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            PlaylistStatus newStatus;
            try
            {
                // The time is read before the load, so load time does not count toward the age.
                // With ageMillis 60000 and a timestamp 100000 ms before this read, age is 100000
                // and the result is STALE.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    long age = currentTimeMillis - loader.timestamp;
                    // A positive max age rejects playlists that are older than it or dated in the future.
                    if (ageMillis > 0L) {
                        if ((age < 0L) || (age > ageMillis)) {
                            newStatus = PlaylistStatus.STALE;
                            setStatus(newStatus);
                        } else {
                            // AudioService is told about the playlist here, before onHandleIntent
                            // sets it as current and broadcasts PLAYLIST_LOADED.
                            playlist = loader.createPlaylist(this);
                            newStatus = PlaylistStatus.FRESH;
                            setStatus(newStatus);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        // Example: createLoadIntent passes 0, so the playlist is accepted whatever
                        // its timestamp.
                        playlist = loader.createPlaylist(this);
                        newStatus = PlaylistStatus.FRESH;
                        setStatus(newStatus);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if(loader.isFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(newStatus);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    public static String getActionPrefix()
    {
        // The LOAD, EXPAND, SAVE and CANCEL actions and the broadcast actions all start with this
        // prefix, followed by "action." or "broadcast.".
        return "com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.";
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences !=null && sharedPreferences.contains("STATUS"))
        {
            String str = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws unless the stored string is an exact constant name; setStatus stores
            // only name() values.
            playlistStatus = PlaylistStatus.valueOf(str);
        }
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while status is SAVING keeps onDestroy from cancelling this
            // save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcast);
                // Returning here means the ERROR_SAVING tail runs only after a rejected argument
                // or an IOException.
                return;
            }
            catch(IOException ioException)
            {
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Reads the status field, so callers must call setStatus before this to report the right
        // failure.
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playlistStatus.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status, so it works from any Context, including when the service is
        // not running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || PlaylistStatus.EXPANDING == playlistStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || PlaylistStatus.EXPANDING == playlistStatus;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is spared while status is SAVING, so destroying the service does not cancel a
        // save in progress.
        if(status != PlaylistStatus.SAVING && loader != null)
            if(loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(expander != null)
            if(expander.isPending() || expander.isRunning())
                expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.action.LOAD".equals(action))
            {
                PlaylistStatus newStatus = PlaylistStatus.LOADING;
                // Set before the load starts, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(newStatus);
                String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
                // The fallback applies only when the intent lacks the extra; createLoadIntent
                // always supplies 0.
                long filetime = intent.getLongExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, filetime);
                    // Cancellation is checked before the result, so a cancel during the load
                    // reports CANCELLED_LOADING instead of PLAYLIST_LOADED.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        status = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(status);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");

                            // Set before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            setCurrentPlaylist(playlist);

                            broadcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The status here can be NOT_FOUND, STALE or ERROR_LOADING.
                        broadcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist; broadcastError leaves
                    // out a null filename.
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                }
            }
            else if("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.action.EXPAND".equals(action))
            {
                PlaylistStatus newStatus = PlaylistStatus.EXPANDING;
                setStatus(newStatus);
                // A local copy keeps the id and fields used below consistent even if the static
                // field changes meanwhile.
                Playlist currentPlaylist = Radio234604_PlaylistManager.currentPlaylist;
                if(currentPlaylist != null) {

                    String load_playlist_id = currentPlaylist.id;
                    Playlist expandedPlaylist = null;
                    android.content.res.Resources resources = null;
                    boolean save = false;

                    // Each resource id defaults to 0 when its extra is absent.
                    int files_res_id = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_res_id = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_res_id = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it and sets ERROR_SAVING.
                    if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                        save = true;

                    if (cancelled) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if ((currentPlaylist != null) && ((resources = getResources()) != null) && ((expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name)) != null)) {
                        String[] files = resources.getStringArray(files_res_id);
                        String[] titles = resources.getStringArray(titles_res_id);
                        String[] descriptions = resources.getStringArray(descriptions_res_id);
                        String[] track_types = resources.getStringArray(track_types_res_id);

                        // The expanded playlist keeps the description, link, path and image URL of
                        // the playlist it extends.
                        expander.description = currentPlaylist.description;
                        expander.link = currentPlaylist.link;
                        expander.path = currentPlaylist.path;
                        expander.imageUrl = currentPlaylist.imageUrl;

                        // The four arrays come from resources, and build turns the expander's
                        // result into the new playlist.
                        expandedPlaylist = expander.expand(files, titles, descriptions, track_types).build();
                    }

                    // As with loading, cancellation is checked before success, so a cancelled
                    // expansion never broadcasts PLAYLIST_EXPANDED.
                    if ((expander != null) && (expander.isCancelled())) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, load_playlist_id);
                    } else if (expandedPlaylist != null) {
                        status = PlaylistStatus.EXPANDED;
                        setStatus(status);

                        // This receives the expanded playlist. currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");

                            // Replaced before the broadcast, so receivers see the expanded
                            // playlist as current.
                            setCurrentPlaylist(expandedPlaylist);

                            broadcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        status = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(status);
                        broadcastError(null, load_playlist_id);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither extra.
                    status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);

                }
            }
            else if("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.action.SAVE".equals(action))
            {
                status = PlaylistStatus.SAVING;
                setStatus(status);
                // Saves the static current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME"));
            }
            else if("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent runs queued intents one by
            // one, so a CANCEL there would wait behind the job it should stop.
            if ("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }
        // The super call still queues this intent for onHandleIntent, whose CANCEL branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
