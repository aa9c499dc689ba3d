/*
 * Runs playlist work on the IntentService's single worker thread: loading a playlist from file,
 * expanding the current playlist from string-array resources, and saving it back to file. Each
 * step persists a PlaylistStatus to SharedPreferences through setStatus, so other components can
 * poll it with readStatus and the is... helpers. Results go out as local broadcasts. A loaded or
 * expanded playlist is also kept in the static currentPlaylist, which later expand and save
 * intents read. A cancel intent is handled in onStartCommand on the main thread, so it can
 * interrupt the loader or expander while the worker thread is still busy with an earlier intent.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists on
 * a separate handler thread and reports the results by local broadcast.
 */
public class Radio234629_PlaylistManager extends IntentService {
	/**
	 * Request actions are private, so callers get them through builders such as buildLoadIntent
	 * rather than composing them.
	 */
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix()
			+ "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix()
			+ "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix()
			+ "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Broadcast actions that receivers registered with LocalBroadcastManager filter on; each
	 * carries extras from the EXTRA_ keys below.
	 */
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	public static final String EXTRA_FILENAME =
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS";
	
	/**
	 * The action prefix with its trailing dot removed serves as the preferences file name, so
	 * readStatus and setStatus always use the same file.
	 */
	private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; this is used only when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

	/**
	 * Kept in step with the persisted value by setStatus; broadcastError sends this field, and
	 * onDestroy reads it on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader, the expander and the cancel flag are written by onStartCommand on the main
	 * thread and read on the worker thread, so they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastHelper;
	/**
	 * Static, so it outlives this service instance; loads and expansions replace it, and expand
	 * and save requests read it.
	 */
	private static Playlist currentPlaylist; // Make available across entire app

	public Radio234629_PlaylistManager() {
		super("Radio234629_PlaylistManager");
	}

	/*
	 * Static helper methods to build the intents used for various functions
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		// Max age 0 turns off the staleness check in loadPlaylistFile, since that check needs
		// maxAgeMillis > 0, so any readable file counts as fresh.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Radio234629_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Returns the playlist loaded or NULL otherwise
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		// Returns null if the load is cancelled, fails, the file is stale or missing, or an
		// IOException occurs; on a cancel, no status is written.
		Playlist playlist = null;

		// Set up the loader
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			// Use the new loader to load the playlist from file
			PlaylistStatus newStatus = null;
			try {
				// The clock is read before loading, so the time the load takes does not add to the
				// playlist's age.
				long systemTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// Don't continue if cancel was requested
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Check the age of the playlist
				long ageMillis = systemTimeMillis - loader.timestamp;
				if (maxAgeMillis > 0
						&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					// Playlist did load, but it is too old to use
					newStatus = PlaylistStatus.STALE;
				} else {
					// Playlist is good to go
					playlist = loader.createPlaylist(this);
					// FRESH is stored before returning, so the loaded broadcast goes out with the
					// status already readable.
					setStatus(PlaylistStatus.FRESH);
					
					// Send to audio service in order to retrieve track info as soon as possible
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} 
			} catch (FileNotFoundException e) {
				// A missing file maps to NOT_FOUND and any other IOException to ERROR_LOADING; the
				// status is written below once the try block has settled it.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Update the status
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}

		return playlist;
	}

	/**
	 * A static method rather than a constant, so the static field initializers above can call it
	 * in any order.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app226377.Radio234629.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status has ever been written; other components use this to check
	 * progress without binding to the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio234629_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename or a null playlist skips straight to the error path; success moves
	 * the status SAVING → SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					// Broadcast playlist saved
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastHelper.sendBroadcast(intent);

					// Returning here keeps a successful save from falling through to ERROR_SAVING.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status sent is the current field, so each caller calls setStatus before this method to
	 * report the right reason.
	 */
	private void broadcastError(String filename,
			String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastHelper.sendBroadcast(intent);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus from another component right after this call
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Write the status to persistent storage
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * broadcastHelper must be set here, because every path in onHandleIntent ends by sending a
	 * broadcast.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Create helper for local broadcasting
		broadcastHelper = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is saving is left alone, so a save in progress can finish writing its file.
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader if it is running, unless it is saving
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		// Then the expander if it is running
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Called on the worker thread, one queued intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename fails at once with ERROR_LOADING, and the error
				// broadcast carries no filename when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist file
				Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);

				// Any one of the cancel flag, a cancelled loader or a cancelled expander turns the
				// result into CANCELLED_LOADING, even if a playlist was loaded.
				if (!cancelRequested
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					// Broadcast updated playlist if there was one
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Cache in memory for future use
							currentPlaylist = playlist;							
							broadcastIntent
									.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID, playlist.id);
							// Send the local broadcast
							broadcastHelper.sendBroadcast(broadcastIntent);
						}
					} else {
						// Report that no playlist could be loaded
						Intent broadcastIntent = new Intent();
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, as
						// loadPlaylistFile left it.
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent
								.putExtra(EXTRA_FILENAME, filename);
						// Send the local broadcast
						broadcastHelper.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// This snapshot of the shared playlist is what gets expanded; if it is null,
				// expansion fails with ERROR_EXPANDING and no playlist id.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				// The original id is kept so the error and cancel broadcasts below can name the
				// playlist even if expansion yields nothing.
				String expandedPlaylistId = originalPlaylist.id;
				// Missing resource-id extras default to 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename is ruled out here; a null filename still lets saving
				// proceed, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				if (cancelRequested) {
					expandedPlaylist = null;
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist == null) {
					expandedPlaylist = null;
				} else {
					Resources res = getResources();
					if (res != null) {
						// Expand the playlist
						expander = new Playlist.PlaylistExpander(originalPlaylist.id,
								originalPlaylist.name);
						if (expander != null) {
							// Read the arrays from the resource file
							String[] fileResourceNames = res
									.getStringArray(filesResId);
							String[] titleResourceNames = res
									.getStringArray(titlesResId);
							String[] descriptionResourceNames = res
									.getStringArray(descriptionsResId);
							String[] trackTypeNames = res
									.getStringArray(trackTypesResId);

							// The description, path, image and link are copied from the original,
							// so the expanded playlist keeps the original's metadata.
							expander.description = originalPlaylist.description;
							expander.path = originalPlaylist.path;
							expander.imageUrl = originalPlaylist.imageUrl;
							expander.link = originalPlaylist.link;

							expandedPlaylist = expander.expand(
									fileResourceNames, titleResourceNames,
									descriptionResourceNames, trackTypeNames)
									.build();
						}
					}
				}

				// Only broadcast playlist expanded if it was not cancelled
				if (expander == null || !expander.isCancelled()) {
					// Broadcast updated playlist and maybe save to file
					if (expandedPlaylist != null) {
						// The order is EXPANDED status, then the AudioService notification, then
						// the broadcast, then the optional save, which moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Send to audio service to get track info as soon as possible
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Cache in memory for future use
							Radio234629_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent
									.putExtra(EXTRA_PLAYLIST_ID,
											expandedPlaylist.id);
							// Send the local broadcast
							broadcastHelper.sendBroadcast(broadcastIntent);
						}
						
						// Save to file if necessary
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// This is reached when getResources returned null or build produced null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The shared cached playlist is saved; if nothing has been loaded or expanded yet,
				// it is null and savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand, which also calls
				// stopSelf.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker thread is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Set the cancel flag
				cancelRequested = true;
				// Cancel any currently executing async loading
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				// Cancel any currently executing async expanding
				if (expander != null)
					expander.cancel();
				// Trigger destruction
				stopSelf();
			}
		}
		// The superclass queues the intent, cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
