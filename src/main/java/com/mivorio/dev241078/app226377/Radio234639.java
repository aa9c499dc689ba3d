/*
 * Shows one station's track list and drives playback through AudioService, which it binds in
 * onStart and unbinds in onStop. The playlist comes from Radio234639_PlaylistManager through LOAD,
 * EXPAND and SAVE intents. PlaylistManagerReceiver receives the results as local broadcasts,
 * installs the new playlist, hands it to the audio service and rebuilds the list adapter.
 * AudioServiceReceiver turns playback broadcasts into toolbar state: status text, elapsed time,
 * play and next buttons, and a blinking time view while paused. Row context menus carry the row
 * position in the item id and the action in the group id, and lead to ringtone setting, sharing,
 * track-info dialogs, downloads and cache edits.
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

import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.MenuItemProgress;
import unnamed.ResourceColors;
import unnamed.AdBannerHelper;
import unnamed.AssetTrackInfoTask;
import unnamed.PlaylistAdapter;
import unnamed.CacheCallback;
import unnamed.BlinkTimer;
import unnamed.TrackInfoTask;
import unnamed.ConnectivityHelper;
import unnamed.ServiceBinder;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoader;
import unnamed.StreamMode;
import unnamed.PlaylistStatus;
import unnamed.IdGenerator;
import unnamed.TrackStats;
import unnamed.Downloader;
import unnamed.ThemeAttributes;

public class Radio234639 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable passes it
	 * this activity and the "material" key.
	 */
	private static MivorioActivity.ParentChecker dialogHelper = new MivorioActivity.ParentChecker();
	
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy. It stays null until
	 * the first bind completes, so every use is null-guarded.
	 */
	private AudioService audioService;
	/**
	 * Set only when cacheServiceConnection connects. While it is null, the download and delete
	 * actions in onContextItemSelected fall back to explicit intents sent to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	
	// Color scheme
	int defaultColor = -1;
	/**
	 * The last background colour from onToolbarSwatchReady other than -1; the toolbar layout is
	 * painted with it.
	 */
	private int toolbarColor;
	
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on. Ringtone, notification and alarm start off, and sharing
	 * starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	
	// Stuff for setting ringtones via the songs list context menu
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, this keeps a ringtone request alive across the system
	 * write-settings screen and the permission prompt. A value of -1 in either field means nothing
	 * is pending, and every exit path resets both.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * Re-read from PodcastPreferences on every onStart, so a change made elsewhere takes effect
	 * when the activity returns.
	 */
	private StreamMode playerMode = StreamMode.STREAM;
	
	private boolean cacheBound;
	private boolean serviceBound = false;
	/**
	 * Set before bindService so a second onStart cannot bind again while the first bind is still
	 * under way; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * Handler for the audio service connection. This is what gets notified
	 * when the audio service is running, as well as stopped.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service instance comes from the binder's serviceRef; this code does not check it
			// for null, and the checks below guard later use.
			ServiceBinder s = (ServiceBinder)binder;
			audioService = (AudioService)s.serviceRef.get();
			serviceBound = true;

			// Runs first so the toolbar reflects a service that was already playing before this
			// activity bound to it.
			refreshPlaybackState();
			// Restarts the blinking time view when the service is paused on this playlist, for
			// example after the activity was recreated.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			if (playlist != null && audioService != null) {
				Playlist svcp = audioService.getPlaylist();
				// The service already holds a non-empty list. When it is the same list, the
				// activity adopts the service's instance so both share one current index and mode.
				// When it is a different list, it is left untouched.
				if (svcp != null && svcp.size() != 0) {
					// The service already plays this playlist, so share its instance
					if (playlist.isSameAs(svcp)) {
						playlist = svcp;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Radio234639.this.playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcp);
						}
					}
				} else {
					// The service has no list, or an empty one, so this activity's playlist
					// becomes the service's playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				
				// The "AutoPlayTrack" intent extra takes precedence over autoPlayPending. Both are
				// cleared after playing so a later reconnect does not start the track again. For
				// example, an extra of 4 plays row 4 once. This block runs only when a playlist
				// exists; otherwise refreshPlaylistView handles the request after loading.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
		
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder s = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)s.serviceRef.get();
			cacheBound = true;
			
			// openFile is called before mergeAndDelete, which receives this station's own cache
			// file name.
			audioCacheService.openFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio234639_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Drops the cache callback together with the connection.
			playbackWatcher = null;
		}
		
	};
	
	private LocalBroadcastManager broadcastHelper;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private CacheCallback playbackWatcher;
	
	// Toggles the elapsed time view while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (elapsedView != null) {
				if (blinkVisible) {
					elapsedView.setVisibility(View.VISIBLE);
				} else {
					elapsedView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service position in seconds and writes it to the seek bar and the time text; a
	 * position of -1 is shown as "0:00". It reposts itself every 1000 ms only while the service
	 * reports isPlaying, so the loop ends on its own once playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (progressBar != null) {
				int elapsedSeconds = audioService.getPosition();
				if (elapsedSeconds != -1) {
					progressBar.setProgress(elapsedSeconds);
					setTimeText(TimeFormatter.format(elapsedSeconds));
				} else {
					progressBar.setProgress(elapsedSeconds);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					progressBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				int elapsedSeconds = audioService.getPosition();
				if (elapsedSeconds != -1) {
					setTimeText(TimeFormatter.format(elapsedSeconds));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Without a seek bar, the time view carries the repost instead.
					elapsedView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	private TextView elapsedView;
	/**
	 * Mirrors the last text passed to setTitleText, even when no view was found. It is saved in
	 * instance state and compared with the playback_not_active string when deciding whether to
	 * blank the title.
	 */
	private String statusText;
	
	// Layout
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Null until the playlist manager broadcasts a result or onCreate builds the list from
	 * resources. It may be swapped for the service's own instance so both point at one object.
	 */
	private Playlist playlist;
	
	// Metadata stuff
	private View trackInfoView;
	/**
	 * The track-info fields are filled by fillTrackInfo, read by onPrepareDialog for dialog 2, and
	 * written to the saved state so an open dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info fetch for dialog 3 is running. It is parcelled into the saved
	 * state, and onCreate treats its presence as an active fetch.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * The uri of the last stream whose fetch returned null or empty stats. isNewHtml compares
	 * against it so the same stream is not fetched again.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	
	// Playlist management
	private boolean playlistExpandable;
	/**
	 * autoPlayPending starts play at row 0 when no specific track was requested. refreshNeeded
	 * decides whether the refresh menu item exists, and configChanging is set when the instance is
	 * retained and cleared in onPause.
	 */
	private boolean autoPlayPending;
	private boolean refreshNeeded;
	private boolean configChanging;
	private int pendingAutoPlayTrack = -1;
	
	// Refresh and progress stuff
	private MenuItem refreshItem;
	/**
	 * Records that the spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is created.
	 */
	private boolean progressPending;
	
	/**
	 * One Toast is reused so rapid mode changes replace the text instead of queuing several
	 * toasts.
	 */
	private Toast toast = null;

	// These must be the instance values, which can be changed by dynamic styling
	private int primaryTextColor = 0xDFFFFFFF;
	/**
	 * accentColor is derived from primaryTextColor in applyColorScheme; both start as translucent
	 * white.
	 */
	private int accentColor = 0xDFFFFFFF;

	// Controls	
	private ImageButton playButton;
	private ImageButton nextButton;
	private ImageButton previousButton;
	private SeekBar progressBar;
	private TextView nowPlayingView;
	
	private boolean blinkVisible = false;
	/**
	 * The display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	
	/**
	 * Created while the activity is constructed, so it posts to the main thread; track-info
	 * results and dialog removal go through it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * These codes serve three purposes: context-menu group ids 1–3, the type argument of
	 * requestRingtoneAccess, and the permission request code. One value therefore picks the menu
	 * entry, the permission round-trip and the RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.activity_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.parent_class_names);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates the parent check to the shared static helper.
		return dialogHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.positive_radio_activity);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from showWriteSettingsDialog. If write access was granted and a
		// request is still pending, the flow continues to the storage-permission step; otherwise
		// the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtoneAccess(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			// Hands the playlist to the service on every press, then sends the play action with
			// the current index, or 0 when there is no playlist. Starting the service this way
			// keeps it running after this activity unbinds.
			if (id == R.id.playButton) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio234639.this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.nextButton) {
				if (audioService != null) {
					startService(new Intent(audioService.getNextAction(), null, Radio234639.this, audioService.getClass()));
				}
			} else if (id == R.id.previousButton) {
				if (audioService != null) {
					startService(new Intent(audioService.getPreviousAction(), null, Radio234639.this, audioService.getClass()));
				}
			} else if (id == R.id.trackRepeatButton) {
				// While the service plays this playlist the press goes to it as an intent.
				// Otherwise only the local playlist's current track moves, and the list is redrawn
				// to show it.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPauseAction(), null, Radio234639.this, audioService.getClass()));
				} else {
					if (playlist != null) {
						int previous = playlist.getCurrentIndex() - 1;
						if (playlist.isValidIndex(previous)) {
							playlist.setCurrentIndex(previous);
						}
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Radio234639.this, R.string.playlist_not_ready_try_again, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.playlistRepeatButton) {
				// When the service plays this list, the press sends the stop action. Otherwise the
				// local current index moves forward by one only if the result is valid: with 5
				// rows, index 2 becomes 3, but index 4 stays because 5 is out of range.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getStopAction(), null, Radio234639.this, audioService.getClass()));
				} else {
					if (playlist != null) {
						int next = playlist.getCurrentIndex() + 1;
						if (playlist.isValidIndex(next)) {
							playlist.setCurrentIndex(next);
						}
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Radio234639.this, R.string.playlist_not_ready_try_again, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.shuffleButton) {
				// Toggles between the two orders; any order other than SEQUENTIAL switches back to
				// SEQUENTIAL.
				Playlist.PlaylistMode mode = getPlayOrder();
				if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.shuffle_mode_shuffle));
				} else {
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.shuffle_mode_sequential));
				}
			} else if (id == R.id.repeatButton) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
				// playlist or a null repeatMode counts as OFF, so the first press selects
				// ONE_TRACK.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_mode_one));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_mode_all));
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
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The position goes into each entry's item id and the action into its group id, and
		// onContextItemSelected decodes both. Track info is offered only for a non-null item, and
		// the ringtone entry also requires a phone.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.context_track_info);
			} else {
				menu.setHeaderTitle(R.string.context_header_untitled);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.context_set_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.context_set_notification);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.context_set_alarm);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.context_share_track);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		// The item id is the playlist position set in onCreateItemContextMenu; -1 means the item
		// is not one of these entries.
		int playlistPosition = menuitem.getItemId();
		if (playlistPosition == -1) {
			return super.onContextItemSelected(menuitem);
		}
		
		Intent intent;
		
		switch (menuitem.getGroupId()) {
		case 1:
			// Without write-settings access, the user is first sent through
			// showWriteSettingsDialog. With access, the flow goes straight to the
			// storage-permission step.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtoneAccess(1, playlistPosition);
				} else {
					showWriteSettingsDialog(1, playlistPosition);
				}
				return true;
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtoneAccess(2, playlistPosition);
				} else {
					showWriteSettingsDialog(2, playlistPosition);
				}
				return true;
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtoneAccess(3, playlistPosition);
				} else {
					showWriteSettingsDialog(3, playlistPosition);
				}
				return true;
			}
			break;
		case 4:
			if (shareEnabled) {
				// The share text comes from buildTrackTitle. If that text is empty, the station
				// label for defaultColor is used instead.
				intent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(playlistPosition);
					if (item != null) {
						String msg = buildTrackTitle(item);
						if (msg.length() == 0) {
							msg = getString(R.string.share_station_text, ResourceColors.getLabel(this, defaultColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(this, R.string.items_not_currently_visible, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.playlist_not_ready_try_again, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		case 6:
			// Show the track info dialog
			if (playlist != null) {
				AudioItem item = playlist.getItem(playlistPosition);
				if (item != null) {
					item.type.isStream();
					pendingTrack = item;
					showDialog(3);
				}
			}
			break;
		case 11:
			// Download and play
			if (playlist != null) {
				final AudioItem item = playlist.getItem(playlistPosition);
				if (item != null && item.isDownloadable() && !item.type.isStream()) {
					int downloadListenerRequestCode = IdGenerator.next();
					// The intent the downloader launches when it's done
					Playlist currentList = playlist;
					String title = item.title;
					Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", playlistPosition);
					playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
					
					if (currentList != null) {
						playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", currentList.id);
					}
					playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234639_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
					}
					
					Intent playlistService = Radio234639_PlaylistManager.createLoadIntent(Radio234639.this, "Radio234639_playlist.json");
					playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio234639.this, IdGenerator.next(), playlistService, 0));
					
					PendingIntent autoplayIntent = PendingIntent.getService(Radio234639.this, downloadListenerRequestCode, playIntent, 0);
					// A null PendingIntent leaves nothing to start, so the user is asked to retry
					// later; the menu event still counts as handled.
					if (autoplayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					Toast.makeText(Radio234639.this, R.string.too_much_stuff_scheduled_try_again_later, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		case 12:
			// Download without autoplay, either through the bound cache service or with an intent
			// whose AUTOPLAY extra is false. Stream items and items that are not downloadable fall
			// through.
			if (playlist != null) {
				final AudioItem item = playlist.getItem(playlistPosition);
				if (item != null && item.isDownloadable() && !item.type.isStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(item.uri);
						return true;
					}
					Intent downloadIntent = new Intent(
							"com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", item.uri);
					downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; there is no intent fallback here.
			if (playlist != null && audioCacheService != null) {
				final AudioItem item = playlist.getItem(playlistPosition);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
					return true;
				}
			} 
			break;
		case 14:
		case 15:
			playTrack(playlistPosition);
			
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Acts only when this list is in the service and the row is playable. The action is
			// relative to the service's current track, not to the clicked row.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(playlistPosition)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getNextAction(), null, Radio234639.this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(playlistPosition)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPreviousAction(), null, Radio234639.this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		case 18:
			// Resets the stored progress for the row to 0 and redraws the list. If this list is in
			// the service and the row is playable, playback is stopped first.
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(playlistPosition)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(playlistPosition), 0);
					}
					refresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(playlistPosition), 0);
					refresh = true;
				}
				if (refresh) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem item = playlist.getItem(playlistPosition);
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFromCache(item.uri);
						return true;
					}
					Intent deleteIntent = new Intent(
							"com.mivorio.dev241078.app226377.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", item.uri);
					startService(deleteIntent);
					return true;
				}
			} 
			break;
		default:
			return super.onContextItemSelected(menuitem);
		}
		
		// Known groups that break out without acting still report the event as handled.
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastHelper = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.activity_name);

		// The toolbar stub is inflated before the buttons are looked up, because they live in the
		// inflated layout. An inflated id of -1 (View.NO_ID) leaves the inflated view's own id in
		// place.
		ViewStub toolbar = (ViewStub)findViewById(R.id.audioToolbarLayout);
		if (toolbar != null) {
			toolbar.setLayoutResource(R.layout.app_bar_audio); 
			toolbar.setInflatedId(-1);
			View inflated = toolbar.inflate();
			if (inflated == null) {
				toolbar.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.playButton);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (nextButton == null) {
			nextButton = (ImageButton)findViewById(R.id.nextButton);
		}
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		if (previousButton == null) {
			previousButton = (ImageButton)findViewById(R.id.previousButton);
		}
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView)findViewById(R.id.list);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = ResourceColors.getDefaultColor(this);
		}
		
		boolean gettingTrackInfo;
		// Restores track-info state. gettingTrackInfo becomes true if the dialog was showing or a
		// fetch was in progress when the activity was destroyed.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				gettingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so a recreated activity does not play
		// the track again.
		if (intent != null && savedInstanceState == null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// When the manager is idle, an expandable playlist is loaded from its JSON file, and the
		// result arrives through PlaylistManagerReceiver. A fixed list is built straight from the
		// resource arrays. When the manager is busy, the activity waits for its broadcast and
		// shows the spinner if an expansion is running.
		if (!Radio234639_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.radio234639_track_types, R.array.radio234639_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A saved playlist younger than a day is reused unless track info is being shown
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio234639/radio_playlist_226377_241078_234639";
				expander = expander.fromResources(this, R.array.radio234639_track_files, R.array.radio234639_track_titles, R.array.radio234639_track_descriptions, R.array.radio234639_track_types);
				expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
				expander.playlistMode = getPlayOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.radio234639_track_types, R.array.radio234639_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio234639_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.adViewHolder));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// An argument of -1 makes applyColorScheme derive the text colour from the theme accent.
		applyColorScheme(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.track_metadata, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_metadata_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
				)
				.create();
			break;
		// The progress spinner for "Getting Track Info...".  Cancels the running task when the dialog is cancelled.
		case 3:
			// Indeterminate spinner for a running fetch. Cancelling it stops the task and clears
			// pendingTrack. removeDialog discards the cached instance so the next showDialog
			// creates a new one.
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info_msg));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			dialog = pd;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.android_options_menu, menu);

		// shareItem is forced into the action bar when shareInActionBar is set; otherwise it is
		// removed.
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.shareItem);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_station);
				}
			}
		} else {
			menu.removeItem(R.id.shareItem);
		}
		
		// The refresh item exists only for expandable playlists. A spinner requested earlier
		// through progressPending starts as soon as the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refreshItem);
			if (progressPending) {
				showProgressIndicator();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refreshItem);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.adViewHolder));
	}
	
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = false;
		switch (item.getItemId()) {
		case R.id.repeatOffItem:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consume = true;
			}
			break;
		case R.id.repeatAllItem:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consume = true;
			}
			break;
		case R.id.repeatOneItem:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consume = true;
			}
			break;
		case R.id.shuffleItem:
			setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
		case R.id.sequentialItem:
			setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.shareItem:
			String msg = "";
			// While the service is active, its now-playing text is shared, unless it is the
			// not-active placeholder, and a stream's uri is appended. Otherwise the playlist's
			// current item is shared. An empty result falls back to the station label.
			if (audioService != null && audioService.isActive()) {
				// Live metadata wins
				String text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0 && !text.equals(getString(R.string.playback_not_active))) {
					msg = getString(R.string.share_station_text, text);
				}
				
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isStream()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				msg = buildTrackTitle(playlist.getCurrentItem());
			}
			if (msg.length() == 0) {
				msg = getString(R.string.share_station_text, ResourceColors.getLabel(this, defaultColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			consume = true;
			break;
		case R.id.previousButton:
			if (audioService != null) {
				startService(new Intent(audioService.getPreviousAction(), null, Radio234639.this, audioService.getClass()));
			}
			consume = true;
			break;
		case R.id.aboutItem:
			Toast.makeText(this, R.string.extra_toast, Toast.LENGTH_LONG).show();
			consume = true;
			break;
		case R.id.refreshItem:
			// Saves the scroll position first, then asks the manager to rebuild the playlist; the
			// spinner runs until the EXPANDED or ERROR broadcast arrives.
			savePlaybackPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			
			consume = true;
			break;
		default:
			break;
		}
		
		if (!consume) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list position and playback state each time the activity leaves the
		// foreground.
		savePlaybackPosition();
		
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			// Each optional field shows its two label layouts and value only when non-empty, and
			// hides all three otherwise. An item without artist, album or year therefore shows
			// just the title, the status block and the description.
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.trackInfoTitle);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_metadata_title_na));
				}
				
				View artistLabelFirst = trackInfoView.findViewById(R.id.artistLabelLinearLayoutFirst);
				View artistLabelSecond = trackInfoView.findViewById(R.id.artistLabelLinearLayout);
				TextView artistValueView = (TextView)trackInfoView.findViewById(R.id.trackArtistText);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabelFirst != null) artistLabelFirst.setVisibility(View.VISIBLE);
					if (artistLabelSecond != null) artistLabelSecond.setVisibility(View.VISIBLE);
					if (artistValueView != null) {
						artistValueView.setText(trackInfoArtist);
						artistValueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabelFirst != null) artistLabelFirst.setVisibility(View.GONE);
					if (artistLabelSecond != null) artistLabelSecond.setVisibility(View.GONE);
					if (artistValueView != null) artistValueView.setVisibility(View.GONE);
				}
				
				View albumLabelFirst = trackInfoView.findViewById(R.id.albumLabelLinearLayoutFirst);
				View albumLabelSecond = trackInfoView.findViewById(R.id.albumLabelLinearLayout);
				TextView albumValueView = (TextView)trackInfoView.findViewById(R.id.trackAlbumText);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabelFirst != null) albumLabelFirst.setVisibility(View.VISIBLE);
					if (albumLabelSecond != null) albumLabelSecond.setVisibility(View.VISIBLE);
					if (albumValueView != null) {
						albumValueView.setText(trackInfoAlbum);
						albumValueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabelFirst != null) albumLabelFirst.setVisibility(View.GONE);
					if (albumLabelSecond != null) albumLabelSecond.setVisibility(View.GONE);
					if (albumValueView != null) albumValueView.setVisibility(View.GONE);
				}
				
				View yearLabelFirst = trackInfoView.findViewById(R.id.yearLabelLinearLayoutFirst);
				View yearLabelSecond = trackInfoView.findViewById(R.id.yearLabelLinearLayout);
				TextView yearValueView = (TextView)trackInfoView.findViewById(R.id.trackYearText);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabelFirst != null) yearLabelFirst.setVisibility(View.VISIBLE);
					if (yearLabelSecond != null) yearLabelSecond.setVisibility(View.VISIBLE);
					if (yearValueView != null) {
						yearValueView.setText(trackInfoYear);
						yearValueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabelFirst != null) yearLabelFirst.setVisibility(View.GONE);
					if (yearLabelSecond != null) yearLabelSecond.setVisibility(View.GONE);
					if (yearValueView != null) yearValueView.setVisibility(View.GONE);
				}
				
				View shoutcastLabelFirst = trackInfoView.findViewById(R.id.shoutcastLabelLinearLayoutFirst);
				View shoutcastLabelSecond = trackInfoView.findViewById(R.id.shoutcastLabelLinearLayout);
				TextView shoutcastValueView = (TextView)trackInfoView.findViewById(R.id.shoutcastText);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastLabelFirst != null) shoutcastLabelFirst.setVisibility(View.VISIBLE);
					if (shoutcastLabelSecond != null) shoutcastLabelSecond.setVisibility(View.VISIBLE);
					if (shoutcastValueView != null) {
						shoutcastValueView.setText(trackInfoShoutcast);
						shoutcastValueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLabelFirst != null) shoutcastLabelFirst.setVisibility(View.GONE);
					if (shoutcastLabelSecond != null) shoutcastLabelSecond.setVisibility(View.GONE);
					if (shoutcastValueView != null) shoutcastValueView.setVisibility(View.GONE);
				}
				
				View descriptionLabelFirst = trackInfoView.findViewById(R.id.descriptionLabelLinearLayoutFirst);
				View descriptionLabelSecond = trackInfoView.findViewById(R.id.descriptionLabelLinearLayout);
				final TextView descriptionValueView = (TextView)trackInfoView.findViewById(R.id.descriptionText);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionLabelFirst != null) descriptionLabelFirst.setVisibility(View.VISIBLE);
					if (descriptionLabelSecond != null) descriptionLabelSecond.setVisibility(View.VISIBLE);
					if (descriptionValueView != null) {
						descriptionValueView.setText(trackInfoDescription);
						descriptionValueView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.trackInfoScrollView);
						if(scrollView != null) {
							// Posted rather than applied at once, so the restored scroll offset is
							// applied after the new description text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionLabelFirst != null) descriptionLabelFirst.setVisibility(View.GONE);
					if (descriptionLabelSecond != null) descriptionLabelSecond.setVisibility(View.GONE);
					if (descriptionValueView != null) descriptionValueView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch for pendingTrack. Streams are fetched with Downloader only
			// if their uri differs from lastBadHtml; a repeat of a failed stream shows empty info
			// at once. Null or empty stats record the uri as bad for next time.
			final AudioItem item = pendingTrack;
			if (item != null) {
				if (item.type.isStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrack = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackStats stats) {
								if (stats == null || stats == TrackStats.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, stats);
							}
						};
						Downloader task = new Downloader(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackStats.empty());
					return;
				}
				pendingTrack = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackStats stats) {
						showTrackInfo(item, stats);
					}
				};
				// Asset tracks are opened by path: a folder "music" with uri "a.mp3" gives
				// "music/a.mp3", and an empty or null folder gives "a.mp3". If openFd fails, the
				// dialog is removed and empty info is shown, both posted to the handler.
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					trackInfoTask = task;
					try {
						String filePath = item.uri;
						String folderName = playlist != null ? playlist.folder : null;
						String path = folderName != null && !"".equals(folderName) ? folderName + "/" + filePath : filePath;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch(IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									showTrackInfo(item, TrackStats.empty());
								}
							});
						}
					}
					return;
				}
				// Every other track goes through TrackInfoLoader with its uri.
				TrackInfoLoader task = new TrackInfoLoader(listener);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// There is no pending track, so the spinner is removed in a posted step that runs
			// after onPrepareDialog returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, 
		int[] grantResults) {
		// The request code selects the RingtoneManager type for the track saved in
		// pendingTrackIndex. A denied or empty result does nothing, and the pending pair is
		// cleared on every path, including the default branch.
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE: {
				if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION: {
				if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_ALARM: {
				if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are re-read: an EXPANDED status triggers a new expansion, and
		// a SAVED status loads the file if it is under 24 hours old (86400000 ms).
		if (playlistExpandable) {
			AdBannerHelper.reset();
			PlaylistStatus status = Radio234639_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if(pendingTrack != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.trackInfoScrollView);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// This will pick up the latest setting
		playerMode = PodcastPreferences.getStreamMode(this);
		
		// Binds with the START action and player type 3. BIND_AUTO_CREATE creates the service if
		// needed, and onServiceConnected finishes the setup.
		if (!serviceBound && !serviceBinding) {      
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, Radio234639.this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only if it is null; onStop unregisters it and
		// sets it back to null, so there is never a double registration.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastHelper.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastHelper.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastHelper.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		
		// Maybe we're already playing
		refreshPlaybackState();
	}
	
	/**
	 * Brings the cache state of every playlist track in line with the files on disk and the current playback.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground dereferences it straight away.
		 */
		Radio234639 radio;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// With the audio service bound, every tracked item is reconciled: the downloaded flag
			// is matched to whether the file exists while storageReadable is true, queued items
			// are downloaded when allowed, and stale PLAYING or STREAMING states become STOPPED.
			// The current item takes its state from the service. The result tells onPostExecute
			// whether to redraw.
			Playlist list = radio.playlist;
			boolean requiresCacheRefresh = false;
			if (list != null && radio.audioCacheService != null) {
				boolean storageReadable = ConnectivityHelper.isWifi();
				boolean downloadAllowed = ConnectivityHelper.canDownload();
				if (radio.audioService != null) {
					boolean thisPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem currentTrack = thisPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = radio.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean currentlyPlaying = track.isSameAs(currentTrack);
							if (radio.audioCacheService.isTracked(uri)) {
								CacheItem item = radio.audioCacheService.getItem(uri);
								if (item.downloaded) {
									// Example: an item marked downloaded whose file is gone loses
									// the flag, and the list is redrawn.
									if (!(storageReadable && radio.cachedFileExists(item.fileName))) {
										radio.audioCacheService.setDownloaded(uri, false);
										requiresCacheRefresh = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && radio.cachedFileExists(item.fileName)) {
										radio.audioCacheService.setDownloaded(uri, true);
									} else {
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									requiresCacheRefresh = true;
								}
								CacheItem.CacheState state = item.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isStream()) {
										radio.audioCacheService.downloadFile(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!thisPlaying || !currentlyPlaying)) {
									radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									requiresCacheRefresh = true;
								}
							}
							// The current track becomes STREAMING or PLAYING while playing, or
							// PAUSED while paused. If the service is neither, the item is skipped
							// without a change.
							if (thisPlaying && currentlyPlaying) {
								CacheItem.CacheState newState;
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!radio.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								radio.audioCacheService.setItemStatus(uri, newState);
								requiresCacheRefresh = true;
							}
						}
					}
				} else {
					// Without the audio service, only the downloaded flag is checked against the
					// files; playing states are left as they are.
					int trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = radio.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (radio.audioCacheService.isTracked(uri)) {
								CacheItem item = radio.audioCacheService.getItem(uri);
								if (item.downloaded) {
									if (storageReadable && radio.cachedFileExists(item.fileName)) {
										continue;
									}
									radio.audioCacheService.setDownloaded(uri, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReadable && radio.cachedFileExists(item.fileName)) {
										radio.audioCacheService.setDownloaded(uri, true);
									} else {
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								requiresCacheRefresh = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}
			
			return new Boolean(requiresCacheRefresh);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object rv) {
			Boolean requiresResourceRefresh = (Boolean)rv;
			// A cancelled task does not touch the list, even if it found changes.
			if (!isCancelled() && requiresResourceRefresh && radio.playlistView != null) {
				RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves only expandable playlists, and only when the manager is not already saving or
		// expanding.
		if (playlistExpandable && !Radio234639_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinds only after a completed bind and clears both flags, so the next onStart binds
		// again.
		if (serviceBound) {
			Radio234639.this.unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastHelper.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastHelper.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastHelper.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached views are dropped so later calls look them up again in the current layout.
		nowPlayingView = null;
		
		progressBar = null;

		hideProgressIndicator();
	}
	
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// -1 means no background colour; the text colour is applied either way.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.audioToolbarLayout);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyColorScheme(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	private boolean isNewHtml(String html) {
		// A null uri counts as not new, so it is never fetched.
		return (html != null && (!html.equals(lastBadHtml)));
	}
	
	private boolean cachedFileExists(String path) {
		// The file name is resolved through the cache service. An empty name, a null name or an
		// unbound service counts as missing.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}
	
	private boolean canWriteSettings() {
		// Before API 23 no runtime write-settings grant exists, so access is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	private void expandPlaylist() {
		// The manager receives a base playlist through the static setCurrentPlaylist, plus the
		// four resource-array ids and the file name. SAVE_AFTER_EXPANDING asks it to write the
		// result, which is why the EXPANDED handler does not save again.
		Intent expandIntent = new Intent("com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234639_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio234639/radio_playlist_226377_241078_234639";
		expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
		expander.playlistMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		
		Radio234639_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio234639_track_files);
		expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio234639_track_titles);
		expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio234639_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio234639_track_types);

		expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234639_playlist.json");
		expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		showProgressIndicator();
	}
	
	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules out ringtones.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private void loadPlaylist(long timeLimit) {
		// timeLimit is passed as MAX_AGE_MILLISECS; onCreate passes 0 while track info is open.
		Intent loadIntent = new Intent("com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.action.LOAD", null, this, Radio234639_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234639_playlist.json");
		loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimit);
		startService(loadIntent);
	}
	
	private void setTitleText(String text) {
		statusText = text;
		if (nowPlayingView == null) {
			nowPlayingView = (TextView)findViewById(R.id.playerStatusText);
		}
		if (nowPlayingView != null) {
			nowPlayingView.setText(text);
		}
	}
	
	private void refreshPlaybackState() {
		// Acts only when the service holds this playlist. The title is fetched only when
		// nowPlayingView is null, which playTrack and onStop arrange. A position of -1 shows as
		// "0:00".
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (nowPlayingView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int elapsedSeconds = audioService.getPosition();
				setTimeText(elapsedSeconds != -1 ? TimeFormatter.format(elapsedSeconds) : "0:00");
				
				if (audioService.isPlaying() && elapsedView != null) {
					elapsedView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlaybackButtons(audioService.isPlaying());
		}
	}
	
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is, with the player state and
			// current track, in this activity's own preferences. refreshPlaylistView scrolls back
			// to this row.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private void stopBlinking() {
		// After stopping, the time view is forced visible so it cannot stay hidden from an odd
		// blink tick.
		if (blinker != null && elapsedView != null) {
			blinker.stop();
			elapsedView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar)findViewById(R.id.progressBar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void playTrack(int itemIndex) {
		if (playlist != null) {
			// The current index is set before the adapter lookup. If the adapter is missing or
			// returns no item, the method stops before any service call.
			playlist.setCurrentIndex(itemIndex);
		}
		
		AudioItem item;
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(itemIndex);
		} else {
			item = null;
		}
		if (item == null) {
			return;
		}
		
		// The service gets this list and a play intent with the row index. If it is not bound yet,
		// the same intent is used to bind, and onServiceConnected refreshes the toolbar.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent trackIntent = new Intent(audioService.getPlayAction(), null, Radio234639.this, audioService.getClass());
			trackIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", itemIndex);
			startService(trackIntent);

			nowPlayingView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(trackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackState();
			}
		}
	}
	
	/**
	 * Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcp = audioService.getPlaylist();
			if (svcp != null) {
				Playlist.prepare();
				// If the service list already matches the current one, its index is kept. If the
				// service plays an unrelated list, nothing is handed over. Otherwise the service's
				// index is kept when it points at the service's current item; if not, the item is
				// searched in the new list, first as an item and then by uri.
				if (!svcp.matches(playlist)) {
					if (!svcp.isSameAs(newPlaylist)) {
						return;
					}
					int index = svcp.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(svcp.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							// For example, if the current item sits at index 7 in the new list,
							// index 7 becomes current; if neither search finds it, the index stays
							// -1 and the new list's own current index is left as it is.
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied into the new list before the service
				// receives it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	void showTrackInfo(final AudioItem item, final TrackStats song) {
		// Clears the fetch state at once. The dialog swap is posted to the handler, so it also
		// runs correctly when this is called from inside onPrepareDialog.
		trackInfoTask = null;
		pendingTrack = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, song);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	private void fillTrackInfo(AudioItem item, TrackStats song) {
		String shoutcast;
		// With stats, the title becomes the item title, two line separators, then the song title.
		// The status block has five lines, and a non-zero streamStatus selects the non-live
		// wording. Without stats, only the title and description are set.
		if (song != null && song != TrackStats.empty()) {
			String newLine = System.getProperty("line.separator");
			if (song.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newLine + newLine + song.getSongTitle();
			else
				trackInfoTitle = item.title;
			
			shoutcast =
					getString(song.streamStatus != 0 ? R.string.track_metadata_for_nonlive_streaming_service : R.string.track_metadata_for_livestreaming_service)
					+ newLine +
					getString(R.string.track_metadata_track_play_info_msg, Integer.valueOf(song.currentListeners), Integer.valueOf(song.maxListeners))
					+ newLine +
					getString(R.string.track_metadata_playlist_track_info_msg, Integer.valueOf(song.peakListeners))
					+ newLine +
					getString(R.string.track_metadata_disconnected_play_info_msg, Integer.valueOf(song.uniqueListeners))
					+ newLine +
					getString(R.string.track_metadata_total_track_info_msg, Integer.valueOf(song.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are emptied so onPrepareDialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	private void setTimeText(String text) {
		if (elapsedView == null) {
			elapsedView = (TextView)findViewById(R.id.timeElapsed);
		}
		if (elapsedView != null) {
			elapsedView.setText(text);
		}
	}

	private void updatePlaybackButtons(boolean playing) {
		// While this list is playing, the play button is hidden and the next button shown; in
		// every other case it is the reverse.
		boolean showStop = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.playButton);
		}
		if (playButton != null) {
			if (showStop) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (nextButton == null) {
			nextButton = (ImageButton)findViewById(R.id.nextButton);
		}
		if (nextButton != null) {
			if (showStop) {
				nextButton.setVisibility(View.VISIBLE);
			} else {
				nextButton.setVisibility(View.GONE);
			}
		}
	}
	
	private String buildTrackTitle(AudioItem item) {
		// Example: title "Song", artist "A" and album "B" give "Song (A, B)"; a stream also gets "
		// " and its uri appended. Without a title, the uri alone is used. The result is always
		// passed through the share_station_text format.
		String msg = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean needParens = hasArtist || hasAlbum || hasYear;
				if (needParens) {
					msg = title + " (";
					if (hasArtist) {
						msg += artist;
						if (hasAlbum) {
							msg += ", " + album;
						}
						if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasAlbum) {
						msg += album;
						if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasYear) {
						msg += year;
					}
					msg += ")";
				} else {
					msg = title;
				}
				if (item.isStream()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += item.uri;
				}
			} else {
				String text = item.uri;
				if (text != null && text.length() > 0) {
					msg = item.uri;
				}
			}
		}
		return getString(R.string.share_station_text, msg);
	}

	private void requestRingtoneAccess(int type, int trackNumber) {
		// The pending pair is set first because the rationale dialog and
		// onRequestPermissionsResult read it later. If the permission is already granted, the
		// ringtone is set at once and the pair is cleared.
		pendingRequestCode = type;
		pendingTrackIndex = trackNumber;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog's OK requests the permission using pendingRequestCode;
				// Cancel, or dismissing the dialog, drops the request.
				showConfirmDialog(getString(R.string.allow_ringtone_access_message),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio234639.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
								}
							} }, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							} });
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// The permission is already granted
			switch (type) {
				case PERMISSION_REQUEST_RINGTONE:
					setRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
				break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
				break;
				case PERMISSION_REQUEST_ALARM:
					setRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
				break;
				default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	private void showWriteSettingsDialog(int type, int trackNumber) {
		pendingRequestCode = type;
		pendingTrackIndex = trackNumber;
		showConfirmDialog(getString(R.string.allow_settings_access_message),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system write-settings page for this package with request
							// code 50, which onActivityResult matches.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
					} }
				}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				} });
	}
	
	private SharedPreferences getAppPreferences() {
		// A named preferences file for the play order and repeat mode, separate from the
		// getPreferences(0) store that holds the list position.
		return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", MODE_PRIVATE);
	}
	
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.action.SAVE", null, this, Radio234639_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234639_playlist.json");
		// The playlist goes to the manager through the static setCurrentPlaylist; the intent
		// carries only the file name.
		Radio234639_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	private Playlist.PlaylistMode getPlayOrder() {
		Playlist.PlaylistMode mode = null;
		// A saved PLAYLIST_MODE takes priority, and valueOf throws if the stored name is not a
		// constant. Without a saved mode, the order falls back to the local playlist, then the
		// service, then SEQUENTIAL.
		String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			mode = Playlist.PlaylistMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.playlistMode;
			}
			if (audioService != null) {
				return audioService.getPlaylistMode();
			}
			mode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		// Applied to the service, to the local list and to preferences; a null or empty msg
		// suppresses the toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void setPlaylistMode(Playlist.PlaylistMode mode, String msg) {
		// Both the local and the service playlist are updated, because they may be separate
		// objects; the mode is persisted for getPlayOrder.
		if (playlist != null) {
			playlist.playlistMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	private void setRingtone(int itemPosition, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		// Requires mounted external storage and a valid row. Stream items are refused, and the
		// ringtone type also needs a phone. The item, the playlist folder and the type are then
		// sent to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemPosition)) {
					item = playlist.getItem(itemPosition);
				}
				if (item != null) {
					if (item.type.isStream()) {
						Toast
						.makeText(
								this,
								getString(R.string.track_ringtone_set_for_broken_file,
										getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// A ringtone needs telephony
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.ringtone_needs_phone, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intentService = new Intent(this, SetRingtoneService.class);
					intentService.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", item);
					intentService.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intentService.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intentService);
				} else {
					Toast
							.makeText(
									this,
									R.string.items_not_currently_visible,
									Toast.LENGTH_LONG).show();
				}
			} else {
				Toast
						.makeText(
								this,
								R.string.playlist_not_ready_try_again,
								Toast.LENGTH_LONG).show();
			}
		} else {
			Toast
					.makeText(
							this,
							getString(R.string.track_ringtone_set_for_no_media,
									getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getRingtoneTypeLabel(int ringtoneType) {
		int id;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
			id = R.string.item_alarm_sound;
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.item_notification_sound;
			break;
			case RingtoneManager.TYPE_RINGTONE:
			id = R.string.item_ringtone;
			break;
			default:
			// Only the three RingtoneManager types used here are accepted; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String msg,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		// The same listener serves both buttons and tells them apart by its which argument.
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
	}
	
	private void showProgressIndicator() {
		// Starts the spinner if the refresh item exists; otherwise it records the request for
		// onCreateOptionsMenu.
		boolean pending;
		if (refreshItem != null) {
			MenuItemProgress.start(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		progressPending = pending;
	}
	
	private void hideProgressIndicator() {
		if (refreshItem != null) {
			MenuItemProgress.stop(refreshItem);
		}
		progressPending = false;
	}
	
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		
		// The adapter is created once and afterwards only repointed, then the saved row is
		// scrolled into view.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.radio234639_playlist_row));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			// Restore position
			int tempPos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(tempPos);
			}
		}
		
		// Autoplay a requested track if nothing else is playing
		if (playlist != null && audioService != null) {
			// A requested track plays only if the service is stopped, or paused on another list.
			// The request is cleared either way. Without the service, it waits for
			// onServiceConnected.
			if (pendingAutoPlayTrack >= 0) {
				boolean thisPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !thisPlaying)) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean thisPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !thisPlaying)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}
	
	private void applyColorScheme(int primaryColor) {
		// With -1, the text colour is the contrast colour of the theme's stationAccentColor; if
		// that attribute is missing, the previous colour is kept. The accent is a blend of the
		// theme colour and the text colour.
		if (primaryColor == -1) {
			int style = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
			if (style != 0) {
				primaryColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, style));
				primaryTextColor = primaryColor;
			}
		} else {
			primaryTextColor = primaryColor;
		}
		accentColor = primaryTextColor;
		int style = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
		if (style != 0) {
			accentColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, style), primaryTextColor);
		}
		// Titlebar buttons
		ImageView playButtonImageView = (ImageView)findViewById(R.id.playButton);
		if (playButtonImageView != null) {
			playButtonImageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButtonImageView = (ImageView)findViewById(R.id.nextButton);
		if (nextButtonImageView != null) {
			nextButtonImageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Titlebar text
		TextView view = (TextView)findViewById(R.id.playerStatusText);
		if (view != null) {
			view.setTextColor(primaryTextColor);
		}
		// Elapsed time
		view = (TextView)findViewById(R.id.timeElapsed);
		if (view != null) {
			view.setTextColor(primaryTextColor);
		}
		
		ImageView previousButtonImageView = (ImageView)findViewById(R.id.previousButton);
		if (previousButtonImageView != null) {
			previousButtonImageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
				
				// Each state sets the buttons and the blinking: Preparing and Stopped zero the
				// time, Playing restarts the updater through refreshPlaybackState, and Paused
				// starts blinking. The list is redrawn afterwards so the rows show the new state.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlaybackButtons(true);
					stopBlinking();
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlaybackButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.playback_not_active))) {
						setTitleText("");
					}
					break;
				case Playing:
					refreshPlaybackState();
					updatePlaybackButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlaybackButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// SEEK_POSITION is in seconds and defaults to 0.
					int elapsedSeconds = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
					progressBar.setProgress(elapsedSeconds);
					setTimeText(TimeFormatter.format(elapsedSeconds));
				} else {
					int elapsedSeconds = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(elapsedSeconds));
				}
			} else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
				// Empty text shows the not-active placeholder. After a stop, any other text blanks
				// the title unless the title already shows that placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.playback_not_active);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.playback_not_active))) {
					text = "";
				}
				setTitleText(text);
			} else if ("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
				if (text != null) {
					setTitleText(text);
				}
			} 
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// thisPlaying is computed against the old playlist, before it is replaced. The
				// loaded list then gets repeat OFF and the saved order, is synced with the
				// service, shown, and saved back.
				boolean thisPlaying = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					thisPlaying = true;
				}
				
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode order = getPlayOrder();
				
				// Get the playlist and attach our standard settings
				Playlist loaded = Radio234639_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = mode;
					playlist.playlistMode = order;
					syncWithService(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (thisPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackState();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except saving, because the expand request already asked
				// the manager to save; the spinner stops here.
				boolean thisPlaying = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					thisPlaying = true;
				}
				
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode order = getPlayOrder();
				Playlist expanded = Radio234639_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = mode;
					playlist.playlistMode = order;
					syncWithService(playlist);
					refreshPlaylistView();
					if (thisPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideProgressIndicator();
			} else if ("com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev241078.app226377.Radio234639.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only an expansion error stops the spinner; save and load errors are ignored.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideProgressIndicator();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
