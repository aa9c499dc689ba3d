/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request records its status in a volatile
 * field and in private SharedPreferences, so the static readStatus helpers can answer from any
 * component. broadcastError copies that field, so every caller sets the status before sending an
 * error. A playlist that loads or expands becomes the static currentPlaylist, which later expand
 * and save requests read. Cancel requests are caught in onStartCommand on the main thread, which
 * sets the volatile flags the worker checks after a load or expand returns.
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

public class Radio234633_PlaylistManager extends IntentService {

	private static final String ACTION_BASE = "com.mivorio.dev241078.app226377.Radio234633.PlaylistManager.";

	// actions
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
										
	// broadcasts
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_ERROR = ACTION_BASE + "broadcast.ERROR";
	
	// preferences
	public static final String PREF_NAME = "com.mivorio.dev241078.app226377.Radio234633.PlaylistManager";
	private static final String PREF_STATUS = "STATUS"; 

	// intent extras 
	public static final String EXTRA_BASE = "com.mivorio.dev241078.app226377.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	// one day
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
	
	public static String getActionPrefix() { return ACTION_BASE; }

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel request and never reset, so for the rest of this service instance every
	 * load reports CANCELLED_LOADING and every expand reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	// class members to keep references so we can cancel
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Replaced on each expand and left set afterwards, so a later load also checks whether this
	 * expander was cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// playlist managed by service
	private static Playlist currentPlaylist;
	
	/**
	 * Kept static so the playlist outlives this service instance, which stops once its queue is
	 * empty, and so other classes in the package share it.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * These helpers read the persisted status, not the field, so they work without a running
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) { 
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);		
	}

	static boolean isSavingOrExpanding(ContextWrapper context) { 
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}

	static boolean isExpanding(ContextWrapper context) { 
		return (readStatus(context) == PlaylistStatus.EXPANDING);		
	}
	
	// used to send intent to this service
	static Intent createLoadIntent(Context activityContext, String filename) {
		// A max age of 0 turns off the freshness check in loadPlaylist, so this intent accepts a
		// playlist however old its timestamp is.
		Intent intent = new Intent(ACTION_LOAD, null, activityContext, Radio234633_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
		
	}

	/**
	 * Returns UNKNOWN until setStatus has first run; the stored text is turned back into the enum
	 * by name, so it must be one of the names setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			
			if (prefs.contains(PREF_STATUS)) {
				String str = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(str);
			}
			
		}
		
		return result;
		
	}
	
	public Radio234633_PlaylistManager() {
		super("Radio234633_PlaylistManager");	
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		// Local broadcasts stay inside this app's process, so results reach only receivers
		// registered with the same LocalBroadcastManager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		
		// While status is SAVING the loader belongs to savePlaylist and is not marked cancelled;
		// in any other state a pending or running load is cancelled, and a pending or running
		// expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
		
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}

		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {					
				expander.cancel();					
			}
		}
         
		super.onDestroy();
	
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        
		if (intent == null) { return; }
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the one-day limit applies; 0 or a negative value accepts any age.
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			
			// Cancellation takes precedence over a returned playlist: a cancel request, a
			// cancelled loader, or an expander left cancelled by an earlier expand all report
			// CANCELLED_LOADING instead of publishing the playlist.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// currentPlaylist is replaced before the broadcast goes out, so receivers can
					// read the new playlist through getCurrentPlaylist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					
				}
			} else {
				// Here status holds what loadPlaylist recorded, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);	
			}
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);

			// Read into a local once, so the whole expand works on one playlist even if
			// currentPlaylist is replaced meanwhile.
			final Playlist current = currentPlaylist;

			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = current.id;
			
			// All four array ids must be supplied; a missing one reads as 0, and getStringArray
			// throws Resources.NotFoundException for an id it cannot find.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off the follow-up save; a null filename with the flag set
			// still reaches savePlaylist, which then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));		
							
			Playlist playlist = null;
						
			if (cancelled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;

			} else {
			
				Resources resources = getResources();

				if (resources != null) {

					// The new expander is stored in the field before expanding, so a cancel that
					// arrives during expand can reach it.
					expander = new Playlist.PlaylistExpander(current.id, current.name);
					
					if (expander != null) {
					
						String[] fileNames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// ensure playlist defaults match what we are expanding to
						expander.link = current.link;
						expander.path = current.path;
						expander.description = current.description;
						expander.imageUrl = current.imageUrl;
						
						playlist = expander.
							expand(fileNames, titles, descriptions, trackTypes).
							build();
						
					}
					
				}
				
			}
						
			// A cancel that reached the expander during expand takes precedence over any playlist
			// it built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);	
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first, then currentPlaylist is replaced and receivers are
				// notified, and only then does the optional save run, on the new playlist.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					
				}
				
				if (saveAfterExpanding) {
				
					// The save moves status to SAVING and then to SAVED or ERROR_SAVING, so
					// EXPANDED lasts only until this call.
					savePlaylist(playlist, filename);
				
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);	
			}
				
		} else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);			
	
			// If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			
			// do nothing

		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
	
			// Cancel is handled here on the main thread because the worker runs queued intents one
			// after another and would reach this one only after the running load or expand had
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file loads and its age is within the limit; otherwise it
	 * returns null and status gives the reason. With a limit of 86,400,000, a timestamp 2 hours
	 * old gives an age of 7,200,000 and FRESH, while one 25 hours old gives 90,000,000 and STALE.
	 * A timestamp later than now gives a negative age, which is STALE unless the limit is 0 or
	 * less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				
				// now is read before the load, so the time spent reading the file does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				// A cancelled load returns null and leaves the status at LOADING; a failed one
				// returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					
					long ageMilliseconds = (now - loader.timestamp);
					if ((maxAgeMilliseconds <= 0) || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
					
						result = loader.createPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					
					} else {
						
						setStatus(PlaylistStatus.STALE);
						
					}
				
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return result;
		
	}

	/**
	 * A null filename or playlist id leaves that extra out, so receivers must treat both as
	 * optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
		broadcastManager.sendBroadcast(broadcastIntent);	
		
	}
		
	/**
	 * commit writes synchronously, so once setStatus returns, readStatus from any component sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
				
			}
			
		}
		
	}

	/**
	 * The loader field now holds this save loader, so a cancel request marks it cancelled, but
	 * onDestroy leaves it alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
				
		// Set again here because the expand path calls savePlaylist directly, without going
		// through the save branch.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			
			loader.save(this, filename);			
			// SAVED is recorded before the broadcast, so receivers that call readStatus see it.
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
					
		} catch (IOException e) {
			
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		}
		
	}

}
