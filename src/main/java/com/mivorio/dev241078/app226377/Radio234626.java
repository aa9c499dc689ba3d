/*
 * Drives a playlist screen for a radio-style player: it builds or loads a Playlist, shows it in a
 * RecyclerView, and controls playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloaded copies. Playlist building and saving run in
 * Radio234626_PlaylistManager, which hands results back through a static current playlist and
 * local broadcasts; the audio service reports playback through other broadcasts. The activity's
 * playlist and the service's playlist are matched with isSameAs, and most UI updates apply only
 * when they match. Binding and receiver registration happen in onStart and are undone in onStop,
 * while ringtone, track-info, cache and share actions start from the row context menu.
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
import unnamed.Downloader;
import unnamed.IdGenerator;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.MenuItemProgress;
import android.support.v4.content.ContextCompat;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ResourceColors;
import unnamed.ServiceBinder;
import unnamed.StreamMode;
import unnamed.ThemeAttributes;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;
import unnamed.TrackStats;

/**
 * Activity that is its own click listener for the play, pause and extra buttons and also the
 * PlaylistAdapter's item-click and context-menu listener, so row taps and long presses come back
 * to onItemClick and onCreateItemContextMenu.
 */
public class Radio234626 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending ringtone change.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * The three PERMISSION_ values serve at once as context-menu group ids, as storage-permission
	 * request codes and as the pending ringtone type, so onContextItemSelected,
	 * onRequestPermissionsResult and setRingtoneWithPermission all switch on the same numbers;
	 * changing one value changes all three meanings.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they are
	 * a separate id space from the menu groups even where the numbers coincide.
	 */
	private static final int TRACKINFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Radio234626.CacheSyncTask cacheSyncTask;
	/**
	 * Ringtone request carried across the permission and write-settings detours; -1 in either
	 * field means nothing is pending. Both are set before any dialog or request and reset to -1 on
	 * refusal, on cancel, or once the result has been handled.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtoneIndex = -1;
	/**
	 * Replaced from PodcastPreferences in onStart each time the activity becomes visible.
	 */
	private StreamMode streamingMode = StreamMode.STREAM;
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * Tint for the player controls and labels; applyThemeColor overwrites both values, deriving
	 * them from the theme or from a toolbar swatch.
	 */
	private int themeColor = -536870913;
	private int themeColorDark = -536870913;
	/**
	 * audioServiceBinding marks a bindService call still waiting for onServiceConnected, so
	 * onStart does not bind a second time meanwhile; onStop resets both flags only when the
	 * service had connected.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * These flags decide which context-menu entries are added and whether the matching selections
	 * in onContextItemSelected are acted on.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareMenu = true;

	private static boolean firstLaunch = true;

	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread; download and asset-task callbacks post their
	 * dialog work through it so views are touched on that thread.
	 */
	private final Handler uiHandler = new Handler();
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the content of the track-info dialog between showTrackInfo and
	 * onPrepareDialog and are saved and restored with the instance state, so the dialog can be
	 * rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog shows; onPrepareDialog reads it,
	 * the completion paths clear it, and onCreate treats a restored non-null value as a fetch that
	 * was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running Downloader, AssetTrackInfoTask or TrackInfoLoader, kept so that cancelling the
	 * progress dialog or destroying the activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose page failed to parse; isNewBadHtml compares against it so that
	 * stream is not fetched again. Volatile so a write made in a listener callback is seen by the
	 * main thread.
	 */
	volatile String lastBadHtml;
	private int displayRotation = -1;
	/**
	 * True when the playlist has to be built by Radio234626_PlaylistManager rather than straight
	 * from resources; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once the service and the playlist are both ready;
	 * onServiceConnected and refreshPlaylistView consume it.
	 */
	private boolean startPlaybackPending;
	private boolean retainingConfig;
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress on the refresh action was requested before the options menu existed;
	 * onCreateOptionsMenu starts the progress then.
	 */
	private boolean actionProgressRunning;
	/**
	 * Whether the refresh action stays in the options menu; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the info dialog is dismissed; onPrepareDialog fills the dialog
	 * only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheCallback cacheRequest;
	private SeekBar seekBar;
	private TextView positionText;
	private TextView nowPlayingText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton extraButton;
	int defaultColor = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is used once,
	 * by whichever of onServiceConnected or refreshPlaylistView runs with both service and
	 * playlist present, and is then reset.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text given to setNowPlayingText, kept even when the label is missing; saved as
	 * StatusText and compared against the stopped message when the player stops.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * Connection to AudioService. On connect it takes the service instance from the binder,
	 * refreshes the controls, restarts the blinker for a paused player, and reconciles the
	 * playlists before any queued auto-play runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
			refreshPlayerState();

			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If the service holds no tracks it adopts this playlist without auto-play. If it
			// already holds the same playlist, the activity switches to the service's instance so
			// the list shows the service's current index and state. Any other playlist in the
			// service is left untouched.
			if (playlist != null && audioService != null) {
				Playlist srvPlaylist = audioService.getPlaylist();

				if (srvPlaylist == null || srvPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(srvPlaylist)) {
					// Use playlist in service
					playlist = srvPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(srvPlaylist);
					}
				}

				// Deferred playback waits for this point because playTrack does nothing without a
				// service; an explicit autoPlayTrack wins over the generic request for track 0,
				// and both requests are cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag changes, so the next playTrack call binds again.
			audioServiceBound = false;
		}
	};
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Connection to AudioCacheService; cacheServiceBound and audioCacheService mirror it and are
	 * what the cache actions and CacheSyncTask check.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The shared cache index is opened before mergeAndDelete is given this activity's own
			// cache file name.
			audioCacheService.openFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio234626_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Dropping cacheRequest on disconnect keeps a callback from an earlier connection from
			// being used with a later service.
			cacheRequest = null;
		}
	};
	// Toggles the playback position label while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows the label if blinkVisible was set and hides it otherwise, then flips
			// the flag, so two ticks make one blink; the null check covers ticks that come before
			// the label has been found.
			if (positionText != null) {
				if (blinkVisible) {
					positionText.setVisibility(View.VISIBLE);
				} else {
					positionText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	// Updates the playback position once a second while playing
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				// The seek bar, when present, is updated as well and carries the next one-second
				// repost; otherwise the label carries it. A position of -1 shows as 0:00. The
				// chain ends by itself once the service stops playing, and onStop removes any
				// pending repost from both views.
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setPositionText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setPositionText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio234626.this.positionUpdater, 1000L);
					}
					return;
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setPositionText(TimeFormatter.format(pos));
				} else {
					setPositionText("0:00");
				}
				if (audioService.isPlaying()) {
					positionText.postDelayed(Radio234626.this.positionUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share or info title: the item title, then artist, album and year in parentheses
	 * with empty parts skipped, then the uri for streams. An untitled item falls back to its uri;
	 * a null item or one with neither gives an empty argument. For title Song, no artist, album A
	 * and year 1999 the text is Song (A, 1999). The result is always passed through the
	 * main_share_track format string.
	 */
	private String formatTrackTitle(AudioItem item) {
		String dialogTitle = "";
		if (item != null) {
			String t = item.title;
			if (t != null && t.length() > 0) {
				String br = item.artist;
				String um = item.album;
				String dm = item.year;
				boolean hasBr = (br != null && br.length() > 0);
				boolean hasUm = (um != null && um.length() > 0);
				boolean hasDm = (dm != null && dm.length() > 0);
				if (hasBr || hasUm || hasDm) {
					t += " (";
					if (hasBr) {
						t += br;
						if (hasUm) {
							t += ", " + um;
						}
						if (hasDm) {
							t += ", " + dm;
						}
					} else {
						if (hasUm) {
							t += um;
							if (hasDm) {
								t += ", " + dm;
							}
						} else if (hasDm) {
							t += dm;
						}
					}
					t += ")";
				}
				// Streams get their uri after a space only in this titled branch; an untitled
				// stream already uses its uri alone.
				if (item.isStream()) {
					if (t.length() > 0) {
						t += " ";
					}
					t += item.uri;
				}
				dialogTitle = t;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					dialogTitle = item.uri;
				}
			}
		}
		return getString(R.string.main_share_track, dialogTitle);
	}

	/**
	 * Starts a ringtone change once write-settings access is known. The type and index are stored
	 * so the permission callback can finish the job. Without WRITE_EXTERNAL_STORAGE the permission
	 * is requested with the type as request code, after an explanation dialog when the system asks
	 * for one; with it, the type is mapped to its RingtoneManager constant and the change starts
	 * at once.
	 */
	private void setRingtoneWithPermission(int type, int index) {
		pendingRingtoneType = type;
		pendingRingtoneIndex = index;

		boolean needPermissionRequest = false;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			needPermissionRequest = true;
		}

		if (needPermissionRequest) {
			// Check for explanation:
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Have suggestion, explain why and request permission if necessary
				showConfirmDialog(getString(R.string.setringtone_permission_suggestion),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the stored type, which
										// onRequestPermissionsResult switches on to pick the
										// ringtone kind.
										ActivityCompat
												.requestPermissions(
														Radio234626.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingRingtoneIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingRingtoneIndex = -1;
							}
						});
			} else {
				// Request permission
				ActivityCompat
						.requestPermissions(
								this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								type);
			}
		} else {
			// We already have permission, so just setRingtone
			switch (type) {
				case PERMISSION_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_NOTIFICATION:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_ALARM:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// On this path the pending values are cleared here; on the request paths the result
			// callback clears them.
			pendingRingtoneType = -1;
			pendingRingtoneIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
	 * under the MAX_AGE_MILLISECS extra. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver; onCreate passes 0 while
	 * track info was showing or being fetched, and one day (86,400,000 ms) otherwise.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.action.LOAD", null,
				this, Radio234626_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234626_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track-info fields and opens the info dialog. The pending fetch is cleared first so
	 * a later progress-dialog cancel or onDestroy finds nothing to cancel. The work is posted to
	 * uiHandler because the success callbacks that call this can come from a background task.
	 */
	void showTrackInfo(final AudioItem item, final TrackStats stats) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(PROGRESS_DIALOG);

					// Prepare content
					final String s = System.getProperty("line.separator");

					// Title
					String dialogTitle = item.title;

					// ShoutCast stats
					String dialogContent = "";
					// Stats are compared by identity with TrackStats.empty(), so only a real stats
					// object adds the ShoutCast section; a non-empty song title is placed below
					// the item title after a blank line.
					if (stats != null && stats != TrackStats.empty()) {
						if (stats.getSongTitle().length() > 0) {
							dialogTitle = item.title + s + s + stats.getSongTitle();
						}

						// A non-zero streamStatus selects the sc2 header string instead of sc1;
						// each following line is separated with the platform line separator.
						dialogContent += getString(stats.streamStatus != 0 ?
								R.string.shoutcast_info_sc2 : R.string.shoutcast_info_sc1);
						dialogContent += s;
						dialogContent += getString(R.string.shoutcast_info_station, stats.streamStatus,
								stats.bitrate);
						dialogContent += s;
						dialogContent += getString(R.string.shoutcast_info_srvversion, stats.peakListeners);
						dialogContent += s;
						dialogContent += getString(R.string.shoutcast_info_content_type, stats.maxListeners);
						dialogContent += s;
						dialogContent += getString(R.string.shoutcast_info_curlisteners,
								stats.currentListeners);
					}
					trackInfoTitle = dialogTitle;
					trackInfoShoutcast = dialogContent;
					// Artist, album and year are emptied so those rows are hidden in
					// onPrepareDialog, and the scroll offset restarts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog reuses the created dialog and calls onPrepareDialog with
					// TRACKINFO_DIALOG, which copies these fields into the views.
					showDialog(TRACKINFO_DIALOG);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be the
	 * same object, then stores its name under PLAYLIST_MODE, where getPlaylistMode looks first.
	 * commit writes synchronously before the optional toast.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String toastText) {
		if (playlist != null) {
			playlist.playlistMode = mode;
		}
		if (audioService != null) {
			Playlist playlist = audioService.getPlaylist();
			if (playlist != null) {
				playlist.playlistMode = mode;
			}
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Same pattern for the repeat mode, except that the service is updated through setRepeatMode
	 * and the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The one listener handles both OK and Cancel and tells them apart by which; back presses and
	 * outside touches go to cancelListener instead, so callers reset their pending state in both.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Shows pause only when the caller reports playing and the service holds this playlist; in
	 * every other case play is shown. Buttons are looked up lazily because the method can run
	 * before they were found.
	 */
	private void updateControlButtons(boolean isPlaying) {
		boolean visible = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.button_play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.button_pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True if the cached file exists on storage
	private boolean cacheFileExists(String fileName) {
		// Returns false without a bound cache service or for a null or empty name, so a file path
		// is resolved only for real names.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Explains that system write-settings access is needed and opens the settings screen for this
	 * package on OK. The stored type and index survive the trip and are used in onActivityResult;
	 * declining or cancelling clears them.
	 */
	private void showWriteSettingsDialog(int type, int index) {
		pendingRingtoneType = type;
		pendingRingtoneIndex = index;

		showConfirmDialog(getString(R.string.setringtone_need_write_settings),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String pkg = "package:com.mivorio.dev241078.app226377";
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(pkg));
								startActivityForResult(intent,
										REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingRingtoneIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingRingtoneIndex = -1;
					}
				});
	}

	// Keeps the current playlist position and state of the service playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Installs newPlaylist in the service while carrying over the service's position and
		// state; nothing happens without a service or a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist srvPlaylist = audioService.getPlaylist();
			if (srvPlaylist != null) {
				Playlist.prepare();
				// Position is carried over only when the service holds an object other than the
				// new list that isSameAs the new list. If the service's list is unrelated, the
				// method returns and the service keeps it. A null service list means the new one
				// is installed as is.
				if (srvPlaylist != newPlaylist) {
					if (!srvPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Preserve current track item
					int curTrack = srvPlaylist.getCurrentIndex();
					if (curTrack == -1 || !AudioItem.areSame(srvPlaylist.getItem(curTrack),
							audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							curTrack = newPlaylist.indexOf(curItem);
							if (curTrack == -1) {
								curTrack = newPlaylist.indexOfUri(curItem.uri);
							}
						} else {
							curTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(curTrack)) {
						newPlaylist.setCurrentIndex(curTrack);
					}
				}

				// Preserve playback state
				newPlaylist.playerState = audioService.getState();
			}

			// Reached when the service has no playlist, or one that is this object or isSameAs it;
			// playerType 3 is the value every call in this class sets alongside setPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast instance is reused, so a new message replaces the shown text instead of queueing
	 * behind it; empty text shows nothing.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Sets themeColor and tints the play, pause and extra buttons and the now-playing and position
	 * labels. -1 means derive a contrast color from the theme's colorPrimary; any other value is
	 * used as given. themeColorDark blends colorPrimary with the result. If colorPrimary cannot be
	 * resolved, the previous themeColor stays.
	 */
	private void applyThemeColor(int defaultColor) {
		if (defaultColor == -1) {
			int c = ThemeAttributes.resolveAttribute(this,
					android.support.v7.appcompat.R.attr.colorPrimary);
			if (c != 0) {
				themeColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, c));
			}
		} else {
			themeColor = defaultColor;
		}
		themeColorDark = themeColor;
		int c = ThemeAttributes.resolveAttribute(this,
				android.support.v7.appcompat.R.attr.colorPrimary);
		if (c != 0) {
			themeColorDark = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, c), themeColor);
		}

		ImageView img;
		TextView text;

		img = (ImageView) findViewById(R.id.button_play);
		if (img != null) {
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.button_pause);
		if (img != null) {
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.label_nowplaying);
		if (text != null) {
			text.setTextColor(themeColor);
		}

		text = (TextView) findViewById(R.id.label_playbackposition);
		if (text != null) {
			text.setTextColor(themeColor);
		}

		img = (ImageView) findViewById(R.id.button_extra);
		if (img != null) {
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks and hands a ringtone change to SetRingtoneService. It needs mounted external storage,
	 * a playlist, an item at the position and a non-stream item; the call ringtone also needs
	 * telephony. Each failed check shows a long toast. The service receives the item, the playlist
	 * folder and the RingtoneManager type, and reports back through broadcasts that
	 * SetRingtoneReceiver listens for.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Check track type
					if (item.type.isStream()) {
						// getRingtoneTypeLabel accepts only the three RingtoneManager types the
						// callers pass; any other value would throw.
						Toast.makeText(this,
								getString(R.string.unplayable_track, getRingtoneTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// Do not set as call ringtone if device has no telephony
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.ringtones_not_supported,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.pick_first_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.playlist_not_avaliable, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.sdcard_not_available, getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The label is looked up on first use and cached; the blinker and the position updater use the
	 * same cached reference.
	 */
	private void setPositionText(String text) {
		if (positionText == null) {
			positionText = (TextView) findViewById(R.id.label_playbackposition);
		}
		if (positionText != null) {
			positionText.setText(text);
		}
	}

	/**
	 * Makes position current in the activity's playlist, reads the row from the adapter, and when
	 * both item and service exist passes the playlist to the service and starts it with the play
	 * action and TRACK_INDEX. Without a service only the index changes, which is why deferred
	 * plays wait for onServiceConnected. The now-playing label reference is dropped so the next
	 * refreshPlayerState fetches the new text.
	 */
	private void playTrack(int position) {
		// Get track item
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			// Send intent: request player to initialize and play
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", position);

			startService(intent);
			nowPlayingText = null;

			// Bind to service if necessary
			if (!audioServiceBound) {
				// Binding reuses the play intent; audioServiceBinding keeps onStart from binding
				// again before the connection arrives, and an existing connection just refreshes
				// the controls.
				audioServiceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerState();
			}
		}
	}

	/**
	 * statusText is updated even when the label cannot be found, so the text still reaches
	 * onSaveInstanceState.
	 */
	private void setNowPlayingText(String text) {
		statusText = text;
		if (nowPlayingText == null) {
			nowPlayingText = (TextView) findViewById(R.id.label_nowplaying);
		}
		if (nowPlayingText != null) {
			nowPlayingText.setText(text);
		}
	}

	/**
	 * Creates the managed dialogs once per id; later showDialog calls reuse them until
	 * removeDialog, which the info paths call on PROGRESS_DIALOG so each fetch builds a fresh one.
	 * The info view is kept in trackInfoView for onPrepareDialog to fill, and both OK and cancel
	 * clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case TRACKINFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.dialog_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.media_info_dialog)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						)
						.create();
			// Cancelling the indeterminate progress cancels the running task and forgets the item,
			// so no result dialog follows.
			case PROGRESS_DIALOG:
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.media_info_progress));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				return dlg;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Starts the info fetch every time PROGRESS_DIALOG is shown, or fills the info views for
	 * TRACKINFO_DIALOG. The fetch target is trackInfoItem, set by the context menu or restored in
	 * onCreate.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case PROGRESS_DIALOG:
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// Streams are fetched with Downloader unless their uri is the one whose page
					// last failed to parse; that uri goes straight to showTrackInfo with empty
					// stats, so the dialog opens without a ShoutCast section.
					if (item.type.isStream()) {
						if (isNewBadHtml(item.uri)) {
							trackInfoItem = item;
							Downloader downloader = new Downloader(
									new Downloader.DownloadListener() {
										@Override
										public final void onStatus(String html, int status) {
											// Status -3 is handled as a parse failure, which also
											// records the uri in lastBadHtml; any other status is
											// reported as a connection problem.
											if (status == -3) {
												notifTrackInfoLoadedErrorParse(item);
											} else {
												notifTrackInfoLoadedErrorConnect(item);
											}
										}

										@Override
										public final void onTrackStats(TrackStats stats) {
											// Stats identical to TrackStats.empty() are ignored,
											// so only a real result closes the progress dialog
											// through the success path.
											if (stats != TrackStats.empty()) {
												notifTrackInfoLoadedSuccess(item);
											}
										}

										// With a description the info dialog opens, given null
										// stats so only title and description are filled; without
										// one a plain alert reports that nothing is available.
										public final void notifTrackInfoLoadedSuccess(final AudioItem trackInfoItem) {
											removeDialog(PROGRESS_DIALOG);

											String htmlContent = trackInfoItem.description;

											if (htmlContent != null && htmlContent.length() > 0) {
												showTrackInfo(trackInfoItem, null);
											} else {
												final String s = System.getProperty("line.separator");
												String resultMessage = getString(R.string.playlist_info_toast,
														formatTrackTitle(trackInfoItem)) + s + s + getString(R.string.n_a);

												// No description available
												String statusTitle = getString(R.string.track_info_dialog);
												String statusMessage = resultMessage;

												AlertDialog success = new AlertDialog.Builder(Radio234626.this)
														.setTitle(statusTitle)
														.setMessage(statusMessage)
														.setPositiveButton(android.R.string.ok,
																new DialogInterface.OnClickListener() {
																	@Override
																	public final void onClick(DialogInterface dialog, int which) {
																	}
																}
														)
														.create();
												success.show();
											}
										}

										public final void notifTrackInfoLoadedErrorConnect(final AudioItem trackInfoItem) {
											// Clears the task and the outer trackInfoItem field,
											// which the parameter of the same name hides, before
											// posting the error dialog.
											trackInfoTask = null;
											Radio234626.this.trackInfoItem = null;
											if (uiHandler != null) {
												uiHandler.post(new Runnable() {
													@Override
													public final void run() {
														// Can't connect
														String s = System.getProperty("line.separator");
														String resultMessage = getString(R.string.playlist_info_toast,
																formatTrackTitle(trackInfoItem)) + s + s
																+ getString(R.string.connection_problems);

														// Show error message
														String statusTitle = getString(R.string.track_info_dialog);
														String statusMessage = resultMessage;

														removeDialog(PROGRESS_DIALOG);
														AlertDialog success =
																new AlertDialog.Builder(Radio234626.this)
																		.setTitle(statusTitle)
																		.setMessage(statusMessage)
																		.setPositiveButton(android.R.string.ok,
																				new DialogInterface.OnClickListener() {
																					@Override
																					public final void onClick(DialogInterface dialog, int which) {
																					}
																				}
																		)
																		.create();
														success.show();
													}
												});
											}
										}

										public final void notifTrackInfoLoadedErrorParse(final AudioItem trackInfoItem) {
											trackInfoTask = null;
											String htmlUri = trackInfoItem.uri;
											if (htmlUri != null) {
												// Do not show media info again for this document
												lastBadHtml = htmlUri;
											}
											Radio234626.this.trackInfoItem = null;
											if (uiHandler != null) {
												uiHandler.post(new Runnable() {
													@Override
													public final void run() {
														// Cannot parse html
														final String s = System.getProperty("line.separator");
														String resultMessage = getString(R.string.playlist_info_toast,
																formatTrackTitle(trackInfoItem)) + s + s
																+ getString(R.string.page_parse_error);

														// Show error message
														String statusTitle = getString(R.string.track_info_dialog);
														String statusMessage = resultMessage;

														removeDialog(PROGRESS_DIALOG);
														AlertDialog success =
																new AlertDialog.Builder(Radio234626.this)
																		.setTitle(statusTitle)
																		.setMessage(statusMessage)
																		.setPositiveButton(android.R.string.ok,
																				new DialogInterface.OnClickListener() {
																					@Override
																					public final void onClick(DialogInterface dialog, int which) {
																					}
																				}
																		)
																		.create();
														success.show();
													}
												});
											}
										}
									}
							);
							trackInfoTask = downloader;
							downloader.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackStats.empty());
						}
					} else {
						// Non-stream items use one listener whose branches match the stream case;
						// only the task that feeds it differs.
						trackInfoItem = item;
						// Reads media info in the background task, from an asset or a uri
						Downloader.DownloadListener callback = new Downloader.DownloadListener() {
							@Override
							public final void onStatus(String html, int status) {
								if (status == -3) {
									notifTrackInfoLoadedErrorParse(item);
								} else {
									notifTrackInfoLoadedErrorConnect(item);
								}
							}

							@Override
							public final void onTrackStats(TrackStats stats) {
								if (stats != TrackStats.empty()) {
									notifTrackInfoLoadedSuccess(item);
								}
							}

							public final void notifTrackInfoLoadedSuccess(final AudioItem trackInfoItem) {
								removeDialog(PROGRESS_DIALOG);

								String htmlContent = trackInfoItem.description;
								if (htmlContent != null && htmlContent.length() > 0) {
									showTrackInfo(trackInfoItem, null);
								} else {
									final String s = System.getProperty("line.separator");
									String resultMessage = getString(R.string.playlist_info_toast,
											formatTrackTitle(trackInfoItem)) + s + s + getString(R.string.n_a);

									// No description available
									String statusTitle = getString(R.string.track_info_dialog);
									String statusMessage = resultMessage;

									AlertDialog success = new AlertDialog.Builder(Radio234626.this)
											.setTitle(statusTitle)
											.setMessage(statusMessage)
											.setPositiveButton(android.R.string.ok,
													new DialogInterface.OnClickListener() {
														@Override
														public final void onClick(DialogInterface dialog, int which) {
														}
													}
											)
											.create();
									success.show();
								}
							}

							public final void notifTrackInfoLoadedErrorConnect(final AudioItem trackInfoItem) {
								trackInfoTask = null;
								Radio234626.this.trackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											// Can't connect
											String s = System.getProperty("line.separator");
											String resultMessage = getString(R.string.playlist_info_toast,
													formatTrackTitle(trackInfoItem)) + s + s
													+ getString(R.string.connection_problems);

											// Show error message
											String statusTitle = getString(R.string.track_info_dialog);
											String statusMessage = resultMessage;

											removeDialog(PROGRESS_DIALOG);
											AlertDialog success =
													new AlertDialog.Builder(Radio234626.this)
															.setTitle(statusTitle)
															.setMessage(statusMessage)
															.setPositiveButton(android.R.string.ok,
																	new DialogInterface.OnClickListener() {
																		@Override
																		public final void onClick(DialogInterface dialog, int which) {
																		}
																	}
															)
															.create();
											success.show();
										}
									});
								}
							}

							public final void notifTrackInfoLoadedErrorParse(final AudioItem trackInfoItem) {
								trackInfoTask = null;
								String htmlUri = trackInfoItem.uri;
								if (htmlUri != null) {
									// Do not show media info again for this document
									lastBadHtml = htmlUri;
								}
								Radio234626.this.trackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											// Cannot parse html
											final String s = System.getProperty("line.separator");
											String resultMessage = getString(R.string.playlist_info_toast,
													formatTrackTitle(trackInfoItem)) + s + s
													+ getString(R.string.page_parse_error);

											// Show error message
											String statusTitle = getString(R.string.track_info_dialog);
											String statusMessage = resultMessage;

											removeDialog(PROGRESS_DIALOG);
											AlertDialog success =
													new AlertDialog.Builder(Radio234626.this)
															.setTitle(statusTitle)
															.setMessage(statusMessage)
															.setPositiveButton(android.R.string.ok,
																	new DialogInterface.OnClickListener() {
																		@Override
																		public final void onClick(DialogInterface dialog, int which) {
																		}
																	}
															)
															.create();
											success.show();
										}
									});
								}
							}
						};
						// Bundled assets are opened as file descriptors under the playlist folder,
						// for example folder radio and uri a.mp3 give radio/a.mp3, while an empty
						// or missing folder uses the uri as is. Other items are read by
						// TrackInfoLoader from their uri.
						if (item.isAsset()) {
							// From asset, read media metadata in the background task
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
							this.trackInfoTask = assetTask;
							try {
								// Get and prepare asset
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								String fullName;
								if (folder != null && !"".equals(folder)) {
									fullName = folder + "/" + uri;
								} else {
									fullName = uri;
								}
								AssetFileDescriptor src = getAssets().openFd(fullName);

								// Get media information
								assetTask.execute(new AssetFileDescriptor[]{src});
							} catch (IOException e) {
								// Could not open asset file - cannot read metadata
								e.printStackTrace();
								// Opening the asset failed, so no task runs; the fetch state is
								// cleared and an error naming the full asset path is posted, but
								// only for a non-empty uri.
								this.trackInfoTask = null;
								trackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											String uri = item.uri;
											String folder = playlist != null ? playlist.folder : null;
											String fullName;
											if (folder != null && !"".equals(folder)) {
												fullName = folder + "/" + uri;
											} else {
												fullName = uri;
											}

											if (uri != null && !"".equals(uri)) {
												// Show error message

												final String s = System.getProperty("line.separator");
												String resultMessage = getString(R.string.invalid_audio_file,
														fullName) + s + s + getString(R.string.metadata_generic_error_2);

												String statusTitle = getString(R.string.track_info_dialog);
												String statusMessage = resultMessage;
												removeDialog(PROGRESS_DIALOG);
												AlertDialog failure =
														new AlertDialog.Builder(Radio234626.this)
																.setTitle(statusTitle)
																.setMessage(statusMessage)
																.setPositiveButton(android.R.string.ok,
																		new DialogInterface.OnClickListener() {
																			@Override
																			public final void onClick(DialogInterface dialog, int which) {
																			}
																		}
																)
																.create();
												failure.show();
											}
										}
									});
								}
							}
						} else {
							TrackInfoLoader loader = new TrackInfoLoader(callback);
							this.trackInfoTask = loader;
							loader.execute(new String[]{item.uri});
						}
					}
				} else if (uiHandler != null) {
					// No item to fetch, for example after a restore without one; the progress
					// dialog is removed and a toast shown instead.
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(PROGRESS_DIALOG);
							Toast.makeText(Radio234626.this, R.string.playlist_not_avaliable,
									Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			case TRACKINFO_DIALOG:
				// Each section shows its label, divider and text only when its field is non-empty
				// and hides all three otherwise; the title falls back to media_info_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView dialogText;
					View divider;
					View labelView;

					// Set title
					dialogText = (TextView) trackInfoView.findViewById(R.id.media_info_title);
					if (dialogText != null) {
						dialogText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.media_info_no_title));
					}

					// Set artist
					labelView = trackInfoView.findViewById(R.id.media_info_artist_title);
					divider = trackInfoView.findViewById(R.id.media_info_artist_divider);
					dialogText = (TextView) trackInfoView.findViewById(R.id.media_info_artist);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (dialogText != null) {
							dialogText.setText(trackInfoArtist);
							dialogText.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (dialogText != null) {
							dialogText.setVisibility(View.GONE);
						}
					}

					// Set album
					labelView = trackInfoView.findViewById(R.id.media_info_album_title);
					divider = trackInfoView.findViewById(R.id.media_info_album_divider);
					dialogText = (TextView) trackInfoView.findViewById(R.id.media_info_album);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (dialogText != null) {
							dialogText.setText(trackInfoAlbum);
							dialogText.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (dialogText != null) {
							dialogText.setVisibility(View.GONE);
						}
					}

					// Set album year
					labelView = trackInfoView.findViewById(R.id.media_info_year_title);
					divider = trackInfoView.findViewById(R.id.media_info_year_divider);
					dialogText = (TextView) trackInfoView.findViewById(R.id.media_info_year);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (dialogText != null) {
							dialogText.setText(trackInfoYear);
							dialogText.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (dialogText != null) {
							dialogText.setVisibility(View.GONE);
						}
					}

					// Set ShoutCast info
					labelView = trackInfoView.findViewById(R.id.media_info_shoutcast_title);
					divider = trackInfoView.findViewById(R.id.media_info_shoutcast_divider);
					dialogText = (TextView) trackInfoView.findViewById(R.id.media_info_shoutcast);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (dialogText != null) {
							dialogText.setText(trackInfoShoutcast);
							dialogText.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (dialogText != null) {
							dialogText.setVisibility(View.GONE);
						}
					}

					// Set description info
					labelView = trackInfoView.findViewById(R.id.media_info_description_title);
					divider = trackInfoView.findViewById(R.id.media_info_description_divider);
					dialogText = (TextView) trackInfoView.findViewById(R.id.media_info_description);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (dialogText != null) {
							dialogText.setText(trackInfoDescription);
							dialogText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.media_info_scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the new text is laid out;
								// trackInfoScrollY was restored from saved state or reset to 0 by
								// showTrackInfo.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (dialogText != null) {
							dialogText.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}

	/**
	 * Handles the control buttons. Play gives the service this playlist and starts it at the
	 * current index, or 0 without a playlist. Pause and extra send the service's pause and next
	 * actions. Shuffle toggles between SEQUENTIAL and SHUFFLE starting from getPlaylistMode, and
	 * repeat cycles the repeat modes. Buttons that need the service do nothing before it connects.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.button_play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
						int trackIndex = 0;
						if (playlist != null) {
							trackIndex = playlist.getCurrentIndex();
						}
						intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
						startService(intent);

						getEventName();

						getActivityTitleForAnalytics();
					}
					break;
				case R.id.button_pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
					break;
				case R.id.button_extra:
					if (audioService != null) {
						startService(new Intent(audioService.getNextAction(), null,
								this, audioService.getClass()));
					}
					break;
				case R.id.button_random:
					if (isPlaylistPlaying()) {
						// Player is already playing this playlist, let the service add tracks
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					} else if (playlist != null) {
						// Without this list in the service the shuffle happens locally and the
						// whole list is redrawn.
						playlist.shuffle();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.playlist_not_avaliable,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.button_add:
					if (isPlaylistPlaying()) {
						// Player is already playing this playlist, let the service add tracks
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					} else if (playlist != null) {
						// Switches the local list to manual adding and redraws it.
						playlist.setAddMode(Playlist.PlaylistAddMode.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.playlist_not_avaliable,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.button_shuffle:
					if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
								getString(R.string.random_mode_on));
					} else {
						setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
								getString(R.string.random_mode_off));
					}
					break;
				case R.id.button_repeat:
					// Switch repeat mode
					switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode
							: Playlist.RepeatMode.OFF) {
						// A missing playlist or repeat mode counts as OFF, so the cycle runs OFF
						// to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
						// toast.
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.loop_mode_off_1_track));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.loop_mode_off_all_tracks));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.loop_mode_off));
							break;
					}
					break;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@SuppressWarnings("SameReturnValue")
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@SuppressWarnings("SameReturnValue")
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the key material.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.parent_class_names);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored, so only real rows start playback.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Returns radio_event: the place name lowercased with _event appended.
	 */
	private static String getEventName() {
		String place = "Radio";
		return place.toLowerCase() + "_event";
	}

	/**
	 * Builds the long-press menu for one row. The group id names the action and the position is
	 * passed as the item id: 6 for track info, the three PERMISSION_ values for ringtone,
	 * notification and alarm, and 4 for sharing. A missing playlist or invalid position adds
	 * nothing, and the call ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		// Add track info option
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.track_info_dialog);
		} else {
			menu.setHeaderTitle(R.string.invalid_track);
		}

		// Add set ringtone options for ringtone, notification and alarm
		if (canSetRingtone && hasTelephony()) {
			// ...or use this selected track as ringtone
			menu.add(PERMISSION_RINGTONE, position, 0,
					R.string.set_track_as_ringtone);
		}
		if (canSetNotification) {
			// ...or use this selected track as notification
			menu.add(PERMISSION_NOTIFICATION, position, 0,
					R.string.set_track_as_notification);
		}
		if (canSetAlarm) {
			// ...or use this selected track as alarm
			menu.add(PERMISSION_ALARM, position, 0, R.string.set_track_as_alarm);
		}
		if (canShare) {
			// ...or share this selected track
			menu.add(4, position, 0, R.string.share_track);
		}
	}

	/**
	 * Dispatches on the group id set when the entry was added; -1 and unknown groups go to the
	 * superclass. Besides the groups added by onCreateItemContextMenu, groups 11 to 19 cover cache
	 * and playback actions for the same position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the playlist position
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		// Do the appropriate action based on the item that was clicked
		switch (item.getGroupId()) {
			case PERMISSION_RINGTONE:
				if (canSetRingtone) {
					// Ringtone changes pass two gates in order: system write-settings access, then
					// storage permission; without the first the settings dialog runs and
					// onActivityResult resumes the flow.
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_RINGTONE, index);
					} else {
						showWriteSettingsDialog(PERMISSION_RINGTONE, index);
					}
				}
				break;
			case PERMISSION_NOTIFICATION:
				if (canSetNotification) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_NOTIFICATION, index);
					} else {
						showWriteSettingsDialog(PERMISSION_NOTIFICATION, index);
					}
				}
				break;
			case PERMISSION_ALARM:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_ALARM, index);
					} else {
						showWriteSettingsDialog(PERMISSION_ALARM, index);
					}
				}
				break;
			case 4:
				// Sends the formatted title as plain text with ACTION_SEND; a missing playlist or
				// item shows a toast and sends nothing.
				if (canShare) {
					String title = null;
					String content = null;
					if (playlist != null) {
						AudioItem share = playlist.getItem(index);
						if (share != null) {
							title = formatTrackTitle(share);
							content = title;
							if (content.length() == 0) {
								content = getString(R.string.main_share_track,
										ResourceColors.getLabel(this, defaultColor));
							}
						} else {
							Toast.makeText(this, R.string.pick_first_track, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.playlist_not_avaliable,
								Toast.LENGTH_LONG).show();
					}
					if (content != null) {
						Intent share = new Intent(android.content.Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(android.content.Intent.EXTRA_TEXT, content);
						startActivity(share);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem trackInfoItem = playlist.getItem(index);
					if (trackInfoItem != null) {
						trackInfoItem.type.isStream();
						// The item is stored before showDialog because onPrepareDialog for
						// PROGRESS_DIALOG reads it to start the fetch.
						this.trackInfoItem = trackInfoItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;
			case 11:
				// Download to the local cache, then play
				if (playlist != null) {
					AudioItem trackCacheItem = playlist.getItem(index);
					if (trackCacheItem != null && trackCacheItem.isDownloadable() && !trackCacheItem.type.isStream()) {
						// A fresh request id keeps this PendingIntent from matching an earlier
						// one, since PendingIntent.getService returns the existing intent for the
						// same request code and an equal Intent. The wrapped play intent carries
						// index, player type, playlist id and manager prefix, plus a second
						// PendingIntent that reloads the saved playlist, so playback can start
						// once the cache service finishes the download.
						int requestId = IdGenerator.next();
						Playlist playlist = this.playlist;
						String trackTitle = trackCacheItem.title;
						Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID",
									playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX",
								Radio234626_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", trackTitle);
						}

						// Add a pending intent
						Intent reloadIntent = Radio234626_PlaylistManager
								.createLoadIntent(this, "Radio234626_playlist.json");
						PendingIntent reloadService = PendingIntent.getService(this,
								IdGenerator.next(), reloadIntent, 0);
						playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT", reloadService);

						PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
						if (service != null) {
							// With the cache service bound the download starts directly; otherwise
							// AudioCacheService is started with the DOWNLOAD action and the same
							// autoplay intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(trackCacheItem.uri,
										false, true, service);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", trackCacheItem.uri);
								cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", service);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			case 12:
				// Download to the local cache without playing
				if (playlist != null) {
					AudioItem trackCacheItem = playlist.getItem(index);
					// Same checks as group 11: only downloadable items that are not streams are
					// queued, here without autoplay.
					if (trackCacheItem != null && trackCacheItem.isDownloadable() && !trackCacheItem.type.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(trackCacheItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", trackCacheItem.uri);
							cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				// Remove from cache
				if (playlist != null && audioCacheService != null) {
					// Cancelling needs the bound cache service; without it nothing happens.
					AudioItem trackCacheItem = playlist.getItem(index);
					if (trackCacheItem != null) {
						audioCacheService.cancelDownload(trackCacheItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both play the row directly, as a tap does.
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Groups 16 and 17 send pause and next only when the service holds this playlist
				// and the row is playable, so they never act on another list's playback.
				if (audioService != null && playlist != null) {
					boolean doChange = true;
					if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isPlayable(index)) {
						doChange = false;
					}
					if (doChange) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean doChange = true;
					if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isPlayable(index)) {
						doChange = false;
					}
					if (doChange) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// Group 18 stops playback when the service holds this list, and in either case
				// resets the stored progress for the row's uri to 0 when the cache service is
				// bound; the list is redrawn only if one of these ran.
				if (audioService != null && playlist != null) {
					boolean doChange = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						}
						doChange = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						doChange = true;
					}
					if (doChange) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the cached track
				if (playlist != null) {
					AudioItem trackCacheItem = playlist.getItem(index);
					// Deleting works with or without a bound cache service, falling back to
					// starting it with the DELETE action.
					if (trackCacheItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(trackCacheItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", trackCacheItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports the selection as consumed, including ones whose checks did
		// nothing.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the radio menu and prunes it. With showShareMenu the share action is always shown
	 * with a white icon, otherwise it is removed. The refresh item is kept only when
	 * needRefreshAction is true and is remembered in refreshMenuItem; a progress request made
	 * before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_radio, menu);
		if (showShareMenu) {
			MenuItem share = menu.findItem(R.id.menu_share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				boolean showTextOnButton = (share != null);
				if (showTextOnButton) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_white_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.menu_share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.menu_refresh);
			if (actionProgressRunning) {
				startActionProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.menu_refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles options items; only items left unhandled reach the superclass. menu_random and
	 * menu_smart change the mode but leave handled false, so the superclass still sees them.
	 * Refresh saves the list position and rebuilds the playlist through expandPlaylist, whose
	 * progress runs until the manager answers.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int mId = item.getItemId();
		switch (mId) {
			case R.id.menu_item_party_mode:
				Toast.makeText(this, R.string.help_message, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.menu_share:
				String content = "";
				// With an active player the shared text is the now-playing text, unless it is the
				// stopped message, followed by the uri for a stream; otherwise the playlist's
				// current item is formatted. Empty text falls back to the share string with the
				// label from ResourceColors.
				if (audioService != null && audioService.isActive()) {
					// Create sharable text from track that is currently playing
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.player_stopped))) {
						content = getString(R.string.main_share_track, nowPlaying);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isStream()) {
							if (content.length() > 0) {
								content += " ";
							}
							content += item2.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Use track at playlist position
					content = formatTrackTitle(playlist.getCurrentItem());
				}
				if (content.length() == 0) {
					content = getString(R.string.main_share_track, ResourceColors.getLabel(this, defaultColor));
				}
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_TEXT, content);
				startActivity(share);
				handled = true;
				break;
			case R.id.menu_random:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			case R.id.menu_smart:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.menu_loop_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.menu_loop_mode_none:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.menu_loop_mode_1:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.menu_refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.button_extra:
				if (audioService != null) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			// Super is only called when our own code did not process the click
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return handled;
	}

	/**
	 * Rebuilds the playlist in the manager service. A descriptor with path, automatic build type,
	 * current mode, repeat OFF and this class as owner is handed over through setCurrentPlaylist
	 * before the EXPAND service starts with the resource array ids for files, titles, descriptions
	 * and track types. The manager saves after expanding and answers with PLAYLIST_EXPANDED or an
	 * ERROR status, both of which stop the progress started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio234626_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Radio234626/radio_playlist_226377_241078_234626";
		pe.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
		pe.playlistMode = getPlaylistMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClassName = getClass().getName();

		Radio234626_PlaylistManager.setCurrentPlaylist(pe.build());

		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.playlist_descriptions);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.playlist_track_types);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234626_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startActionProgress();
	}

	/**
	 * Shows the current playlist, creating the adapter on first use and swapping its data
	 * afterwards, then scrolls to the listIndex saved by savePlaybackState. A pending auto-play
	 * runs only if the service is stopped, or paused on another playlist; a service playing or
	 * paused on this list is not restarted. autoPlayTrack is cleared even when it does not play,
	 * and startPlaybackPending is cleared whenever either request was examined.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.view_loading));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());

				// Start playback only when the service is stopped, or paused on another playlist,
				// so that receiving the same playlist does not interrupt playback
				boolean doPlay = audioService.isStopped() ||
						(audioService.isPaused() && !isSame);
				if (doPlay) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (startPlaybackPending) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				boolean doPlay = audioService.isStopped() ||
						(audioService.isPaused() && !isSame);
				if (doPlay) {
					playTrack(0);
				}
			} else {
				return;
			}
			startPlaybackPending = false;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.layout_playlist);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Preferences file holding PLAYLIST_MODE and REPEAT_MODE; separate from getPreferences, which
	 * keeps this activity's list position and player state.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resolves the mode from the stored name first, then the activity's playlist, then the
	 * service, then SEQUENTIAL. A stored name must be a PlaylistMode constant, since valueOf
	 * throws IllegalArgumentException for any other string.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode ret = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", null);
			if (name != null) {
				ret = Playlist.PlaylistMode.valueOf(name);
			}
		}
		if (ret == null) {
			if (playlist != null) {
				return playlist.playlistMode;
			}
			if (audioService != null) {
				return audioService.getPlaylistMode();
			}
			ret = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return ret;
	}

	/**
	 * Saves the first fully visible row, 0 when none is, together with the playlist's player state
	 * and current index. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", pos);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * The running info task is cancelled and the fetch state and service reference dropped before
	 * the superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * True when the service's playlist isSameAs this one; it compares playlists only and does not
	 * look at the playback state, which callers check separately.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService != null && playlist != null) {
			Playlist srvPlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(srvPlaylist)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets up the toolbar, buttons and list, restores dialog and progress state, then obtains the
	 * playlist. The launch intent's AutoPlayTrack is read only on a fresh start, since a restored
	 * activity keeps its own state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.activity_title);

		// Initialize content and controls
		ViewStub toolbarContainer = (ViewStub) findViewById(R.id.toolbar_custom);
		if (toolbarContainer != null) {
			toolbarContainer.setLayoutResource(R.layout.layout_toolbar);
			toolbarContainer.setInflatedId(ViewStub.NO_ID);
			View v = toolbarContainer.inflate();
			if (v == null) {
				toolbarContainer.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.button_play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.button_pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (extraButton == null) {
			extraButton = (ImageButton) findViewById(R.id.button_extra);
		}
		if (extraButton != null) {
			extraButton.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.playlist_view);
		playlistView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Initialize colors
		if (defaultColor == -1) {
			defaultColor = ResourceColors.getDefaultColor(this);
		}

		// Restore saved state
		boolean trackInfoShown = false;
		// A restored trackInfoItem means a fetch was under way; trackInfoShown then makes the load
		// below pass a max age of 0.
		if (savedInstanceState != null) {
			trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoShown;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoShown = true;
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
				setNowPlayingText(statusText);
			}
			actionProgressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;
		// When the manager is not loading, a playlist that needs no expanding is built straight
		// from the resource arrays; otherwise the saved JSON is requested with a one-day limit
		// (1000 * 60 * 60 * 24 = 86,400,000 ms), or 0 if track info was showing. During a running
		// load the flags are recomputed only on a fresh start, progress shows if an expand runs,
		// and the load's broadcast delivers the playlist.
		if (!Radio234626_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.playlist_track_types,
					R.array.playlist_files);
			if (!playlistExpandable) {
				// Build the playlist from resources
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				Playlist.PlaylistExpander ext = pe;
				ext.path = "Radio234626/radio_playlist_226377_241078_234626";
				ext = ext.fromResources(this, R.array.playlist_files, R.array.playlist_titles,
						R.array.playlist_descriptions, R.array.playlist_track_types);
				ext.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
				ext.playlistMode = getPlaylistMode();
				ext.repeatMode = Playlist.RepeatMode.OFF;
				ext.ownerClassName = getClass().getName();

				playlist = ext.build();
				refreshPlaylistView();
			} else {
				needRefreshAction = true;
				long maxAge = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || trackInfoShown) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.playlist_track_types,
						R.array.playlist_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio234626_PlaylistManager.isExpanding(this)) {
				startActionProgress();
			}
		}

		// Set the volume control for this activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad support
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad_view);
		// The banner is requested here and again from onDelayedAdLoad.
		AdBannerHelper.loadBanner(this, adLayout);

		// Remember display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to derive the tint from the theme until a toolbar swatch
		// supplies one.
		applyThemeColor(-1);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is retained for a configuration change and cleared again in
		// onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the list position and player state for refreshPlaylistView
		// and later launches.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-built playlists are refreshed when the activity comes back: an EXPANDED
		// status triggers a new expand, a SAVED one a load with a one-day limit, and any other
		// status leaves the list as it is.
		if (!playlistExpandable) {
			return;
		}

		AdBannerHelper.reset();

		// Reinitialize playlist when returning to Activity
		PlaylistStatus status = Radio234626_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(1000 * 60 * 60 * 24);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Keys here must match those read in onCreate, including the LastBad7Html spelling. The
		// description scroll offset is saved only while the info dialog shows and its scroll view
		// exists; otherwise onCreate falls back to 0.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.media_info_scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.actionProgressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to AudioService with the START action unless a bind is done or under way, registers
	 * the three local receivers once each, and refreshes the controls. Each registration is
	 * matched by an unregister in onStop, which also nulls the receiver so the next onStart
	 * registers again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Read streaming mode from preferences
		streamingMode = PodcastPreferences.getStreamMode(this);

		// Launch service and bind to it
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receiver to get messages from AudioService
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Register broadcast receiver
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register broadcast receiver to get messages from SetRingtoneService
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				// Register broadcast receiver
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register broadcast receiver to get messages from PlaylistManager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				// Register broadcast receiver
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Re-acquire state
		refreshPlayerState();
	}

	/**
	 * Brings the controls in line with the service, but only while it holds this playlist. For an
	 * active player the now-playing text is fetched only when the label reference was dropped, and
	 * the position is shown, 0:00 for -1. While playing, any queued position update is removed
	 * before a new one is posted, so only one one-second chain runs; the play and pause buttons
	 * then follow isPlaying.
	 */
	private void refreshPlayerState() {
		// Get current position and modify UI
		if (audioService != null && isPlaylistPlaying()) {
			boolean active = audioService.isActive();
			if (active) {
				if (nowPlayingText == null) {
					setNowPlayingText(audioService.getNowPlayingText());
				}
				int pos = 0;
				if (active) {
					pos = audioService.getPosition();
				}
				if (pos != -1) {
					String text = TimeFormatter.format(pos);
					setPositionText(text);
				} else {
					setPositionText("0:00");
				}
				if (audioService.isPlaying() && positionText != null) {
					positionText.removeCallbacks(positionUpdater);
					positionText.postDelayed(positionUpdater, 1000);
				}
			} else {
				setPositionText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	/**
	 * Undoes onStart and stops background UI work. An expandable playlist is handed to the manager
	 * to save unless a save is already running. The blinker stops with the label left visible,
	 * both possible carriers of the position updater are cleared, and cached view references are
	 * dropped so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio234626_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from audio service
		if (audioServiceBound) {
			unbindService(playerConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// Unregister broadcast receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blinking and the position updates restart from onStart and onServiceConnected.
		if (blinker != null && positionText != null) {
			blinker.stop();
			positionText.setVisibility(View.VISIBLE);
		}
		if (positionText != null) {
			positionText.removeCallbacks(positionUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(positionUpdater);
		}

		nowPlayingText = null;
		seekBar = null;

		stopActionProgress();
	}

	/**
	 * A color of -1 leaves the toolbar background as it is; titleColor goes to applyThemeColor,
	 * where -1 again means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.toolbar_custom);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(titleColor);
	}

	/**
	 * Starts the spinner on the refresh item if the menu exists; otherwise records the request in
	 * actionProgressRunning so onCreateOptionsMenu starts it. The flag is therefore true only
	 * while the request is deferred.
	 */
	private void startActionProgress() {
		boolean receiverSupported = false;
		boolean startProgressOnPaused = false;
		if (refreshMenuItem != null) {
			receiverSupported = true;
		}
		if (!receiverSupported) {
			// No menu item yet, start the progress once the menu is created
			startProgressOnPaused = true;
		} else {
			MenuItemProgress.start(refreshMenuItem);
		}
		actionProgressRunning = startProgressOnPaused;
	}

	/**
	 * Also clears a deferred request, so a menu created later does not start the progress.
	 */
	private void stopActionProgress() {
		if (refreshMenuItem != null) {
			MenuItemProgress.stop(refreshMenuItem);
		}
		actionProgressRunning = false;
	}

	/**
	 * The playlist is handed over through the manager's static current playlist before the SAVE
	 * service starts, since the intent carries only the file name; the manager answers with
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.action.SAVE", null,
				this, Radio234626_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234626_playlist.json");
		Radio234626_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		// Place ad banner
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad_view);
		AdBannerHelper.loadBanner(this, adLayout);
	}

	/**
	 * Back from the write-settings screen: with access granted a still-pending request continues
	 * to the storage permission step; without it the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
						setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingRingtoneIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the ringtone type used in setRingtoneWithPermission. An empty
	 * grantResults array means the request was cancelled, and a denial does nothing; the pending
	 * fields are cleared afterwards on every path, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {

		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			case PERMISSION_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// We can write to external storage and change ringtones
					setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// We can write to external storage and change ringtones
					setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// We can write to external storage and change ringtones
					setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// Other request codes
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingRingtoneIndex = -1;
	}

	/**
	 * A missing TelephonyManager is counted as telephony; only a manager reporting PHONE_TYPE_NONE
	 * gives false.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions need no runtime grant, so true
	 * is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int type;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				type = R.string.app_notification_name;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				type = R.string.app_ringtone_name;
				break;
			case RingtoneManager.TYPE_ALARM:
				type = R.string.app_alarm_name;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);

		}
		return getString(type);
	}

	/**
	 * Receives AudioService broadcasts. Every message is ignored while the service holds another
	 * playlist, so another list's playback never shows here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Update UI according to broadcast message
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name for valueOf. Preparing
				// and Stopped reset the position to 0:00, Playing refreshes from the service,
				// Paused starts the blinker, and every other state stops it with the label
				// visible.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing: {
						if (audioService != null) {
							setNowPlayingText(audioService.getNowPlayingText());
						}
						updateControlButtons(true);

						if (blinker != null && positionText != null) {
							blinker.stop();
							positionText.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setPositionText("0:00");
					}
					break;
					case Playing: {
						// Get current position and modify UI
						refreshPlayerState();
						updateControlButtons(true);

						if (blinker != null && positionText != null) {
							blinker.stop();
							positionText.setVisibility(View.VISIBLE);
						}
					}
					break;
					case Paused: {
						updateControlButtons(false);

						if (blinker != null) {
							blinker.start();
						}
					}
					break;
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.label_playermode);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setPositionText("0:00");
						updateControlButtons(false);

						if (blinker != null && positionText != null) {
							blinker.stop();
							positionText.setVisibility(View.VISIBLE);
						}

						// Only clear the text if it was not the stopped message
						if (statusText != null &&
								!statusText.equals(getString(R.string.player_stopped))) {
							// The text is cleared unless it already is the stopped message, so a
							// stopped message set by NOW_PLAYING_TEXT_CHANGED stays.
							setNowPlayingText("");
						}
					}
					break;
				}

				// The whole list is redrawn so the rows reflect the new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
				// Update UI according to broadcast message
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String text = TimeFormatter.format(pos);
					setPositionText(text);
				} else {
					int pos = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
					String text = TimeFormatter.format(pos);
					setPositionText(text);
				}
			} else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the stopped message. While the service is stopped, a
				// non-empty text is replaced by an empty one unless the stopped message is already
				// shown; for example, after the stopped message was set, a new text is displayed
				// as it is.
				String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.player_stopped);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null &&
							!statusText.equals(getString(R.string.player_stopped))) {
						text = "";
					}
				}
				setNowPlayingText(text);
			} else if ("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)) {
				// do nothing
			} else if ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setNowPlayingText(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions; both are matched and neither
	 * changes the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's results. Loaded and expanded playlists are read from the
	 * manager's static current playlist and adopted with repeat OFF and the stored mode; a missing
	 * file triggers an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Update UI according to broadcast message
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// doPlay is computed before playlist is replaced, so it compares the service with
				// the previous list: it is true when the service has no playlist or holds the old
				// one, and then the new list replaces it.
				boolean doPlay = (audioService != null) &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode mode = getPlaylistMode();
				Playlist newPlaylist = Radio234626_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.playlistMode = mode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// A loaded playlist is saved back after its modes change; the expanded branch
					// skips this because expandPlaylist asks the manager to save after expanding.
					savePlaylist();

					if (doPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Get current position and modify UI
					refreshPlayerState();

					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							// Activate blinking text
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Playlist file was not found - expand now and save after creation
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean doPlay = (audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode mode = getPlaylistMode();
				Playlist newPlaylist = Radio234626_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.playlistMode = mode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (doPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopActionProgress();
			} else if ("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do after saving
			} else if ("com.mivorio.dev241078.app226377.Radio234626.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Got error message
				PlaylistStatus status = null;
				String statusName = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf needs a PlaylistStatus name; only an expanding error needs action,
					// stopping the refresh progress, while load and save errors are ignored.
					status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopActionProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that makes the cache service's records agree with the files on storage and
	 * with the player. The activity field must be set before execute. The result is a Boolean
	 * telling onPostExecute whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio234626 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean update = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

				boolean canStartQueuedDownload = ConnectivityHelper.canDownload();
				// With a player, each tracked item of this playlist is reconciled: a downloaded
				// flag without its file is cleared, a DOWNLOADED state becomes the flag when the
				// file exists or NONE when not, queued downloadable non-stream items start when
				// ConnectivityHelper allows, and PLAYING or STREAMING marks on items other than
				// the current one become STOPPED.
				if (activity.audioService != null) {
					boolean isPlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					// AudioItem.empty() is what items are compared with when the service holds
					// another playlist; currentItem is also gated by isPlaylist wherever it is
					// used.
					AudioItem playlistItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					// The loop checks isCancelled on each step, so the cancel in onStop ends it
					// early.
					for (int i = 0; i < n && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemId = item.uri;
							boolean currentItem = item.isSameAs(playlistItem);
							if (activity.audioCacheService.isTracked(itemId)) {
								// Item is in the caching queue, check and set the state
								CacheItem cacheItem = activity.audioCacheService
										.getItem(itemId);
								if (cacheItem.downloaded) {
									if (!(storageReady && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(itemId, false);
										update = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(itemId, true);
									} else {
										activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
									}
									update = true;
								}

								CacheItem.CacheState curCacheState = cacheItem.state;
								if (canStartQueuedDownload &&
										curCacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isStream()) {
										// Start downloading queued item
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((curCacheState == CacheItem.CacheState.PLAYING ||
										curCacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlaylist || !currentItem)) {
									// This item is marked as playing, but is not the current one
									activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
									update = true;
								}
							}

							// Always update caching state if this is the current item
							if (isPlaylist && currentItem) {
								// The current item always takes its state from the player:
								// STREAMING or PLAYING while playing, PAUSED while paused; a
								// stopped player leaves it as it is through continue.
								CacheItem.CacheState stateToSet = CacheItem.CacheState.NONE;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										stateToSet = CacheItem.CacheState.STREAMING;
									} else {
										// Track is playing, mark as playing
										stateToSet = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (activity.audioService.isPaused()) {
										// Track paused, mark as paused
										stateToSet = CacheItem.CacheState.PAUSED;
									} else {
										// Track stopped, no changes to the queue
										continue;
									}
								}
								activity.audioCacheService.setItemStatus(itemId, stateToSet);
								update = true;
							}
						}
					}
				} else {
					// Without a player only the downloaded flag and the DOWNLOADED state are
					// reconciled with storage; items that already agree skip the update through
					// continue.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemId = item.uri;
							if (activity.audioCacheService.isTracked(itemId)) {
								// Item is in the caching queue, check and set the state
								CacheItem cacheItem = activity.audioCacheService
										.getItem(itemId);
								if (cacheItem.downloaded) {
									if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(itemId, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(itemId, true);
									} else {
										activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
									}
								}
								update = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(update);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The adapter is redrawn only if the task was not cancelled and some record changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean update = (Boolean) result;

			// Refresh UI controls
			if (!this.isCancelled() && update && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
