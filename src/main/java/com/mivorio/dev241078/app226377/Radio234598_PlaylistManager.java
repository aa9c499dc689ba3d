/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. Every status change goes both into the
 * volatile field and into private SharedPreferences, so other components can query it through
 * readStoredStatus and the isXxx helpers without a reference to the service. The loaded or
 * expanded playlist lives in a static field shared across the process. EXPAND and SAVE act on that
 * field, so a successful LOAD or a setCurrentPlaylist call must come first. Cancel intents are
 * caught in onStartCommand on the main thread, which flags the running loader or expander and
 * stops the service; onHandleIntent checks those flags once the work returns.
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

public class Radio234598_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it outlives this service instance, which stops once its queue is empty. LOAD and
	 * EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds the most recent loader from either loadPlaylist or savePlaylist, so cancel and
	 * onDestroy can reach whichever one is running.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Action and broadcast names are built from this prefix; extras use their own, separate
	 * prefix.
	 */
	public static final String PREFS_PREFIX = 
			"com.mivorio.dev241078.app226377.Radio234598.PlaylistManager.";


	private static final String ACTION_PREFIX = PREFS_PREFIX + "action.";
	private static final String EXTRA_PREFIX = 
			"com.mivorio.dev241078.app226377.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = PREFS_PREFIX + "broadcast.";

	
	private static final String ACTION_LOAD = 
		ACTION_PREFIX + "LOAD";

	private static final String ACTION_EXPAND = 
			ACTION_PREFIX + "EXPAND";

	private static final String ACTION_SAVE = 
			ACTION_PREFIX + "SAVE";
	
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "CANCEL";

	public static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";


	public static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = 
			EXTRA_PREFIX + "STATUS";
	
	private static final String BROADCAST_ERROR = 
			BROADCAST_PREFIX + "ERROR";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * The status is stored under this file and key as the constant's name and read back with
	 * PlaylistStatus.valueOf.
	 */
	private static final String PREFS_NAME = 
			"com.mivorio.dev241078.app226377.Radio234598.PlaylistManager";
	
	private static final String PREFS_STATUS_KEY = "STATUS";


	public Radio234598_PlaylistManager() {
		super("Radio234598_PlaylistManager");
	}
	
	public static String getPrefix() {
		return PREFS_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper context) {
		PlaylistStatus reply = PlaylistStatus.UNKNOWN;	
		SharedPreferences prefs = context.getSharedPreferences(Radio234598_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if((prefs != null) && prefs.contains(PREFS_STATUS_KEY)) {	
			reply = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return reply;
	}

	static Playlist getCurrentPlaylist() {
		return Radio234598_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		Radio234598_PlaylistManager.currentPlaylist = value;
	}
	
	/**
	 * Builds an explicit intent that starts this service with the LOAD action.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent reply = new Intent(ACTION_LOAD, null, context, Radio234598_PlaylistManager.class);
		reply.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero accepts the stored playlist whatever its age
		reply.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return reply;
	}
	
	/**
	 * These helpers read the stored status, not the field, so they work from any component with a
	 * context. The stored value persists after the service stops.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus value = readStoredStatus(context);
		return (value == PlaylistStatus.LOADING) || (value == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus value = readStoredStatus(context);
		return (value == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus value = readStoredStatus(context);
		return (value == PlaylistStatus.SAVING) || (value == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is still unfinished is marked cancelled, except while saving, so that a
		// save in progress is not cut off.
		if((this.status != PlaylistStatus.SAVING) && (this.loader != null)
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename is reported as ERROR_LOADING through an error
				// broadcast.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that loaded just
					// before a cancel is neither stored nor announced.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist changes only on success; a STALE, NOT_FOUND
								// or failed load leaves the previous one in place.
								Radio234598_PlaylistManager.currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcaster.sendBroadcast(loadedIntent);
							}
						} else {
							Intent nonLoadedIntent = new Intent();
							nonLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							nonLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							nonLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
							nonLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(nonLoadedIntent);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist current = Radio234598_PlaylistManager.currentPlaylist;
				// Expanding needs a playlist that is already loaded. Without one the error
				// broadcast carries neither a filename nor an id.
				if(current != null) {
					String currentId = current.id;
					// Missing resource extras default to 0. getStringArray rejects 0 with
					// Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still reaches
					// savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if(this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current.id);
						return;
					} else if(current != null) {
						Resources res = this.getResources();
						if(res != null) {
							// The expander starts from a copy of the current playlist's id, name,
							// metadata and items, then expands with the four resource arrays.
							this.expander = new Playlist.PlaylistExpander(current.id, current.name);
							if(this.expander != null) {
								String[] files = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);
								this.expander.description = current.description;
								this.expander.link = current.link;
								this.expander.path = current.path;
								this.expander.imageUrl = current.imageUrl;
								this.expander.items.addAll(current.items);
								expanded = this.expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// As with loading, a cancelled expander overrides any result.
					if((this.expander != null) && (this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentId);
					} else {
						if(expanded != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before the broadcast goes out and before
							// the shared playlist is replaced.
							AudioService.onPlaylistExpanded(expanded);
							if(expanded != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio234598_PlaylistManager.currentPlaylist = expanded;
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								this.broadcaster.sendBroadcast(loadedIntent);
							}
							// Saving runs after the EXPANDED broadcast, so the status then moves
							// on to SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								this.savePlaylist(expanded, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, currentId);
						}
					}	
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// A null shared playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = Radio234598_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Creates a new playlist loader, loads
	 * and parses a playlist with the {@link AudioItem audio items}
	 * in internal, private storage.
	 * 
	 * @param internalFileName the name of the playlist serialized
	 * in private, internal storage.
	 */
	private Playlist loadPlaylist(String internalFileName, long maxAgeMillis) {
		Playlist reply = null;
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				this.loader.load(this, internalFileName);
				// A cancelled or failed open returns null; a failed one sets ERROR_LOADING.
				if(!this.loader.isCancelled() && !this.loader.isFailed()) {
					long age = now - this.loader.timestamp;
					// With maxAge 86400000, a playlist stamped 25 hours earlier has age 90000000,
					// which is above the limit, so it is STALE. A timestamp in the future gives a
					// negative age and is also STALE. A maxAge of zero or less skips the check.
					if((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						reply = this.loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(reply);
					}
				} else if(this.loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return reply;
	}
	
	/**
	 * Saves the playlist in private, internal storage.
	 * 
	 * @param filename the name of the playlist serialized
	 * in private, internal storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// success becomes true only after the save and its broadcast. A null playlist, a null or
		// empty filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
		boolean success = false;
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets a cancel reach this save loader. onDestroy leaves it
			// alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(savedIntent);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(!success) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
		
	/**
	 * Broadcasts an error with the current service status, and with
	 * the file name and playlist id when they are given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at call time, so callers set the status before they broadcast.
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(errorIntent);
	}

	private void setStatus(PlaylistStatus value) {
		this.status = value;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREFS_STATUS_KEY, value.name());
				// commit writes synchronously, so readStoredStatus sees the new value before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if(ACTION_CANCEL.equals(action)) {
    			this.cancelled = true;
    			if(this.loader != null) {
    				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    			if(this.expander != null) {
    				this.expander.cancel();
    			}
    			this.stopSelf();
    		}
    	}
		return super.onStartCommand(intent, flags, startId);
	}

}
