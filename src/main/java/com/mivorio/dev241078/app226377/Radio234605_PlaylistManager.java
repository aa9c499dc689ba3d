/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * volatile status field and in a private preference file, so other components can poll it through
 * readStatus and the isBusy helpers without binding to the service. The loaded or expanded
 * playlist is kept in the static currentPlaylist, which later expand and save requests read, so a
 * load or setCurrentPlaylist must come before either. Cancel requests are caught in onStartCommand
 * on the main thread and flag the running loader or expander instead of waiting in the queue.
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

public class Radio234605_PlaylistManager extends IntentService {

	/**
	 * Preference file that setStatus writes and readStatus reads, so the last status outlives the
	 * service instance.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev241078.app226377.Radio234605.PlaylistManager";

	private static final String STATUS_SHARED_PREF_KEY = "STATUS";

	/*
	 * **************************** Actions
	 * *****************************************
	 */

	private static final String ACTION_PREFIX = "com.mivorio.dev241078.app226377.Radio234605.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Handled twice: in onStartCommand, where it takes effect at once, and again in
	 * onHandleIntent, where it does nothing.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/*
	 * ************************** Broadcasts
	 * ***************************************
	 */

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	/**
	 * Sent for any failure or cancellation; EXTRA_STATUS carries the status name that gives the
	 * reason.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/*
	 * **************************** Extras *****************************************
	 */

	private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226377.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	/**
	 * Loads older than this are reported STALE; a value of 0 or below turns the check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	/**
	 * Sets max age 0, which disables the staleness check, so the saved playlist loads whatever its
	 * age; without this extra onHandleIntent would apply a one-day limit.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio234605_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static, so it is shared by every instance of this service and by callers of
	 * getCurrentPlaylist and setCurrentPlaylist, and it stays set after the service is destroyed
	 * while the process lives.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster;

	/**
	 * Mirrored to preferences by setStatus; volatile because onDestroy reads it on the main thread
	 * while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Used for both loading and saving
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Kept in a field so a cancel on the main thread can reach an expansion running on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL request and never cleared, so later LOAD and EXPAND work in this
	 * instance reports cancelled.
	 */
	private volatile boolean cancelled = false;

	public Radio234605_PlaylistManager() {
		super("Radio234605_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and is fresh
	 * enough; otherwise returns null with the reason in status. Example: maxAge 86400000 and a
	 * timestamp two days before start give age 172800000, above maxAge, so STALE. A timestamp
	 * after start gives a negative age, also STALE. A cancelled load leaves status at LOADING for
	 * onHandleIntent to settle.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can cancel this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the time spent reading the file does not add to the age.
				final long start = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = start - loader.timestamp;

					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// in currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; needs no service instance, only the
	 * preference file.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_SHARED_PREF_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					STATUS_SHARED_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; if either is missing or the write throws
	 * IOException, control falls through to ERROR_SAVING and an error broadcast carrying the
	 * filename, which may be null. On success it returns early after sending PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Reuses the shared loader field, which onDestroy leaves uncancelled while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {

				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);

				return;

			} catch (final IOException e) {
				e.printStackTrace();
			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy for both loading and saving because an expansion replaces
	 * currentPlaylist and may save it afterwards.
	 */
	static boolean isBusyLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here because every handler and broadcastError sends through it, and they run
		// only after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		// Runs on the main thread before super queues the intent, so a cancel reaches the loader
		// or expander the worker is running now instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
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

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Destruction does not cancel a save in progress; load and expand work that is running or
		// pending is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, 24 hours.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A missing or empty filename fails before any loader is made.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAge);

				// Any of the three cancel signals outweighs the load result, even a successful
				// one: status becomes CANCELLED_LOADING, currentPlaylist is left unchanged and
				// only an error broadcast goes out, though AudioService may already have been
				// given the playlist.
				if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander
								.isCancelled())) {
					// The broadcast status says why: STALE, NOT_FOUND or ERROR_LOADING.
					if (playlist == null) {
						final Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(msg);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {

					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending so receivers calling getCurrentPlaylist see the
					// playlist whose id is in the broadcast.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast
							.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					broadcaster.sendBroadcast(broadcast);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expands whatever the last load, expansion or setCurrentPlaylist left; with
				// nothing there it ends in ERROR_EXPANDING with no playlist id.
				final Playlist original = currentPlaylist;

				String playlistId = null;
				if (original != null) {
					boolean saveAfterExpanding = false;
					playlistId = original.id;
					// The four resource ids default to 0 when absent; each must name a string
					// array, since getStringArray throws Resources.NotFoundException for an
					// unknown id and nothing here catches it.
					final int allFilesResId = intent.getIntExtra(
								EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
								EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A missing filename also passes this test, so a save may be asked for with
					// null; savePlaylist then records ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (original != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
										original.id, original.name);
							if (expander != null) {
								final String[] allFiles = resources
										.getStringArray(allFilesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descrResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								if (expander != null) {
									// Id and name went through the constructor; these remaining
									// fields are copied from the original.
									expander.description = original.description;
									expander.imageUrl = original.imageUrl;
									expander.path = original.path;
									expander.link = original.link;
								}
								expanded = expander.expand(allFiles, titles,
											descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrived during expansion outweighs a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									currentPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// The save outcome, SAVED or ERROR_SAVING, replaces EXPANDED as the final
						// status.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;

			} else if (ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again, then checks that currentPlaylist and the
				// filename are present.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {

				// Nothing to do

			}
		}
	}

	/**
	 * Sends the status currently held, so callers set the failure status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(msg);
	}

	/**
	 * commit writes synchronously, so a readStatus right after this call sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_SHARED_PREF_KEY, status.name());
				editor.commit();
			}
		}
	}
}
