/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, choosing the job from the intent action. Each job moves a PlaylistStatus through
 * setStatus, which also stores it in private shared preferences so other components can query it
 * through readStatus and the is… helpers, and then reports the outcome as a local broadcast. The
 * loaded or expanded playlist is kept in the static currentPlaylist, and EXPAND and SAVE work on
 * whatever it holds, so a LOAD or setCurrentPlaylist call has to come first. A CANCEL intent is
 * acted on in onStartCommand, ahead of the queue, by setting the volatile cancelled flag and
 * cancelling the current loader or expander; onDestroy cancels them too unless a save is under
 * way.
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

public class Radio234632_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names are built on this prefix; getActionPrefix hands it out to other
	 * classes.
	 */
	private static final String PREFIX = "com.mivorio.dev241078.app226377.Radio234632.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * Extra keys use a different prefix from the actions (no Radio234632 part), so they must be
	 * referenced through these constants, not rebuilt from PREFIX.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * The preference file name is PREFIX without its trailing dot.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = PREFIX.substring(0, PREFIX.length() - 1);
	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * Default maximum playlist age for LOAD when the intent has no max-age extra: 24 h =
	 * 86,400,000 ms.
	 */
	private static final int ONE_DAY_MILLISECS = 86400000;

	private static final Class<?> SERVICE_CLASS = Radio234632_PlaylistManager.class;

	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty; other classes read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	// The following have to be volatile, because they are also used
	// from onStartCommand() and onDestroy() to cancel the
	// loading/saving/expansion of playlists
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	// The current state of the PlaylistManager; it is also stored
	// in the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio234632_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super(SERVICE_CLASS.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio234632_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
		// accepted; without this extra, onHandleIntent would apply the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private Playlist loadPlaylist(String filename, long maxAgeInMillis)
	{
		Playlist result = null;
		// Kept in the volatile field rather than a local so onStartCommand and onDestroy can mark
		// it CANCELLED while load() runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before load(), so age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If prepare() reports a cancel, the status set by the caller stays as it is; an
				// error sets ERROR_LOADING. Either way null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long age = now - playlistLoader.timestamp;
					// Example: maxAge 86,400,000 and a file timestamped 2 h before now gives age
					// 7,200,000, inside the window, so FRESH; a timestamp later than now gives a
					// negative age and is STALE, as is anything older than maxAge.
					if ((maxAgeInMillis <= 0) || ((age >= 0) && (age <= maxAgeInMillis)))
					{
						// AudioService is told here, before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND, apart from other I/O errors, which map
				// to ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	public static String getActionPrefix()
	{
		return PREFIX;
	}

	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reads the value setStatus stores, so it works from any component, even while the service
		// is not running; UNKNOWN when nothing was stored yet.
		final SharedPreferences prefs = c.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_PREF_KEY))
		{
			// The stored string must be a PlaylistStatus constant name; valueOf throws
			// IllegalArgumentException for anything else.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean playlistSaved = false;
		// A null playlist or a null or empty filename skips the save and falls through to the
		// ERROR_SAVING path below.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the shared field, but onDestroy does not cancel it because the status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					playlistSaved = true;
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that the playlist has been saved
					final Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					// An I/O failure leaves playlistSaved false, so it is reported below.
					e.printStackTrace();
				}
			}
		}
		if (!playlistSaved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The broadcast carries the current status name, so callers must set the specific error status
	 * first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so readStatus in any component sees the new value before the
	 * next step, such as a broadcast, runs.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(STATUS_PREF_KEY, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * These helpers read the stored status rather than a service field, so they work from outside
	 * the service.
	 */
	static boolean isExpanding(ContextWrapper c)
	{
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		final PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		final PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast of this service goes through this manager, so it stays inside the app's
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Signal the playlist loader or playlist expander
		// that the loading/expansion has been cancelled
		if ((status != PlaylistStatus.SAVING) // no cancellation while saving
				&& (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			// Setting the state directly makes isCancelled() true, which loadPlaylist and
			// onHandleIntent check afterwards.
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String action;
		// Intents that are null or have no action are ignored.
		if ((intent != null) && (null != (action = intent.getAction())))
		{
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				Playlist validatedPlaylist = null;
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					validatedPlaylist = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation wins over any result: even a playlist that did load is reported
					// as CANCELLED_LOADING and not stored in currentPlaylist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (validatedPlaylist != null)
					{
						// Broadcast that the playlist has been loaded
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast so receivers can fetch it
						// with getCurrentPlaylist.
						currentPlaylist = validatedPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, validatedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					else
					{
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Currently, EXPAND always works on the currentPlaylist
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					// Only used  in error messages to identify the playlist being expanded
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each string-array resource id falls back to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// The filename is only used if we want to save after expanding the playlist
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check; with the flag set, savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final boolean        saveAfterExpanding =
							!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL handled earlier in onStartCommand stops expansion before any work;
					// the return skips the result handling below.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, (playlist != null) ? playlist.id : null);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources(); 
						if (resources != null)
						{
							// Kept in the volatile field so a CANCEL can reach it while expand()
							// runs; id and name come from the constructor, the remaining metadata
							// is copied below.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypesStr = resources.getStringArray(trackTypesResId);
								// The field is read once so the setup and the expand call all use
								// the same expander object.
								final Playlist.PlaylistExpander activeExpander = expander;
								activeExpander.link = playlist.link;
								activeExpander.description = playlist.description;
								activeExpander.path = playlist.path;
								activeExpander.imageUrl = playlist.imageUrl;
								expandedPlaylist = activeExpander.expand(files, titles, descriptions, trackTypesStr)
												.build();
							}
						}
					}
					// Checked after expand() returns, so a cancel during expansion discards even a
					// built playlist.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, before
							// currentPlaylist is replaced below.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// Broadcast that the playlist has been expanded
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
							// The save runs after the EXPANDED broadcast and moves the status on
							// to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// No current playlist to expand, so the error broadcast carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// onStartCommand runs on the main thread before the intent is queued, so these
				// flags reach the job already running on the worker thread instead of waiting
				// behind it.
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
