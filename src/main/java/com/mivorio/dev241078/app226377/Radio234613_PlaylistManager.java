/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file through
 * Playlist.PlaylistLoader and rejects it when it is too old. EXPAND builds a new playlist from the
 * last one plus four string-array resources through Playlist.PlaylistExpander, and SAVE writes the
 * last playlist to a file. The static lastPlaylist links these steps: LOAD and EXPAND set it,
 * while EXPAND and SAVE read it. Each step records a PlaylistStatus in a field and in shared
 * preferences, and the static helpers read it from any context. CANCEL is handled in
 * onStartCommand on the main thread, so it can flag a running loader or expander.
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

public class Radio234613_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives this service instance within the process; it is null until
	 * a LOAD succeeds or setLastPlaylist is called.
	 */
	private static Playlist lastPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared, so every later LOAD or EXPAND that this same instance
	 * handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Radio234613_PlaylistManager() {
		super("Radio234613_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent reaches onHandleIntent, and every
		// broadcast is sent through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept the file however old it is; an intent without
	 * this extra gets 86400000 ms from onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.action.LOAD", null, context, Radio234613_PlaylistManager.class);
		i.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	// Called when a component wants to start the playlist manager (or re-send
	// an intent to the component if it's already running)
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL has to be caught here, because onHandleIntent only receives it after the current
		// intent finishes. The intent still goes to super, which queues it, and onHandleIntent
		// later matches no action for it.
		if (intent != null
				&& "com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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

	// Called when playlist manager stops and all pending intents processed
	@Override
	public void onDestroy() {
		// Cancel a loader or expander that is still active; a loader
		// that is saving is left to finish
		if (status != PlaylistStatus.SAVING
				&& (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null)
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();
			if ("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.action.LOAD".equals(action)) {

				// Set before the extras are read, so isLoadingOrExpanding reports true for the
				// whole load, including the error path below.
				setStatus(PlaylistStatus.LOADING);

				// Get the filename to load the playlist
				final String filename = intent.getStringExtra(
						"com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME"
				);
				final long playlistMaxAgeMilliseconds = intent.getLongExtra(
						"com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L
				);

				// A null filename gives an ERROR broadcast with no filename extra, while an empty
				// filename is included as it is.
				if ((filename == null)
						|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist newPlaylist = loadPlaylist(filename, playlistMaxAgeMilliseconds);

					// Checked after loading finishes, so a cancel during the load discards a
					// playlist that loaded fine. In that case AudioService.onPlaylistLoaded has
					// already been called, and a status such as FRESH is overwritten. A cancelled
					// expander left from an earlier EXPAND also counts.
					if (cancelled
							|| ((loader != null)
							&& loader.isCancelled())
							|| ((expander != null)
							&& expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						// Tell broadcast listener(s) that playlist has been loaded
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Changed only on this success path, so a stale or failed load keeps
							// the previous playlist for EXPAND and SAVE.
							lastPlaylist = newPlaylist;
							broadcastIntent.putExtra(
									"com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME",
									filename
							);
							broadcastIntent.putExtra(
									"com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id
							);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Tell broadcast listener(s) that playlist hasn't loaded
						// and won't be loading now
						final Intent broadcastIntent = new Intent();
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.setAction("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS",
								status.name()
						);
						broadcastIntent.putExtra(
								"com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME",
								filename
						);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist currentPlaylist = lastPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = currentPlaylist.id;
					// Acts as a flag: 1 means save the expanded playlist after it is broadcast.
					int keepTrying = 0;
					// The four ids default to 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an id that doesn't exist, so the caller must
					// supply all four.
					final int filesResId = intent.getIntExtra(
							"com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID",
							0
					);
					final int titlesResId = intent.getIntExtra(
							"com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID",
							0
					);
					final int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0
					);
					final int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0
					);
					final String filename = intent.getStringExtra(
							"com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME"
					);
					// A null filename passes this test, so with SAVE_AFTER_EXPANDING set, the
					// later save ends in ERROR_SAVING.
					if (!"".equals(filename)
							&& intent.getBooleanExtra(
							"com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false)) {
						keepTrying = 1;
					}
					final Playlist expandedPlaylist;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;

					} else if (currentPlaylist != null) {

						final Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field before expand runs, so CANCEL or
							// onDestroy can reach it while it works.
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.name
							);
							if (expander != null) {

								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// Carry the playlist's settings over to the expander
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.link = currentPlaylist.link;
								expander.path = currentPlaylist.path;

								expandedPlaylist = expander.expand(
										files,
										titles,
										descriptions,
										trackTypes
								).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// Cancellation wins over a result: a playlist built by an expander that was
					// cancelled meanwhile is dropped.
					if ((expander != null)
							&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist.
						// lastPlaylist switches to the expanded one only below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Tell broadcast listener(s) that playlist has been expanded
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
									"com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id
							);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast, so listeners get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save's ERROR broadcast.
						if (keepTrying != 0) {
							// Save expanded playlist
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}

			else if ("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever lastPlaylist holds when this intent runs; with none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						lastPlaylist,
						intent.getStringExtra(
								"com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME"
						)
				);
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so each caller sets the failure status before
	 * calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Tell broadcast listener(s) that an error occurred
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS",
				status.name()
		);
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME",
					filename
			);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID",
					playlistId
			);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns null unless the load is neither cancelled nor failed and the file is young enough;
	 * the status then says why. Age is the start time minus loader.timestamp. A start of 10000
	 * with a timestamp of 4000 gives 6000, which is accepted for a maximum of 6000 or more and
	 * STALE for a maximum of 5000. A timestamp after the start gives a negative age, which is
	 * STALE unless the maximum is 0 or less.
	 */
	private Playlist loadPlaylist(final String filename, final long playlistMaxAgeMilliseconds) {

		Playlist newPlaylist = null;

		// Stored in the field before load, so a CANCEL arriving meanwhile can set its state to
		// CANCELLED.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			// Load playlist into new playlist object
			try {
				final long loadStartMilliseconds = System.currentTimeMillis();
				loader.load(
						this,
						filename
				);

				// A cancelled load sets no status here; it stays LOADING until onHandleIntent sets
				// CANCELLED_LOADING.
				if (!loader.isCancelled()
						&& !loader.isFailed()) {
					final long playlistAgeMilliseconds = loadStartMilliseconds - loader.timestamp;

					// Use the playlist only if it is not out of date
					// (a maximum age of 0 or less means no limit)
					if ((playlistMaxAgeMilliseconds <= 0L)
							|| ((playlistAgeMilliseconds >= 0L)
							&& (playlistAgeMilliseconds <= playlistMaxAgeMilliseconds))) {

						newPlaylist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
						newPlaylist = null;
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (final FileNotFoundException e) {
				// This catch has to come before the IOException one because FileNotFoundException
				// is its subclass; a missing file gives NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Matches the start of every action and broadcast name used here, but not the extra keys,
	 * which lack the Radio234613 part.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.";
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null)
				|| (filename == null)
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist; onDestroy leaves it
			// running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(
							this,
							filename
					);

					setStatus(PlaylistStatus.SAVED);
					// Tell broadcast listener(s) that playlist has been saved
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME",
							filename
					);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Reads what setStatus last stored, so it works while the service is stopped, and it gives
	 * UNKNOWN when nothing is stored. Mode 0 is MODE_PRIVATE. valueOf throws
	 * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context.getSharedPreferences(
				"com.mivorio.dev241078.app226377.Radio234613.PlaylistManager",
				0
		);
		if ((pref != null)
				&& pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					pref.getString(
							"STATUS",
							PlaylistStatus.UNKNOWN.name()
					)
			);
		}

		return status;
	}

	/**
	 * Updates the field first, then writes the name with commit, which is synchronous, so a
	 * getStatus call after this returns sees the new value; commit's result is not checked.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences pref = getSharedPreferences(
				"com.mivorio.dev241078.app226377.Radio234613.PlaylistManager",
				0
		);
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(
						"STATUS",
						status.name()
				);
				editor.commit();
			}
		}
	}


	static Playlist getLastPlaylist() { return lastPlaylist; }

	static void setLastPlaylist(Playlist playlist) { lastPlaylist = playlist; }

	/**
	 * These helpers go by the last stored status, not the live service, so the value stays after
	 * the service stops.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

}
