/*
 * Runs the screen for one radio station: it shows the station's playlist in a RecyclerView, puts a
 * play, pause and stop bar in the toolbar, and sends every playback, cache, ringtone and share
 * action out as intents to services. The playlist is either built from resource arrays at once or
 * loaded and expanded by Radio234599_PlaylistManager, whose answers come back as local broadcasts.
 * The audio service is bound in onStart, and three receivers are registered there too; all of them
 * are torn down in onStop. The receivers and the service connection bring the player state, titles
 * and positions back into the views. Screen state that must survive recreation goes into the saved
 * bundle, and list position and modes go into shared preferences.
 */
package com.mivorio.dev241078.app226377;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/**
 * Receives clicks on the player bar buttons, taps on playlist rows, and requests from
 * PlaylistAdapter to build a row's context menu.
 */
public class Radio234599 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Receiver class whose only work is a call to isCacheEnabled(), which returns a constant.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Background pass over the whole playlist that makes each tracked cache entry agree with the
	 * files on disk, the connectivity and the player, and reports whether any entry changed. The
	 * activity field is not set by the constructor, so the creator must assign it before execute,
	 * because doInBackground reads it first.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio234599 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Connectivity is read once per pass, so every track in the pass is judged by the
				// same Wi-Fi and download rules.
				boolean onWifi = ConnectivityHelper.isWifi();
				boolean downloadAllowed = ConnectivityHelper.canDownload();
				// With a bound audio service the pass also queues downloads and mirrors the
				// playing state. Without one it only checks the downloaded flags against the
				// files.
				if (activity.audioService != null) {
					// The player's current track is only taken when the service holds this same
					// playlist. Otherwise an empty item stands in, and the state update further
					// down also requires sharedPlaylist, so no row is marked as playing.
					boolean sharedPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = sharedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled() on each step, so a cancel from onStop ends the
					// pass early. The changes made so far are kept and still reported.
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A downloaded entry keeps its flag only while on Wi-Fi and while
								// its file exists. For example, with onWifi false the flag is
								// cleared even though the file is still present.
								if (cacheItem.downloaded) {
									if (!(onWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state is read from the same cacheItem after the updates
								// above, and it decides whether to start a queued download or to
								// stop a stale playing mark.
								CacheItem.CacheState cachestate = cacheItem.state;
								// A queued entry is only sent to downloadFile when downloads are
								// allowed and the item is downloadable and not a stream. Starting
								// a download does not set changed.
								if (downloadAllowed && cachestate == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!sharedPlaylist || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track in the shared playlist takes the
							// service's state: STREAMING while playing a stream, PLAYING while
							// playing anything else, PAUSED while paused.
							if (sharedPlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// When the player is neither playing nor paused, the
										// current row's cache state is left as it is and the loop
										// moves to the next track.
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service, only the downloaded flag and the DOWNLOADED state
					// are reconciled, with the same Wi-Fi and file rules as the branch above.
					int trackCount = activity.playlist.size();
					changed = false;
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
										// The file is still reachable on Wi-Fi, so this entry
										// needs no change and the loop goes on.
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										// Entries that are neither flagged nor DOWNLOADED are
										// skipped without counting as a change.
										continue;
									}
									if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audiocacheservice = activity.audioCacheService;
			}
			// The boolean is boxed because the raw AsyncTask hands onPostExecute an Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread. The whole list is redrawn only when the pass was not
			// cancelled and changed at least one entry.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		CacheSyncTask() {
		}
	}

	/**
	 * Applies results from Radio234599_PlaylistManager: a loaded or expanded playlist replaces the
	 * shown one, a failed load starts an expand from resources, and an expand error stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// serviceTakesPlaylist is computed before the playlist field is replaced. It is
			// therefore judged against the old playlist: the service takes the new one only if it
			// had none or was playing ours.
			boolean loaded = "com.mivorio.dev241078.app226377.Radio234599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean serviceTakesPlaylist = false;
			if (loaded) {
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Radio234599.this.playlist))) {
					serviceTakesPlaylist = true;
				}
				// The stored repeat mode and play mode override whatever the loaded file carried.
				// The repeat mode falls back to defaultRepeatMode(), and a stored name that is not
				// an enum constant makes valueOf throw.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", defaultRepeatMode().name()));
				Playlist.PlaylistMode playMode = getPlayMode();
				// If the manager has no current playlist, nothing is replaced and the broadcast is
				// otherwise ignored.
				Playlist loadedPlaylist = Radio234599_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Radio234599.this.playlist = loadedPlaylist;
					Radio234599.this.playlist.repeatMode = repeatMode;
					Radio234599.this.playlist.playlistMode = playMode;
					// Order matters here: the service's selection is synced first, then the list
					// is redrawn, then the playlist is written back through savePlaylist, and only
					// then does the service take it.
					syncServicePlaylist(Radio234599.this.playlist);
					Radio234599.this.refreshPlaylistView();
					Radio234599.this.savePlaylist();
					if (serviceTakesPlaylist) {
						audioService.setPlaylist(Radio234599.this.playlist);
						audioService.playerType = 3;
					}
					shouldSyncCache();
					showsElapsedTime();
					updateNowPlaying();
					// When the service is paused on this playlist, the elapsed time starts
					// blinking again, as it does after reconnecting.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheEnabled();
				}
				return;
			}
			// No saved copy could be used, so the playlist is rebuilt from the resource arrays,
			// and the refresh spinner is shown meanwhile.
			if ("com.mivorio.dev241078.app226377.Radio234599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Handled like PLAYLIST_LOADED, except that nothing is saved here, because
			// expandPlaylist asks the manager to save after expanding. The spinner is hidden even
			// when no playlist came back.
			if ("com.mivorio.dev241078.app226377.Radio234599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Radio234599.this.playlist))) {
					serviceTakesPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", defaultRepeatMode().name()));
				Playlist.PlaylistMode playMode = getPlayMode();
				Playlist expandedPlaylist = Radio234599_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Radio234599.this.playlist = expandedPlaylist;
					Radio234599.this.playlist.repeatMode = repeatMode;
					Radio234599.this.playlist.playlistMode = playMode;
					syncServicePlaylist(Radio234599.this.playlist);
					Radio234599.this.refreshPlaylistView();
					if (serviceTakesPlaylist) {
						audioService.setPlaylist(Radio234599.this.playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				hideProgressMenuItem();
				return;
			}
			// The second test implies the first, so this branch runs for ERROR broadcasts only. A
			// missing status extra is ignored, and an expand error also stops the spinner.
			if (!"com.mivorio.dev241078.app226377.Radio234599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev241078.app226377.Radio234599.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus playliststatus = PlaylistStatus.valueOf(statusName);
					switch (playliststatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideProgressMenuItem();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Reflects the audio service's broadcasts in the player bar and the list. Every broadcast is
	 * dropped unless the service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is being prepared: its title is shown, the pause button appears,
					// blinking stops, and the seek bar and time go back to zero.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayerButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// On stop the time and bar are reset. The title is cleared unless it already
					// shows the idle text.
					case Stopped:
						resetProgress();
						updatePlayerButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.status_idle))) {
							setTitleText("");
						}
						break;

					// updateNowPlaying refreshes the position and restarts the once-a-second
					// progressUpdater while the service plays.
					case Playing:
						shouldSyncCache();
						showsElapsedTime();
						updateNowPlaying();
						updatePlayerButtons(true);
						stopBlinking();
						break;

					// A pause shows the play button again and makes the time blink through
					// blinkTask.
					case Paused:
						updatePlayerButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				// Every state change redraws all rows so each row's state marker matches the
				// player. recyclerView is set in onCreate, so it is not checked for null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The position extra, or 0 when it is missing, moves the seek bar when there is one
			// and is always shown as formatted time text.
			if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}
				showsElapsedTime();
				int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			}
			// Empty or missing text becomes the idle string. Non-empty text is blanked while the
			// service is stopped and the title does not already read idle.
			if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.status_idle);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.status_idle))) {
					nowPlayingText = "";
				}
				setTitleText(nowPlayingText);
				return;
			}
			// As with the playlist receiver, only ERROR broadcasts reach this body. A message in
			// the extra replaces the title.
			if (!"com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}

		public AudioServiceReceiver() {
		}
	}

	/**
	 * Registered for the ringtone service's RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action);
			}
		}

		public SetRingtoneReceiver() {
		}
	}

	/**
	 * Builds the share text for one track. Title "Song" with album "A", artist "B" and year "1999"
	 * gives "Song (A, B, 1999)", year alone gives "Song (1999)", and a stream also gets a space
	 * and its address. With no title the address alone is used, and a null item leaves it empty.
	 * The result is the share_now_playing string formatted with that text.
	 */
	private String buildTrackTitle(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum;
				boolean hasArtist;
				boolean hasYear;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				} else {
					hasYear = false;
				}
				// The parenthesised part is added only when at least one of album, artist and year
				// is non-empty. Its fields are joined with ", " in that fixed order.
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = (new StringBuilder()).append(title).append(", ").append(artist).toString();
						}
						if (hasYear) {
							title = (new StringBuilder()).append(title).append(", ").append(year).toString();
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = (new StringBuilder()).append(title).append(", ").append(year).toString();
						}
					} else if (hasYear) {
						// With only a year present, it follows the opening parenthesis directly,
						// with no separator.
						title = (new StringBuilder()).append(title).append(year).toString();
					}
					title = title + ")";
				}
				trackTitle = title;
				if (item.isStream()) {
					if (trackTitle.length() > 0) {
						trackTitle = (new StringBuilder()).append(trackTitle).append(" ").toString();
					}
					trackTitle = trackTitle + item.uri;
				}
			} else {
				// An untitled track falls back to its address. A null or empty address leaves the
				// text empty.
				String uri = item.uri;
				trackTitle = "";
				if (uri != null) {
					trackTitle = "";
					if (uri.length() > 0) {
						trackTitle = item.uri;
					}
				}
			}
		}
		return getString(R.string.share_now_playing, new Object[]{
			trackTitle
		});
	}

	/**
	 * Shows pause instead of play only when the caller reports playback and the service holds this
	 * playlist. Otherwise play is shown. The two buttons are always given opposite visibilities.
	 * The previousButton field holds the view with id pauseButton.
	 */
	private void updatePlayerButtons(boolean playing) {
		boolean showPause = true;
		if (!playing || !isPlayingCurrentPlaylist()) {
			showPause = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.playButton);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (previousButton == null) {
			previousButton = (ImageButton) findViewById(R.id.pauseButton);
		}
		if (previousButton != null) {
			if (showPause) {
				previousButton.setVisibility(View.VISIBLE);
			} else {
				previousButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.radio234599_title);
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
		return getResources().getStringArray(R.array.station_parent_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the static parentChecker whether the parent screen is reachable, passing "material" as
	 * its key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 is the one requestWriteSettings uses when it opens the system settings screen. If
	 * writing is now allowed, the stored ringtone action is retried. If not, the pending request
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system "modify system settings" screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both fields use -1 to mean that nothing is pending, so the retry needs a stored
				// action and a stored row.
				if (permissionRequestCode != -1 && pendingPosition != -1) {
					setRingtoneWithPermission(permissionRequestCode, pendingPosition);
				}
			} else {
				permissionRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player bar and the mode buttons. Each playback action becomes an intent to the
	 * audio service, built with that service's own action string and class, and nothing happens
	 * while the service is unbound.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		// Play hands this playlist to the service and starts it at the playlist's current index,
		// or at 0 when there is no playlist, with player type 3.
		if (viewId == R.id.playButton) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				} else {
					trackIndex = 0;
				}
				playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return;
			}
		} else if (viewId == R.id.pauseButton) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				return;
			}
		} else if (viewId == R.id.skipButton) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
		} else {
			// When the service holds this playlist, it advances itself. Otherwise only the
			// selection moves, and only when isValidIndex accepts the next index, and the rows are
			// redrawn to show it.
			if (viewId == R.id.next_button) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				} else if (playlist != null) {
					int next = playlist.getCurrentIndex() + 1;
					if (playlist.isValidIndex(next)) {
						playlist.setCurrentIndex(next);
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
			// Mirrors the next button, one index back.
			if (viewId == R.id.previous_button) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				} else if (playlist != null) {
					int previous = playlist.getCurrentIndex() - 1;
					if (playlist.isValidIndex(previous)) {
						playlist.setCurrentIndex(previous);
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
			// between the two modes. The toast text comes from resources.
			if (viewId == R.id.shuffleModeButton) {
				if (getPlayMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setPlayMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.order_shuffle_toast));
				} else {
					setPlayMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.order_sequential_toast));
				}
				return;
			}
			if (viewId == R.id.repeatModeButton) {
				// The current repeat mode is taken from the playlist, or OFF when there is none
				Playlist.RepeatMode repeatmode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Each press moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and
				// back to OFF, and setRepeatMode stores it.
				switch (repeatmode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_toast));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_toast));
					return;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off_toast));
					return;

				default:
					return;
				}
			}
		}
	}

	/**
	 * Builds a row's context menu. The group id carries the action and the item id carries the row
	 * position, which is how onContextItemSelected finds the row again. Track info is only offered
	 * when the row has an item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.context_track_info);
			} else {
				menu.setHeaderTitle(R.string.context_header_untitled);
			}
			// The ringtone entry also needs the device to have telephony, as reported by
			// isPhone().
			if (canSetRingtone && isPhone()) {
				menu.add(1, position, 0, R.string.context_set_ringtone);
			}
			if (canSetAlarm) {
				menu.add(2, position, 0, R.string.context_set_notification);
			}
			if (canSetNotification) {
				menu.add(3, position, 0, R.string.context_set_alarm);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.context_share_track);
			}
		}
	}

	/**
	 * Carries out a context menu choice. The item id is the row position, with -1 meaning no row,
	 * and the group id selects the action. Groups that are handled return true even when a guard
	 * stops the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		int position = menuitem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuitem);
		}
		switch (menuitem.getGroupId()) {
		// Groups 1 to 3 first need permission to write system settings on API 23 and up. After
		// that, setRingtoneWithPermission checks storage access and passes the group number on as
		// its request code.
		case 1: // '\001'
			if (canSetRingtone) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				} else {
					requestWriteSettings(1, position);
				}
				return true;
			}
			break;
		case 2: // '\002'
			if (canSetAlarm) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, position);
				} else {
					requestWriteSettings(2, position);
				}
				return true;
			}
			break;
		case 3: // '\003'
			if (canSetNotification) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, position);
				} else {
					requestWriteSettings(3, position);
				}
				return true;
			}
			break;
		// Shares the row's text as plain text through ACTION_SEND. When the built title is empty,
		// the station label at defaultTitleIndex is used. A missing playlist or item only shows a
		// toast.
		case 4: // '\004'
			if (canShare) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						String trackTitle = buildTrackTitle(item);
						String shareText;
						if (trackTitle.length() == 0) {
							shareText = getString(R.string.share_now_playing, new Object[] {
								ResourceColors.getLabel(this, defaultTitleIndex)
							});
						} else {
							shareText = trackTitle;
						}
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", shareText);
					} else {
						Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		// Pauses only when the service holds this playlist and the row is playable. Auto-play is
		// turned off first so the service does not move on by itself.
		case 16: // '\020'
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 14: // '\016'
		case 15: // '\017'
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Queues the row for download, directly when the cache service is bound and through a
		// DOWNLOAD intent with AUTOPLAY false when it is not. Streams and items that are not
		// downloadable are skipped.
		case 12: // '\f'
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable() && !item.type.isStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(item.uri);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		// Downloads the row and then plays it. A PLAY intent for this row is wrapped in a
		// PendingIntent for the cache service to fire when the download is done, together with a
		// second PendingIntent that reloads the saved playlist file. Each PendingIntent takes its
		// own request code from IdGenerator.next().
		case 11: // '\013'
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable() && !item.type.isStream()) {
					int requestCode = IdGenerator.next();
					Playlist trackPlaylist = playlist;
					String title = item.title;
					Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
					if (trackPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", trackPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234599_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
					}
					Intent loadIntent = Radio234599_PlaylistManager.createLoadIntent(this, "Radio234599_playlist.json");
					playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoPlayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_cannot_cache_track, Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			break;
		// A download can only be cancelled through a bound cache service. Without one, the choice
		// does nothing.
		case 13: // '\r'
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;
		// Resets the row's saved progress to 0. If the service is playing this row's playlist and
		// the row is playable, playback is stopped first. Either way the rows are redrawn when a
		// reset happened.
		case 18: // '\022'
			if (audioService != null && playlist != null) {
				int reset = 0;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
					}
					reset = 1;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(position), 0);
					reset = 1;
				}
				if (reset != 0) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		// Removes the row's file from the cache, through the bound service or through a DELETE
		// intent to it.
		case 19: // '\023'
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFromCache(item.uri);
					} else {
						Intent deleteIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", item.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		case 17: // '\021'
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		// Keeps the row's item and opens the loading dialog. onPrepareDialog for id 3 then starts
		// the matching fetch.
		case 6: // '\006'
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					item.type.isStream();
					pendingTrackInfoItem = item;
					showDialog(3);
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuitem);
		}
		return true;
	}

	/**
	 * Builds the screen, restores the track info dialog and status from the bundle, and then
	 * either builds the playlist from resources at once or asks the playlist manager to load it.
	 * Receivers and the service binding are added later, in onStart.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.radio234599_title);
		// The player bar layout is put into the toolbar's stub. A failed inflate hides the stub.
		ViewStub viewstub = (ViewStub) findViewById(R.id.toolbarBannerStub);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.station_player_bar);
			viewstub.setInflatedId(-1);
			if (viewstub.inflate() == null) {
				viewstub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.playButton);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (previousButton == null) {
			previousButton = (ImageButton) findViewById(R.id.pauseButton);
		}
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		if (nextButton == null) {
			nextButton = (ImageButton) findViewById(R.id.skipButton);
		}
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		// Later methods such as onClick and playTrack call recyclerView.getAdapter() without a
		// null check, so this layout must contain the view.
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The default title colour index is looked up only once and survives later calls.
		if (defaultTitleIndex == -1) {
			defaultTitleIndex = ResourceColors.getDefaultColor(this);
		}
		boolean trackInfoPending;
		// trackInfoPending is true if the info dialog was open or a fetch was still pending
		// before recreation.
		if (bundle != null) {
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			// The last status text is put back into the title view so it shows before the service
			// reconnects.
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressStartPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		// The auto-play index is only read on a fresh start, so recreating the activity does not
		// start the track again.
		Intent intent = getIntent();
		if (intent != null && bundle == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Nothing is loaded while the manager is still busy from an earlier instance. An
		// expandable playlist is loaded from the saved JSON with a maximum age of 86400000 ms,
		// which is 24 hours, or 0 when the track info dialog was open or pending.
		if (!Radio234599_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.radio234599_track_types, R.array.radio234599_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis;
				if (!showingTrackInfo && !trackInfoPending) {
					maxAgeMillis = 86400000L;
				} else {
					maxAgeMillis = 0L;
				}
				startPlaylistLoad(maxAgeMillis);
			} else {
				// A playlist that is not expandable is built right here from the four resource
				// arrays, with the stored play mode and repeat OFF, and shown at once.
				Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
				playlistexpander.path = "Radio234599/radio_playlist_226377_241078_234599";
				Playlist.PlaylistExpander loadedexpander = playlistexpander.fromResources(this, R.array.radio234599_track_files, R.array.radio234599_track_titles, R.array.radio234599_track_descriptions, R.array.radio234599_track_types);
				loadedexpander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
				loadedexpander.playlistMode = getPlayMode();
				loadedexpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedexpander.ownerClassName = getClass().getName();
				playlist = loadedexpander.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is still busy, so its broadcast will deliver the playlist. A fresh start
			// only recomputes whether the refresh action is needed, and a running expand shows the
			// spinner.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.radio234599_track_types, R.array.radio234599_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio234599_PlaylistManager.isExpanding(this)) {
				showProgressMenuItem();
			}
		}
		// Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys control playback volume on
		// this screen.
		setVolumeControlStream(3);
		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.main_linear_layout));
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive the colours from the theme until the toolbar swatch
		// arrives.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the fetched track info and dialog 3 is the loading spinner. Each is filled or
	 * started in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: // '\002'
			// The inflated view is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.station_track_info, null);
			return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialoginterface, int which) {
					showingTrackInfo = false;
				}

			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialoginterface) {
					showingTrackInfo = false;
				}

			}).create();

		case 3: // '\003'
			ProgressDialog progressdialog = new ProgressDialog(this);
			progressdialog.setMessage(getString(R.string.track_info_loading));
			progressdialog.setIndeterminate(true);
			progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialoginterface) {
					// Cancelling the spinner cancels the fetch and removes the dialog, so the next
					// showDialog(3) builds a new one and starts a new fetch. Without a running
					// task the cancel does nothing more.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}

			});
			return progressdialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Inflates the station menu. The share action is kept or removed per showShareMenuItem, and
	 * the refresh action only exists for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.station_options, menu);
		if (showShareMenuItem) {
			MenuItem menuitem = menu.findItem(R.id.menu_item_share);
			if (menuitem != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the action bar.
				menuitem.setShowAsAction(2);
				if (menuitem != null) {
					menuitem.setShowAsAction(2);
					menuitem.setIcon(R.drawable.ic_share_station);
				}
			}
		} else {
			menu.removeItem(R.id.menu_item_share);
		}
		// A spinner start requested before the menu existed is carried out now that the refresh
		// item can be found.
		if (needRefreshAction) {
			progressMenuItem = menu.findItem(R.id.menu_item_refresh);
			if (progressStartPending) {
				showProgressMenuItem();
			}
		} else {
			progressMenuItem = null;
			menu.removeItem(R.id.menu_item_refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.main_linear_layout));
	}

	/**
	 * Cancels any track info fetch and drops the service reference, because the connection
	 * callbacks may outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Items that are not handled, including both play order items after
	 * they set the mode, are also passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean handled;
		switch (menuitem.getItemId()) {
		case R.id.menu_item_party_mode:
			Toast.makeText(this, R.string.help_message, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// Refresh stores the list position first and then rebuilds the playlist from resources
		// through the manager.
		case R.id.menu_item_refresh:
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.menu_item_repeat_all_tracks:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.menu_item_repeat_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.menu_item_repeat_one_track:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		// While the service is active, the share text is its now-playing text unless that text is
		// empty or idle, and the address is added for a stream. For example, "X" on stream u gives
		// the formatted text, a space, and u. Otherwise the current row's title is used, and
		// failing both, the station label.
		case R.id.menu_item_share:
			String shareText = "";
			if (audioService != null && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.status_idle))) {
					shareText = getString(R.string.share_now_playing, new Object[] {
						nowPlaying
					});
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStream()) {
					if (shareText.length() > 0) {
						shareText = (new StringBuilder()).append(shareText).append(" ").toString();
					}
					shareText = (new StringBuilder()).append(shareText).append(currentItem.uri).toString();
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildTrackTitle(playlist.getCurrentItem());
			}
			String sendText = shareText;
			if (shareText.length() == 0) {
				sendText = getString(R.string.share_now_playing, new Object[] {
					ResourceColors.getLabel(this, defaultTitleIndex)
				});
			}
			Intent sendIntent = new Intent("android.intent.action.SEND");
			sendIntent.setType("text/plain");
			sendIntent.putExtra("android.intent.extra.TEXT", sendText);
			startActivity(sendIntent);
			handled = true;
			break;

		case R.id.menu_item_play_in_sequential_order:
			Playlist.PlaylistMode sequentialMode = Playlist.PlaylistMode.SEQUENTIAL;
			setPlayMode(sequentialMode, null);
			handled = false;
			break;

		case R.id.menu_item_play_in_custom_order:
			Playlist.PlaylistMode shuffleMode = Playlist.PlaylistMode.SHUFFLE;
			setPlayMode(shuffleMode, null);
			handled = false;
			break;

		case R.id.skipButton:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuitem);
		}
		return true;
	}

	/**
	 * The list position, player state and current index are written to preferences on every pause
	 * so the next start can scroll back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		configChanging = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields and starts the fetch that dialog 3 waits for.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Dialog 2 is only filled while it is meant to be shown and its view exists. Each
			// optional field is shown with both its dividers when it has text and hidden with them
			// when it is empty.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.playerTitle);
			if (titleView != null) {
				String title;
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					title = trackInfoTitle;
				} else {
					title = getString(R.string.track_info_untitled);
				}
				titleView.setText(title);
			}
			View artistDividerTop = trackInfoView.findViewById(R.id.artist_divider_top);
			View artistDividerBottom = trackInfoView.findViewById(R.id.artist_divider_bottom);
			TextView artistView = (TextView) trackInfoView.findViewById(R.id.artistText);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistDividerTop != null) {
					artistDividerTop.setVisibility(View.VISIBLE);
				}
				if (artistDividerBottom != null) {
					artistDividerBottom.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistDividerTop != null) {
					artistDividerTop.setVisibility(View.GONE);
				}
				if (artistDividerBottom != null) {
					artistDividerBottom.setVisibility(View.GONE);
				}
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}
			View albumDividerTop = trackInfoView.findViewById(R.id.album_divider_top);
			View albumDividerBottom = trackInfoView.findViewById(R.id.album_divider_bottom);
			TextView albumView = (TextView) trackInfoView.findViewById(R.id.albumText);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumDividerTop != null) {
					albumDividerTop.setVisibility(View.VISIBLE);
				}
				if (albumDividerBottom != null) {
					albumDividerBottom.setVisibility(View.VISIBLE);
				}
				if (albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumDividerTop != null) {
					albumDividerTop.setVisibility(View.GONE);
				}
				if (albumDividerBottom != null) {
					albumDividerBottom.setVisibility(View.GONE);
				}
				if (albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			}
			View yearDividerTop = trackInfoView.findViewById(R.id.year_divider_top);
			View yearDividerBottom = trackInfoView.findViewById(R.id.year_divider_bottom);
			TextView yearView = (TextView) trackInfoView.findViewById(R.id.yearText);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearDividerTop != null) {
					yearDividerTop.setVisibility(View.VISIBLE);
				}
				if (yearDividerBottom != null) {
					yearDividerBottom.setVisibility(View.VISIBLE);
				}
				if (yearView != null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearDividerTop != null) {
					yearDividerTop.setVisibility(View.GONE);
				}
				if (yearDividerBottom != null) {
					yearDividerBottom.setVisibility(View.GONE);
				}
				if (yearView != null) {
					yearView.setVisibility(View.GONE);
				}
			}
			View shoutcastDividerTop = trackInfoView.findViewById(R.id.shoutcast_divider_top);
			View shoutcastDividerBottom = trackInfoView.findViewById(R.id.shoutcast_divider_bottom);
			TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcastText);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastDividerTop != null) {
					shoutcastDividerTop.setVisibility(View.VISIBLE);
				}
				if (shoutcastDividerBottom != null) {
					shoutcastDividerBottom.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastDividerTop != null) {
					shoutcastDividerTop.setVisibility(View.GONE);
				}
				if (shoutcastDividerBottom != null) {
					shoutcastDividerBottom.setVisibility(View.GONE);
				}
				if (shoutcastView != null) {
					shoutcastView.setVisibility(View.GONE);
				}
			}
			View descriptionDividerTop = trackInfoView.findViewById(R.id.description_divider_top);
			View descriptionDividerBottom = trackInfoView.findViewById(R.id.description_divider_bottom);
			TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.descriptionText);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionDividerTop != null) {
					descriptionDividerTop.setVisibility(View.VISIBLE);
				}
				if (descriptionDividerBottom != null) {
					descriptionDividerBottom.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null) {
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.trackInfoScroll);
					if (scrollview != null) {
						// Restore the scroll position once the dialog is laid out
						scrollview.post(new Runnable() {

							@Override
							public final void run() {
								scrollview.scrollTo(0, trackInfoScrollY);
							}

						});
					}
				}
			} else {
				if (descriptionDividerTop != null) {
					descriptionDividerTop.setVisibility(View.GONE);
				}
				if (descriptionDividerBottom != null) {
					descriptionDividerBottom.setVisibility(View.GONE);
				}
				if (descriptionView != null) {
					descriptionView.setVisibility(View.GONE);
				}
			}
			return;
		}
		if (id == 3) {
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// For a stream, information is only fetched over the network when its address
				// differs from lastBadHtml. A stream that matches is shown at once with empty
				// stats.
				if (item.type.isStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						Radio234599$15 downloadcallback = new Radio234599$15(this, item);
						Downloader downloader = new Downloader(downloadcallback);
						trackInfoTask = downloader;
						downloader.execute(new String[] {
							item.uri
						});
						return;
					}
					showTrackInfo(item, TrackStats.empty());
					return;
				}
				// A local track is read from an asset descriptor when it is an asset and by
				// address otherwise. The callback built here receives the result.
				pendingTrackInfoItem = item;
				Radio234599$16 trackinfocallback = new Radio234599$16(this, item);
				if (item.isAsset()) {
					AssetTrackInfoTask assettrackinfotask = new AssetTrackInfoTask(trackinfocallback);
					trackInfoTask = assettrackinfotask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets are opened relative to the playlist folder. For example, folder
						// "music" and url "a.mp3" open "music/a.mp3". With no playlist yet, the url
						// alone is opened.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assettrackinfotask.execute(new AssetFileDescriptor[] {
							getAssets().openFd(path)
						});
						return;
					} catch (IOException ioexception) {
						ioexception.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Radio234599$17(this, item));
						}
						return;
					}
				}
				TrackInfoLoader trackinfoloader = new TrackInfoLoader(trackinfocallback);
				trackInfoTask = trackinfoloader;
				trackinfoloader.execute(new String[] {
					item.uri
				});
				return;
			}
			if (handler != null) {
				handler.post(new Radio234599$18(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 come from the storage permission request and map to ringtone types 1, 2 and
	 * 4, the same mapping setRingtoneWithPermission uses. A grant result of 0 is
	 * PERMISSION_GRANTED. The pending request is cleared whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == 0)
			{
				setRingtone(pendingPosition, 1);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0)
			{
				setRingtone(pendingPosition, 2);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0)
			{
				setRingtone(pendingPosition, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * When coming back to an expandable playlist, the manager's last status decides what happens:
	 * after EXPANDED the resources are expanded again, and after SAVED the JSON is reloaded with
	 * the 24-hour age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdBannerHelper.reset();
			PlaylistStatus playliststatus = Radio234599_PlaylistManager.readStatus(this);
			if (playliststatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playliststatus == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change. onPause sets it
		// back to false.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog scroll is only captured while the info
	 * dialog is shown, and onCreate reads 0 when it is missing.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (pendingTrackInfoItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.trackInfoScroll);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once, with the two flags guarding against a second bind until onStop
	 * unbinds. It then registers the three local receivers, each only while its field is null, so
	 * calling this twice registers nothing twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playbackMode = PodcastPreferences.getStreamMode(this);
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
			// Flag 1 is Context.BIND_AUTO_CREATE, which creates the service if it is not running.
			// The intent also carries player type 3.
			bindService(intent, audioServiceConnection, 1);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234599.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev241078.app226377.Radio234599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app226377.Radio234599.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app226377.Radio234599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app226377.Radio234599.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Has an effect only once the service is bound and holds this playlist, which is the case
		// after a restart with a live connection.
		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache pass, unbinds, unregisters all receivers, and stops the blinking and
	 * progress callbacks.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio234599_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The blinking and the progress updates restart from onServiceConnected.
		stopBlinking();
		if (timeView != null)
		{
			timeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		// The cached views are dropped so that setTitleText and the progress code look them up
		// again. updateNowPlaying also resets the title when titleView is null.
		titleView = null;
		seekBar = null;
		hideProgressMenuItem();
	}

	/**
	 * A background colour of -1 leaves the toolbar as it is. The accent is passed on, and -1 there
	 * makes applyThemeColors use the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchBgColor, int swatchAccentColor)
	{
		if (swatchBgColor != -1)
		{
			toolbarColor = swatchBgColor;
			LinearLayout linearlayout = (LinearLayout)findViewById(com.mivorio.dev241078.app226377.R.id.actionBarContainer);
			if (linearlayout != null)
			{
				linearlayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchAccentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.station_screen);
	}

	/**
	 * Names a ringtone type for messages: 1 is ringtone, 2 is notification and 4 is alarm. Any
	 * other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		if (type != 4)
		{
			switch (type)
			{
			case 1:
				resId = R.string.ringtone_kind_ringtone;
				break;

			case 2:
				resId = R.string.ringtone_kind_notification;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else
		{
			resId = R.string.ringtone_kind_alarm;
		}
		return getString(resId);
	}

	private static boolean enabled = true;
	private static MivorioActivity.ParentChecker parentChecker;
	private int toolbarColor;
	/**
	 * Last text given to setTitleText. It is saved in the bundle and compared with the idle string
	 * to decide when to clear the title.
	 */
	private String statusText;
	/**
	 * Set by the connection callback and cleared in onDestroy. Nearly every method checks it,
	 * because it is null until the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Held so onStop can cancel a running pass.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It survives recreation through the bundle so the spinner
	 * can start again.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Address of the stream whose info last could not be fetched. isNewBadHtml compares against it
	 * so that address is not fetched again. It is volatile so a write made on one thread is seen
	 * by the others.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item found in onCreateOptionsMenu. It is null when the menu does not exist yet
	 * or the playlist is not expandable.
	 */
	private MenuItem progressMenuItem;
	/**
	 * Set when the spinner should start but the menu item is not there yet. onCreateOptionsMenu
	 * acts on it, and it is saved in the bundle.
	 */
	private boolean progressStartPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheCallback pendingAction;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton previousButton;
	private ImageButton nextButton;
	/**
	 * Index into ResourceColors for the default station label and colour. -1 means not looked up
	 * yet.
	 */
	int defaultTitleIndex = -1;
	/**
	 * Ringtone request code and row waiting for a permission answer. Both are -1 when nothing is
	 * pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingPosition = -1;
	private StreamMode playbackMode = StreamMode.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound is true only between onServiceConnected and unbind or disconnect.
	 * serviceBindRequested stops onStart from binding again while a bind is under way.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean canSetRingtone = false;
	private boolean canSetAlarm = false;
	private boolean canSetNotification = false;
	private boolean canShare = true;
	private boolean showShareMenuItem = true;
	/**
	 * Visibility that the blink runnable gives the time view on its next tick.
	 */
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track to start once the service connects. It comes from the launch intent's AutoPlayTrack
	 * extra, and -1 means none.
	 */
	private int autoPlayTrackIndex = -1;

	static
	{
		parentChecker = new MivorioActivity.ParentChecker();
	}

	/**
	 * On connect, takes the service from the binder and reconciles playlists. If the service
	 * already holds a non-empty copy of this playlist, that instance is adopted so the selection
	 * and state are shared. If the service has none or an empty one, it is given ours. Any pending
	 * auto-play then starts.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
			serviceBound = true;
			showsElapsedTime();
			updateNowPlaying();
			// Later steps check audioService for null, because the reference taken from the binder
			// may be null.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				// A track from the launch intent wins over the generic pending auto-play, which
				// would start at row 0.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname) {
			// Only the flag is cleared. audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Each tick shows or hides the time view and flips timeVisible, so the display alternates:
	 * tick 1 hides it, tick 2 shows it, and so on. stopBlinking makes it visible again.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeView != null) {
				if (timeVisible) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Refreshes the position once a second while the service is playing, reposting itself on the
	 * seek bar or, without one, on the time view. A position of -1 is shown as "0:00". It stops
	 * reposting as soon as the service is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				showsElapsedTime();
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * On connect, opens the shared cache file and merges the station's own cache file into it. On
	 * disconnect, drops the pending cache action.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.openFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio234599_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname) {
			cacheBound = false;
			pendingAction = null;
			isCacheEnabled();
		}

	};

	/**
	 * True only for a non-null address that differs from the last one that failed, so a null
	 * address is never fetched.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Stores the request code and row, then makes sure external storage may be written. Without
	 * that permission, either a rationale dialog is shown first or the permission is requested at
	 * once, and the answer arrives in onRequestPermissionsResult with the same code. With it, the
	 * ringtone is set now and the pending request is cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int position)
	{
		permissionRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				String rationale = getString(R.string.storage_permission_rationale);
				DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener()
				{

					@Override
					public final void onClick(DialogInterface dialoginterface, int which)
					{
						// In the rationale dialog, which -1 is the positive button and starts the
						// request, -2 is the negative button and drops the request.
						switch (which)
						{
						case -2:
							permissionRequestCode = -1;
							pendingPosition = -1;
							return;

						case -1:
							ActivityCompat.requestPermissions(Radio234599.this, new String[] {
								"android.permission.WRITE_EXTERNAL_STORAGE"
							}, permissionRequestCode);
							return;

						default:
							permissionRequestCode = -1;
							pendingPosition = -1;
							return;
						}
					}

				};
				DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener()
				{

					@Override
					public final void onCancel(DialogInterface dialoginterface)
					{
						permissionRequestCode = -1;
						pendingPosition = -1;
					}

				};
				showPermissionDialog(rationale, onclicklistener, oncancellistener);
				return;
			} else
			{
				ActivityCompat.requestPermissions(this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"
				}, requestCode);
				return;
			}
		}
		switch (requestCode)
		{
		case 1:
			setRingtone(position, 1);
			break;

		case 2:
			setRingtone(position, 2);
			break;

		case 3:
			setRingtone(position, 4);
			break;

		default:
			break;
		}
		permissionRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Needs mounted external storage, a playlist, a valid row, and a track that is not a stream.
	 * Type 1, a phone ringtone, also needs telephony. The item, the playlist folder and the type
	 * are passed to SetRingtoneService, and each refusal is shown as a toast.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		AudioItem item;
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				Playlist currentPlaylist = playlist;
				if (currentPlaylist.isValidIndex(position))
					item = currentPlaylist.getItem(position);
				else
					item = null;
				if (item != null)
				{
					if (item.type.isStream())
					{
						Toast.makeText(this, getString(R.string.ringtone_stream_refused, new Object[] {
							getRingtoneTypeName(ringtoneType)
						}), Toast.LENGTH_LONG).show();
						return;
					}
					if (isPhone() || ringtoneType != 1)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
						return;
					} else
					{
						Toast.makeText(this, R.string.ringtone_needs_phone, Toast.LENGTH_LONG).show();
						return;
					}
				} else
				{
					Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
					return;
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else
		{
			Toast.makeText(this, getString(R.string.ringtone_needs_storage, new Object[] {
				getRingtoneTypeName(ringtoneType)
			}), Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Negative positions from the adapter are ignored. Any other tap selects the row and plays it.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Asks the playlist manager to load the saved JSON file with the given maximum age in
	 * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234599.PlaylistManager.action.LOAD", null,
				this, Radio234599_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234599_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called when a fetch finishes. The fields are cleared at once, and the dialog swap is posted
	 * to handler, which was created with the activity and runs on that thread's looper.
	 */
	void showTrackInfo(final AudioItem audioitem, final TrackStats trackstats) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(audioitem, trackstats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioitem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to both this playlist and the service's copy, then stores it as
	 * PLAYLIST_MODE, which getPlayMode reads before anything else.
	 */
	private void setPlayMode(Playlist.PlaylistMode playlistmode, String message) {
		if (playlist != null) {
			playlist.playlistMode = playlistmode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = playlistmode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistmode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Stores the mode as REPEAT_MODE. PlaylistManagerReceiver reads that key to override the mode
	 * of each loaded playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatmode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatmode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatmode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Fills the dialog fields from the item and optional stream stats. With stats, the title
	 * becomes the item title, two line separators, and the song title. The stream text lists
	 * online or offline, current and unique listeners, peak, maximum and bitrate, one per line.
	 * Artist, album and year are cleared so onPrepareDialog hides them.
	 */
	private void setTrackInfo(AudioItem audioitem, TrackStats trackstats) {
		String shoutcastText;
		// Stats are used only when they are not null and not the same object that
		// TrackStats.empty() returns.
		if (trackstats != null && trackstats != TrackStats.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = trackstats.getSongTitle().length() > 0 ? audioitem.title + separator + separator + trackstats.getSongTitle() : audioitem.title;
			shoutcastText = new StringBuilder().append(getString(trackstats.streamStatus != 0 ? R.string.stream_online : R.string.stream_offline)).append(separator)
					.append(getString(R.string.stream_listeners, Integer.valueOf(trackstats.currentListeners), Integer.valueOf(trackstats.uniqueListeners)))
					.append(separator).append(getString(R.string.stream_peak_listeners, Integer.valueOf(trackstats.peakListeners))).append(separator)
					.append(getString(R.string.stream_max_listeners, Integer.valueOf(trackstats.maxListeners))).append(separator)
					.append(getString(R.string.stream_bitrate, Integer.valueOf(trackstats.bitrate))).toString();
		} else {
			trackInfoTitle = audioitem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioitem.description;
	}

	// The negative button shares the positive button's listener, which tells them apart by "which"
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private static boolean shouldSyncCache() {
		return false;
	}

	/**
	 * True only with a bound cache service, a non-empty file name, and a file that exists at the
	 * path the service builds from that name.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Explains the need and, on the positive button, opens the system screen for modifying
	 * settings for this package with request 50. onActivityResult picks up the answer there. The
	 * negative button or a cancel drops the pending request.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		permissionRequestCode = requestCode;
		pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_rationale), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialoginterface, int which) {
				switch (which) {
					case -2:
						permissionRequestCode = -1;
						pendingPosition = -1;
						return;
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
						startActivityForResult(intent, 50);
						return;
					default:
						permissionRequestCode = -1;
						pendingPosition = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialoginterface) {
				permissionRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	// Hands the given playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Example: if the service's copy is the same playlist but a different instance and its
		// index 3 no longer matches its current item, the item is looked up in the new list, first
		// as an item and then by address, and that index is selected. A different playlist makes
		// this return without handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's player state so its rows can show it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A single Toast is reused, so quickly pressing the mode buttons replaces the text instead of
	 * stacking messages.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean showsElapsedTime() {
		return true;
	}

	/**
	 * With -1, the primary colour is the contrast colour of the theme's stationAccentColor. When
	 * that attribute is missing, the earlier primary colour is kept. The accent blends the theme
	 * colour with the primary. The primary colour tints the play, pause and skip icons and colours
	 * the status and position text.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int attrResId = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
			if (attrResId != 0) {
				color = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, attrResId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		accentColor = primaryColor;
		int attrResId = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
		if (attrResId != 0) {
			accentColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, attrResId), primaryColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.playButton);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pauseButton);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView statusView = (TextView) findViewById(R.id.nowPlayingText);
		if (statusView != null) {
			statusView.setTextColor(primaryColor);
		}
		TextView positionView = (TextView) findViewById(R.id.positionText);
		if (positionView != null) {
			positionView.setTextColor(primaryColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.skipButton);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Looks up the time view on first use or after onStop, and skips silently when the layout has
	 * none.
	 */
	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.positionText);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * The index is selected even without a service. Playback starts only when the adapter has an
	 * item at trackIndex and the service is bound.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// The title view is dropped so that updateNowPlaying shows the new track's title.
			titleView = null;
			// Without a binding, the play intent is also used to bind, and onServiceConnected then
			// finishes the update.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, 1);
				return;
			}
			updateNowPlaying();
		}
	}

	/**
	 * Keeps the text in statusText even when the view is missing, so it can be saved and shown
	 * later.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.nowPlayingText);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Fallback when no repeat mode has been stored yet.
	 */
	private static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Gives the manager a fresh playlist built with the stored play mode and repeat OFF, then asks
	 * it to fill that playlist from the four resource arrays and save it to the JSON file. The
	 * result returns as PLAYLIST_EXPANDED, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234599.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio234599_PlaylistManager.class);
		Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
		playlistexpander.path = "Radio234599/radio_playlist_226377_241078_234599";
		playlistexpander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
		playlistexpander.playlistMode = getPlayMode();
		playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistexpander.ownerClassName = getClass().getName();
		Radio234599_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio234599_track_files);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio234599_track_titles);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio234599_track_descriptions);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio234599_track_types);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234599_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showProgressMenuItem();
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, then scrolls back to the saved
	 * listIndex. Auto-play runs only when the service is stopped, or paused on a different
	 * playlist. For example, when it is paused on this same playlist, the pending track is cleared
	 * without playing.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.radio234599_playlist_row));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of sources: the stored PLAYLIST_MODE, then this playlist's mode, then the service's
	 * mode, then SEQUENTIAL. A stored name that is not an enum constant makes valueOf throw.
	 */
	private Playlist.PlaylistMode getPlayMode() {
		Playlist.PlaylistMode playlistmode = null;
		SharedPreferences preferences = getAudioPreferences();
		String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			playlistmode = Playlist.PlaylistMode.valueOf(storedMode);
		}
		if (playlistmode == null) {
			if (playlist != null) {
				return playlist.playlistMode;
			}
			if (audioService != null) {
				return audioService.getPlaylistMode();
			}
			playlistmode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return playlistmode;
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, and with a playlist
	 * also its player state and current index.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service is bound and holds this same playlist, whether or not it is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Leaves the time view visible so that the blink does not stop with the time hidden.
	 */
	private void stopBlinking() {
		if (blinkTask != null && timeView != null) {
			blinkTask.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23, apps could write settings without asking, so this returns true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager counts as a
	 * phone.
	 */
	private boolean isPhone() {
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
		return telephonymanager == null || telephonymanager.getPhoneType() != 0;
	}

	/**
	 * Starts the spinner on the refresh item, or records the request when the item does not exist
	 * yet.
	 */
	private void showProgressMenuItem() {
		boolean startPending;
		if (progressMenuItem != null) {
			MenuItemProgress.start(progressMenuItem);
			startPending = false;
		} else {
			// Remember to start the progress once the menu item exists
			startPending = true;
		}
		progressStartPending = startPending;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekBar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void hideProgressMenuItem() {
		if (progressMenuItem != null) {
			MenuItemProgress.stop(progressMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * Works only when the service holds this playlist. While the service is active, the title is
	 * reset only when the view was dropped, the position is shown, and the progress updater is
	 * rescheduled once, with any queued run removed first. The buttons always follow isPlaying().
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.isActive()) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeView != null) {
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayerButtons(audioService.isPlaying());
		}
	}

	/**
	 * Puts the current playlist into the manager's static slot before the SAVE intent, since the
	 * intent carries only the file name. The manager answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234599.PlaylistManager.action.SAVE", null,
				this, Radio234599_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234599_playlist.json");
		Radio234599_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}
}
