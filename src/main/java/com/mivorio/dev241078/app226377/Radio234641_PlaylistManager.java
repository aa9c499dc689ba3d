package com.mivorio.dev241078.app226377;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import com.mivorio.dev241078.app226377.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app226377.Playlist.PlaylistLoader;
import com.mivorio.dev241078.app226377.Playlist.PlaylistLoader.LoadState;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.PlaylistStatus;

/**
 * An {@link IntentService} which loads, expands and saves playlists on its
 * worker thread and broadcasts the results.
 */
public class Radio234641_PlaylistManager extends IntentService {

	/**
	 * IntentService runs these actions one at a time on its single worker thread. ACTION_CANCEL is
	 * also acted on in onStartCommand, on the main thread, so it can reach a job that is already
	 * running.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so they do not start with
	 * getPrefix().
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * This is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic
	 * before widening to long.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	private static final String PREFERENCES_NAME = "com.mivorio.dev241078.app226377.Radio234641.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * This is static, so it outlives any one service instance for as long as the process lives,
	 * and callers read it through getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile boolean cancelled;

	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Radio234641_PlaylistManager() {
		super("Radio234641_PlaylistManager");
	}

	/**
	 * Helper method.
	 * 
	 * @param c
	 * @param filename
	 *            the name of a file containing a saved {@link Playlist}
	 *            resource.
	 * @return an {@link Intent} for loading an existing playlist file.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		// The explicit component means only this service receives the intent.
		Intent intent = new Intent(ACTION_LOAD, null, c, Radio234641_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// For this method, always load the playlist file in spite of its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * @return a prefix for all broadcast actions, which suggests their
	 *         context/scope.
	 */
	public static String getPrefix() {
		// Must stay equal to the common start of the ACTION_ and BROADCAST_ constants.
		return "com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status has ever been written to the preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (p != null) {
			if (p.contains(STATUS)) {
				result = PlaylistStatus.valueOf(p.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Sets the current playlist explicitly.
	 * 
	 * @param currentPlaylist
	 *            the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio234641_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Delegates to a {@link PlaylistLoader} instance in order to save a
	 * {@link Playlist} instance to the File System.
	 * 
	 * @param p
	 *            the {@link Playlist} to be saved.
	 * @param filename
	 *            the name which the {@link Playlist} is to be given upon being
	 *            saved.
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null or empty filename, or a null playlist, skips the save and goes straight to
		// ERROR_SAVING.
		boolean ok = p != null && filename != null && !"".equals(filename);
		if (ok) {
			// SAVING keeps onDestroy from cancelling the loader while it writes.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached on invalid arguments or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a cancel from a load, expand or save error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!= null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Records the given status in this instance and in the shared preferences,
	 * where the public static {@code boolean} methods read it from.
	 * 
	 * @param newStatus
	 *            the status to record.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so a readStatus from another component sees the new value
		// as soon as this returns.
		SharedPreferences p = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(STATUS, newStatus.name());
				e.commit();
			}
		}
	}

	/**
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * 
	 * @return {@code true} if this instance currently known to be expanding;
	 *         {@code false} otherwise.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		boolean result = s == PlaylistStatus.EXPANDING;
		return result;
	}

	/**
	 * 
	 * @return {@code true} if this instance currently known to be loading (i.e.
	 *         being loaded from the file system, not yet having been expanded)
	 *         or expanding; {@code false} otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		boolean result = s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
		return result;
	}

	/**
	 * 
	 * @return {@code true} if this instance currently known to be saving or
	 *         expanding; {@code false} otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		boolean result = s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * N.B. onDestroy is called if the loading, expanding or saving task
		 * happens to be cancelled.
		 */
		/*
		 * The loader is not cancelled while it is being used to save.
		 */
		if (status != PlaylistStatus.SAVING) {
			// Only a loader that has not finished is cancelled.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoadState.CANCELLED;
			}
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
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, saved data older than one day is rejected.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				boolean atLeastFilenameProvided = filename != null && !"".equals(filename);
				Playlist p = null;
				if (atLeastFilenameProvided) {
					p = loadPlaylist(filename, maxAgeMillis);
					// A cancel may arrive from onStartCommand while loadPlaylist runs, so
					// cancellation is checked only after it returns.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					// A null or empty filename is reported without trying to load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (p != null) {
					if (p != null) {
						// Broadcast that the playlist just loaded is ready for
						// expanding
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is set before broadcasting, so receivers calling
						// getCurrentPlaylist() get the new playlist.
						currentPlaylist = p;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = getCurrentPlaylist();
				boolean isLoadedPlaylistAvailable = loadedPlaylist != null;
				if (!isLoadedPlaylistAvailable) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept for the error broadcasts below, which report the playlist as it was before
				// expansion.
				String oldPlaylistId = loadedPlaylist.id;
				// An id of 0 names no resource, so getStringArray would throw
				// Resources.NotFoundException. All four ids must be passed.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename extra (null) counts as present here; savePlaylist then
				// rejects it with ERROR_SAVING.
				boolean hasFilename = "".equals(filename) == false;
				boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				boolean atLeastFilenameProvided = hasFilename && saveAfterExpanding;
				Playlist p = null;
				// Set by ACTION_CANCEL in onStartCommand; in that case expansion is skipped.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (isLoadedPlaylistAvailable) {
					/*
					 * Expand the current playlist
					 */
					Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							PlaylistExpander newExpander = expander;
							// Carries playback position, shuffle and repeat over to the expanded
							// playlist.
							newExpander.link = loadedPlaylist.link;
							newExpander.path = loadedPlaylist.path;
							newExpander.description = loadedPlaylist.description;
							newExpander.imageUrl = loadedPlaylist.imageUrl;
							p = newExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				/*
				 * Read the volatile expander only once.
				 */
				PlaylistExpander localExpander = this.expander;
				// The expander may have been cancelled during expand(); that outcome wins over any
				// result in p.
				if (localExpander != null && localExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				if (p != null) {
					// A playlist has now been expanded; broadcast that fact
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(p);
					if (p != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is set before broadcasting, so receivers see the expanded playlist.
						currentPlaylist = p;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// A save happens only if SAVE_AFTER_EXPANDING is true and the filename is not
					// empty.
					if (atLeastFilenameProvided) {
						savePlaylist(p, filename);
					}
				} else {
					// There was an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The service instance lives on after this, and the flag is also read by
				// onHandleIntent on the worker thread.
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The intent still goes to super below, so it is queued, but onHandleIntent does
				// nothing for ACTION_CANCEL.
				stopSelf();
			}
		}
		/*
		 * Defer to the superclass, which queues the intent for onHandleIntent.
		 */
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Delegates to a {@link PlaylistLoader} in order to load the
	 * {@link Playlist} which was saved under the file with the given name.
	 * 
	 * @param filename
	 *            the name of a file containing a saved {@link Playlist}
	 *            resource.
	 * @param maxAgeMillis
	 *            the greatest accepted age of the saved data; {@code 0} or less
	 *            accepts any age.
	 * @return the loaded {@link Playlist}, or {@code null} if it couldn't be
	 *         loaded or is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		loader = new PlaylistLoader();
		PlaylistLoader localLoader = this.loader;
		if (localLoader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure, p stays null; a failure sets ERROR_LOADING.
				if (!(loader.isCancelled() || loader.isFailed())) {
					/*
					 * Check whether the file whose data was just loaded was
					 * written too far in the past.
					 */
					long savedAt = localLoader.timestamp;
					long age = now - savedAt;
					// maxAgeMillis <= 0 accepts any age. A negative age, meaning a timestamp later
					// than now, is treated as stale. Example: with a one-day limit, data saved
					// 90,000,000 ms ago is stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						p = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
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
		return p;
	}
}
