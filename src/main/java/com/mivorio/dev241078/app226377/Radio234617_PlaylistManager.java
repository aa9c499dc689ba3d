/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, with each request chosen by the intent's action. Each step records its progress through
 * setStatus, which updates the volatile field and also stores the name in private
 * SharedPreferences, so the static is* queries can read it from any context. Results go out as
 * local broadcasts carrying the status, the filename or the playlist id. A cancel intent is acted
 * on in onStartCommand, which flags the running loader or expander. The static currentPlaylist
 * carries a loaded playlist into later expand and save requests.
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

/**
 * Used for executing playlist-related functions in the background.
 * Consists of a single worker thread which handles the loading and 
 * expanding of playlists, as well as their storage ("saving"). 
 */
public class Radio234617_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander in use are volatile so that onStartCommand and onDestroy, on the
	 * main thread, can mark them cancelled while the worker is inside load or expand.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist outlives a single intent and service instance; it is written after a
	 * successful load or expand and read by save and expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Used both as the root of the action names and as the SharedPreferences file name for the
	 * stored status.
	 */
	private final static String PL_MGR = 
			"com.mivorio.dev241078.app226377.Radio234617.PlaylistManager";
	private final static String ACT_PREFIX = PL_MGR + ".";
	private final static String ACT_LOAD = ACT_PREFIX + "action.LOAD";
	private final static String ACT_CANCEL = ACT_PREFIX + "action.CANCEL";
	private final static String ACT_SAVE = ACT_PREFIX + "action.SAVE";
	private final static String ACT_EXPAND = ACT_PREFIX + "action.EXPAND";
	/**
	 * Every broadcast below is sent through the local broadcaster with CATEGORY_DEFAULT, so
	 * receivers match on these action names.
	 */
	public final static String BROADCAST_PREFIX = ACT_PREFIX + "broadcast.";
	public final static String BR_ERROR = BROADCAST_PREFIX + "ERROR";
	public final static String BR_PL_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BR_PL_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BR_PL_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BR_PL_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String EXTRA_PREFIX = "com.mivorio.dev241078.app226377.PlaylistManager.extra.";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Key under which setStatus stores the enum name and loadStatus reads it back.
	 */
	private final static String sharedPrefs_status = "STATUS";

	
	public Radio234617_PlaylistManager() {
		super("Radio234617_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result path in onHandleIntent sends through this broadcaster, so it must exist
		// before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding that might be busy.
		// But let any saving complete.
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null && 
			(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// The expander is cancelled whatever the status, unlike the loader above.
		if (playlistExpander != null && 
			(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, and reports each outcome as a status
	 * followed by a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACT_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the limit is 86,400,000 ms (24 × 3600 × 1000);
				// createLoadIntent always passes 0, which turns the age check in loadPlaylist off.
				long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000); // 24 hours default
				
				// A null or empty name fails before any loader is created; for a null name the
				// error broadcast carries no filename extra, because broadcastError skips nulls.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading so that a cancel arriving mid-load overrides whatever
				// status loadPlaylist set; a still-cancelled expander left from an earlier expand
				// also leads here.
				if (cancelled || 
					playlistLoader != null && playlistLoader.isCancelled() ||
					playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status sent here is whatever loadPlaylist left: NOT_FOUND, STALE or
				// ERROR_LOADING.
				if (playlist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BR_PL_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
					return;
				}
				
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BR_PL_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Only a successful load replaces the shared playlist; the broadcast carries
					// the filename and id, and the playlist itself is reachable through
					// getCurrentPlaylist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}
			}
			else if (ACT_SAVE.equals(action)) {
				// If no playlist has been loaded yet, savePlaylist gets null and reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Use the current playlist - should already be loaded!
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACT_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// We can cancel in mid-process, using our global variables.
				
				Playlist newPlaylist = null;
				String playlistId = null;
				// Expansion works from the playlist left by the last successful load or expand;
				// with none, the request ends in ERROR_EXPANDING and an error broadcast with no
				// extras.
				Playlist playlist = currentPlaylist;
				boolean save = false;
				String filename = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// The four ids name string-array resources that supply the files, titles,
					// descriptions and track types handed to expand.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// Save after expanding only if requested and the filename isn't empty
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so save can still be true; savePlaylist
					// then rejects the null and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						Resources res = null;
						if (playlist != null) {
							res = getResources();
							if (res != null) {
								// A new expander is made for each request and stored in the
								// volatile field, so a cancel can reach it while expand runs.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, 
									playlist.name);
							
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descs = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
								
									// Metadata that does not come from the resource arrays is
									// copied from the loaded playlist before build.
									playlistExpander.description = playlist.description;
									playlistExpander.path = playlist.path;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.link = playlist.link;
								
									newPlaylist = playlistExpander.expand(files, 
										titles, descs, trackTypes).build();
								}
							}
						}
					}
					
					// Tested before the null check so that a cancelled expand reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null) {
						// AudioService learns of the new playlist before the broadcast, and
						// currentPlaylist is replaced, so later saves and expands use the expanded
						// version.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						Intent expandedIntent = new Intent();
						if (newPlaylist != null) {
							expandedIntent.setAction(BR_PL_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// Saving comes after the EXPANDED broadcast, so receivers get that first
						// and then PLAYLIST_SAVED or an error.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else if (ACT_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}

		}

	}

	/**
	 * Writes the playlist through a loader wrapped around it. Success sets SAVED and broadcasts
	 * the filename; a null playlist, a null or empty filename, or an IOException all fall through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field makes this saving loader the one a cancel would touch;
			// onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BR_PL_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Each error broadcast carries the current status name, so callers set the status first; the
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BR_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns null when cancelled, failed, stale, not found or on an IOException. All but a
	 * cancel change the status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the field before load starts so onStartCommand can cancel it while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// The time is read before loading, so the age is measured from when the request began.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled load returns null and leaves the status at LOADING, for the caller's
			// cancel check to replace.
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: with the 86,400,000 ms default, a playlist stamped 90,000,000 ms ago is
			// STALE; a timestamp in the future gives a negative age and is STALE too. A limit of 0
			// or less skips this test.
			long age = now - playlistLoader.timestamp;
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = playlistLoader.createPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);

			// AudioService is told on the worker thread, before onHandleIntent broadcasts the
			// load.
			AudioService.onPlaylistLoaded(playlist);
			
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * These read the stored status rather than the field, so they need no live service; isSaving
	 * and isLoading both count EXPANDING as true.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PL_MGR, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(sharedPrefs_status)) {
				return PlaylistStatus.valueOf(sp.getString(
					sharedPrefs_status, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * commit writes synchronously on the calling thread, so the new status is stored before any
	 * broadcast that follows it.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		SharedPreferences sp = getSharedPreferences(PL_MGR, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(sharedPrefs_status, theStatus.name());
				editor.commit();
			}
		}
	}
	
	public static String getActionPrefix() {
		return ACT_PREFIX;
	}

	/**
	 * Builds an explicit ACT_LOAD intent addressed to this service class.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACT_LOAD, null, context, 
			Radio234617_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// specify maximum age any older playlist is rejected, in milliseconds.
		// 0 indicates age is NOT checked!
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // 0 to disable check
		return intent;
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
	 * waiting behind the request it targets; the cancel intent is still queued, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACT_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which repeats the cancellation except for a loader
				// that is saving.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
