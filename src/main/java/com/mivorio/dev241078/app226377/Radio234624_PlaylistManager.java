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

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread and
 * reports each outcome by local broadcast. Status is also persisted to shared preferences, so the
 * static queries work from any context, even with no service instance.
 */
public class Radio234624_PlaylistManager extends IntentService
{
	private final static String ACTION_PREFIX = Radio234624_PlaylistManager.getPrefix()
			+ "action.";
	private final static String BROADCAST_PREFIX = Radio234624_PlaylistManager.getPrefix()
			+ "broadcast.";

	/**
	 * Sent by the playlist manager when a playlist has been loaded and is ready for use.<br />
	 * Extras: {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";

	/**
	 * Sent by the playlist manager when a playlist has not been loaded.<br />
	 * Extras: {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME}.
	 */
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	/**
	 * Sent by the playlist manager when a playlist has been expanded and is ready for use.<br />
	 * Extra: {@link #EXTRA_PLAYLIST_ID}.
	 */
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	/**
	 * Sent by the playlist manager when a playlist has been saved.<br />
	 * Extra: {@link #EXTRA_FILENAME}.
	 */
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	/**
	 * Sent by the playlist manager when loading, expanding or saving fails or is cancelled.<br />
	 * Extras: {@link #EXTRA_STATUS} and, where known, {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}.
	 */
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * The intent extra for a filename.
	 */
	private final static String EXTRA_FILENAME = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME";

	/**
	 * The intent extra for a playlist ID.
	 */
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The intent extra for a playlist status.
	 */
	private final static String EXTRA_STATUS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS";

	/**
	 * <p>The intent extra for the maximum age (in milliseconds) of a file permitted for loading as the current playlist.</p>
	 * <p>Zero disables the age limit, i.e. allows a file of any age to be loaded as the current playlist.</p>
	 * <p>If the file is older, the playlist status will be set to {@link PlaylistStatus#STALE}.</p>
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * For expanding a playlist. The integer resource ID of a string array of stream URIs.<br />
	 * See also {@link #EXTRA_TITLES_RES_ID} and {@link #ACTION_EXPAND}.
	 */
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * For expanding a playlist. The integer resource ID of a string array of stream titles.<br />
	 * See also {@link #EXTRA_DESCRIPTIONS_RES_ID}, {@link #EXTRA_TRACK_TYPES_RES_ID} and {@link #ACTION_EXPAND}.
	 */
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * For expanding a playlist. The integer resource ID of a string array of stream descriptions.<br />
	 * See also {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_TRACK_TYPES_RES_ID} and {@link #ACTION_EXPAND}.
	 */
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * For expanding a playlist. The integer resource ID of a string array of track types.<br />
	 * See also {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #ACTION_EXPAND}.
	 */
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * For saving a playlist after expanding it.
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private final static String ACTION_LOAD = ACTION_PREFIX + "LOAD";

	private final static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * <p>An intent with this action expands the current playlist with the streams given by the resource ID extras.</p>
	 * <p>If this action succeeds, the playlist status will be set to {@link PlaylistStatus#EXPANDED}.</p>
	 * <p>See {@link #EXTRA_SAVE_AFTER_EXPANDING} and {@link #EXTRA_FILENAME} to make this action save the playlist to a file, as well as expanding it.</p>
	 */
	private final static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	/**
	 * <p>An intent with this action saves the current playlist to the file given by {@link #EXTRA_FILENAME}.</p>
	 */
	private final static String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	/**
	 * Static, so the playlist outlives a single service instance. It is replaced by each
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy use these fields on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	public Radio234624_PlaylistManager()
	{
		super("Radio234624_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent loadIntent = new Intent(
				Radio234624_PlaylistManager.ACTION_LOAD, null, context,
				Radio234624_PlaylistManager.class);
		loadIntent.putExtra(Radio234624_PlaylistManager.EXTRA_FILENAME,
				filename);
		// 0 = don't check the age of the file
		loadIntent.putExtra(
				Radio234624_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the load fails, is cancelled, is stale, is not found or hits an
	 * IOException. Each sets its own status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before reading, so the time spent reading does not count toward the file's
				// age.
				final long requestTime = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled()
						&& (loader.isFailed() == false))
				{
					final long lastModified = loader.timestamp;
					// Example: with a limit of 86,400,000 ms, a file modified 90,000,000 ms before
					// the request is STALE. A modification time after the request gives a negative
					// age, which is also STALE.
					final long age = requestTime - lastModified;
					// with an age limit, a file older than the limit or dated in the future is stale
					if (maxAgeMillisecs <= 0L
							|| (age >= 0L
							&& age <= maxAgeMillisecs))
					{
						final Playlist newPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(newPlaylist);

						return newPlaylist;
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else
				{
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev241078.app226377.Radio234624.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.getSharedPreferences(
				"com.mivorio.dev241078.app226377.Radio234624.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null
				&& sp.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist)
	{
		Radio234624_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast,
	 * the same as an IOException while writing.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null
				&& filename != null
				&& !filename.equals(""))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(savedIntent);
					return;
				}
				catch (final IOException ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status field, so callers must set the failing status before calling this.
	 * A null filename or ID is left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value. Blocking is acceptable here because this runs on the worker thread.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;

		final SharedPreferences sp = getSharedPreferences(
				"com.mivorio.dev241078.app226377.Radio234624.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null)
		{
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return (Radio234624_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = Radio234624_PlaylistManager
				.getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = Radio234624_PlaylistManager
				.getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before any intent is handled, because every broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is not cancelled during SAVING, because savePlaylist reuses the loader field for
	 * writing and an unfinished write would be abandoned.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null
					&& (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// LOAD
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// Maximum age of a file (in milliseconds) permitted for loading as the current playlist.
				// Zero disables the age limit, i.e. allows a file of any age to be loaded as the current playlist.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				if (filename == null
						|| "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (newPlaylist == null)
					{
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
					else
					{
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before broadcasting, so receivers can already read it through
						// getCurrentPlaylist.
						currentPlaylist = newPlaylist;

						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
			}
			// EXPAND
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;

				// A missing extra gives 0, which names no resource, so getStringArray would throw
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then rejects it and the run ends
				// with ERROR_SAVING.
				final boolean saveAfterExpanding = (("".equals(filename) == false)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist newPlaylist;
				// Set only by CANCEL and never reset, so after one cancel every later expand in
				// this instance is reported as cancelled.
				if (cancelled)
				{
					newPlaylist = null;

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null
								&& (expander = new Playlist.PlaylistExpander(
										playlist.id, playlist.name)) != null)
						{
							final String[] files = resources
									.getStringArray(filesResId);
							final String[] titles = resources
									.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							expander.link = playlist.link;
							expander.description = playlist.description;
							expander.path = playlist.path;
							expander.imageUrl = playlist.imageUrl;
							newPlaylist = expander.expand(
									files, titles, descriptions, trackTypes).build();
						}
						else
						{
							newPlaylist = null;
						}
					}
					else
					{
						newPlaylist = null;
					}
				}
				if (expander != null
						&& expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// the expanded playlist replaces the original one
							currentPlaylist = newPlaylist;

							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}

						// When saving follows, the final status is SAVED or ERROR_SAVING rather
						// than EXPANDED.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
							return;
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			// SAVE
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);

				return;
			}
			// CANCEL is handled in onStartCommand
			else if (ACTION_CANCEL.equals(action))
			{
				return;
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a load or expand that
	 * is already running instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf() without a start ID ends the service even with intents still queued;
				// onDestroy then cancels any running loader or expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
