/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It records
 * progress as a status kept in a field and in private SharedPreferences, and it reports results as
 * local broadcasts. onHandleIntent handles LOAD, EXPAND and SAVE one at a time. CANCEL is seen
 * earlier in onStartCommand, which sets the volatile cancelled flag and stops the current loader
 * or expander. A loaded or expanded playlist becomes the static currentPlaylist, and EXPAND and
 * SAVE use it as their source, so a LOAD or setCurrentPlaylist must come before them.
 */
package com.mivorio.dev241078.app226377;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.PlaylistStatus;

public class Radio234638_PlaylistManager
		extends 
			android.app.IntentService
		{

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so any readable file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.action.LOAD", null, context, Radio234638_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	/**
	 * Reads the same preferences key that setStatus writes, so the status can be queried without
	 * binding to the service. Returns UNKNOWN when the key is absent.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) { 
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

    /**
     * These helpers use the persisted value, so they report the last status written, even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
	/**
	 * Sets the source for EXPAND and SAVE. sendLoadedBroadcast and sendExpandedBroadcast also
	 * overwrite it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	
	
	/**
	 * Both action and broadcast strings start with this prefix. Extra keys use a different prefix
	 * without Radio234638.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.";
	}

   	public Radio234638_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio234638_PlaylistManager");
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
				// The one-day default, 24*60*60*1000 = 86,400,000 ms, applies only when the extra
				// is missing.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
				
				Playlist playlist = null;				
				// A null or empty filename ends with ERROR_LOADING. When the filename is null, the
				// error broadcast carries no filename extra.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A cancel that arrives while loadPlaylist runs takes priority over its result,
				// and the status becomes CANCELLED_LOADING even if a playlist was built.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					sendLoadedBroadcast(filename, playlist);
				} else {
					sendNotLoadedBroadcast(filename);
				}
			} else if ("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					Playlist playlist = null;
					// The id is captured before expansion so that every later error broadcast can
					// name the source.
					String sourcePlaylistId = sourcePlaylist.id;
					
					// Callers must supply all four ids. 0 is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
					// Needs the flag and a filename that is not "". A null filename passes this
					// test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 

					// This first check skips building when a CANCEL came in before expansion
					// started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so that onStartCommand and onDestroy can cancel the
							// expansion while it runs.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {							
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeNames = resources.getStringArray(trackTypesResId);
								// The expanded playlist inherits the source's metadata, and only
								// the tracks come from the resource arrays.
								expander.link = sourcePlaylist.link;
								expander.path = sourcePlaylist.path;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.description = sourcePlaylist.description;
								playlist = expander.expand(files, titles, descriptions, trackTypeNames).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					} else if (playlist != null) {
						// Order: the status becomes EXPANDED, AudioService is notified, the
						// broadcast replaces currentPlaylist, and then an optional save moves the
						// status to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before the broadcast
						// replaces currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							sendExpandedBroadcast(playlist);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}
				} else {
					// Without a source playlist, the error broadcast carries neither a filename
					// nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If currentPlaylist is null or the filename is missing, savePlaylist turns this
				// SAVING into ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand, because queued intents
				// only reach this method one at a time.
			}
		}
	}


    @Override
	public void onCreate() {
		super.onCreate();

        // Every send method uses broadcastManager, so they work only once onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked cancelled, except while saving, so a
		// save in progress is left to finish. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	    super.onDestroy();
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while a LOAD or EXPAND runs on the worker. cancelled is not reset for the
			// rest of this instance's life, and stopSelf leads to onDestroy.
			if ("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();	
			}
		}
		// The CANCEL intent is still queued here and later reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the file is stale, cancelled, failed, missing or unreadable. Except for
	 * cancel, the status tells which case happened.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
        	try {
        		// The start time is taken before load, so reading time doesn't count toward the
        		// age. Example: max age 86,400,000 and a timestamp 90,000,000 ms earlier give
        		// timePassed > max, so the result is STALE.
        		final long startTimeMillisecs = System.currentTimeMillis();
        		loader.load(this, filename);
				// A cancelled load leaves the status at LOADING, and onHandleIntent then sets
				// CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
		           	final long timePassedMillisecs = startTimeMillisecs - loader.timestamp;
		           	// A positive max age rejects files that are too old or dated in the future
		           	if ((maxAgeMillisecs > 0) && (timePassedMillisecs < 0 || timePassedMillisecs > maxAgeMillisecs)) {
		           		setStatus(PlaylistStatus.STALE);
		           		playlist = null;
		           	} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(playlist);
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
	 * Success ends in SAVED plus a saved broadcast. Null or empty input, or an IOException, ends
	 * in ERROR_SAVING plus an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		boolean error = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field. Because status is SAVING, onDestroy leaves this loader
			// alone, but a CANCEL still marks it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
	        	try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
			} else {
				error = true;
			}
		} else {
			error = true;
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void sendLoadedBroadcast(String filename, final Playlist playlist) {
		if (playlist != null) {		
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);		
			// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist get
			// the new playlist.
			currentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendNotLoadedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent only after save returns without an exception and the status is SAVED.
	 */
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);		
		broadcastManager.sendBroadcast(intent);
	}

	private void sendExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {		
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);		
			// Replaces the source playlist before receivers run, just as the loaded broadcast
			// does.
			currentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastError(String filename, String sourcePlaylistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which failure or cancel happened. The filename and id extras
		// are added only when they are non-null.
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
		}
		if (sourcePlaylistId != null) {
			intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", sourcePlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Static, so it is shared by all instances and outlives each service run.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	{
		// This is only the in-memory start value, and the persisted status stays as it was until
		// the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

}
