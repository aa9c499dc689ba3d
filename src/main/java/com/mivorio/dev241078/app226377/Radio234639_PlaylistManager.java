/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a status name plus a filename or playlist
 * id. Every step records its PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can poll it through getStatus and the is... helpers without
 * binding. A successful load or expand becomes the static current playlist, which later expand and
 * save requests read. Cancel intents are intercepted in onStartCommand on the main thread, where
 * they flag the loader or expander while the worker is still busy.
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

public class Radio234639_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names all begin with the string getActionPrefix returns; the extra keys
	 * below do not.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS";
	
	/**
	 * Key under which setStatus stores the status enum name, in the preferences file named after
	 * the action prefix.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Shared by all requests and by other classes through the static accessors; set after a
	 * successful load or expand and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread but read and flagged from the main thread in onStartCommand and
	 * onDestroy, hence volatile; holds the loader of the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and left true for the rest of this instance, so a later load or
	 * expand handled by the same instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
	 * so it has to be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.";
	}

	public Radio234639_PlaylistManager() {
		super("Radio234639_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Radio234639_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix minus its trailing dot, the same name
		// setStatus writes to; if no status was ever written the result is UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio234639_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the deserialized playlist, or null after recording the reason in status as
	 * ERROR_LOADING, STALE or NOT_FOUND; on cancellation it sets nothing and leaves the caller to
	 * record CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		long now;
		long age;
		PlaylistStatus statusIfError;
		Playlist playlist = null;

		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// The clock is read before loading, so time spent reading the file is not added to
				// the measured age.
				now = System.currentTimeMillis();
				// Deserialize the playlist
				fileHandler.load(this, filename);
				if(fileHandler.isCancelled() || fileHandler.isFailed() == true) {
					// If user cancelled playlist loading, don't use the playlist,
					// even though it may have been loaded.
					if(!fileHandler.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Check the time-stamp against the maximum age.
				age = now - fileHandler.timestamp;
				// Example: max age 86,400,000 and a file stamped 90,000,000 ms before now gives an
				// age above the limit, so STALE; a stamp later than now gives a negative age and
				// is stale too.
				if(maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs)) {
					statusIfError = PlaylistStatus.STALE;
					setStatus(statusIfError);
					return null;
				}
				// Deserialize associated playlist object
				playlist = fileHandler.createPlaylist(this);
				// File was successfully loaded (including inner Playlist, if any)
				statusIfError = PlaylistStatus.FRESH;
				setStatus(statusIfError);
				// AudioService is told before onHandleIntent publishes the playlist or broadcasts
				// it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				statusIfError = PlaylistStatus.NOT_FOUND;
				setStatus(statusIfError);
			} catch (IOException e) {
				e.printStackTrace();
				statusIfError = PlaylistStatus.ERROR_LOADING;
				setStatus(statusIfError);
			}
		}
		return playlist;
	}
	
	/*
	 * Handles load, expand and save requests. If a load is successful, broadcast PLAYLIST_LOADED.
	 * Otherwise, if unsuccessful, broadcast PLAYLIST_NOT_LOADED, along with status and filename.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
				// Checked after loading because a cancel intent only flags the loader; any of the
				// three signals outweighs the result, which is then dropped.
				if(cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if(playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published as the current playlist before the broadcast, so receivers can
						// fetch it with getCurrentPlaylist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries what loadPlaylist last set, such as STALE or NOT_FOUND, so receivers
					// can tell the reasons apart.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;

				if(currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = currentPlaylist.id;
				
				// Each id must name a string array resource, since getStringArray is called on all
				// four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null one does not, and then ends in
				// ERROR_SAVING inside savePlaylist.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Checked before any work, so a cancel that arrived while earlier work ran also
				// stops this expand.
				if(cancelled == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if(currentPlaylist == null) {
				}
				else {
					Resources res = getResources();
					if(res != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if(expander != null) {
							String[] names = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Metadata the constructor does not take is copied over, so the
							// expanded playlist keeps the original link, path, description and
							// image.
							expander.link = currentPlaylist.link;
							expander.path = currentPlaylist.path;
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							expandedPlaylist = expander.expand(names, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// Cancellation outweighs a built result; otherwise a null result counts as an
				// error.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting, so receivers and a later save see the
						// expanded version.
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if(saveAfterExpanding) {
						// Runs on this worker thread after the expanded broadcast, so receivers
						// get EXPANDED first and then SAVED or an error.
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current at this point in the queue, possibly a playlist set by
				// an earlier load or expand.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	/**
	 * Writes the playlist by wrapping it in a PlaylistLoader; a null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING and an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = true;
		if(playlist == null || filename == null || "".equals(filename)) {
			success = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if(fileHandler == null) {
				return;
			} else {
				try {
					fileHandler.save(this, filename);
				} catch (IOException e) {
					success = false;
					e.printStackTrace();
				}
			}
		}
		
		if(success) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sends the current status name, which is why callers set the status first; filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before handling any intent, so the broadcaster is ready for
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left alone while the status is SAVING, so a write in progress is not cut short;
	 * a pending or running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// Notify the loader and the expander (which run in this IntentService), so that they can stop.
		if(status != PlaylistStatus.SAVING) {
			if(fileHandler != null) {
				if(fileHandler.isPending() || fileHandler.isRunning()) {
					// Indicate that it should stop, but don't do this if it's saving a playlist.
					fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				// Indicate that it should stop.
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued for the worker, so a
		// cancel reaches a load or expand that is still running; the cancel intent itself is then
		// queued and does nothing in onHandleIntent.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(fileHandler != null) {
					// Indicate that it should stop.
					fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					// Indicate that it should stop.
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a getStatus call from another component right
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}
	
}
