/*
 * Runs playlist load, expand and save requests one at a time on a background worker. Each request
 * is an Intent whose action is one of the ACTION_ constants and whose extras carry a filename, a
 * maximum age or string-array resource ids. Each step records its progress as a PlaylistStatus,
 * both in a volatile field and in private SharedPreferences, so the static isLoading-style checks
 * can read it through any ContextWrapper. Results go out as local broadcasts, and a loaded or
 * expanded playlist becomes the shared static currentPlaylist, which later EXPAND and SAVE
 * requests work on. ACTION_CANCEL takes effect in onStartCommand, before queuing, by flagging the
 * running loader or expander.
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

public class Radio234642_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and by callers of the static accessors; LOAD and EXPAND replace it,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;	
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the value last written by setStatus; it is volatile because onDestroy reads it on
	 * the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each request, and reached from onStartCommand and onDestroy to cancel the work
	 * in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request; checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	
	public Radio234642_PlaylistManager() {
		super("Radio234642_PlaylistManager");
	}
	
	/**
	 * Prefix shared by the action and broadcast names; the EXTRA_ names use their own fixed
	 * prefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev241078.app226377.Radio234642.PlaylistManager.";
	}

	/**
	 * Preferences file and key under which setStatus stores the status name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev241078.app226377.Radio234642.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a LOAD intent carries no max-age
	 * extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000l * 60l * 60l * 24l;
	
	/**
	 * Falls back to UNKNOWN when no status has been stored yet; the stored string must be a
	 * PlaylistStatus constant name, as setStatus writes it with name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS))
			result = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	/**
	 * Counts EXPANDING as loading too, so it overlaps with isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check and accept a file of any age.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio234642_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * commit() writes synchronously, so the stored status already matches by the time any
	 * following broadcast is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (settings != null)
			editor = settings.edit();
		if (editor != null) {
			editor.putString(STATUS, status.name());
			editor.commit();
		}
	}
	
	/**
	 * Returns null when the loader is cancelled or fails, or the file is stale, missing or
	 * unreadable. Cancel leaves the status as the caller set it; the other cases set
	 * STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured against the moment the
				// request began.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// Returns without touching the status; onHandleIntent then sees the cancelled
				// loader and reports CANCELLED_LOADING.
				if (loader.isCancelled())
					return result;
				
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				
				// Example: with a max age of 86,400,000 ms, a timestamp 90,000,000 ms old gives
				// STALE, and so does a timestamp ahead of the clock, whose age is negative. A max
				// age of 0 or less accepts any age.
				long ageMillis = currentTimeMillis - loader.timestamp;
				if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				
				result = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the new playlist before onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * On success it broadcasts SAVED with the filename; a null playlist, a null or empty filename,
	 * or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field so cancel can reach it, while onDestroy leaves it
			// alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status field, so callers must set the failure status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside the app process; this must be set before any handler sends.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy; only a pending or running load, or an
		// expansion, is.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing max-age extra defaults to one day, while buildLoadIntent passes 0 instead.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			Playlist playlist = null;
			if (filename != null && !"".equals(filename))
				playlist = loadPlaylist(filename, maxAgeMillisecs);
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Checked after loading, so a cancel that arrived mid-load turns any result into
			// CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is published before the broadcast, so receivers calling
					// getCurrentPlaylist see it.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				return;
			} else {
				// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
				// so receivers can tell these apart.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
		} else
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever a previous LOAD, EXPAND or setCurrentPlaylist left in
			// currentPlaylist.
			final Playlist playlistToExpand = currentPlaylist;
			Playlist playlist = null;
			String playlistId = null;
			if (playlistToExpand != null)
				playlistId = playlistToExpand.id;
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Resource ids default to 0 when absent; all four are passed to getStringArray below.
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename turns saving off; a null filename with the flag set still
			// reaches savePlaylist, which then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesId);
						String[] titles = res.getStringArray(titlesId);
						String[] descriptions = res.getStringArray(descriptionsId);
						String[] trackTypes = res.getStringArray(trackTypesId);
						// Copies the source playlist's path, image URL, description and link so
						// the built playlist keeps them.
						expander.path = playlistToExpand.path;
						expander.imageUrl = playlistToExpand.imageUrl;
						expander.description = playlistToExpand.description;
						expander.link = playlistToExpand.link;
						
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives during expansion discards the result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService hears of the expanded playlist before the broadcast and before any
				// save.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				// The save runs after the EXPANDED broadcast, so receivers get that first and then
				// SAVED or an error.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		} else
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		} else
		if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here, since cancellation already happened in onStartCommand when this
			// intent arrived.
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Asks the service to stop, which leads to onDestroy cancelling anything still
			// pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
