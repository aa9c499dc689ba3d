/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is stored both in a volatile
 * field and in private SharedPreferences, so the static getStatus and is... helpers can read it
 * from other components without a service instance. A load reads a file through PlaylistLoader and
 * can reject it as stale; expand builds a new playlist from four string-array resources and may
 * save it afterwards; save writes the shared static currentPlaylist. Cancel intents are caught in
 * onStartCommand, on the main thread, where they flag the running tasks and stop the service.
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

import com.mivorio.dev241078.app226377.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app226377.Playlist.PlaylistLoader;
import com.mivorio.dev241078.app226377.Playlist.PlaylistLoader.LoadState;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.PlaylistStatus;

public class Radio234619_PlaylistManager extends IntentService {
	/**
	 * Prefix for actions and broadcasts; getActionPrefix exposes it so receivers can build
	 * matching filters.
	 */
	private static final String INTENT_PREFIX = "com.mivorio.dev241078.app226377.Radio234619.PlaylistManager.";
	// Extras use a prefix without the "Radio234619" part
	private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226377.PlaylistManager.";
	/**
	 * SharedPreferences file whose only entry used here is KEY_STATUS, holding a PlaylistStatus
	 * name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev241078.app226377.Radio234619.PlaylistManager";
	private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
	private static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so it is shared across service instances and with
	 * getCurrentPlaylist/setCurrentPlaylist; it is replaced only after a successful load or
	 * expand, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written by onStartCommand on the main thread and read in onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader for both loading and saving; onDestroy reads status to tell the two apart.
	 */
	private volatile PlaylistLoader loadTask;
	private volatile PlaylistExpander expandTask;

	public Radio234619_PlaylistManager() {
		super("Radio234619_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * limit is above 0; a load intent without this extra gets one day (86400000 ms) instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio234619_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null on cancel, loader failure, staleness or an I/O error, each with its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loadTask = new PlaylistLoader();
		Playlist p = null;
		PlaylistStatus statusOnError = null;
		if (loadTask != null) {
			try {
				// The clock is read before loading. Example: a file timestamp 2000 ms older than
				// this value with a 1000 ms limit gives age 2000 > 1000, so STALE; a timestamp in
				// the future gives a negative age and is also STALE.
				long newest = System.currentTimeMillis();
				loadTask.load(this, filename);
				if ((loadTask.isCancelled()) || (loadTask.isFailed())) {
					setStatus(loadTask.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return p;
				}
				long age = newest - loadTask.timestamp;
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				p = loadTask.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent updates currentPlaylist and
				// broadcasts.
				AudioService.onPlaylistLoaded(p);
			} catch (FileNotFoundException e) {
				statusOnError = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				statusOnError = PlaylistStatus.ERROR_LOADING;
			}
			// Only the status is set on failure; the caller sees a null result and broadcasts
			// NOT_LOADED.
			if (statusOnError != null) {
				setStatus(statusOnError);
			}
		}
		return p;
	}

	public static String getActionPrefix() {
		return INTENT_PREFIX;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored value is always an enum name
	 * written by setStatus, so valueOf can parse it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if ((prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)) == null) {
			return status;
		}
		return prefs.contains(KEY_STATUS) ? PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())) : status;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * On null or empty input it sets ERROR_SAVING and sends an error broadcast; on success it sets
	 * SAVED and broadcasts PLAYLIST_SAVED with the filename; an IOException ends in ERROR_SAVING
	 * plus an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ((p == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING must be set before the loader is replaced, because onDestroy leaves the loader
		// alone only while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		loadTask = new PlaylistLoader(p);
		if (loadTask == null) {
			return;
		}
		PlaylistStatus statusOnError = null;
		try {
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			statusOnError = PlaylistStatus.ERROR_SAVING;
		}
		if (statusOnError != null) {
			setStatus(statusOnError);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status extra comes from this.status, so callers set the error status first; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so the static status queries see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here; a pending or running load is stopped through
		// its state field, and an expander through cancel().
		if ((this.status != PlaylistStatus.SAVING) && (loadTask != null)) {
			if ((loadTask.isPending()) || (loadTask.isRunning())) {
				loadTask.state = LoadState.CANCELLED;
			}
		}
		if ((expandTask != null) && ((expandTask.isPending()) || (expandTask.isRunning()))) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Missing extra means a one-day limit; createLoadIntent passes 0 to skip the check.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAgeMillisecs);
			// A cancel from onStartCommand wins even when a playlist was returned: it is reported
			// as CANCELLED_LOADING through an error broadcast, and currentPlaylist keeps its old
			// value.
			if ((this.cancelled) || ((this.loadTask != null) && (this.loadTask.isCancelled())) || (this.expandTask != null) && (this.expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (p != null) {
				if (p != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only here on the load path, just before the success
					// broadcast.
					currentPlaylist = p;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				return;
			}
			// The status extra here is STALE, NOT_FOUND or ERROR_LOADING.
			Intent broadcastIntent2 = new Intent();
			broadcastIntent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent2.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent2.putExtra(EXTRA_STATUS, this.status.name());
			broadcastIntent2.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent2);
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expands whatever playlist an earlier load, expand or setCurrentPlaylist left behind.
			Playlist p2 = currentPlaylist;
			if (p2 == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = p2.id;
			Playlist expanded = null;
			// A missing extra gives 0, and Resources.getStringArray throws
			// Resources.NotFoundException for an id that does not exist.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename2 = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfter = false;
			// Saving after expansion is skipped only for an empty filename; a null filename still
			// allows it, and savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename2)) {
				saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (p2 != null) {
				Resources resources = getResources();
				if (resources != null) {
					this.expandTask = new PlaylistExpander(p2.id, p2.name);
					PlaylistExpander playlistExpander = this.expandTask;
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expander is built from id and name only, so the source playlist's
						// link, path, description and image URL are copied over before build.
						playlistExpander.link = p2.link;
						playlistExpander.path = p2.path;
						playlistExpander.description = p2.description;
						playlistExpander.imageUrl = p2.imageUrl;
						Playlist newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						expanded = newPlaylist;
					}
				}
			}
			// Cancellation is checked only after expansion finishes, so a cancelled expander
			// discards its result.
			if ((this.expandTask != null) && (this.expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (expanded != null) {
				// Order on success: status EXPANDED, AudioService notified, currentPlaylist
				// replaced and broadcast, then the optional save, which overwrites the status with
				// SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					Intent broadcastIntent3 = new Intent();
					broadcastIntent3.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent3.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					broadcastIntent3.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcastIntent3);
				}
				if (saveAfter) {
					savePlaylist(expanded, filename2);
					return;
				}
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the shared currentPlaylist; when none is set, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can reach a task that is
		// busy on the worker thread; the cancel intent itself is still queued by super, and
		// onHandleIntent ignores it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.loadTask != null) {
				this.loadTask.state = LoadState.CANCELLED;
			}
			if (this.expandTask != null) {
				this.expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
