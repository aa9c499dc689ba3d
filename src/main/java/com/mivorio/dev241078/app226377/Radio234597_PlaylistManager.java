/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and records each step's
 * PlaylistStatus in a field and in private SharedPreferences so other components can poll it
 * through getStatus and the is* helpers. onHandleIntent dispatches on the LOAD, EXPAND or SAVE
 * action suffix and reports results through local broadcasts and the static currentPlaylist. A
 * CANCEL intent is caught in onStartCommand and flags the running loader or expander, so the
 * worker path can report a cancelled status. EXPAND and SAVE read currentPlaylist, so a playlist
 * must be loaded or set first.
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

public class Radio234597_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
	 * "broadcast.ERROR", and receivers must match the whole joined string.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app226377.Radio234597.PlaylistManager.";
	}
	
    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp, unlike
     * the 24-hour default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio234597_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

	/**
	 * Reads what setStatus last committed, so it reflects the latest step across service instances
	 * and returns UNKNOWN if nothing was stored; valueOf throws if the stored text is not a
	 * PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev241078.app226377.Radio234597.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static, so it outlives each service instance; it is written by setCurrentPlaylist and by the
	 * loaded and expanded broadcasts, and it is read as the source for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or write them on the main thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
    public Radio234597_PlaylistManager() {
        super("Radio234597_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save reuses the loader field, so during a save the loader is left alone; otherwise a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null && (loader.isPending() || loader.isRunning())) {
        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        }
    	if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        String action = intent.getAction();
	    	// IntentService runs queued intents one at a time, so a CANCEL handled in
	    	// onHandleIntent would wait behind the running job; checking it here acts at once.
	    	if ((getActionPrefix() + "action.CANCEL").equals(action)) {
	    		cancelled = true;
	        	if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            if (expander != null) expander.cancel();
	    		stopSelf();
	    	}
        }
        // The CANCEL intent is still queued, but onHandleIntent matches none of its branches, so
        // it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) return;
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
        	// LOADING is stored before the file is read so that pollers see it for the whole read.
        	setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
        	// Without the extra the default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
        	long maxAgeMillis = intent.getLongExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
        	if (filename != null && !("".equals(filename))) {
        		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        		// Any of the three cancel signals overrides the result; if the cancel came after a
        		// fresh load, AudioService has already been given the playlist, but no loaded
        		// broadcast is sent.
        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        		} else if (playlist == null) {
        			// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        			broadcastNotLoaded(filename);
        		} else {
        			broadcastPlaylistLoaded(filename, playlist);
        		}
        	} else {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        	}
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist playlist = null;
        	// The static field is copied into a local so that a concurrent setCurrentPlaylist
        	// cannot swap the source during expansion.
        	Playlist sourcePlaylist = currentPlaylist;
        	if (sourcePlaylist != null) {
	            // All four array resource ids must be supplied; each defaults to 0 when its extra
	            // is missing.
	            int filesResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", 0);
	            int titlesResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", 0);
	            int descriptionsResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            int trackTypesResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
	            // A null filename passes this check, since "".equals(null) is false, and
	            // savePlaylist then reports ERROR_SAVING.
	            boolean save = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        	// A cancel flagged before any work starts ends the job here with
	        	// CANCELLED_EXPANDING.
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, sourcePlaylist.id);
	        		return;
	        	} else {
	        		if (sourcePlaylist != null) {
	        			Resources resources = getResources();
	        			if (resources != null) {
	        				expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
	        				if (expander != null) {
	        					String[] files = resources.getStringArray(filesResId);
	        					String[] titles = resources.getStringArray(titlesResId);
	        					String[] descriptions = resources.getStringArray(descriptionsResId);
	        					String[] trackTypes = resources.getStringArray(trackTypesResId);
	        					// The source metadata is copied onto the expander before expand,
	        					// so the built playlist carries it.
	        					expander.link = sourcePlaylist.link;
	        					expander.path = sourcePlaylist.path;
	        					expander.description = sourcePlaylist.description;
	        					expander.imageUrl = sourcePlaylist.imageUrl;
	        					playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	        				}
	        			}
	        		}
	        	}
	        	if (expander != null && expander.isCancelled()) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				} else if (playlist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
	        	} else {
            		setStatus(PlaylistStatus.EXPANDED);
	        		// The expanded playlist is registered here, not the source one.
	        		AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					if (save) savePlaylist(playlist, filename);
	        	}
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
        	}
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
        	Playlist playlist = currentPlaylist;
        	String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
        	savePlaylist(playlist, filename);
        }
    }

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		// The time is taken before the load, so the age is measured from the start of the
	    		// request.
	    		long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed read sets ERROR_LOADING and a cancelled one leaves the status at LOADING;
				// both return null.
				if (!(loader.isCancelled() || loader.isFailed())) {
					// If the playlist was stamped 30 minutes before now, the age is 1,800,000 ms,
					// which is within the 86,400,000 default, so the status is FRESH. A future
					// timestamp gives a negative age and STALE, unless maxAgeMillis <= 0.
					long age = now - loader.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    	    		AudioService.onPlaylistLoaded(playlist);
					} else {
	    				setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	private void broadcastNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS", status.name());
		broadcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Load and save errors pass a filename and expand errors pass a playlist id; null values are
	 * left out of the broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is updated before sending, so receivers that call getCurrentPlaylist
			// get the new playlist.
			currentPlaylist = playlist;
			broadcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
			broadcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds a loader that wraps this playlist, which is why onDestroy
			// leaves the loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
		    	try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
		}
		// Reached by a null playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app226377.Radio234597.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so a getStatus call that
				// follows sees the new value.
				editor.commit();
			}
		}
	}
}
