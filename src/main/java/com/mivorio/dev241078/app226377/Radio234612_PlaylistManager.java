/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, and
 * reports each outcome as a local broadcast. The action of each start intent picks the operation,
 * and onHandleIntent sends it to load, save or an inline expansion built from four string-array
 * resources. Each result goes into the static loadedPlaylist, which the expand and save actions
 * then read, so those actions only do real work after a successful load. Every state change passes
 * through setStatus, which writes both the volatile field and a private SharedPreferences entry
 * that the static is* helpers read. A cancel intent is handled on the main thread in
 * onStartCommand, which flags the current loader and expander while work is still queued.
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

public class Radio234612_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of the service and by the static accessors. A successful load or
	 * expansion replaces it, and the expand and save actions read it.
	 */
	static private Playlist loadedPlaylist;

	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app226377.Radio234612.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check, because load only compares ages when
	 * maxAgeMillis is above 0. The literal keys here have the same values as FILENAME_EXTRA and
	 * MAX_AGE_EXTRA.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION,
				null, context, Radio234612_PlaylistManager.class);
		intent.putExtra(NS + ".extra.FILENAME", filename);
		intent.putExtra(NS + ".extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Extra keys are built from NS, while action strings are built from getActionPrefix(), which
	 * is a different prefix, so receivers should use these constants rather than rebuilding the
	 * strings.
	 */
	static final String NS = "com.mivorio.dev241078.app226377.PlaylistManager";

	/**
	 * Broadcast action for when a playlist is successfully loaded by this
	 * service.<br>
	 * Extras - FILENAME : Name of loaded playlist file; PLAYLIST_ID : ID of
	 * loaded playlist.
	 */
	static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action for when a playlist is successfully expanded by this
	 * service.<br>
	 * Extras - PLAYLIST_ID : ID of expanded playlist.
	 */
	static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action for when a playlist is saved by this service. Extras -
	 * FILENAME : Name of saved playlist file.
	 */
	static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action for when an error occurs or an operation is cancelled.
	 */
	static final String ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Broadcast action for when a playlist is not loaded by this service
	 * (e.g., the playlist file doesn't exist or is too old) Extras - STATUS :
	 * Status of this service; FILENAME : Name of the playlist file.
	 */
	static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * onHandleIntent handles the load, expand and save actions in queue order; onStartCommand acts
	 * on the cancel action at once.
	 */
	static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";

	static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
	static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

	static final String SAVE_ACTION = getActionPrefix() +  "action.SAVE";

	static final String FILENAME_EXTRA = NS + ".extra.FILENAME";
	static final String SAVE_AFTER_EXPANDING_EXTRA = NS + ".extra.SAVE_AFTER_EXPANDING";
	static final String MAX_AGE_EXTRA = NS + ".extra.MAX_AGE_MILLISECS";
	/**
	 * The expand branch reads each resource id with a default of 0 and passes it straight to
	 * Resources.getStringArray.
	 */
	static final String FILES_RES_EXTRA = NS + ".extra.FILES_RES_ID";
	static final String TITLES_RES_EXTRA = NS + ".extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_EXTRA = NS + ".extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_EXTRA = NS + ".extra.TRACK_TYPES_RES_ID";

	static final String PLAYLIST_EXTRA = NS + ".extra.PLAYLIST_ID";

	static final String STATUS_EXTRA = NS + ".extra.STATUS";

	/**
	 * Names the SharedPreferences file that holds the status, so the status outlives this service
	 * instance and can be read from any context.
	 */
	static final String PREFS_NS = "com.mivorio.dev241078.app226377.Radio234612.PlaylistManager";

	static final String STATUS_PREF = "STATUS";

	/**
	 * The number of milliseconds in a 24 hour day.
	 */
	static final long DAY_IN_MILLISECS = 24*60*60*1000;

	/**
	 * Mirrors the persisted status. It is volatile because the worker thread writes it while
	 * onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These fields hold the operation in progress so that onStartCommand and onDestroy, on the
	 * main thread, can cancel it. cancelled is only ever set, never cleared, so it stays true for
	 * the rest of this instance's life.
	 */
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistExpander expander;
	volatile private boolean cancelled;

	private LocalBroadcastManager broadcastHelper;

	/**
	 * Returns UNKNOWN when no status was ever stored. The stored string always comes from name()
	 * in setStatus, so valueOf maps it back to the same constant, for example "STALE" to STALE.
	 */
	static PlaylistStatus getStatus(
			ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NS, MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(
			ContextWrapper context) {

		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(
			ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(
			ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets other code swap in the shared playlist without going through the service.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastHelper = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop doing things
		if (status != PlaylistStatus.SAVING) {
			// Outside a save, a pending or running loader is marked CANCELLED. During SAVING the
			// loader field holds the saver, and it is left to finish.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	public Radio234612_PlaylistManager() {
		super("Radio234612_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread before the intent is queued, so cancelling does not wait
		// behind earlier work. The intent still goes to super, and it later reaches
		// onHandleIntent, which does nothing with it.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Defaults to one day when the extra is missing; createLoadIntent always supplies
				// 0.
				final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DAY_IN_MILLISECS);

				boolean hasFilename = filename != null && !"".equals(filename);

				Playlist playlist = null;
				if (hasFilename) {
					playlist = load(filename, maxAge);
				}

				// Cancellation is checked before success, so a playlist that loaded while a cancel
				// arrived is not broadcast as loaded.
				if (!hasFilename) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (hasFilename && playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastIntent.putExtra(PLAYLIST_EXTRA, playlist.id);
						broadcastHelper.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A valid filename gave no playlist. STATUS carries what load recorded, such
					// as STALE, NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(STATUS_EXTRA, status.name());
					broadcastIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastHelper.sendBroadcast(broadcastIntent);
				}
	        }
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// With nothing loaded, the action reports ERROR_EXPANDING and sends no filename or
				// id.
				Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;

				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(FILES_RES_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// An empty filename turns saving off. A null filename passes this test, and
					// save then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					// The flag is only checked before expansion starts. A cancel that arrives
					// during expansion shows up through expander.isCancelled() below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander != null) {
								String[] files = resources.getStringArray(
										filesResId);
								String[] titles = resources.getStringArray(
										titlesResId);
								String[] descriptions = resources.getStringArray(
										descriptionsResId);
								String[] trackTypes = resources.getStringArray(
										trackTypesResId);

								// The link, path, description and image are copied from the loaded
								// playlist so that the built playlist keeps them.
								expander.link = playlist.link;
								expander.path = playlist.path;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A null expander counts as not cancelled. It then ends in ERROR_EXPANDING
					// because expandedPlaylist is also null.
					if ((expander == null) || !expander.isCancelled()) {

						if (expandedPlaylist != null) {

							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the expanded playlist.
							// loadedPlaylist is replaced only afterwards.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(PLAYLIST_EXTRA,
										expandedPlaylist.id);
								broadcastHelper.sendBroadcast(broadcastIntent);
							}

							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								save(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Saves whatever playlist is currently shared. If none is loaded, save reports
				// ERROR_SAVING.
				save(loadedPlaylist, filename);
	        }
			else if (CANCEL_ACTION.equals(action)) {
				// already done in onStartCommand
	        }
		}
	}

	/**
	 * The time is taken before loading, and the age is that time minus the loader's timestamp. For
	 * example, with maxAge 86,400,000 and a timestamp two days old, the age is 172,800,000, which
	 * is over the limit, so the status is STALE and null is returned. A timestamp in the future
	 * gives a negative age, which is also STALE. Only a fresh playlist is built and passed to
	 * AudioService. A cancelled load that did not fail leaves the status at LOADING and returns
	 * null.
	 */
	private Playlist load(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if ( ! (loader.isCancelled() || loader.isFailed()) ) {
					long ageMillis = now - loader.timestamp;

					if (maxAgeMillis > 0
							&& (ageMillis < 0
									|| ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// for NOT_FOUND to be told apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Wraps the playlist in a loader, which also replaces the loader field, and writes it to
	 * filename. Success sets SAVED and sends PLAYLIST_SAVED_ACTION; an IOException sets
	 * ERROR_SAVING and sends an error broadcast.
	 */
	private void save(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(FILENAME_EXTRA, filename);
				broadcastHelper.sendBroadcast(broadcastIntent);
			}
			catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * STATUS is read from the current field, so callers must call setStatus first. The filename
	 * and id extras are only added when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_EXTRA, playlistId);
		}
		broadcastHelper.sendBroadcast(broadcastIntent);
	}

	/**
	 * The field is set first, and commit() then writes the preference synchronously, so the static
	 * helpers see the new status before the caller's next broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NS, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_PREF, status.name());
				prefsEditor.commit();
			}
		}
	}
}
