/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through in-process local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can ask isLoading, isSaving or isExpanding through the static methods without binding to the
 * service. The loaded or expanded playlist is kept in a static field shared with the rest of the
 * process; EXPAND and SAVE read that field, so a successful LOAD or a setCurrentPlaylist call must
 * come first. CANCEL is acted on in onStartCommand on the main thread, where it flags the running
 * loader or expander instead of waiting behind the current intent.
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

public class Radio234626_PlaylistManager extends IntentService {
	/**
	 * Matches the start of the action and broadcast names below, but not the extra keys, which use
	 * the prefix without "Radio234626.".
	 */
	public static String getActionPrefix() {
    	return "com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.";
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREFS_NAME = "com.mivorio.dev241078.app226377.Radio234626.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException for a stored string that is not a
				// constant name; setStatus only ever stores name().
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())); 
			}
		}
		
		return status;
	}
	
	/** Checks if we're loading or expanding a playlist */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		// EXPANDING counts as loading here and as saving in isSaving, so both report true during
		// an expansion.
		return (status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING); 
	}
	
	/** Checks if we're saving or expanding a playlist */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING); 
	}
	
	/** Checks if we're expanding a playlist */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.EXPANDING); 
	}
	
	/**
	 * Set by a successful LOAD or EXPAND, or by setCurrentPlaylist, and read by EXPAND and SAVE;
	 * being static, it outlives each service instance.
	 */
	static private Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Radio234626_PlaylistManager() {
		super("Radio234626_PlaylistManager");
	}

	private LocalBroadcastManager broadcaster;
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, because savePlaylist reuses the loader field for
		// the save and cancelling it would drop the write; the expander is cancelled in any case.
		if (status != PlaylistStatus.SAVING)
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
				loader.state = LoadState.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
				expander.cancel();

		super.onDestroy();
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.action.LOAD", null, context, Radio234626_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the file at any age; when this extra is absent,
		// onHandleIntent uses 86400000 ms instead.
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a load or expand already in
		// progress sees the cancel. The cancelled flag is not reset, so it stays set for the rest
		// of this instance.
		if ((intent != null) && "com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = LoadState.CANCELLED;
			if (expander != null) 
				expander.cancel();
			stopSelf();
		}
		
		// CANCEL still goes to the queue as well, where its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
				else {
					// loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING,
					// or at LOADING when the loader was cancelled.
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as a cancel arrived is dropped and reported as
					// CANCELLED_LOADING.
					if (cancelled || 
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
							playlistLoadedIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(playlistLoadedIntent);
						}
					}
					else {
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(
								"com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds the reason left by loadPlaylist: NOT_FOUND, STALE or
						// ERROR_LOADING.
						playlistNotLoadedIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(playlistNotLoadedIntent);
					}
				}
			}
			else if ("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;

					// All four array ids must be supplied; getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					final int filesResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
					// A null filename still passes the first test; with the flag true, the save is
					// attempted, savePlaylist rejects the null, and the result is ERROR_SAVING
					// with an error broadcast.
					final boolean saveAfterExpanding = (!"".equals(filename)) && 
							intent.getBooleanExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that arrived before this intent started skips the expansion and
					// reports CANCELLED_EXPANDING with the playlist id.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it from
							// the main thread while expand() runs.
							expander = new  PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = 
										res.getStringArray(filesResId);
								final String[] titles = 
										res.getStringArray(titlesResId);
								final String[] descriptions = 
										res.getStringArray(descriptionsResId);
								final String[] trackTypes = 
										res.getStringArray(trackTypesResId);

								// The metadata is copied from the source playlist so that the
								// built playlist keeps it.
								expander.description = playlist.description; 
								expander.link = playlist.link;
								expander.path = playlist.path; 
								expander.imageUrl = playlist.imageUrl; 
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expand() takes precedence over any result it returned.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", 
									expandedPlaylist.id);
							broadcaster.sendBroadcast(playlistExpandedIntent);
						} 

						if (saveAfterExpanding) {
							// The status then moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING, so it no longer reports EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				}
				else  {
					// No playlist was loaded, so there is nothing to expand; the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			}
			else if ("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
				final Playlist playlist = currentPlaylist;
				// A null current playlist or a missing or empty filename ends in ERROR_SAVING
				// inside savePlaylist.
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/** Loads the playlist from file */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before reading, so the load time does not count toward the
				// age. For example, with maxAge 86400000 and a file stamped two days earlier, age
				// is 172800000, which exceeds maxAge, so the status is STALE and null is returned.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that did not fail sets no status here, so the status stays
				// LOADING until onHandleIntent sets CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					// A positive maxAge rejects files older than maxAge or dated in the future
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// checks for a late cancellation.
						AudioService.onPlaylistLoaded(playlist); 
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/** Sets the playlist manager status and stores it in the shared preferences */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because sendError reads it. commit writes synchronously on the
		// worker thread, so getStatus from other components sees the new value once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/** Saves the playlist to file */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to the error path at the end.
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, which is why onDestroy leaves it running while the
			// status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(savedIntent);
					// Returning here skips the error path below; an IOException falls through to
					// ERROR_SAVING.
					return;
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
			else
				return;
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/** Broadcasts an error together with the current status */
	private void sendError(String filename, String playlistId) {
		// The status extra comes from the field, so every caller sets the status before calling
		// this; the filename and id are added only when they are non-null.
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}
	
}
