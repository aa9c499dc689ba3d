/*
 * Shows one radio playlist and drives playback of it through a bound audio service, keeping the
 * screen in step with local broadcasts from that service and from a playlist manager service. An
 * expandable playlist comes back asynchronously from the manager (load, or expand from resource
 * arrays) and is then adopted as the activity's `playlist` and handed to the audio service; a
 * non-expandable one is built at once in onCreate. Buttons, list taps and context menu entries
 * become intents to the audio or cache service. Track info, ringtone requests and the
 * pending-permission fields carry state across dialogs, permission prompts and activity
 * recreation.
 */
package com.mivorio.dev241078.app226377;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import unnamed.AdBannerHelper;
import unnamed.AssetTrackInfoTask;
import unnamed.BlinkTimer;
import unnamed.CacheCallback;
import unnamed.ConnectivityHelper;
import android.support.v4.content.ContextCompat;
import unnamed.IdGenerator;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.MenuItemProgress;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ResourceColors;
import unnamed.ServiceBinder;
import unnamed.StreamMode;
import unnamed.Downloader;
import unnamed.ThemeAttributes;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;
import unnamed.TrackStats;

/**
 * Acts as the click listener for the player buttons and as the playlist adapter's item-click and
 * context-menu listener; refreshPlaylistView passes `this` for all of these roles when it creates
 * the adapter.
 */
public class Radio234641 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean debugEnabled = true;

	/**
	 * Dialog ids for showDialog/removeDialog. Showing DIALOG_GETTING_TRACK_INFO is what starts a
	 * fetch (in onPrepareDialog), and showTrackInfo swaps that progress dialog for
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Used three ways: as the permission request code, as the stored pendingRingtoneType, and as
	 * the selector mapped to a RingtoneManager type in onRequestPermissionsResult and
	 * requestRingtonePermission.
	 */
	static final int PERMISSION_SET_RINGTONE = 1;
	static final int PERMISSION_SET_NOTIFICATION = 2;
	static final int PERMISSION_SET_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * ringtone request when it comes back with this code.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Marks "no ringtone request pending" in pendingRingtoneType. It is always reset together with
	 * pendingItemIndex = -1.
	 */
	private static final int NO_RINGTONE_TYPE = -1;

	// context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Each context menu entry carries one of these as its group id and the playlist position as
	 * its item id; onContextItemSelected dispatches on the group and reads the position back from
	 * the item id.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_NOW = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_NEXT = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Keys in the player preferences file. The stored values are enum constant names, read back
	 * with valueOf, so any other stored text would throw on parsing.
	 */
	private static final String PREFERENCES_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFERENCES_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Shared helper behind isParentReachable.
	 */
	private static MivorioActivity.ParentChecker sNavHelper = new MivorioActivity.ParentChecker();

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The activity's working playlist. The manager receiver replaces it after a load or expand,
	 * and onServiceConnected swaps in the service's own instance when both refer to the same
	 * playlist.
	 */
	private Playlist playlist;
	/**
	 * Whether the options menu keeps the expand/refresh entry; it is set for expandable playlists
	 * and survives recreation through the saved instance state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu starts the spinner once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	private boolean retainingInstance;
	/**
	 * autoPlayTrack holds the "AutoPlayTrack" intent extra (-1 when absent). It is consumed by
	 * refreshPlaylistView or onServiceConnected, whichever first runs with both a playlist and a
	 * service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Background cache reconciliation; onStop cancels it and clears this reference.
	 */
	private CacheSyncTask cacheSyncTask;
	private Radio234641.AudioServiceReceiver audioServiceReceiver;
	private Radio234641.SetRingtoneReceiver setRingtoneReceiver;
	private Radio234641.PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The track-info fetch in progress. It is cleared by showTrackInfo and cancelled by onDestroy
	 * or by cancelling the progress dialog.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Inflated once in onCreateDialog and filled again in every onPrepareDialog for the track info
	 * dialog.
	 */
	private View trackInfoView;
	/**
	 * The track-info dialog's content is kept in these fields, not in the view, so
	 * onSaveInstanceState can store it and onCreate can restore it.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Item whose info is being fetched. It is saved as "GettingTrackInfo"; if one is restored,
	 * onCreate loads the playlist with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * cacheBound and pendingLoader are changed only by cacheConnection's callbacks.
	 */
	private CacheCallback pendingLoader;
	private boolean cacheBound;
	/**
	 * Ringtone request waiting on a permission step: pendingRingtoneType holds a PERMISSION_*
	 * value or NO_RINGTONE_TYPE, and pendingItemIndex holds the playlist position or -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Re-read from the podcast preferences each time onStart runs.
	 */
	private StreamMode preferredPlayerMode = StreamMode.STREAM;
	/**
	 * One Toast reused by showToast; a new message overwrites the text of this instance instead of
	 * creating a separate toast.
	 */
	private Toast toast = null;

	/**
	 * Uri of the last stream whose info came back empty; isNewHtml checks it so that stream is not
	 * fetched again. Declared volatile so a write from any thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton nextButton;
	private SeekBar seekBar;
	/**
	 * bindRequested stops onStart from issuing a second bind while the first connection is still
	 * pending; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private TextView timeView;
	/**
	 * The visibility the next blink tick will apply to timeView.
	 */
	private boolean blinkVisible = false;
	/**
	 * Last text passed to setTitleText. It is saved in instance state and compared with the
	 * empty-history string to decide whether the title may be blanked.
	 */
	private String statusText;
	private TextView titleView;
	private int stateBackgroundColor;
	/**
	 * Created with the activity, so posted runnables run on the thread that constructed it;
	 * track-info callbacks use it to reach dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stays -1 until onCreate fills it from ResourceColors; the share fallback passes it to
	 * ResourceColors.getLabel.
	 */
	int appLabelRes = -1;

	/**
	 * Both colours are overwritten by applyThemeColor, which onCreate calls with -1.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Feature switches read when building and handling the context menu and the options menu; the
	 * shown code only reads them.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean downloadMenuEnabled = false;
	private boolean removeDownloadMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareOnToolbar = true;

	/**
	 * Receives the audio service's local broadcasts and updates buttons, seek bar, time and title.
	 * Every broadcast is ignored unless the service is currently playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
				// valueOf needs the extra to be an exact PlaybackState name; a missing or unknown
				// value throws instead of falling to default.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					// A new track is starting: show the service's now-playing text and the pause
					// button, stop any blinking, and reset the time. The blinker may have left the
					// time view invisible, so it is made visible explicitly.
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null && timeView != null)
						{
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					// onStop nulls seekBar, so it is looked up again here before being reset.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeView != null)
						{
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared on stop unless it already shows the empty-history
						// placeholder, which stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.history_empty)))
							setTitleText("");
						break;
					case Playing:
						// refreshPlaybackState also schedules progressUpdater, which keeps the
						// time moving while playing.
						refreshPlaybackState();
						updatePlayPauseButtons(true);
						if (blinker != null && timeView != null)
						{
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Pausing starts the blinker, which toggles the time view until a
						// Preparing, Stopped or Playing state stops it.
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					default:
						break;
				}

				// Rows show per-track playback state, so the whole list is redrawn after every
				// state change.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position defaults to 0 when the extra is missing and is shown in the format
					// produced by TimeFormatter.format.
					int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String positionText = TimeFormatter.format(position);
					setTimeText(positionText);
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
					String positionText = TimeFormatter.format(position);
					setTimeText(positionText);
				}
			}
			else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newStatusText;
				newStatusText = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the empty-history placeholder. Real text that
				// arrives while the service is stopped is blanked, unless the title already shows
				// the placeholder: for example, stopped with title "Song" gives "", while stopped
				// with the placeholder shown keeps the new text.
				if (newStatusText == null || newStatusText.length() == 0)
					newStatusText = getString(R.string.history_empty);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.history_empty)))
					newStatusText = "";
				setTitleText(newStatusText);
			}
			else if ("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action))
			{
				// Errors without a message text leave the title unchanged.
				String message = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
				if (message != null)
					setTitleText(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies results from the playlist manager service. The playlist object itself comes from the
	 * manager's static current playlist; the intent carries only the action and, for errors, a
	 * status.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before `playlist` is replaced, so it compares the service with the
				// previous copy. It is true when the service has no playlist or holds the same
				// one.
				boolean matchService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Repeat and playlist modes come from preferences and override whatever the loaded
				// file held; repeat defaults to OFF.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString(PREFERENCES_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				Playlist.PlaylistMode playlistMode = getCurrentPlaylistMode();
				Playlist loadedPlaylist = Radio234641_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					// Syncing happens before the view refresh and the save, so both see the
					// service's current index and player state.
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					// Saving right after a load writes the preference-driven modes back to the
					// playlist file.
					savePlaylist();
					if (matchService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackState();
					// If the service was paused on this playlist, blinking resumes so the paused
					// time display matches the service state.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist could be loaded, it is built again from the resource
				// arrays through the manager.
				expandPlaylist();
			}
			else if ("com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption steps as a load, except nothing is saved here because the expand
				// request already asked the manager to save afterwards.
				boolean matchService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString(PREFERENCES_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				Playlist.PlaylistMode playlistMode = getCurrentPlaylistMode();
				Playlist loadedPlaylist = Radio234641_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					if (matchService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner stops even when no playlist came back.
				stopRefreshAction();
			}
			else if ("com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra must be a PlaylistStatus name; only an expand failure
					// changes the UI, by stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records for each playlist uri with the files on disk and the
	 * audio service's current item, then redraws the list if any record changed. doInBackground
	 * reads activity fields from the worker thread and returns a Boolean.
	 */
	final class CacheSyncTask extends AsyncTask
	{

		/**
		 * Every branch of doInBackground dereferences this, so it must be set before execute.
		 */
		Radio234641 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Without Wi-Fi, allowCache is false and every "downloaded" record counts as
				// having no valid file, so flags are cleared and DOWNLOADED states are reset to
				// NONE.
				boolean allowCache = ConnectivityHelper.isWifi();
				boolean allowDownload = ConnectivityHelper.canDownload();
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, isCurrentPlaylist is false; then
					// the isCurrent value is never acted on, because both later checks test
					// isCurrentPlaylist first.
					AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// Checking isCancelled in the loop condition lets onStop's cancel end the scan
					// between items.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cache = activity.audioCacheService.getItem(uri);
								// A record marked downloaded whose file is missing, or any such
								// record off Wi-Fi, loses its downloaded flag.
								if (cache.downloaded)
								{
									boolean isCacheFileValid = allowCache && activity.isCacheFileAvailable(cache.fileName);
									if (!isCacheFileValid)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cache.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isCacheFileValid = allowCache && activity.isCacheFileAvailable(cache.fileName);
									if (isCacheFileValid)
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cache.state;
								// Queued items start downloading only when downloading is
								// currently allowed, and only if they are downloadable files
								// rather than streams.
								if (allowDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isStream())
										activity.audioCacheService.downloadFile(item.uri);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A record left in PLAYING or STREAMING for a track the
									// service is not playing now is marked STOPPED.
									if (!isCurrentPlaylist || !isCurrent)
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record mirrors the live service state. When the
							// service is neither playing nor paused, `continue` skips marking a
							// change.
							if (isCurrentPlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								}
								else
									continue;
								changed = true;
							}
						}
					}

				}
				else
				{
					// Without the audio service only the downloaded flag and state are reconciled;
					// queued and playing states are left as they are.
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cache = activity.audioCacheService.getItem(uri);
								if (cache.downloaded)
								{
									boolean isCacheFileValid = allowCache && activity.isCacheFileAvailable(cache.fileName);
									// A downloaded record with a valid file is already consistent,
									// so `continue` skips marking a change.
									if (isCacheFileValid)
										continue;
									activity.audioCacheService.setDownloaded(uri, false);
								}
								else
								{
									// Only records in the DOWNLOADED state need checking here; all
									// others are skipped.
									if (cache.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									boolean isCacheFileValid = allowCache && activity.isCacheFileAvailable(cache.fileName);
									if (isCacheFileValid)
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Cancelled or unchanged runs do not redraw; the view and adapter are both
			// null-checked because the task can outlive the layout.
			if (!isCancelled() && changed && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}


	}

	/**
	 * Formats a track for the share message. The title comes first, then any of artist, album and
	 * year in parentheses separated by ", ". For streams the uri is appended after a space. With
	 * no title the uri alone is used. The result is inserted into share_message; for example title
	 * "Song", artist "A" and year "1999" give "Song (A, 1999)".
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String trackInfo = "";
		if (item != null)
		{
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				trackInfo = trackTitle;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotYear = year != null && year.length() > 0;
				if (gotArtist || gotAlbum || gotYear)
				{
					trackInfo += " (";
					if (gotArtist)
					{
						trackInfo += artist;
						if (gotAlbum)
							trackInfo += ", " + album;
						if (gotYear)
							trackInfo += ", " + year;
					}
					else if (gotAlbum)
					{
						trackInfo += album;
						if (gotYear)
							trackInfo += ", " + year;
					}
					else if (gotYear)
						trackInfo += year;
					trackInfo += ")";
				}
				if (item.isStream())
				{
					if (trackInfo.length() > 0)
						trackInfo += " ";
					trackInfo += item.uri;
				}
			}
			else
			{
				String trackUrl = item.uri;
				if (trackUrl != null && trackUrl.length() > 0)
					trackInfo = item.uri;
			}
		}
		String text = getString(R.string.share_message, trackInfo);
		return text;
	}

	/**
	 * Asks the manager service to load the saved playlist file, treating a copy older than maxAge
	 * milliseconds as unusable. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.action.LOAD", null, this, Radio234641_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234641_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private boolean isPlayingThisPlaylist()
	{
		// False when there is no bound service or no playlist. Receivers and the play/pause
		// buttons treat false as "nothing of ours is playing".
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by `which`; dismissing with back
		// or a touch outside goes to cancelListener.
		AlertDialog confirmDialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		confirmDialog.show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The request is overridden to "not playing" unless the service is playing this playlist,
		// so exactly one of play or pause is visible.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play_button);
		if (playButton != null)
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause_button);
		if (pauseButton != null)
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	private boolean isCacheFileAvailable(String fileName)
	{
		// False for a null or empty name or when the cache service is not bound; otherwise it
		// checks that the file exists at the path the cache service builds.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean isNewHtml(String name)
	{
		// A null uri is never new; any other uri is new unless it equals the last stream whose
		// info came back empty.
		if (name != null && !name.equals(lastBadHtml))
			return true;
		return false;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no per-app write-settings grant to check, so this is always true
		// there.
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * Remembers the request, then explains why the write-settings grant is needed. OK opens the
	 * system screen for this package and the flow continues in onActivityResult; negative or
	 * cancel drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int itemIndex)
	{
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.settings_write_settings_needed), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = NO_RINGTONE_TYPE;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = NO_RINGTONE_TYPE;
				pendingItemIndex = -1;
			}
		});
	}

	// brings the service's playlist position over to a freshly loaded copy of the same playlist
	private void syncWithServicePlaylist(Playlist loadedPlaylist)
	{
		// Does nothing without a service or a loaded playlist; a service with no playlist still
		// receives the loaded one at the end.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Callers assign `playlist = loadedPlaylist` before calling, so when the service's
				// playlist matches it only the player state is copied.
				if (!servicePlaylist.matches(playlist))
				{
					// A service playlist that is not the same playlist at all is left alone, and
					// the loaded copy is not handed to the service.
					if (!servicePlaylist.isSameAs(loadedPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item at that index is the
					// service's current item. Otherwise the current item is looked up in the
					// loaded copy, first as an item and then by uri; for example, a reordered file
					// where the current uri moved from 4 to 7 gives 7.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = loadedPlaylist.indexOf(item);
							if (index == -1)
								index = loadedPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					// An index of -1, or one beyond the loaded copy, leaves the copy's current
					// index unchanged.
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean isPhoneCapable()
	{
		// A device without a telephony service object counts as phone-capable; only
		// PHONE_TYPE_NONE rules it out.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setTimeText(String time)
	{
		// The view is looked up lazily because the player layout is inflated from a ViewStub and
		// onStop drops some cached views.
		if (timeView == null)
			timeView = (TextView)findViewById(R.id.time);
		if (timeView != null)
			timeView.setText(time);
	}

	private void applyThemeColor(int color)
	{
		// -1 means "derive from the theme": the contrast colour of colorPrimary becomes
		// themeColor. If that attribute cannot be resolved, themeColor keeps its previous value.
		if (color == -1)
		{
			int themeColorId = ThemeAttributes.resolveAttribute(this, R.attr.colorPrimary);
			if (themeColorId != 0)
			{
				int primaryColor = ThemeAttributes.getColor(this, themeColorId);
				color = ThemeAttributes.getContrastColor(primaryColor);
				themeColor = color;
			}
		}
		else
		{
			themeColor = color;
		}
		accentColor = themeColor;
		int accentColorId = ThemeAttributes.resolveAttribute(this, R.attr.colorPrimary);
		if (accentColorId != 0)
		{
			// The accent colour blends the theme primary with the chosen colour; when the
			// attribute is missing the accent equals themeColor.
			accentColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, accentColorId), themeColor);
		}
		// The icon buttons, the title and the time text all take themeColor so they stand out
		// against the toolbar-derived background.
		ImageView playView = (ImageView)findViewById(R.id.play_button);
		if (playView != null)
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause_button);
		if (pauseView != null)
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView titleTextView = (TextView)findViewById(R.id.title);
		if (titleTextView != null)
			titleTextView.setTextColor(themeColor);
		TextView timeTextView = (TextView)findViewById(R.id.time);
		if (timeTextView != null)
			timeTextView.setTextColor(themeColor);
		ImageView nextView = (ImageView)findViewById(R.id.next_button);
		if (nextView != null)
			nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	private void setRingtone(int index, int ringtoneType)
	{
		// External storage must be mounted before anything else is checked; the unmounted message
		// names the requested ringtone kind.
		String state = Environment.getExternalStorageState();
		AudioItem trackItem;
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				// An out-of-range index gives a null item and the invalid-track message instead of
				// an exception.
				trackItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (trackItem != null)
				{
					// Streams cannot be set as a sound; the message names the ringtone kind.
					if (trackItem.type.isStream())
					{
						Toast.makeText(this, getString(R.string.ringtone_download_message, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{

						boolean isPhoneCapable = isPhoneCapable();
						// Notification and alarm sounds are allowed on any device, but a phone
						// ringtone only when telephony is present.
						if (isPhoneCapable || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							// The work itself is done by SetRingtoneService, which receives the
							// item, the playlist's asset folder and the RingtoneManager type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", trackItem);
							intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.ringtone_phone_only, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.alert_invalid_track, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.alert_empty_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.ringtone_unmounted_message, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Listener for stream info fetches; besides forwarding the result it records whether the
	 * stream's status page gave nothing usable.
	 */
	class StreamScraperReceiver implements TrackInfoTask.Listener
	{
		private final AudioItem item;

		public StreamScraperReceiver(AudioItem item)
		{
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackStats stats)
		{
			// a stream whose status page could not be read is not asked again
			lastBadHtml = stats == null || stats == TrackStats.empty() ? item.uri : null;
			showTrackInfo(item, stats);
		}
	}

	/**
	 * Listener for file and asset info fetches; it only forwards the result.
	 */
	class TrackInfoCallback implements TrackInfoTask.Listener
	{
		private final AudioItem item;

		public TrackInfoCallback(AudioItem item)
		{
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackStats stats)
		{
			showTrackInfo(item, stats);
		}
	}

	/**
	 * Common end of every track-info fetch. The task references are cleared at once; the dialog
	 * work is posted to the handler, so a listener called off the UI thread still touches dialogs
	 * on the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackStats stats)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String infoText;
					// Valid stream statistics become five lines: public or private stream, bit and
					// sample rate, peak listeners, current listeners, and a last line built from
					// maxListeners.
					if (stats != null && stats != TrackStats.empty())
					{
						String separator = System.getProperty("line.separator");
						// A non-empty song title goes under the item title with a blank line
						// between them.
						if (stats.getSongTitle().length() > 0)
							trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
						else
							trackInfoTitle = item.title;
						infoText = getString(stats.streamStatus != 0 ? R.string.public_stream : R.string.private_stream) + separator
								+ getString(R.string.bit_rate, Integer.valueOf(stats.bitrate), Integer.valueOf(stats.sampleRate)) + separator
								+ getString(R.string.peak_listeners, Integer.valueOf(stats.peakListeners))
								+ separator + getString(R.string.current_listeners, Integer.valueOf(stats.currentListeners)) + separator
								+ getString(R.string.stream_id, Integer.valueOf(stats.maxListeners));
					}
					else
					{
						trackInfoTitle = item.title;
						infoText = "";
					}
					trackInfoShoutcast = infoText;
					// Artist, album and year are emptied so onPrepareDialog hides those sections;
					// only title, stream text and description can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
	}

	/**
	 * When the cache service connects, it opens the shared cache file and merges this activity's
	 * own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.openFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio234641_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// A disconnect drops any waiting loader along with the bound flag.
			pendingLoader = null;
		}
	};

	/**
	 * Applies the mode to the local and the service playlist and persists it. commit writes
	 * synchronously, so getCurrentPlaylistMode sees the new value at once. A null or empty message
	 * shows no toast.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String message)
	{
		if (playlist != null)
			playlist.playlistMode = mode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.playlistMode = mode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCES_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service is updated through setRepeatMode rather than its playlist field, then the local
	 * copy and the preference are updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCES_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId = 0;
		// Only the three RingtoneManager kinds are accepted; any other value throws
		// IllegalArgumentException, so callers must pass one of them.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone_kind_ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.ringtone_kind_notification;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.ringtone_kind_alarm;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private static String getEventName()
	{
		// Returns "radio_event".
		String event = "Radio".toLowerCase();
		event += "_event";
		return event;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}


	private SharedPreferences getPlayerPreferences()
	{
		// Private preferences file holding the playlist and repeat mode keys.
		return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.PlaylistMode getCurrentPlaylistMode()
	{
		// Order of precedence: saved preference, then the local playlist's mode, then the
		// service's mode, then SEQUENTIAL. A saved value that is not a PlaylistMode name throws in
		// valueOf.
		String savedMode = getPlayerPreferences().getString(PREFERENCES_PLAYLIST_MODE, null);
		Playlist.PlaylistMode playlistMode = savedMode != null ? Playlist.PlaylistMode.valueOf(savedMode) : null;
		if (playlistMode == null)
		{
			if (playlist != null)
				return playlist.playlistMode;
			if (audioService != null)
				return audioService.getPlaylistMode();
			playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234641_PlaylistManager.class);
		// A placeholder playlist with this path, mode and owner is registered with the manager
		// first; the resource array ids below tell the manager where the entries come from.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio234641/radio_playlist_226377_241078_234641";
		playlistExpander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
		playlistExpander.playlistMode = getCurrentPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = this.getClass().getName();
		Radio234641_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files_67180);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles_101907);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions_29559);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_tracktypes_138553);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234641_playlist.json");
		// Asks the manager to save once expansion finishes; for that reason the PLAYLIST_EXPANDED
		// handler does not save.
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// Starts the refresh spinner now, or defers it until the options menu exists.
		resetRefreshAction();
	}

	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;
		RecyclerView.Adapter adapter;
		adapter = playlistView.getAdapter();
		// The adapter is created on the first call and only rebound to the new playlist
		// afterwards, which keeps the RecyclerView's adapter instance stable.
		if (adapter == null)
		{
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.simple_list_item_activated_1);
			playlistView.setAdapter(adapter);
		}
		else
		{
			adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
				((PlaylistAdapter)adapter).setPlaylist(playlist);
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// Restores the first fully visible row recorded by savePlaylistState, defaulting to
			// row 0.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play never interrupts active playback: it only starts when the service is
				// stopped, or paused on another playlist. For example, autoPlayTrack 2 with a
				// stopped service plays track 2 and resets autoPlayTrack to -1.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			else
				return;
			autoPlayPending = false;
		}
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// The first completely visible row is stored; when none is fully visible (NO_POSITION)
			// row 0 is stored.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor preferenceEditor = preferences.edit();
				if (preferenceEditor != null)
				{
					preferenceEditor.putInt("listIndex", index);
					if (playlist != null)
					{
						// Player state and current track are stored only when a playlist exists;
						// nothing is stored when layoutManager is null.
						preferenceEditor.putString("playerState", playlist.playerState.name());
						preferenceEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					preferenceEditor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.action.SAVE", null, this, Radio234641_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234641_playlist.json");
		// The playlist reaches the manager through its static current-playlist slot, not through
		// the intent.
		Radio234641_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void playTrack(int trackIndex)
	{
		// The local index moves even when no service is bound, so the list highlights the choice.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		// The item is looked up through the adapter; without an adapter or a service, nothing is
		// sent.
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing titleView makes the next refreshPlaybackState look the title view up again
			// and set the now-playing text.
			titleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				// Binding with the same play intent covers starts that happen before onStart's
				// bind has connected.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackState();
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder exposes the service through serviceRef.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackState();
			if (audioService != null)
			{
				// Restores the blinking time display when the service is already paused on this
				// playlist.
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without a playlist, or with an empty one, gets the activity's playlist
				// but not auto-play.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					// When both refer to the same playlist, the activity adopts the service's
					// instance so that index changes made by either side are shared.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				// A specific auto-play track wins over auto-play of track 0. Unlike
				// refreshPlaylistView, this plays without checking whether the service is already
				// busy.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private void refreshPlaybackState()
	{
		// Only acts when the service is playing this playlist; otherwise buttons and time are left
		// as they are.
		if (audioService != null)
			if (isPlayingThisPlaylist())
			{
				if (audioService.isActive())
				{
					// The title is set only when titleView is null, which happens after playTrack
					// or onStop clears it.
					if (titleView == null)
						setTitleText(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					// A position of -1 is shown as "0:00".
					String positionText = position != -1 ? TimeFormatter.format(position) : "0:00";
					setTimeText(positionText);
					if (audioService.isPlaying() && timeView != null)
					{
						// Starts the once-per-second update loop; progressUpdater posts itself
						// again while the service keeps playing.
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
				else
					setTimeText("0:00");
				updatePlayPauseButtons(audioService.isPlaying());
			}
	}

	private void resetRefreshAction()
	{
		// Without the menu item yet, the request is remembered and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemProgress.start(refreshMenuItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	private void stopRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemProgress.stop(refreshMenuItem);
		}
		// Clears any deferred request so a later menu creation does not start the spinner.
		progressWhenReady = false;
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The first call creates the toast with empty text; later calls reuse it, so the
			// newest message replaces the text on screen.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// toggles the time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeView != null)
			{
				// Each tick applies blinkVisible, then flips it, so the time view alternates
				// between visible and invisible.
				if (blinkVisible)
					timeView.setVisibility(View.VISIBLE);
				else
					timeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void setTitleText(String titleText)
	{
		// Stored before the view lookup, so the text is saved even when the view is not found.
		statusText = titleText;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.title);
		if (titleView != null)
			titleView.setText(titleText);
	}

	/**
	 * Refreshes the seek bar and time text, then re-posts itself one second later only while the
	 * service is still playing; once playback stops, the loop ends by itself.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				// Without a seek bar, only the time text is updated and the next tick is posted on
				// timeView.
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						String positionText = TimeFormatter.format(pos);
						setTimeText(positionText);
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						String positionText = TimeFormatter.format(pos);
						setTimeText(positionText);
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						timeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Positions outside the playlist get no menu. The entry's item id is the position, which
		// onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem info = playlist.getItem(position);
			if (info != null)
			{
				menu.setHeaderTitle(info.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.alert_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.context_header_untitled);
			}
			// The ringtone entry also requires a phone-capable device; each other entry follows
			// its own flag.
			if (ringtoneMenuEnabled && isPhoneCapable())
				menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.action_ringtone);
			if (downloadMenuEnabled)
				menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.action_download_track);
			if (removeDownloadMenuEnabled)
				menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.action_not_download_track);
			if (shareMenuEnabled)
				menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.action_share_message);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes are the PERMISSION_* values passed to requestPermissions. Only the first
		// result is checked, since one permission was requested.
		switch (requestCode)
		{
			case PERMISSION_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, granted or not.
		pendingRingtoneType = NO_RINGTONE_TYPE;
		pendingItemIndex = -1;
	}

	@Override
	public void onClick(View view)
	{

		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play_button)
			{
				// Play hands the playlist to the service and starts it at the playlist's current
				// index, or 0 without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause_button)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.next_button)
			{
				if (audioService != null)
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.unshuffle_button)
			{
				// While the service plays this playlist, it moves to the previous track; otherwise
				// only the local copy's current track moves and the list is redrawn.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Moves one back locally; at index 0 the target -1 is invalid and the index
					// stays.
					int previous = playlist.getCurrentIndex() - 1;
					if (playlist.isValidIndex(previous))
						playlist.setCurrentIndex(previous);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.alert_empty_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.shuffle_button)
			{
				if (isPlayingThisPlaylist())
				{
					// While the service plays this playlist it advances; otherwise the local
					// current index moves forward if the next index is valid.
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					int next = playlist.getCurrentIndex() + 1;
					if (playlist.isValidIndex(next))
						playlist.setCurrentIndex(next);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.alert_empty_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.playlist_mode_button)
			{
				// Toggles between the two modes and names the new one in a toast.
				Playlist.PlaylistMode playlistMode = getCurrentPlaylistMode();
				if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.playlist_mode_shuffle));
				else
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.playlist_mode_sequential));
			}
			else if (id == R.id.repeat_mode_button)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or mode counts as
				// OFF.
				Playlist.RepeatMode nextMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (nextMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_mode_one_track));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_mode_all_tracks));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_mode_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return sNavHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.parentClassNames237024);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor)
	{
		// -1 means no background colour was supplied, so the player strip keeps its colour;
		// iconColor is passed on as is, and -1 makes applyThemeColor derive the colour from the
		// theme.
		if (backgroundColor != -1)
		{
			stateBackgroundColor = backgroundColor;
			LinearLayout playerState = (LinearLayout)findViewById(R.id.assetView);
			if (playerState != null)
				playerState.setBackgroundColor(stateBackgroundColor);
		}
		applyThemeColor(iconColor);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist position set in onCreateItemContextMenu.
		int position = item.getItemId();
		if (position == RecyclerView.NO_POSITION)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Track info only stores the item and shows the progress dialog; onPrepareDialog starts
		// the actual fetch.
		if (groupId == MENU_GROUP_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId)
		{
			case MENU_GROUP_RINGTONE:
			{
				if (ringtoneMenuEnabled)
				{
					// Sound requests need the write-settings grant first, then the storage
					// permission; each step keeps the type and position in the pending fields.
					if (canWriteSettings())
						requestRingtonePermission(PERMISSION_SET_RINGTONE, position);
					else
						requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
					return true;
				}
				break;
			}
			case MENU_GROUP_NOTIFICATION:
			{
				if (downloadMenuEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(PERMISSION_SET_NOTIFICATION, position);
					else
						requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, position);
					return true;
				}
				break;
			}
			case MENU_GROUP_ALARM:
			{
				if (removeDownloadMenuEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(PERMISSION_SET_ALARM, position);
					else
						requestWriteSettingsPermission(PERMISSION_SET_ALARM, position);
					return true;
				}
				break;
			}
			case MENU_GROUP_SHARE:
			{
				if (shareMenuEnabled)
				{
					Intent intent = null;
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							String text = buildTrackLabel(audioItem);
							// Falls back to the app label when the track label comes out empty.
							if (text.length() == 0)
								text = getString(R.string.share_message, ResourceColors.getLabel(this, appLabelRes));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.alert_invalid_track, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.alert_empty_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
					{
						// Distinct request codes keep the play and load PendingIntents from being
						// matched with one another.
						int requestCode = IdGenerator.next();
						Playlist activePlaylist = this.playlist;
						String trackTitle = audioItem.title;
						// Builds the play request that the cache service fires once the download
						// finishes; it carries the track index, playlist id, the manager prefix,
						// the title and a PendingIntent that can reload the playlist file.
						Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
						if (activePlaylist != null)
							intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", activePlaylist.id);
						intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234641_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							intent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", trackTitle);
						Intent loadIntent = Radio234641_PlaylistManager.createLoadIntent(this, "Radio234641_playlist.json");
						intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (autoplayIntent == null)
						{
							Toast.makeText(this, R.string.audio_content_invalid, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the cache service is
						// started with an intent carrying the same uri and PendingIntent.
						if (audioCacheService != null)
							audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
					{
						// Direct call when bound; otherwise a DOWNLOAD intent with auto-play off.
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			}
			case MENU_GROUP_CANCEL_DOWNLOAD:
			{
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_NOW:
			{
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case MENU_GROUP_PAUSE:
			{
				if (audioService != null && playlist != null)
				{
					// Pause and next act only when the service holds this playlist and the
					// position is playable.
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position);
					if (isCurrentTrack)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			case MENU_GROUP_NEXT:
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position);
					if (isCurrentTrack)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			case MENU_GROUP_RESET:
			{
				if (audioService != null && playlist != null)
				{
					// For the current track, playback stops and the saved progress resets to 0;
					// for any other track only the saved progress resets, and only when the cache
					// service is bound.
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position);
					boolean reset = false;
					if (isCurrentTrack)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(position), 0);
						reset = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						reset = true;
					}
					if (reset)
					{
						// A redraw shows the reset progress; without an adapter the group breaks
						// out to the final return.
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case MENU_GROUP_DELETE_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Deletes directly when bound, otherwise through a DELETE intent to the
						// cache service.
						if (audioCacheService != null)
						{
							audioCacheService.deleteFromCache(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Known groups that broke out without acting still report the selection as consumed.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.menu_item_party_mode:
			{
				Toast.makeText(this, R.string.help_message, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.menu_playlist_expand:
			{
				// Saves the list position before rebuilding so the refreshed list reopens at the
				// same row.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.menu_playlist_mode_sequential:
			{
				Playlist.PlaylistMode playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
				setPlaylistMode(playlistMode, null);
				break;
			}
			case R.id.menu_playlist_mode_shuffle:
			{
				Playlist.PlaylistMode playlistMode = Playlist.PlaylistMode.SHUFFLE;
				setPlaylistMode(playlistMode, null);
				break;
			}
			case R.id.menu_repeat_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.menu_repeat_one_track:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.menu_repeat_all_tracks:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.menu_share:
			{
				String trackLabel = "";
				// Uses the service's now-playing text unless it is the empty-history placeholder;
				// for a stream the current uri is appended.
				if (audioService != null && audioService.isActive())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.history_empty)))
						trackLabel = getString(R.string.share_message, title);
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isStream())
					{
						if (trackLabel.length() > 0)
							trackLabel += " ";
						trackLabel += trackItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					trackLabel = buildTrackLabel(playlist.getCurrentItem());
				}
				String text = trackLabel;
				// With no label at all, the share text names the app instead.
				if (text.length() == 0)
					text = getString(R.string.share_message, ResourceColors.getLabel(this, appLabelRes));
				Intent intent;
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.next_button:
			{
				if (audioService != null)
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			}
		}
		if (handled)
			return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated with a retained instance; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_style_rect_right, menu);

		// On the toolbar the share entry is always shown as an icon; otherwise it is removed from
		// the menu.
		if (shareOnToolbar)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.menu_share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_white_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.menu_share);
		// Without a refresh action the expand entry is removed and refreshMenuItem stays null, so
		// spinner requests only set progressWhenReady.
		if (!needRefreshAction)
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.menu_playlist_expand);
		}
		else
		{
			refreshMenuItem = menu.findItem(R.id.menu_playlist_expand);
			if (progressWhenReady)
				resetRefreshAction();
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.banner));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running fetch and drops the pending item and service references before the
		// activity goes away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position is saved on every pause so refreshPlaylistView can restore it.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The view is kept so onPrepareDialog can fill it each time the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.station_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Both closing paths clear showingTrackInfo, so the dialog is not
								// restored after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.track_info_loading));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch; the dialog is removed
						// only when a task was running.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Each of the five sections (title, artist, album, year, stream details, description)
			// shows its dividers only when it has text; empty sections are hidden with GONE so
			// they take no space.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.playerTitle);
				if (titleTextView != null)
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_info_invalid));
				final View artistLabel = trackInfoView.findViewById(R.id.artist_divider_top);
				final View artistLine = trackInfoView.findViewById(R.id.artist_divider_bottom);
				final TextView artistView = (TextView)trackInfoView.findViewById(R.id.artistText);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistLabel != null)
						artistLabel.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistLabel != null)
						artistLabel.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}
				final View albumLabel = trackInfoView.findViewById(R.id.album_divider_top);
				final View albumLine = trackInfoView.findViewById(R.id.album_divider_bottom);
				final TextView albumView = (TextView)trackInfoView.findViewById(R.id.albumText);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumLabel != null)
						albumLabel.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumLabel != null)
						albumLabel.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}
				final View yearLabel = trackInfoView.findViewById(R.id.year_divider_top);
				final View yearLine = trackInfoView.findViewById(R.id.year_divider_bottom);
				final TextView yearView = (TextView)trackInfoView.findViewById(R.id.yearText);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearLabel != null)
						yearLabel.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearLabel != null)
						yearLabel.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}
				final View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_divider_top);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_divider_bottom);
				final TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcastText);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastLabel != null)
						shoutcastLabel.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastLabel != null)
						shoutcastLabel.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}
				final View descriptionLabel = trackInfoView.findViewById(R.id.description_divider_top);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_divider_bottom);
				final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.descriptionText);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionLabel != null)
						descriptionLabel.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.trackInfoScroll);
						// Scrolling is posted so it runs after the text is laid out;
						// trackInfoScrollY restores the saved position after recreation.
						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (descriptionLabel != null)
						descriptionLabel.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// For streams, a uri that last gave no info skips the network and shows empty info
				// at once.
				if (item.type.isStream())
				{
					String html = item.uri;
					if (isNewHtml(html))
					{
						pendingTrackInfoItem = item;
						Downloader task = new Downloader(new StreamScraperReceiver(item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, TrackStats.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					TrackInfoTask.Listener receiver = new TrackInfoCallback(item);
					if (item.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(receiver);
						trackInfoTask = task;
						try
						{
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// An asset path gets the playlist folder prefix when one is set:
							// folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, TrackStats.empty());
									}
								});
						}
					}
					else
					{
						// Any other item is fetched by uri with TrackInfoLoader.
						TrackInfoLoader task = new TrackInfoLoader(receiver);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null)
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		preferredPlayerMode = PodcastPreferences.getStreamMode(this);
		// Binding uses the START action; bindRequested stops a second bind while this one is
		// pending.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only if onStop unregistered and cleared the
		// previous one, so none is registered twice.
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app226377.Radio234641.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Brings buttons and time up to date when the service is already bound.
		refreshPlaybackState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is still saving or expanding.
		if (playlistExpandable && !Radio234641_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding and clearing both flags lets the next onStart bind again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropped views are looked up again on their next use.
		titleView = null;
		seekBar = null;

		stopRefreshAction();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is saved so a fetch cut short by recreation can be repeated.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while the dialog shows.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollerView = trackInfoView.findViewById(R.id.trackInfoScroll);
			if (scrollerView != null)
			{
				trackInfoScrollY = scrollerView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be set before onStart registers receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.title_material);
		// The player strip is inflated from a ViewStub; NO_ID keeps the inflated layout's own id,
		// and a failed inflate hides the stub.
		ViewStub assetView = (ViewStub)findViewById(R.id.assetView);
		if (assetView != null)
		{
			assetView.setLayoutResource(R.layout.audio_state);
			assetView.setInflatedId(View.NO_ID);
			if (assetView.inflate() == null)
				assetView.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play_button);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause_button);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (nextButton == null)
			nextButton = (ImageButton)findViewById(R.id.next_button);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		playlistView = (RecyclerView)findViewById(R.id.playlist_view);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (appLabelRes == -1)
			appLabelRes = ResourceColors.getDefaultColor(this);
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a fetch was in progress, which forces a fresh playlist
			// load below.
			gettingTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}
		Intent intent = getIntent();
		// Auto-play comes from the launching intent only on a fresh start, not after recreation.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded asynchronously and a fixed
		// one is built here from resource arrays.
		if (!Radio234641_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.playlist_tracktypes_138553, R.array.playlist_files_67180);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Max age 0 when track info was showing or being fetched; otherwise 86400000 ms,
				// one day.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
			}
			else
			{
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio234641/radio_playlist_226377_241078_234641";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.playlist_files_67180, R.array.playlist_titles_101907, R.array.playlist_descriptions_29559, R.array.playlist_tracktypes_138553);
				loaded.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
				loaded.playlistMode = getCurrentPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				// A fixed playlist is ready at once, so the list is shown immediately.
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy its broadcast will deliver the playlist; the flags are
			// computed only on a fresh start, since a restored state already holds them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.playlist_tracktypes_138553, R.array.playlist_files_67180);
				needRefreshAction = playlistExpandable;
			}
			if (Radio234641_PlaylistManager.isExpanding(this))
			{
				resetRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.banner);

		AdBannerHelper.loadBanner(this, bannerLayout);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 derives the control colour from the theme until onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_activity);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				// Coming back from the settings screen, a granted write permission continues with
				// the storage step for the remembered request; otherwise the request is dropped.
				if (canWriteSettings())
				{
					if (pendingRingtoneType != NO_RINGTONE_TYPE && pendingItemIndex != -1)
						requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
				}
				else
				{
					pendingRingtoneType = NO_RINGTONE_TYPE;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on restart, following the manager's last
		// recorded status.
		if (playlistExpandable)
		{
			AdBannerHelper.reset();
			PlaylistStatus status = Radio234641_PlaylistManager.readStatus(this);
			// An EXPANDED status expands again; a SAVED status reloads the file with a one-day max
			// age.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String event = getString(R.string.title_material);
		return event;
	}

	private void requestRingtonePermission(final int type, final int itemIndex)
	{
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;
		// Without the storage permission the system prompt is shown, after a rationale dialog when
		// Android suggests one. The request code is the PERMISSION_* type, so
		// onRequestPermissionsResult can finish the request.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{

				showConfirmDialog(getString(R.string.permission_external_storage_needed), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRingtoneType was set to `type` on entry, so it serves as
								// the request code here.
								ActivityCompat.requestPermissions(Radio234641.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = NO_RINGTONE_TYPE;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = NO_RINGTONE_TYPE;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Permission already held: the sound is set at once and the pending fields are
			// cleared.
			switch (type)
			{
				case PERMISSION_SET_RINGTONE:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_SET_NOTIFICATION:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_SET_ALARM:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = NO_RINGTONE_TYPE;
			pendingItemIndex = -1;
		}
	}
}
