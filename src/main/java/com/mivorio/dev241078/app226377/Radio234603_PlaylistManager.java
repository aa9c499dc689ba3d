/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the ACTION_* intents, and reports each outcome through in-process
 * LocalBroadcastManager broadcasts carrying EXTRA_* values. Every state change goes through
 * setStatus, which keeps the volatile status field and a SharedPreferences copy in step, so the
 * static readStatus and is* helpers can query progress from any component. A loaded or expanded
 * playlist is kept in the static sharedPlaylist, which later expand and save intents work on, so a
 * load (or setSharedPlaylist) must come first. Cancel intents are caught in onStartCommand on the
 * main thread, which sets flags that the worker checks after each job step.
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

public class Radio234603_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
	 * broadcastError puts this value in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Used for both loading and saving; onStartCommand and onDestroy mark it CANCELLED from the
	 * main thread while the worker may still be inside it.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set by a cancel intent and never reset in this class, so for the rest of this service
	 * instance every later load counts as cancelled and every expand stops early.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static, so the playlist outlives a single service instance and is what ACTION_EXPAND and
	 * ACTION_SAVE operate on.
	 */
	private static Playlist sharedPlaylist;
	
	private static final String PREFS_NAME = "com.mivorio.dev241078.app226377.Radio234603.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_PREFIX = "com.mivorio.dev241078.app226377.Radio234603.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Assigned in onCreate; every broadcast below goes through it, so they stay inside the app
	 * process.
	 */
	private LocalBroadcastManager manager;

	/**
	 * Returns a playlist only when the file reads without an exception, the loader is neither
	 * cancelled nor failed, and the stored timestamp is recent enough; otherwise it returns null
	 * and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge){
		Playlist result = null;

		loadTask = new Playlist.PlaylistLoader();
		if(loadTask != null){
			try{
				long loadStarted = System.currentTimeMillis();
				loadTask.load(this, filename);
				// If the loader ends cancelled without throwing, status stays LOADING and null is
				// returned; a failure without throwing sets ERROR_LOADING.
				if(!loadTask.isCancelled() && !loadTask.isFailed()){
					// A saved playlist older than maxAge (when maxAge > 0) is treated as stale.
					long age = loadStarted - loadTask.timestamp;
					// Example: loadStarted 1,000,000 and timestamp 900,000 give age 100,000, which
					// is FRESH for maxAge 86,400,000 but STALE for maxAge 50,000; a negative age
					// is STALE unless maxAge <= 0.
					if(maxAge <= 0 ||
					   (age >= 0 && age <= maxAge)){
						result = loadTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loadTask.isFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename){
		if(playlist != null &&
		   filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a loader puts the save into loadTask, which is why
			// onDestroy leaves loadTask alone while status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if(loadTask != null){
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					manager.sendBroadcast(bcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Reads the current status field, so callers must set the failure status first; null arguments
	 * are left out of the intent.
	 */
	private void broadcastError(String attemptedFilename, String attemptedPlaylistId){
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(attemptedFilename != null){
			bcastIntent.putExtra(EXTRA_FILENAME, attemptedFilename);
		}
		if(attemptedPlaylistId != null){
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, attemptedPlaylistId);
		}
		manager.sendBroadcast(bcastIntent);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;

		// Write the status to shared preferences so that other components can read it.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null){
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	static Playlist getSharedPlaylist(){
		Playlist result = sharedPlaylist;
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored; otherwise the stored enum name is
	 * turned back into a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS)){
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * These helpers test the persisted status rather than the instance field, so they work without
	 * a reference to a running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		boolean result = (status == PlaylistStatus.LOADING ||
						  status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		boolean result = (status == PlaylistStatus.SAVING ||
						  status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		boolean result = (status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Radio234603_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}
	
	/**
	 * A max age of 0 skips the staleness check in loadPlaylist, so a playlist loaded through this
	 * intent is never reported STALE.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent result = new Intent(ACTION_LOAD, null, context, Radio234603_PlaylistManager.class);
		result.putExtra(Radio234603_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Radio234603_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}

	public Radio234603_PlaylistManager(){
		super("Radio234603_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	manager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread while the worker may still be busy; a running or pending loader is
     * marked cancelled unless a save is under way, and a running or pending expander is cancelled.
     */
    @Override
    public void onDestroy() {
    	if(status != PlaylistStatus.SAVING){
    		if(loadTask != null){
    			if(loadTask.isRunning() ||
    			   loadTask.isPending()){
    				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    		}
    	}
    	
    	if(expandTask != null){
    		if(expandTask.isRunning() ||
    		   expandTask.isPending()){
    			expandTask.cancel();
    		}
    	}

    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null){
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the maximum age defaults to 86,400,000 ms, i.e. 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename != null && !"".equals(filename)){
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel request or a cancelled task yields CANCELLED_LOADING even when a
					// playlist was read.
					if(!cancelRequested &&
					   (loadTask == null || !loadTask.isCancelled()) &&
						(expandTask == null || !expandTask.isCancelled())){
						if(playlist != null){
							if(playlist != null){
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced only on a successful,
								// uncancelled load.
								sharedPlaylist = playlist;
								bcastIntent.putExtra(EXTRA_FILENAME, filename);
								bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								manager.sendBroadcast(bcastIntent);
							}
						} else {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason loadPlaylist stored, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							bcastIntent.putExtra(EXTRA_STATUS, status.name());
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							manager.sendBroadcast(bcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				// With no shared playlist the job ends as ERROR_EXPANDING, with neither filename
				// nor id in the error broadcast.
				Playlist playlist = sharedPlaylist;
				if(playlist != null){
					// Kept so the error broadcasts below report the id of the playlist that was
					// being expanded.
					String sharedId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only when the boolean extra is true and the filename is
					// not empty; a missing filename is still passed on, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;
					if(cancelRequested){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null){
						Resources resources = getResources();
						if(resources != null){
							// The new expander takes the shared playlist's id and name, copies its
							// link, path, image URL and description, then adds tracks from the
							// four string-array resources.
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expandTask != null){
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								Playlist.PlaylistExpander expander = expandTask;
								expander.link = playlist.link;
								expander.path = playlist.path;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								result = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// A cancel during expansion wins over a built result, so a cancelled expansion
					// never replaces the shared playlist.
					if((expandTask != null) &&
					   expandTask.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sharedId);
					} else if(result != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist before the static copy is replaced
						// and the EXPANDED broadcast is sent.
						AudioService.onPlaylistExpanded(result);
						if(result != null){
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = result;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							manager.sendBroadcast(bcastIntent);
						}
						
						// Runs after the EXPANDED broadcast, so listeners hear of the expansion
						// before SAVED or the save error.
						if(saveAfterExpanding){
							savePlaylist(result, filenameToSave);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sharedId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = sharedPlaylist;
				// Saves whatever playlist is shared at the moment this intent is handled.
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)){
				// Cancellation is handled in onStartCommand.
			}
		}
	}

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while an earlier job is still running on the worker; the cancel intent is still
     * handed to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null){
    		if(ACTION_CANCEL.equals(intent.getAction())){
    			cancelRequested = true;

    			if(loadTask != null){
	    			loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		}
	        	
    			if(expandTask != null){
    				expandTask.cancel();
    			}

    			// Stopping leads to onDestroy, which repeats the cancellation for any task still
    			// running or pending.
    			stopSelf();
    		}
    	}
    	
        return super.onStartCommand(intent, flags, startId);
    }
}
