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
 * Manages playlist loading, expanding and saving. Implemented as an
 * IntentService so that the playlist management work runs on a worker
 * thread rather than the main UI thread.
 */
public class Radio234596_PlaylistManager extends IntentService {

	/*
	 * Action values
	 */
	// Name of the Intent actions supported by this service
	private static final String ACTION_PREFIX =
			"com.mivorio.dev241078.app226377.Radio234596.PlaylistManager.";
	/**
	 * Every action is ACTION_PREFIX plus a suffix. onStartCommand and onHandleIntent compare
	 * actions exactly, so an intent with any other action is queued but does nothing.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/*
	 * Broadcast action values
	 */
	// Name of the broadcasts that this service sends
	private static final String BROADCAST_TYPE_PREFIX =
			ACTION_PREFIX + "broadcast.";
	// The playlist has been loaded successfully
	public static final String BROADCAST_TYPE_LOADED =
			BROADCAST_TYPE_PREFIX + "PLAYLIST_LOADED";
	// The playlist has not been loaded
	public static final String BROADCAST_TYPE_NOT_LOADED =
			BROADCAST_TYPE_PREFIX + "PLAYLIST_NOT_LOADED";
	// The playlist has been expanded successfully
	public static final String BROADCAST_TYPE_EXPANDED =
			BROADCAST_TYPE_PREFIX + "PLAYLIST_EXPANDED";
	// The playlist has been saved successfully
	public static final String BROADCAST_TYPE_SAVED =
			BROADCAST_TYPE_PREFIX + "PLAYLIST_SAVED";
	// An error occurred
	public static final String BROADCAST_TYPE_ERROR =
			BROADCAST_TYPE_PREFIX + "ERROR";
	

	/*
	 * Intent extra values
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226377.PlaylistManager.";
	/**
	 * Extra keys use EXTRA_PREFIX, which is not ACTION_PREFIX. Senders and receivers must use
	 * these exact constants.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Default for the "maximum age" parameter for loading a playlist, equal to
	// 24 hours.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 /* mins */
			* 60 /* secs */
			* 1000 /* millisecs */;

	// The current playlist, saved to avoid repeatedly reloading it
	private static Playlist currentPlaylist;
	// Object that loads the playlist data from a file
	private volatile Playlist.PlaylistLoader loader;
	// Object that expands the playlist link data
	private volatile Playlist.PlaylistExpander expander;
	// Flag to prevent a playlist from being loaded or expanded if
	// PlaylistManager was cancelled while it was still waiting in the
	// Intent queue
	private volatile boolean cancelled;
	// Object for sending local broadcasts
	private LocalBroadcastManager broadcastManager;

	// Used to store the current status of the Playlist Manager. The status
	// is also kept in shared preferences so that other components can read it.
	private static final String STATUS_STORE =
			"com.mivorio.dev241078.app226377.Radio234596.PlaylistManager";
	/**
	 * The status is stored as the enum's name(). getStatus parses it with valueOf, so renaming a
	 * PlaylistStatus constant makes an old stored value throw IllegalArgumentException.
	 */
	private static final String STATUS_VAR = "STATUS";
	/**
	 * This mirrors the stored status. broadcastError and the not-loaded broadcast read this field,
	 * so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates a PlaylistManager with the name "Radio234596_PlaylistManager".
	 */
	public Radio234596_PlaylistManager() {
		// Names the IntentService worker thread that runs onHandleIntent.
		super("Radio234596_PlaylistManager");
	}

	// Create an intent for loading a playlist
	static Intent createLoadIntent(Context context, String fileName) {
		// Sends an explicit intent to this class. The age limit is set to 0, which skips the age
		// check; without the extra, onHandleIntent would use the 24-hour default.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio234596_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// No limit on the age of the saved playlist
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a single Playlist object that has been decoded from a saved
	 * playlist file.
	 * 
	 * The loaded playlist is not processed any further, for example by expanding
	 * its links, and the method does not send any broadcasts.
	 * 
	 * If the playlist cannot be loaded from the saved file, or the file is older
	 * than the maximum age, the method returns null.
	 * 
	 * @param playlistName
	 *            The name of the file to load. This should be the leaf file name
	 *            (e.g. "file1") and not the full path (e.g.
	 *            "/data/data/com.example.package/files/file1").
	 * @param maxAgeMillisecs
	 *            Maximum age for the file. If a value greater than 0 is provided,
	 *            and the playlist is older than this number of milliseconds, then
	 *            the method returns null.
	 * @return The decoded playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String playlistName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in a volatile field so onStartCommand and onDestroy, on the main thread, can mark
		// it cancelled while it runs here.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent in loadFile doesn't count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistName);
				// A failure sets ERROR_LOADING here; onHandleIntent handles cancellation and
				// reports failure.
				if (loader.isCancelled() || loader.isFailed()) {
					// Nothing loaded; the caller broadcasts the result
					playlist = null;
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - loader.timestamp;
					// Example: with the 86,400,000 ms default, a file modified 25 hours ago has an
					// age of 90,000,000 ms and is STALE. A negative age (modified time ahead of
					// the clock) is also rejected. A limit of 0 or less skips this check.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						// Playlist file is too old (or dated in the future)
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// The file isn't too out of date so load it
						playlist = loader.createPlaylist(this);
						// If readPlaylist throws IOException, this line is skipped and the status
						// becomes ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);
						// Pass the loaded playlist on to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException one, because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/*
	 * Intent extra values
	 */
	// The maximum age of a saved playlist in milliseconds. A value of 0 or
	// less means that the age of the saved playlist is not checked.
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status, so callers need only a context, not the service instance.
	 * Returns UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences storage = contextWrapper.getSharedPreferences(
				STATUS_STORE, Context.MODE_PRIVATE);
		if (storage != null && storage.contains(STATUS_VAR)) {
			status = PlaylistStatus.valueOf(storage.getString(STATUS_VAR,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null name or an empty name all skip the save and end in ERROR_SAVING plus
	 * an error broadcast, as an IOException does.
	 */
	private void savePlaylist(Playlist playlist, String playlistName) {
		if (playlist != null && playlistName != null && !"".equals(playlistName)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field. onDestroy leaves the loader alone while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistName);
				setStatus(PlaylistStatus.SAVED);

				// Save successful, so broadcast a message
				Intent intent = new Intent();
				intent.setAction(BROADCAST_TYPE_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, playlistName);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// The playlist file was not saved due to some error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistName, null);
	}

	/**
	 * Carries the status name at the time of the call. Null name or id extras are left out.
	 */
	private void broadcastError(String playlistName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_TYPE_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistName != null) {
			intent.putExtra(EXTRA_FILENAME, playlistName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * All callers run on the worker thread, so the blocking commit doesn't stall the UI.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences storage = getSharedPreferences(STATUS_STORE,
				Context.MODE_PRIVATE);
		// The status is committed synchronously before this method returns.
		if (storage != null) {
			SharedPreferences.Editor editor = storage.edit();
			if (editor != null) {
				editor.putString(STATUS_VAR, newStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading. isSaving also counts it, because an expand may end by saving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this helper. onHandleIntent runs only after onCreate has set it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Flag that the load or expand operation was cancelled. This
		// will happen if destroy gets called while one of them is still
		// running.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// Skipped while the status is SAVING, so a saving loader's state is left untouched.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty name fails at once, without attempting a load.
				if (playlistName == null || "".equals(playlistName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistName, null);
				} else {
					// Load the playlist and report status
					Playlist playlist = loadPlaylist(playlistName, maxAgeMillisecs);
					// Broadcast an error if the current operation was cancelled
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Cancellation is checked before the result. A playlist loaded just before
						// the cancel is dropped, and currentPlaylist is not updated.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistName, null);
					} else if (playlist != null) {
						// Successfully loaded
						if (playlist != null) {
							Intent loadSuccessIntent = new Intent();
							loadSuccessIntent.setAction(BROADCAST_TYPE_LOADED);
							loadSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is static, so it outlives this service instance.
							// EXPAND and SAVE work on it.
							currentPlaylist = playlist;
							loadSuccessIntent.putExtra(EXTRA_FILENAME, playlistName);
							loadSuccessIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadSuccessIntent);
						}
					} else {
						// Not successfully loaded
						Intent loadFailedIntent = new Intent();
						loadFailedIntent.setAction(BROADCAST_TYPE_NOT_LOADED);
						loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
						loadFailedIntent.putExtra(EXTRA_FILENAME, playlistName);
						broadcastManager.sendBroadcast(loadFailedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from this reference even if currentPlaylist is reassigned
				// meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String oldPlaylistId = null;
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
					// Extract extras
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String fileName = null;
					boolean saveAfterExpanding = false;
					// All four ids must be supplied. The 0 default is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name forces the save off. A null name does not, and savePlaylist
					// then reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Set by onStartCommand when a CANCEL arrived before this intent reached the
					// head of the queue.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						Resources resources = null;
						if (oldPlaylist != null
								&& (resources = getResources()) != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id,
									oldPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Copy the old playlist's metadata to the expander
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.link = oldPlaylist.link;
								expander.description = oldPlaylist.description;
								expander.path = oldPlaylist.path;
								newPlaylist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Checked first, so a playlist built just before a cancel is discarded.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						// The playlist was successfully expanded, so send a
						// notification
						if (newPlaylist != null) {
							Intent expandSuccessIntent = new Intent();
							expandSuccessIntent.setAction(BROADCAST_TYPE_EXPANDED);
							expandSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the current one
							currentPlaylist = newPlaylist;
							expandSuccessIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcastManager.sendBroadcast(expandSuccessIntent);
						}
						// Runs after the EXPANDED broadcast, so the status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// Failed to expand because there is no current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. A null currentPlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, playlistName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing. This code executes after the stopSelf call has been made
				// so we have to use flags to terminate the loading and expanding
				// operations earlier.
			}
		}
	}

	/**
	 * Runs on the main thread when each intent arrives, so CANCEL takes effect while an earlier
	 * intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/*
		 * Note that the PlaylistManager is a synchronous service, so its methods
		 * run sequentially on a worker thread as supplied by the IntentService.
		 * Using the action values, it is possible to inspect an Intent's action and
		 * execute high-priority commands (such as CANCEL) before passing the Intent
		 * up to the superclass implementation of onStartCommand, which will eventually
		 * call onHandleIntent.
		 */

		// The action needs to be inspected to check for special high-priority
		// actions
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel the running operations and stop the service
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
		// Every intent is still queued, CANCEL included, and onHandleIntent ignores it later.
		return super.onStartCommand(intent, flags, startId);
	}

}
