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
 * Service that loads, expands and saves playlists. Uses an
 * {@link IntentService}.
 */
public class Radio234606_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts use this prefix, but extras use EXTRA_PREFIX, which lacks the
	 * "Radio234606." part. Senders and receivers must build names from these constants, not from
	 * literal strings.
	 */
	static private final String ACTION_PREFIX = "com.mivorio.dev241078.app226377.Radio234606.PlaylistManager.";
	static public final String EXTRA_PREFIX = "com.mivorio.dev241078.app226377.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static public final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static public final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static public final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static public final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static public final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static public final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	static public final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	static public final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static public final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	static public final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/** The currently loaded playlist. */
	private static Playlist currentPlaylist;
	
	/** Manager that can send local broadcasts. */
	private LocalBroadcastManager broadcastManager;

	/** If a loading playlist is cancelled part way through. */
	private volatile boolean cancelled;

	/** The task responsible for loading the current playlist. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** The task responsible for expanding the current playlist. */
	private volatile Playlist.PlaylistExpander expander;

	/** The current status of the service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService uses this name for its single worker thread, so intents are handled one at a
	 * time in arrival order.
	 */
	public Radio234606_PlaylistManager() {
		super("Radio234606_PlaylistManager");
	}
	
	/**
	 * Creates an intent for loading a playlist.
	 * 
	 * @param context The {@link Context} making the call.
	 * @param fileName The full path of the playlist to load.
	 * 
	 * @return An {@link Intent} which can be passed to 
	 * {@link Context#startService(Intent)}.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// The intent names this class explicitly, so only this service receives the load request.
		Intent loadIntent = new Intent(Radio234606_PlaylistManager.ACTION_LOAD, null,
				context, Radio234606_PlaylistManager.class);
		loadIntent.putExtra(Radio234606_PlaylistManager.EXTRA_FILENAME, fileName);

		// Zero disables the age check
		long playlistExpiry = 0;
		loadIntent.putExtra(Radio234606_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				playlistExpiry);
		
		return loadIntent;
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * @param fileName
	 *            The fully qualified filename of the playlist.
	 * @param maxAgeMillisecs
	 *            A {@code long} indicating the maximum age in milliseconds of
	 *            the playlist file.
	 * @return The loaded {@link Playlist}, or null if it could not be loaded
	 *         or has expired.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// The loader is kept in a field so that onStartCommand and onDestroy can cancel it from
		// the main thread while the load runs here.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Current time, for the age check
				long now = System.currentTimeMillis();
				// The time was read before loading, so a slow load does not count toward the
				// file's age.
				loader.load(this, fileName);
				// A cancelled load returns without changing the status, which is still LOADING;
				// onHandleIntent decides what to broadcast. A failed one sets ERROR_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// Cancelled or error loading so return null
					return null;
				}
				long ageMillisecs = now - loader.timestamp;
				// A negative age means lastModified is in the future, and that also counts as
				// expired. Example: with maxAge 86400000 and a file modified 90000000 ms ago, the
				// playlist is STALE. When maxAge is 0 or less, the check is skipped.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
					// Playlist has expired
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// AudioService is notified here, before onHandleIntent updates currentPlaylist.
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Now tell main service
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				// Returns null, and the caller broadcasts PLAYLIST_NOT_LOADED carrying this
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Gets the prefix string that should be applied to any action strings.
	 * 
	 * @return A {@link String} containing the action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns the status of the service stored in the shared preferences.
	 * 
	 * @param context The {@link ContextWrapper} used to read the preferences.
	 * 
	 * @return The {@link PlaylistStatus} for the current state of the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// The status is read from the preferences, not from the field, so static callers can query
		// it without a service instance. The file name and key must match setStatus. valueOf
		// throws if the stored text is not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences shared = context.getSharedPreferences(
				"com.mivorio.dev241078.app226377.Radio234606.PlaylistManager",
				Context.MODE_PRIVATE);
		if (shared != null && shared.contains("STATUS")) {
			status = PlaylistStatus.valueOf(shared.getString(
				"STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to the fully qualified file name provided.
	 * 
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, a null file name or an empty file name all end as ERROR_SAVING with an
		// error broadcast. A null file name is left out of the broadcast.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(fileName, null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves the loader running, because the same field
		// now holds the save task.
		setStatus(PlaylistStatus.SAVING);

		// Now save as fully qualified filename
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent bcastIntent = new Intent();
			bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(bcastIntent);
			// Returning here skips the error broadcast below, which is reached only after an
			// IOException.
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
		
		sendError(fileName, null);
	}	
	
	/**
	 * Sends an error broadcast with the relevant details.
	 * 
	 * @param fileName
	 * @param id
	 */
	private void sendError(String fileName, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so callers must call setStatus before
		// sendError.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (id != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Sets the status of the service and stores it in the shared preferences.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences shared = getSharedPreferences(
				"com.mivorio.dev241078.app226377.Radio234606.PlaylistManager",
				Context.MODE_PRIVATE);
		if (shared != null) {
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made right after this sees the
				// new value.
				editor.commit();
			}
		}
	}
		
	/**
	 * Returns the current loaded playlist.
	 * 
	 * @return The current {@link Playlist} or null if not loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reports if the playlist manager is expanding.
	 * 
	 * @param context The {@link ContextWrapper} used to read the stored status.
	 * 
	 * @return true if the playlist manager is expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reports if the playlist manager is expanding or loading.
	 * 
	 * @param context The {@link ContextWrapper} used to read the stored status.
	 * 
	 * @return true if the playlist manager is expanding or loading, false
	 *         otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reports if a playlist is saving or expanding.
	 * 
	 * @param context The {@link ContextWrapper} used to read the stored status.
	 * 
	 * @return true if the playlist manager is saving or expanding, false
	 *         otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Called when the service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Loads are cancelled on destroy, but saves are not, since both use the loader field.
		if (status != PlaylistStatus.SAVING 
				&& loader != null && (loader.isRunning() || loader.isPending())) {
			// Still loading when destroyed so cancel
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// Still expanding when destroyed so cancel
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles intents start with this service. See {@link IntentService} for
	 * more details on this method, which is run on a worker thread and executed
	 * within the scope of the service. This service handles ACTION_LOAD,
	 * ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL.
	 * 
	 * @param intent
	 *            The {@link Intent} calling the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action and is ignored.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Setting LOADING first makes isLoadingOrExpanding true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// One day by default
			long maxAge = intent.getLongExtra(Radio234606_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			// createLoadIntent always supplies 0, so the one-day default applies only to intents
			// built without that extra.
			if (fileName == null || "".equals(fileName)) {
				// Error if no filename provided
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(fileName, null);
			} else {
				// Load full playlist
				Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
				
				// Cancellation is checked after loading and wins even when a playlist was loaded.
				// The result is then discarded and not published.
				if (cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					// Throw away works if cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(fileName, null);
					return;
				}
				
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						// currentPlaylist is updated before the broadcast is sent, so receivers
						// calling getCurrentPlaylist see the new playlist.
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Update shared pointer
						currentPlaylist = loadedPlaylist;

						// Broadcast the file and id
						bcastIntent.putExtra(EXTRA_FILENAME, fileName);
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						
						broadcastManager.sendBroadcast(bcastIntent);
					}
				} else {
					// Playlist not found or expired
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is NOT_FOUND, STALE or ERROR_LOADING, as set by
					// loadPlaylist.
					bcastIntent.putExtra(EXTRA_STATUS, status.name());
					bcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(bcastIntent);
				}
			}				
		} else if (ACTION_EXPAND.equals(action)) {
			// Override status
			setStatus(PlaylistStatus.EXPANDING);
			// Expand the current playlist with entries from resources
			Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;
			if (playlist != null) {
				String idPid = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this check. savePlaylist then reports it as
				// ERROR_SAVING.
				boolean save = (!"".equals(fileName) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					// Throw away work if cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander is kept in a field so that a cancel request can reach it
						// during the build.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							// Load entries from the resource arrays and append
							String[] inFileNames = res.getStringArray(filesResId);
							String[] inTitles = res.getStringArray(titlesResId);
							String[] inDescriptions = res.getStringArray(descriptionsResId);
							String[] inTrackTypes = res.getStringArray(trackTypesResId);
							// Metadata is copied from the source playlist; only the entries come
							// from the resource arrays.
							expander.link = playlist.link;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.path = playlist.path;
							expandedPlaylist = expander.expand(inFileNames, inTitles, inDescriptions, inTrackTypes).build();
						}
					}
				}
				// Cancellation is checked after the build, and any expanded result is discarded.
				if (expander != null && expander.isCancelled()) {
					// Cancelled work so dump work and exit
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, idPid);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Tell main service to update on expansion
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Update shared pointer
						currentPlaylist = expandedPlaylist;
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(bcastIntent);
					}
					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (save) {
						// Save the playlist as requested
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					// Throw away works if null is returned (error)
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, idPid);
				}
			} else {
				// Throw away works if no current playist
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current. If none is loaded, the result is ERROR_SAVING.
			savePlaylist(currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here, cancelling is handled in onStartCommand
		}
	}

	/**
	 * Receives the commands to start from the service queue.
	 * 
	 * @param intent The {@link Intent} making the request.
	 * @param flags  An {@code int} giving any information about the request.
	 * @param startId An {@code int} giving a unique identifier for this specific 
	 * request.
	 * 
	 * @return The result of the call to {@link IntentService#onStartCommand(Intent, int, int)}.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, so a cancel takes effect
			// while the worker is still busy with an earlier intent.
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;
				if (loader != null) {
					// Marks the loader as cancelled
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
