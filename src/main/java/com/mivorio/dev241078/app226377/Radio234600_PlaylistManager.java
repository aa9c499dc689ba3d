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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio234600_PlaylistManager extends IntentService {
        // Class variable that may be shared by all activities and services
        private static Playlist currentPlaylist;

        // Keep a reference to any progress sub-tasks (loads etc)
        // so they can be cancelled
        // Modifiable flag for whether currently running progress should be cancelled
        private volatile boolean cancelled;
        /**
         * These fields are volatile because onStartCommand runs on the main thread and writes
         * cancellation state while onHandleIntent reads it on the worker thread.
         */
        private volatile Playlist.PlaylistLoader loader;
        private volatile Playlist.PlaylistExpander expander;

        // Current status is stored in a shared preference
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Broadcaster object
        private LocalBroadcastManager broadcaster;

        /**
         * Creates an IntentService.  Invoked by your subclass's constructor.
         */
        public Radio234600_PlaylistManager() {
                // The name passed to super names the IntentService worker thread.
                super("Radio234600_PlaylistManager");
        }

        /**
         * Helper that constructs an intent which can be passed to {@link #startService(android.content.Intent)}
         * to perform a load as a background service.  The returned intent should be passed as a parameter
         * to startService()
         *
         * @param context The Context in which to construct the intent.
         * @param filename The filename to load.
         * @return an intent on which you can call {@link #startService(android.content.Intent)} to actually
         * perform the load in a service
         */
        static Intent newLoadIntent(Context context, String filename) {
                // Construct and return an intent
                Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.action.LOAD",
                    null, context, Radio234600_PlaylistManager.class);
                // The action string and extra keys must match those read back in onHandleIntent.
                intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
                // A max age of zero disables the age check
                intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
                // Return new Intent
                return intent;
        }

        /**
         * Helper that loads a playlist from the given filename.
         *
         * Called from onHandleIntent, so must not do anything that
         * needs to run on the UI thread.
         *
         * @param filename the name of the file to load.
         * @return the loaded playlist, or null on error
         */
        private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
                // This stays null on every failure path; callers treat null as "not loaded".
                Playlist resultPlaylist = null;

                // Get a loader and load the playlist
                loader = new Playlist.PlaylistLoader();
                if(loader != null) {
                        // FileNotFoundException is a subclass of IOException, so its catch must
                        // come first for NOT_FOUND to be reported instead of ERROR_LOADING.
                        try {
                                // The time is sampled before load() runs, so the age is measured
                                // from the start of this request.
                                long now = System.currentTimeMillis();
                                loader.load(this, filename);
                                // A cancelled or abandoned load returns null; an abandoned one
                                // sets ERROR_LOADING. onHandleIntent then decides between the
                                // cancelled path and PLAYLIST_NOT_LOADED.
                                if(loader.isCancelled() || loader.isFailed()) {
                                        // Loader was cancelled / abandoned
                                        if(loader.isFailed()) {
                                                setStatus(PlaylistStatus.ERROR_LOADING);
                                        }
                                        return resultPlaylist;
                                }
                                // Loaded playlist - check max age if specified
                                long age = now - loader.timestamp;
                                // Example: with a maximum age of 86,400,000 ms, an age of
                                // 90,000,000 ms is stale. A negative age, meaning a load time
                                // later than now, is also stale. A maximum of zero or less skips
                                // the whole test.
                                if(maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                                        // Too old - return null
                                        setStatus(PlaylistStatus.STALE);
                                        // A stale result returns null without notifying
                                        // AudioService, and no playlist is kept.
                                        return resultPlaylist;
                                }

                                // Succeeded, we can get the loaded playlist
                                resultPlaylist = loader.createPlaylist(this);
                                // Status becomes FRESH before AudioService is told, so a status
                                // query made during that callback already sees FRESH.
                                setStatus(PlaylistStatus.FRESH);
                                // Notify service playlist is ready
                                AudioService.onPlaylistLoaded(resultPlaylist);
                        } catch(FileNotFoundException noFileEx) {
                                // Couldn't find file
                                setStatus(PlaylistStatus.NOT_FOUND);
                        } catch (IOException generalIoEx) {
                                // Any other I/O problem
                                generalIoEx.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }

                // Return whatever playlist was loaded (possibly null)
                return resultPlaylist;
        }

        // Get the key prefix used by this playlist module
        public static String getKeyPrefix() { return "com.mivorio.dev241078.app226377.Radio234600.PlaylistManager."; }

        // Helper to get status from shared preferences
        static PlaylistStatus getStatus(ContextWrapper context) {
                // Start with default
                PlaylistStatus result = PlaylistStatus.UNKNOWN;

                // The file name and key must match setStatus, so a status written by the service
                // can be read from any component with a context.
                SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager", Context.MODE_PRIVATE);
                if (prefs != null && prefs.contains("STATUS")) {
                        // valueOf throws IllegalArgumentException when the stored text is not the
                        // name of a PlaylistStatus constant. Renaming a constant therefore breaks
                        // reading any status saved under its old name.
                        result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                }
                return result;
        }

        // Helper to set status in shared preferences
        private void setStatus(PlaylistStatus playlistStatus) {
                // Start with local shared variable
                status = playlistStatus;

                SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager", Context.MODE_PRIVATE);
                if(prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        if(editor != null) {
                                editor.putString("STATUS", playlistStatus.name());
                                // commit writes synchronously, so the static status getters see
                                // the new value as soon as this returns. Blocking is acceptable
                                // because this runs on the worker thread.
                                editor.commit();  // Commit immediately
                        }
                }
        }

        // Helper to set the current playlist - this static method
        // may be needed by the parent activity
        static void setCurrentPlaylist(Playlist playlist) {
                // This static field is shared by every instance and component in the process. It
                // is also written by the worker thread in onHandleIntent, with no locking.
                currentPlaylist = playlist;
        }

        // Helper to get the current playlist - this static method
        // may be needed by the parent activity
        static Playlist getCurrentPlaylist() {
                return currentPlaylist;
        }

        // Static helper to determine if a load operation is in progress - i.e.
        // LOADING or EXPANDING
        static boolean isLoading(ContextWrapper context) {
                PlaylistStatus status = getStatus(context);
                // A load counts as in progress while loading or expanding.
                return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }

        // Helper to determine if Saving in progress
        static boolean isSaving(ContextWrapper context) {
                PlaylistStatus status = getStatus(context);
                // EXPANDING counts as saving as well as loading, so during an expansion both
                // isLoading and isSaving return true.
                return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }

        // Helper to determine if Expanding in progress
        static boolean isExpanding(ContextWrapper context) {
                PlaylistStatus status = getStatus(context);
                return status == PlaylistStatus.EXPANDING;
        }

        // Helper to save the playlist
        private void savePlaylist(Playlist playlist, String filename) {
                // A null filename is still passed to broadcastError, which then omits the FILENAME
                // extra.
                if(playlist == null || filename == null || "".equals(filename)) {
                        // Can't save null playlist or no filename
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                        return;
                }

                // Save the playlist
                setStatus(PlaylistStatus.SAVING);
                // Replacing the loader field makes a CANCEL or onDestroy act on this save rather
                // than on an earlier load.
                loader = new Playlist.PlaylistLoader(playlist);
                if(loader != null) {
                        try {
                                loader.save(this, filename);
                                setStatus(PlaylistStatus.SAVED);

                                // Broadcast saved message
                                Intent messageIntent = new Intent();
                                messageIntent.setAction("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.broadcast.PLAYLIST_SAVED");
                                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                messageIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
                                broadcaster.sendBroadcast(messageIntent);


                                // Success returns here so that the ERROR_SAVING path below only
                                // runs after an exception.
                                return;
                        } catch(IOException ioEx) {
                                // Log the exception
                                ioEx.printStackTrace();
                        }
                }
                // Got an exception from playlist saving if we get here
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
        }

        // Helper to broadcast error
        private void broadcastError(String filename, String playlistId) {
                Intent messageIntent = new Intent();
                messageIntent.setAction("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.broadcast.ERROR");
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name comes from the field, so callers must call setStatus before
                // broadcastError for receivers to get the right status.
                messageIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS", status.name());
                // Optional extras are left out when null, so receivers must handle FILENAME or
                // PLAYLIST_ID being absent.
                if (filename != null) {
                        messageIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
                }
                if(playlistId != null) {
                        messageIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", playlistId);
                }
                broadcaster.sendBroadcast(messageIntent);
        }

        @Override
        public void onCreate() {
                // onCreate runs before any onHandleIntent, so broadcaster is set before any
                // request is handled.
                super.onCreate();
                // Get ptr for local broadcasts
                broadcaster = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
                // Make sure any load task in progress is abandoned
                if(status != PlaylistStatus.SAVING) {
                        // While a save is running the loader is left alone so the write is not cut
                        // short. The expander is stopped regardless of status.
                        if(loader != null) {
                                if(loader.isPending() || loader.isRunning()) {
                                        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                                }
                        }
                }
                if(expander != null) {
                        if(expander.isPending() || expander.isRunning()) {
                                expander.cancel();
                        }
                }

                super.onDestroy();
        }

        @Override
        protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, and such a request does nothing.
        if (intent != null) {
                final String action = intent.getAction();
                if ("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.action.LOAD".equals(action)) {
                        // Convenience variable
                        Playlist playlist = null;

                        // LOADING is stored before the filename is checked, so the status shows
                        // work in progress as soon as a request is handled.
                        setStatus(PlaylistStatus.LOADING);
                        String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
                        // The one-day default is 1000 * 60 * 60 * 24 = 86,400,000 ms and only
                        // applies when the extra is absent. newLoadIntent always puts 0.
                        long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                1000L * 60L * 60L * 24L);
                        if(filename == null || "".equals(filename)) {
                                setStatus(PlaylistStatus.ERROR_LOADING);
                                broadcastError(filename, null);
                                return;
                        }
                        playlist = loadPlaylist(
                            filename,
                            maxAgeMilliSecs
                        );
                        // If either task or sub-task is cancelled, return with error
                        if(cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())
                            ) {
                                // Because cancelled is never cleared here, once a CANCEL arrives
                                // every later LOAD handled by this instance ends at this point.
                                // The expander checked here may be left over from an earlier
                                // EXPAND request.
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(filename, null);
                                return;
                        }
                        // Send an acknowledgement message - may be null playlist if loading failed
                        if(playlist != null) {
                                // Broadcast a confirmation that playlist has loaded
                                if (playlist != null) {
                                        Intent messageIntent = new Intent();
                                        messageIntent.setAction("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The shared playlist is replaced only on success, and
                                        // before the broadcast, so receivers calling
                                        // getCurrentPlaylist see the new one.
                                        currentPlaylist = playlist;     // Save locally as well
                                        messageIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
                                        messageIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                        broadcaster.sendBroadcast(messageIntent);
                                }
                        } else {
                        // Send a non-confirmation message - with filename and status
                                Intent messageIntent = new Intent();
                                messageIntent.setAction("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                                // ERROR_LOADING.
                                messageIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS", status.name());
                                messageIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
                                broadcaster.sendBroadcast(messageIntent);
                        }
                } else if ("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.action.EXPAND".equals(action)) {
                        // Expand the current playlist
                        setStatus(PlaylistStatus.EXPANDING);
                        // Work on a snapshot of the shared playlist
                        Playlist original = currentPlaylist;
                        // Make sure there is a playlist to operate on (may be null if caller didn't
                        // already call setCurrentPlaylist())
                        if(original == null) {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, null);
                                return;
                        }

                        // The id is kept so that error broadcasts sent after expansion can still
                        // name the source playlist.
                        String oldId = original.id;

                        Playlist expanded = null;
                        // All four resource ids are expected. A missing extra leaves 0, which
                        // getStringArray rejects with Resources.NotFoundException.
                        int filesResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descsResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int typesResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String saveFilename = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
                        // Only an empty filename turns saving off here. A null filename with the
                        // flag set reaches savePlaylist, which reports ERROR_SAVING.
                        boolean saveFlag = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                        if(cancelled) {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, original.id);
                        } else if(original != null) {
                                // Check we really have the resources
                                Resources resources = getResources();
                                if (resources != null) {
                                        // Set up an expander for the current playlist
                                        expander = new Playlist.PlaylistExpander(original.id, original.name);
                                        if (expander != null) {
                                                // convert resources to strings
                                                String[] files = resources.getStringArray(filesResId);
                                                String[] titles = resources.getStringArray(titlesResId);
                                                String[] descs = resources.getStringArray(descsResId);
                                                String[] types = resources.getStringArray(typesResId);
                                                // Expand into destination playlist, carrying over the old settings
                                                expander.link = original.link;
                                                expander.path = original.path;
                                                expander.imageUrl = original.imageUrl;
                                                expander.description = original.description;
                                                // Call expand
                                                expanded = expander.expand(files, titles, descs, types).build();
                                        }
                                }
                        }
                        // Cancellation is checked before the result, so a cancel wins even if
                        // expand returned a playlist.
                        if(expander != null && expander.isCancelled()) {
                                // Was cancelled
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, oldId);
                                return;
                        }

                        if(expanded != null) {
                                // We have an expanded playlist OK so now load into service
                                setStatus(PlaylistStatus.EXPANDED);
                                AudioService.onPlaylistExpanded(expanded);

                                // Notify activities that playlist has expanded
                                if (expanded != null) {
                                        Intent messageIntent = new Intent();
                                        messageIntent.setAction("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The shared playlist is set before the broadcast and
                                        // before any save, so receivers and savePlaylist both see
                                        // the expanded one.
                                        currentPlaylist = expanded;     // Also set in service in this thread as it's shared memory
                                        messageIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                        broadcaster.sendBroadcast(messageIntent);
                                }
                                // Saving overwrites the EXPANDED status with SAVING and then SAVED
                                // or ERROR_SAVING, so after expand-and-save the stored status
                                // reflects the save.
                                if(saveFlag) {
                                        // Save the expanded playlist
                                        savePlaylist(expanded, saveFilename);
                                }
                        }
                        else {
                                // Didn't expand OK
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, oldId);
                                return;
                        }
                } else if ("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.action.SAVE".equals(action)) {
                        // Save the current playlist
                        setStatus(PlaylistStatus.SAVING);
                        String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
                        // This saves whatever the shared playlist holds; when it is null,
                        // savePlaylist reports ERROR_SAVING.
                        savePlaylist(currentPlaylist, filename);
                } else {
                        if ("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.action.CANCEL".equals(action)) {
                                // Service cancel happens via onStartCommand(), not here
                                // This code here is in case someone sends a Cancel Intent
                        }
                }
        }
        }
        // Override onStartCommand() to get cancel signal
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                // onStartCommand runs on the main thread for each start, before the intent is
                // queued. A CANCEL can therefore reach the loader or expander while an earlier
                // request is still running in onHandleIntent.
                if (intent != null) {
                        final String action = intent.getAction();
                        if ("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.action.CANCEL".equals(action)) {
                                // We need to cancel all sub-tasks which could be either
                                // the loader or the expander objects
                                cancelled = true;
                                // The flag is set before the sub-tasks are stopped, so that
                                // onHandleIntent's checks after load or expand report a cancelled
                                // status. Nothing in this class resets it, so later requests to
                                // this same instance also see it.
                                if(loader != null) {
                                        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                                }
                                if(expander != null) {
                                        expander.cancel();
                                }

                                // Stop the task
                                stopSelf();
                        }
                }
                // Call the super class to deal with any other processing
                return super.onStartCommand(intent, flags, startId);
        }
}
