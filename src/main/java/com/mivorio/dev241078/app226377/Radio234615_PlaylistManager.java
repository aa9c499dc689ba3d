/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the branch by intent action. Each step records a PlaylistStatus both in the status field
 * and in private SharedPreferences, so the static getStatus and is… helpers can report progress to
 * other components. A resulting playlist is kept in a static field and announced through
 * LocalBroadcastManager, with the filename, the playlist id or the failing status as extras. A
 * cancel intent is caught in onStartCommand on the main thread, where it flags the running loader
 * or expander and stops the service.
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

public class Radio234615_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and read statically through getPlaylist; it changes only when a
     * load or expand succeeds, or through setPlaylist.
     */
    private static Playlist playlist;
    private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy touch them from the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status;
	/**
	 * Set when a cancel intent arrives and checked between the steps of load and expand; nothing
	 * here resets it for the life of this instance.
	 */
	private volatile boolean cancelled;

	private static final String ACTION_LOAD =
		"com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME =
		"com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
		"com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PREF_FILENAME =
		"com.mivorio.dev241078.app226377.Radio234615.PlaylistManager";

	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
		"com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.broadcast.ERROR";

	public Radio234615_PlaylistManager() {
		super("Radio234615_PlaylistManager");
		// The status starts as UNKNOWN in memory only; the stored preference keeps whatever was
		// last written until setStatus is called.
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(final Context ctx, final String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, ctx,
			Radio234615_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, so a load started this way
		// accepts a saved playlist of any age.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the data is
	 * fresh enough; otherwise returns null, with status set to STALE, ERROR_LOADING or NOT_FOUND,
	 * or left at LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliSecs) {
		Playlist p = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The clock is read before load, so the time spent reading the file is not counted
				// in the age.
				final long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long age = now - playlistLoader.timestamp;
					// With maxAgeMilliSecs 86,400,000 (24 h) and a timestamp 25 h old, age is
					// 90,000,000 and the result is STALE; a negative age, a timestamp ahead of the
					// clock, also counts as stale.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						p = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// the static field and broadcasts it.
						AudioService.onPlaylistLoaded(p);
					}
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException ex) {
				// A missing file is reported as NOT_FOUND, apart from other read errors; this
				// catch has to come before the IOException catch, whose type it extends.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	public static String getActionPrefix() {
		// Shared prefix of every ACTION_ and BROADCAST_ string in this class, so one prefix test
		// matches all of them.
		return "com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.";
	}

	/**
	 * Reads the last status committed by setStatus, or UNKNOWN if none was ever stored; valueOf
	 * throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs =
			ctx.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setPlaylist(final Playlist p) {
		Radio234615_PlaylistManager.playlist = p;
	}

	/**
	 * Writes p under filename and broadcasts PLAYLIST_SAVED on success; a null playlist, a null or
	 * empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			catch (final IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Error broadcasts carry the current status field, so the specific failure status has to be
	 * set first, as every call site here does.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Keeps the in-memory field and the stored preference in step; commit writes synchronously, so
	 * a getStatus call from elsewhere sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus s) {
		status = s;

		final SharedPreferences prefs =
			getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", s.name());
				e.commit();
			}
		}
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a save in progress is not marked cancelled; an
		// unfinished expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null &&
					(playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @param intent
	 *     the intent specifying the requested operation.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			// Intents arrive here one by one on the worker thread; ACTION_CANCEL also reaches this
			// point after onStartCommand, but it matches no branch and does nothing.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is
				// one day; createLoadIntent always supplies 0 instead.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation is checked after the load, so a playlist read just before the
				// cancel is neither stored nor broadcast, though AudioService may already have
				// received it.
				if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (p != null) {
					if (p != null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						playlist = p;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					// A null result without a cancel carries the status loadPlaylist left, such as
					// STALE or NOT_FOUND, so receivers can tell the cases apart.
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist p = null;
				// Expansion starts from the playlist already held in the static field; with none
				// loaded, the request ends in ERROR_EXPANDING with no id.
				final Playlist oldPlaylist = playlist;
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;

					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here; a null filename passes this
					// test and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false));

					// A cancel that arrived before expansion started ends the request here without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									oldPlaylist.id, oldPlaylist.name);
							if (playlistExpander != null) {
								final String[] filenames =
									res.getStringArray(filesResId);
								final String[] titles =
									res.getStringArray(titlesResId);
								final String[] descriptions =
									res.getStringArray(descriptionsResId);
								final String[] trackTypes =
									res.getStringArray(trackTypesResId);

								// carry the old playlist's settings over to the expanded one
								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.link = oldPlaylist.link;
								expander.path = oldPlaylist.path;
								expander.description = oldPlaylist.description;
								expander.imageUrl = oldPlaylist.imageUrl;
								p = expander.expand(filenames,
										titles, descriptions,
										trackTypes)
									.build();
							}
						}
					}

					// A cancel during expand is checked before the result is used, so the result
					// of a cancelled expansion is neither stored nor broadcast.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}

					if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist before the static field is
						// replaced below.
						AudioService.onPlaylistExpanded(p);

						if (p != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Radio234615_PlaylistManager.playlist = p;
							i.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(i);
						}

						// Saving runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static field holds; with no playlist held, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// This runs on the main thread as soon as the intent is delivered, ahead of queued work,
		// so a cancel can reach the loader or expander that onHandleIntent is busy with.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed to IntentService, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
