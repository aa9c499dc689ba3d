/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. A static playlist carries results
 * between requests: LOAD and EXPAND replace it, and EXPAND and SAVE read it, so EXPAND needs a
 * prior successful load or a call to setCurrentPlaylist. Every state change is written both to a
 * field, which broadcasts copy, and to SharedPreferences, so the static query helpers can read
 * progress from other components. CANCEL is acted on in onStartCommand on the main thread, which
 * flags the running tasks and stops the service.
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

public class Radio234595_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; it stays null until a load succeeds or
	 * setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These three are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
	 * its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * 60 * 60 * 24 * 1000 = 86,400,000 ms, one day; used only when a LOAD intent has no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000;

	public Radio234595_PlaylistManager() {
		super(Radio234595_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit, so a stored playlist is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = null;

		loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio234595_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", fileName);
		loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return loadIntent;
	}

	/**
	 * Returns a playlist only when it loaded and is fresh enough; otherwise it returns null with
	 * status NOT_FOUND, ERROR_LOADING or STALE, or with status unchanged when the load was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		loadTask = new Playlist.PlaylistLoader();
		if (loadTask == null) {
			return playlist;
		}
		try {
			// The clock is read before the load starts, so the age is measured from the start of
			// the request.
			long currentTimeMillis = System.currentTimeMillis();

			loadTask.load(this, fileName);
			// A cancelled load returns null without changing the status, so the caller reports
			// it as cancelled.
			if (loadTask.isCancelled() || loadTask.isFailed()) {
				if (!loadTask.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// Example: maxAge 86,400,000 and a timestamp 25 hours old gives age 90,000,000, which
			// is above maxAge, so STALE; a timestamp in the future gives a negative age and is
			// also STALE.
			long age = currentTimeMillis - loadTask.timestamp;

			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loadTask.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast in this class goes through this instance, so it must be set before any
		// intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// The loader is not flagged while saving, because savePlaylist reuses loadTask for the
		// write; the expander is cancelled whatever the status.
		if ((status != PlaylistStatus.SAVING)
				&& ((loadTask != null) && ((loadTask.isPending()) || (loadTask.isRunning())))) {
			loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expandTask != null)
				&& ((expandTask.isPending()) || (expandTask.isRunning()))) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent, for example when the service is restarted.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			// Persisted before any work so isLoadingOrExpanding sees LOADING from other components
			// while this runs.
			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
			long maxAge = intent.getLongExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DEFAULT_MAX_AGE_MILLISECS);
			Playlist playlist = null;

			// A null or empty name never reaches the loader; a null name also leaves the FILENAME
			// extra out of the error broadcast.
			if ((fileName == null) || ("".equals(fileName))) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);

			} else {

				playlist = loadPlaylist(fileName, maxAge);

				// Cancellation is checked before the result, so a CANCEL that arrives after a
				// successful load still drops the playlist and it never becomes current.
				if ((cancelled) || ((loadTask != null) && (loadTask.isCancelled()))
						|| ((expandTask != null) && (expandTask.isCancelled()))) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);

				} else if (playlist != null) {
					if (playlist != null) {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success, so a failed or stale
						// load keeps the previous one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME",
								fileName);
						broadcastIntent.putExtra(
								"com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);

						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is the one loadPlaylist left, for example STALE or
					// NOT_FOUND.
					broadcastIntent.putExtra(
							"com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS", 
									status.name());
					broadcastIntent
							.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", fileName);

					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;

			if (playlist != null) {
				Playlist expanded = null;

				String playlistId = playlist.id;
				// Each of the four resource ids defaults to 0 when its extra is absent.
				int filesId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra(
						"com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				int trackTypesId = intent.getIntExtra(
						"com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String outputFileName = intent.getStringExtra(
						"com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");
				// A null output name passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean savePlaylist = !"".equals(outputFileName)
						&& intent.getBooleanExtra(
								"com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);

				// This flag is set only by a CANCEL seen in onStartCommand and is checked before
				// expansion begins.
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;

				} else if (playlist != null) {
					Resources res = getResources();

					if (res != null) {
						// The expander is built from the source id and name, and the next lines
						// copy link, path, description and image URL so the expanded playlist
						// keeps them.
						expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expandTask != null) {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] titlesDesc = res.getStringArray(descriptionsId);
							String[] types = res.getStringArray(trackTypesId);

							Playlist.PlaylistExpander expander = expandTask;
							expander.link = playlist.link;
							expander.path = playlist.path;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							// The four arrays go to expand in the order files, titles,
							// descriptions, track types.
							expanded = expander
									.expand(files, titles, titlesDesc, types)
									.build();
						}
					}
				}
				// Checked after expansion, so a cancel from the main thread during expand reports
				// CANCELLED_EXPANDING even if a result was built.
				if ((expandTask != null) && (expandTask.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else if (expanded != null) {
					
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told before the broadcast goes out and before the shared
					// playlist is replaced.
					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null) {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcastIntent.putExtra(
								"com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID",
								expanded.id);

						broadcaster.sendBroadcast(broadcastIntent);
					}

					// Saving runs after the EXPANDED broadcast, so status then moves on to SAVING
					// and SAVED or ERROR_SAVING.
					if (savePlaylist) {
						savePlaylist(expanded, outputFileName);
					}

				} else {
				// Reached when resources were unavailable or expansion produced no playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);

			}
				

			} else {
				// No playlist to expand: neither a load nor setCurrentPlaylist has supplied one.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String fileName = intent
					.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME");

			// A null current playlist or a missing file name ends in an ERROR_SAVING broadcast
			// inside savePlaylist.
			savePlaylist(playlist, fileName);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Success sends PLAYLIST_SAVED and returns early; rejected input or an IOException falls
	 * through to the ERROR_SAVING broadcast at the end.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);

			// The loader wrapping this playlist replaces loadTask, and because status is SAVING
			// onDestroy leaves it alone.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");

				intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", fileName);

				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Sends whatever status setStatus stored last, so callers set the status first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.loadTask != null) {
				this.loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expandTask != null) {
				this.expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app226377.Radio234595.PlaylistManager.";
	}

	/**
	 * Reads the persisted status, so it works from any component even when the service is not
	 * running; it returns UNKNOWN if no status was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(
				"com.mivorio.dev241078.app226377.Radio234595" + ".PlaylistManager", Context.MODE_PRIVATE);

		if ((sp != null) && (sp.contains("STATUS"))) {
			playlistStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	/**
	 * commit writes synchronously, so a getStatus call right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences(
				"com.mivorio.dev241078.app226377.Radio234595" + ".PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets a caller seed the shared playlist that a later EXPAND or SAVE works on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other helpers, this reads the persisted status, not the service field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}
}
