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
 * <p>Loads, expands and saves playlist files using a background worker thread.
 * Maintains the status of the current operation which can be queried by calling
 * the {@code getStatus(...)} method. Results and errors are broadcast,
 * see {@link PlaylistStatus} for a summary of available statuses.</p>
 */
public class Radio234637_PlaylistManager extends IntentService {

	/**
	 * The name of the action which is fired when a playlist load operation is requested.
	 * A playlist will be loaded from the specified file on a background thread.
	 */
	private static final String ACTION_LOAD =
			getPackagePrefix() + "action.LOAD";

	/**
	 * The name of the action which is fired when a playlist expand operation is requested.
	 * The current playlist, if there is one, will be expanded on a background thread.
	 */
	private static final String ACTION_EXPAND =
			getPackagePrefix() + "action.EXPAND";

	/**
	 * The name of the action which is fired when the current playlist is requested to
	 * be saved to the specified file.
	 */
	private static final String ACTION_SAVE =
			getPackagePrefix() + "action.SAVE";

	/**
	 * The name of the action which is fired when any currently executing action is requested
	 * to be cancelled.
	 */
	private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

	/**
	 * The name of the action which is broadcast when a playlist is successfully loaded.
	 * Subscribers to this broadcast can obtain the playlist by calling
	 * {@link #getCurrentPlaylist()}.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			getPackagePrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * The name of the action which is broadcast when a playlist could not be loaded
	 * successfully. Subscribers to this broadcast can obtain the status from the
	 * {@link #EXTRA_STATUS} extra.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The name of the action which is broadcast when a playlist is successfully expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * The name of the action which is broadcast when a playlist is successfully saved.
	 * The saved file name can be obtained from the {@link #EXTRA_FILENAME} extra.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * The name of the action which is broadcast when a playlist operation encounters an error.
	 * The status can be obtained from the {@link #EXTRA_STATUS} extra.
	 */
	public static final String BROADCAST_ERROR =
			getPackagePrefix() + "broadcast.ERROR";

	/**
	 * The name of the extra which contains the status of the current Playlist manager operation.
	 */
	public static final String EXTRA_STATUS =
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS";

	/**
	 * The name of the extra for which contains the maximum age of a loaded playlist.
	 * If the playlist is older than this maximum age, then {@link PlaylistStatus#STALE}
	 * will be retuned as the operation status.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The name of the extra which contains the name of the file from which to load a playlist,
	 * or to which the current playlist should be saved.
	 */
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME";

	/**
	 * The name of the extra which contains the id of a newly loaded or expanded playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The name of the extra which indicates whether the current playlist should be saved after
	 * expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The name of the extra which contains the id of a string array resource containing
	 * the files of the expanded playlist.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The name of the extra which contains the id of a string array resource containing
	 * a list of track titles for the expanded playlist.
	 */
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The name of the extra which contains the id of a string array resource containing
	 * a list of track descriptions for the expanded playlist.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * The name of the extra which contains the id of a string array resource containing
	 * a list of track types for the expanded playlist.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic before widening to
	 * long.
	 */
	private static final long ONE_DAY = 1000 * 60 * 60 * 24;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and write these fields
	 * while onHandleIntent reads them on the worker thread.
	 */
	volatile
	private Playlist.PlaylistLoader loader;

	volatile
	private Playlist.PlaylistExpander expander;

	volatile
	private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate, which always runs before onHandleIntent, so the broadcast helpers can
	 * use it without a null check.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The last currently loaded or expanded {@link Playlist} object.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a cancel request. Nothing in this class resets it, so every later load or expand
	 * handled by this service instance reports cancellation.
	 */
	volatile
	private boolean cancelled;

	/**
	 * Initializes a new instance of the {@code Radio234637_PlaylistManager} class.
	 */
	public Radio234637_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio234637_PlaylistManager");
	}

	/**
	 * Returns an intent that can be passed to the {@code startService(Intent)} to load the
	 * specified playlist file.
	 *
	 * @param context The context to use.
	 * @param listFile The name of the playlist file to load.
	 *
	 * @return An intent that can be passed to the {@code startService(Intent)} method to
	 * start an operation to load the specified playlist file.
	 */
	static Intent createLoadIntent(Context context, String listFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio234637_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, listFile);
		// A maximum age of 0 disables the staleness check. The one-day default in onHandleIntent
		// only applies when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads the playlist file with the specified name.
	 *
	 * @param listFile The name of the playlist file.
	 * @param maxAgeMillis The maximum age (in milliseconds) of the playlist file.
	 * If the file is older than this age, then the {@link PlaylistStatus#STALE} status
	 * will be set. Set to {@code 0} to accept any playlist file, regardless of its age.
	 *
	 * @return The Playlist which was loaded, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String listFile, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			long now;

			try {
				// The time is taken before loading, so the file's age is measured against the
				// start of the request.
				now = System.currentTimeMillis();
				loader.load(this, listFile);

				// If the loader was cancelled or failed, ignore the list. A failure sets
				// ERROR_LOADING.
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
					return playlist;

				// Check the age of the loaded list.
				long age = now - loader.timestamp;

				// A negative age (timestamp in the future) counts as stale unless the check is
				// disabled. Example: with a maximum of 86,400,000 and a file saved two days ago,
				// the age is 172,800,000, so the status becomes STALE and null is returned.
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else{
					// The playlist stays null here, so the caller broadcasts NOT_LOADED with
					// status STALE.
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException ignored) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Retrieves the package prefix as used during construction of Intent names and broadcast
	 * intent names.
	 *
	 */
	public static String getPackagePrefix() {
		// Every action and broadcast name starts with this prefix, so senders and receivers must
		// build names through it.
		return "com.mivorio.dev241078.app226377.Radio234637" + ".PlaylistManager.";
	}

	/**
	 * Retrieves the current status of the {@code Radio234637_PlaylistManager}.
	 *
	 * @param contextWrapper The context to use to access the shared preferences.
	 *
	 * @return The current status of the {@code Radio234637_PlaylistManager}.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// The status is read from shared preferences rather than the instance field, so it can be
		// queried without a running service. The file name and key must match setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.mivorio.dev241078.app226377.Radio234637" + ".PlaylistManager",
				Context.MODE_PRIVATE
		);

		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// constant name.
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Saves the specified playlist to the specified file.
	 *
	 * @param playlist The playlist to save .
	 * @param listFile The name of the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String listFile) {
		// A null or empty file name, or no playlist, counts as a save error and is broadcast with
		// whatever file name was given.
		if (playlist == null || listFile == null || "".equals(listFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(listFile, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader is replaced by one wrapping the playlist. onDestroy skips cancelling it while
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
			return;

		try {
			loader.save(this, listFile);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast the fact that the current list was saved.
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Radio234637_PlaylistManager.EXTRA_FILENAME, listFile);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(listFile, null);
		}
	}

	/**
	 * Reads the status field, so setStatus must be called first for the broadcast to carry the
	 * right status.
	 */
	private void broadcastError(String listFile, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio234637_PlaylistManager.EXTRA_STATUS, status.name());

		if (listFile != null)
			broadcast.putExtra(Radio234637_PlaylistManager.EXTRA_FILENAME, listFile);

		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sets the current status of the {@code Radio234637_PlaylistManager}.
	 *
	 * @param playlistStatus The current status of the {@code Radio234637_PlaylistManager}.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// The field is updated for broadcastError. The preference copy serves getStatus.
		status = playlistStatus;
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev241078.app226377.Radio234637" + ".PlaylistManager",
				Context.MODE_PRIVATE
		);

		if (preferences == null)
			return;

		SharedPreferences.Editor editor = preferences.edit();

		if (editor == null)
			return;

		editor.putString("STATUS", playlistStatus.name());
		// commit writes synchronously, so a getStatus call made right after this one sees the new
		// value.
		editor.commit();
	}

	/**
	 * Returns the last playlist as saved internally by the {@code PlaylistManager}.
	 *
	 * @return The last playlist as saved internally by the {@code PlaylistManager}.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist is shared by all service instances and survives the service
		// being destroyed while the process lives.
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns a value indicating whether the Playlist Manager is currently expanding
	 * the current playlist.
	 *
	 * @param contextWrapper The context to use for obtaining the status.
	 *
	 * @return {@code true} if the Playlist Manager is currently expanding
	 * the current playlist; otherwise, {@code false}.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio234637_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a value indicating whether the Playlist Manager is currently loading
	 * or expanding the current playlist.
	 *
	 * @param contextWrapper The context to use for obtaining the status.
	 *
	 * @return {@code true} if the Playlist Manager is currently loading or expanding
	 * the current playlist; otherwise, {@code false}.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio234637_PlaylistManager.getStatus(contextWrapper);
		// EXPANDING counts as loading here, and as saving in isSaving.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a value indicating whether the Playlist Manager is currently saving
	 * or expanding the current playlist.
	 *
	 * @param contextWrapper The context to use for obtaining the status.
	 *
	 * @return {@code true} if the Playlist Manager is currently saving or expanding
	 * the current playlist; otherwise, {@code false}.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio234637_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Called by the system when the service is first created.  Do not call this method directly.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called by the system when the service is being removed.
	 * Cancels any active playlist operation.
	 */
	@Override
	public void onDestroy() {
		// Cancel an active playlist loader unless a playlist is being saved.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		// Cancel an active playlist expander.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 *
	 * @param intent The value passed to {@link
	 * Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService handles queued intents one at a time on a single worker thread.
		if (intent == null)
			return;

		final String action = intent.getAction();
		Playlist playlist = null;

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before validation, so an early return must overwrite it with an
			// error status.
			setStatus(PlaylistStatus.LOADING);

			// The default maximum age of a playlist is one day.
			String listFile = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					ONE_DAY);

			// If no file name was specified, we cannot load the playlist.
			if (listFile == null || "".equals(listFile)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(listFile, null);
				return;
			}

			// Returns null when the file is missing, unreadable, stale or cancelled. The status
			// set inside loadPlaylist tells these cases apart.
			playlist = loadPlaylist(listFile, maxAgeMillis);

			// If the operation was cancelled, broadcast an error instead of the result.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(listFile, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					setCurrentPlaylist(playlist);

					// Broadcast the fact that the current list was loaded.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Radio234637_PlaylistManager.EXTRA_FILENAME, listFile);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// Broadcast the fact that the current list could not be loaded.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, listFile);
				broadcastManager.sendBroadcast(broadcast);
			}

			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the shared current playlist, not from anything carried in the
			// intent.
			playlist = getCurrentPlaylist();

			// Without a current playlist there is nothing to expand.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The id is kept because playlist may be set to null before the error broadcasts that
			// need it.
			String listId = playlist.id;

			// Load the parameters that control the expansion of the service's list.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String listFileToSave = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);

			// If no file name was specified, we cannot save the playlist.
			if ("".equals(listFileToSave))
				saveAfterExpanding = false;

			// Avoid creating the expander if we're not going to run it.
			// This is mostly useful for cancelling.
			Resources resources;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist == null || (resources = getResources()) == null) {
				playlist = null;
			} else {
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

				if (expander != null) {
					// Load the resources that are required to expand the list.
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] typeItems = resources.getStringArray(typesResId);

					// Expand the list.
					expander.link = playlist.link;
					expander.description = playlist.description;
					expander.path = playlist.path;
					expander.imageUrl = playlist.imageUrl;
					// The expander builds a new Playlist, which replaces the current one below.
					playlist = expander.expand(files, titles, descriptions, typeItems).build();
				} else {
					playlist = null;
				}
			}

			// If the expander was cancelled, don't save the expanded playlist and don't broadcast
			// the fact that the current list was expanded.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, listId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					setCurrentPlaylist(playlist);

					// Broadcast the fact that the current list was expanded.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// Saving happens after the EXPANDED broadcast, so the status moves from EXPANDED
				// to SAVING to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(playlist, listFileToSave);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, listId);
			}

			return;
		}

		if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again or replaces it with ERROR_SAVING, so this only marks
			// the moment the request was taken.
			setStatus(PlaylistStatus.SAVING);
			playlist = getCurrentPlaylist();
			String listFile = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, listFile);
		}
	}

	/**
	 * Called by the system every time a client explicitly starts the service by calling
	 * {@link Context#startService}. A cancel request cancels the current operation
	 * and stops the service.
	 *
	 * @param intent The Intent supplied to {@link Context#startService}, as given.
	 * @param flags Additional data about this start request.
	 * @param startId A unique integer representing this specific request to start.
	 *
	 * @return The value returned by the {@link IntentService} implementation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If a cancellation operation was requested, cancel the current operation and exit.
		if (intent!= null && ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel request is acted on here, on the main thread, because onHandleIntent would
			// only see it after the current operation finished.
			cancelled = true;

			// Cancel an active playlist loader if possible.
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			// Cancel an active playlist expander if possible.
			if (expander != null)
				expander.cancel();

			stopSelf();
			// The cancel intent is still queued, but onHandleIntent matches no action for it and
			// returns.
			return super.onStartCommand(intent, flags, startId);
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
