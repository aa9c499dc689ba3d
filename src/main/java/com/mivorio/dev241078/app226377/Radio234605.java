/*
 * Shows one radio playlist, plays its tracks through a bound player service and manages their
 * cached copies through a bound audio cache service. When the playlist is expandable, it is
 * loaded, expanded and saved by the playlist manager service; the results come back as local
 * broadcasts to PlaylistManagerReceiver, which installs the playlist and hands it to the player.
 * Playback state flows back through AudioServiceReceiver broadcasts and the self-rescheduling
 * progressUpdater, which update the status bar title, the elapsed time and the transport buttons.
 * onStart binds the player service and registers the receivers, and onStop undoes both, so
 * service-backed actions check audioService for null before acting. Track info is shown through
 * managed dialog ids 3 (progress while loading) and 2 (result), and its values survive recreation
 * through the saved instance bundle.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import unnamed.MenuItemProgress;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The activity is its own click listener for the status bar buttons and the PlaylistAdapter's item
 * and context-menu listener; refreshPlaylistView passes this for all three roles when it creates
 * the adapter.
 */
public class Radio234605 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Decided by Playlist.isExpandable in onCreate, or restored from "PlaylistIsExpandable". When
	 * true, onStop saves the playlist and onRestart reloads or re-expands it; when false, onCreate
	 * builds the playlist directly from the resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index from the "AutoPlayTrack" extra, read only on a fresh creation; -1 means none. It
	 * is used once, by whichever of onServiceConnected or refreshPlaylistView first has both a
	 * playlist and a service, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no autoPlayTrack is set, track 0 is started once the service and the playlist
	 * are both present; each consumer clears it afterwards.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	private Playlist playlist;
	private CacheCallback cacheCallback;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * under "StatusText" and compared with the now_playing_idle string to decide whether a stopped
	 * player blanks the title.
	 */
	private String statusText;
	/**
	 * Records a progress request made while refreshMenuItem was still null, so onCreateOptionsMenu
	 * can start the spinner once the item exists; it is saved across recreation under
	 * "StartProgressWhenActionReady".
	 */
	private boolean actionProgressActive;
	/**
	 * Whether the options menu keeps the refresh item; set from playlistExpandable in onCreate and
	 * saved under "NeedRefreshAction".
	 */
	private boolean needActionRefresh;
	/**
	 * The refresh action found in onCreateOptionsMenu, or null when the menu is not built yet or
	 * the item was removed; startActionProgress and stopActionProgress animate it through
	 * MenuItemProgress.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Reloaded from PodcastPreferences in each onStart.
	 */
	private StreamMode streamMode = StreamMode.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy; the methods that use
	 * it check it for null first.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Set once the cache service binds; while it is null the context menu actions send their
	 * requests to AudioCacheService by intent instead of calling it.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private int toolbarColor;
	/**
	 * Both colors start from the same fixed value; applyThemeColor replaces themeColor when a
	 * color is passed or the toolbar theme attribute resolves, and derives themeColorDark from it.
	 */
	private int themeColor = -536870913;
	private int themeColorDark = -536870913;
	/**
	 * serviceBound becomes true in onServiceConnected; serviceBindRequested stops onStart from
	 * issuing a second bindService while one is already pending. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate both sides of the context menu: onCreateItemContextMenu adds an entry only
	 * when its flag is set, and onContextItemSelected checks the same flag before acting.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetAlarm = false;
	private boolean canSetNotification = false;
	private boolean canShare = true;
	private boolean shareEnabled = true;
	private boolean blinkVisible = false;

	private SeekBar seekBar;
	private TextView elapsedText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton previousButton;
	private ImageButton nextButton;
	/**
	 * -1 means not resolved yet; onCreate fills it from ResourceColors, and it is passed to
	 * ResourceColors.getLabel for the fallback share text.
	 */
	int defaultColor = -1;
	/**
	 * Carry a ringtone request (menu group 1, 2 or 3) and its track position across the confirm
	 * dialog, the system settings screen and the permission callback. -1 means nothing is pending;
	 * each outcome, granted or not, resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackPosition = -1;
	/**
	 * A single Toast is created lazily and reused through setText, so showToast updates one
	 * instance instead of creating a new one per message.
	 */
	private Toast toast = null;

	/**
	 * Created with the activity on the main thread; track info results and dialog removals are
	 * posted to it so they run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	// *** Track info menu values - start ***
	View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog; onSaveInstanceState reads it from the view while
	 * the dialog shows, and onPrepareDialog reapplies it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track info dialog (id 2) should show; its OK and cancel handlers clear it,
	 * and it is saved under "ShowingTrackInfo".
	 */
	boolean showingTrackInfo;
	/**
	 * Texts shown by the track info dialog. setTrackInfo fills them, onPrepareDialog hides any row
	 * whose value is null or empty, and onSaveInstanceState stores each under its own key.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being loaded. Menu group 6 sets it before showDialog(3), and
	 * onPrepareDialog for id 3 reads it to start the load. It is parcelled under
	 * "GettingTrackInfo", so a recreated activity can show the progress dialog again.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info loader; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * volatile so a write on one thread is seen on others. A stream URI equal to this value is not
	 * fetched again: onPrepareDialog then shows the dialog with empty stats.
	 */
	volatile String lastBadHtml;
	// *** Track info menu values - end ***

	@Override
	protected void setContentView() {
		// Layout used by the base class when it sets up the content view.
		setContentView(R.layout.audio_collapsing);
	}

	/**
	 * Reconciles the cache service's records for each playlist track with the files on disk and,
	 * when a player service is bound, with its live state. doInBackground returns Boolean.TRUE
	 * when any record was changed, and onPostExecute then redraws the playlist. The activity field
	 * must be set before execute, since every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio234605 activity;
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object arg) {
			// doInBackground returns a non-null Boolean on every path, so the unboxing here cannot
			// meet null; a cancelled task skips the redraw.
			Boolean didSyncCache = (Boolean)arg;
			if (!isCancelled() && didSyncCache.booleanValue() == true && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final Object doInBackground(Object[] arg0) {
			// Starts false and turns true as soon as any record is rewritten; nothing turns it
			// back to false.
			Boolean result = new Boolean(false);
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When allowCached is false, fileExists stays false below, so a downloaded record
				// is handled as a missing file. allowNew gates only the start of queued downloads.
				boolean allowCached = ConnectivityHelper.isWifi();
				boolean allowNew = ConnectivityHelper.canDownload();
				if (activity.audioService != null) {
					// Service playlist.
					boolean matchedPlaylistService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, an empty item stands in for its
					// current track, so isCurrentTrack is false for every row and the live-state
					// mirror at the end of the loop never runs.
					AudioItem current = matchedPlaylistService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int length = activity.playlist.size();
					for (int i = 0; i < length; i++) {
						// Checked once per track, so cancel(true) from onStop ends the pass at the
						// next track.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentTrack = item.isSameAs(current);
						CacheItem cacheItem;
						// Only tracked URIs get their records reconciled; untracked tracks can
						// still reach the live-state mirror below.
						if (activity.audioCacheService.isTracked(uri)) {
							cacheItem = activity.audioCacheService.getItem(uri);
							// Two cases: a record marked downloaded whose file is gone is
							// downgraded with setDownloaded(false); a record in state DOWNLOADED
							// that is not yet marked gets setDownloaded(true) if its file exists,
							// or state NONE if not.
							if (cacheItem.downloaded) { // File is in our list of downloaded items.
								boolean fileExists = false;
								if (allowCached) {
									fileExists = activity.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(
													cacheItem.fileName)).exists();
								}
								if (!fileExists) { // File was deleted out of band. Downgrade to regular status.
									// Fix the item.
									activity.audioCacheService.setDownloaded(uri, false);
									result = new Boolean(true);
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Example: state DOWNLOADED, Wi-Fi on, file present, so the record
								// is marked downloaded; with Wi-Fi off the same record drops to
								// NONE.
								boolean fileExists = false;
								if (allowCached) {
									fileExists = activity.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(
													cacheItem.fileName)).exists();
								}
								if (fileExists) { // File is still there. Upgrade to downloaded.
									activity.audioCacheService.setDownloaded(uri, true);
								} else { // Downloaded file is missing. Fix the database.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								result = new Boolean(true);
							}
							// The status is taken from the cacheItem read above, whatever the
							// steps before it wrote.
							CacheItem.CacheState status = cacheItem.state;
							// A QUEUED track starts downloading only when allowNew is true and the
							// item is downloadable and not a stream. A record left PLAYING or
							// STREAMING for a track that is not the service's current track of
							// this playlist is reset to STOPPED.
							if (allowNew && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING
									|| status == CacheItem.CacheState.STREAMING)
									&& (!matchedPlaylistService || !isCurrentTrack)) {
								// Wrong playlist. Fix it.
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								result = new Boolean(true);
							}
						}
						// Copies the service's live state onto the current track: STREAMING or
						// PLAYING while playing, PAUSED while paused. A stopped service writes
						// nothing here.
						if (matchedPlaylistService && isCurrentTrack) {
							// Mirror the live playback state of the current track.
							if (activity.audioService.isPlaying()) { // Playing.
								if (activity.audioService.isStreaming()) { // Streaming.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									result = new Boolean(true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									result = new Boolean (true);
								}
							} else if (activity.audioService.isPaused()) { // Paused.
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								result = new Boolean (true);
							}
						}
					}
				} else {
					// Without a player service only the file checks run; queued downloads and the
					// play states are left as they are.
					int length = activity.playlist.size();
					for (int i = 0; i < length; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						CacheItem cacheItem;
						if (!activity.audioCacheService.isTracked(uri)) {
							continue;
						}
						cacheItem = activity.audioCacheService.getItem(uri);
						if (cacheItem.downloaded) { // File is in our list of downloaded items.
							boolean fileExists = false;
							if (allowCached) {
								fileExists = activity.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(
												cacheItem.fileName)).exists();
							}
							if (!fileExists) { // File was deleted out of band. Downgrade to regular status.
								// Fix the item.
								activity.audioCacheService.setDownloaded(uri, false);
								result = new Boolean(true);
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists = false;
							if (allowCached) {
								fileExists = activity.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(
												cacheItem.fileName)).exists();
							}
							if (fileExists) { // File is still there. Upgrade to downloaded.
								activity.audioCacheService.setDownloaded(uri, true);
							} else { // Downloaded file is missing. Fix the database.
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							result = new Boolean(true);
						}
					}
				}
			} else if (activity.playlist != null) {
				// Cache service not bound yet.
				AudioCacheService service = activity.audioCacheService;
			}
			return result;
		}
	}

	private CacheSyncTask cacheTask;

	/**
	 * Toggles the elapsed time on every tick while paused. Callers that stop it force the text
	 * VISIBLE afterwards, since the toggle can stop on INVISIBLE.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (elapsedText != null) {
				// Example: blinkVisible starts false, so the first tick hides the text and flips
				// the flag; the second tick shows it again.
				elapsedText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Runs when bindService from onStart or playTrack completes; it resumes the blink for a paused
	 * service and joins the local playlist with the service's.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// serviceRef.get() hands back the service object; the checks below allow audioService
			// to be null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Refreshes the title, time and buttons first; refreshPlaybackUi does nothing unless
			// the service plays this playlist.
			refreshPlaybackUi();
			if (audioService != null && isPlayingOurPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// Hook the playlist to the service.
			if (playlist != null && audioService != null) {
				// A non-empty service playlist that isSameAs ours replaces the local one, so the
				// activity and the service share one object and one current index. An empty or
				// missing service playlist is replaced by ours. A different, non-empty one is left
				// alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				// Service has a playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) { // Deal only with non-empty playlists.
					// Service has the same playlist we're using: take the service's copy.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Both paths set playerType to 3 and turn off service autoplay before any
						// track is started below.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
						if (pa != null) {
							pa.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service has no playlist, or an empty one.
					// Put a playlist into the service.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Runs after the playlists are joined, so playTrack hands the service the playlist
				// just settled on. Both flags are cleared after one use.
				if (autoPlayTrack >= 0) { // The autoplay track takes priority over pendingAutoPlay.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Unlike the player connection, this one dereferences the service at once, so the
			// binder must hold a live reference here.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache service opens audio_cache.dat, then is handed Radio234605_cache.dat
			// through mergeAndDelete; the calls stay in this order.
			audioCacheService.openFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio234605_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A lost cache connection also drops cacheCallback.
			cacheCallback = null;
		}
	};

	/**
	 * Shows the service position in the seek bar, if any, and the elapsed text, then reposts
	 * itself after 1000 ms only while the service is playing, so polling ends on its own once
	 * playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Without a service nothing is shown and nothing is reposted.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int seek_pos = audioService.getPosition();
				// A position of -1 shows "0:00"; any other value goes through TimeFormatter.
				if (seek_pos != -1) {
					seekBar.setProgress(seek_pos);
					setElapsedText(TimeFormatter.format(seek_pos));
				} else {
					seekBar.setProgress(seek_pos);
					setElapsedText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int seek_pos = audioService.getPosition();
				if (seek_pos != -1) {
					setElapsedText(TimeFormatter.format(seek_pos));
				} else {
					setElapsedText("0:00");
				}
				if (audioService.isPlaying()) {
					elapsedText.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Service state, playlist and ringtone broadcasts are all local; this manager registers
		// and unregisters those receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.radio_234605_title);
		// The stub inflates the status bar layout. With NO_ID, the inflated root keeps the id from
		// its own layout rather than the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.city_container);
		if (stub != null) {
			stub.setLayoutResource(R.layout.audio_status_bar);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up after inflation so that views from the status bar layout can
		// be found; each lookup runs only while its field is null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.status_play_toggle);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (previousButton == null) {
			previousButton = (ImageButton) findViewById(R.id.status_media_previous);
		}
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		if (nextButton == null) {
			nextButton = (ImageButton) findViewById(R.id.status_media_next);
		}
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.playlist_view);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (defaultColor == -1) {
			defaultColor = ResourceColors.getDefaultColor(this);
		}
		// True when the track info dialog was showing or an info load was still pending; it
		// changes the max age passed to loadPlaylist below.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored title is pushed to the view at once instead of waiting for the service.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			actionProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needActionRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		// Intent extras are read only on a fresh start, so recreating the activity does not start
		// the autoplay track again.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// When the playlist manager is already loading, no second request goes out; the broadcast
		// from the running job delivers the playlist.
		if (!Radio234605_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.playlist_226377_241078_234605_track_types,
					R.array.playlist_226377_241078_234605_files);
			if (playlistExpandable) {
				needActionRefresh = true;
				// Example: a fresh start passes 86400000 ms, one day, the same value written as
				// 24*60*60*1000 in onRestart; with track info showing or being restored, 0 is
				// passed instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with no manager round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio234605/radio_playlist_226377_241078_234605";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.playlist_226377_241078_234605_files,
						R.array.playlist_226377_241078_234605_titles,
						R.array.playlist_226377_241078_234605_descriptions,
						R.array.playlist_226377_241078_234605_track_types);
				resourceBuilder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
				resourceBuilder.playlistMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the flags are recomputed even while the manager is busy; after
			// recreation the restored values are kept.
			if (savedInstanceState == null) {
				needActionRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.playlist_226377_241078_234605_track_types,
						R.array.playlist_226377_241078_234605_files);
			}
			// Restores the spinner while an expansion runs; if the menu is not built yet,
			// startActionProgress only records the request.
			if (Radio234605_PlaylistManager.isExpanding(this)) {
				startActionProgress();
			}
		}
		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_place_top));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means no color given, so applyThemeColor derives one from the toolbar theme
		// attribute.
		applyThemeColor(-1);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		switch (viewId) {
		case R.id.status_play_toggle: {
			if (audioService == null) {
				return;
			}
			// Play always hands the service the local playlist first, then sends its play action
			// with the playlist's current index, or 0 without a playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent serviceIntent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
			serviceIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
			startService(serviceIntent);
			// Both calls return values that are discarded here.
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case R.id.status_media_previous: {
			if (audioService == null) {
				return;
			}
			// The button with id status_media_previous sends the service's pause action, and
			// status_media_next sends its stop action.
			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			break;
		}
		case R.id.status_media_next: {
			if (audioService == null) {
				return;
			}
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;
		}

		case R.id.trash_pot: {
			// While the service plays our playlist, previous goes through the service so both stay
			// in step. Otherwise only the local index moves back.
			if (isPlayingOurPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					// Example: current index 4 gives 3; the index moves only when isValidIndex
					// accepts the new value, and the list is redrawn either way.
					int previous = playlist.getCurrentIndex() - 1;
					if (playlist.isValidIndex(previous)) {
						playlist.setCurrentIndex(previous);
					}
					RecyclerView.Adapter pa = playlistView.getAdapter();
					if (pa != null) {
						pa.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.playlist_list_not_ready,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
		case R.id.refresh_pot: {
			// Same rule as previous: next through the service when it plays our playlist,
			// otherwise locally.
			if (isPlayingOurPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					// Example: current index 4 gives 5; moves only when isValidIndex accepts it,
					// and the list is redrawn either way.
					int next = playlist.getCurrentIndex() + 1;
					if (playlist.isValidIndex(next)) {
						playlist.setCurrentIndex(next);
					}
					RecyclerView.Adapter pa = playlistView.getAdapter();
					if (pa != null) {
						pa.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.playlist_list_not_ready,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
		case R.id.shuffle_toggle: {
			// Any mode other than SEQUENTIAL counts as shuffle here, so one press always ends on
			// SEQUENTIAL or SHUFFLE.
			if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.playlist_mode_toast_shuffle));
			} else {
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.playlist_mode_toast_sequential));
			}
			break;
		}
		case R.id.repeat_toggle: {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the current mode
			// counts as OFF, so the first press selects ONE_TRACK.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_mode_toast_repeat_1));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_mode_toast_repeat_all));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_mode_toast_repeat_off));
				break;
			}
			break;
		}
		}
	}

	private boolean isPlayingOurPlaylist() {
		// True only when both the service and a local playlist exist and the service's playlist
		// isSameAs ours; it gates every service-driven UI update.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		Intent intent;

		// onCreateItemContextMenu passes the track position as the item id and the action as the
		// group id, so itemId is the playlist index in each case below.
		int itemId = menuItem.getItemId();
		if (itemId == -1) { // No info.
			return super.onContextItemSelected(menuItem);
		}
		int categoryId = menuItem.getGroupId();
		switch (categoryId) {
		// Groups 1 to 3 first need system settings write access and then, in
		// setRingtoneWithPermission, storage permission; without settings access the request waits
		// on the settings screen.
		case 1: { // Set ringtone.
			if (canSetRingtone) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			return true;
		}

		case 2: { // Set alarm.
			if (canSetAlarm) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			return true;
		}
		case 3: { // Set notification.
			if (canSetNotification) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			return true;
		}

		// Builds a plain-text ACTION_SEND for the chosen track; a missing item or playlist shows a
		// toast instead of an intent.
		case 4: { // Share.
			if (canShare) {
				intent = null;
				if (playlist != null) {
					AudioItem ai = playlist.getItem(itemId);
					if (ai != null) {
						String message = formatTrackLabel(ai);
						// The fallback text uses the app label from ResourceColors when the
						// formatted message comes back empty.
						if (message.length() == 0) {
							message = getString(R.string.playlist_track_text_sharing_message,
									ResourceColors.getLabel(this, defaultColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT,
								message);
					} else {
						Toast.makeText(this, R.string.playlist_item_missing,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.playlist_list_not_ready,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		}

		case 6: { // View info.
			if (playlist != null) {
				AudioItem ai = playlist.getItem(itemId);
				if (ai != null) {
					ai.type.isStream();
					// The item is stored before showDialog(3) because onPrepareDialog for that id
					// reads pendingTrack to start the info load.
					pendingTrack = ai; // Save across dialog creation.
					showDialog(3);
				}
			}
			return true;
		}

		// Builds a play request for AudioService and wraps it in a PendingIntent, which the cache
		// service fires once the download is done. A bound cache service gets the call directly;
		// otherwise a DOWNLOAD intent carries the URI, the autoplay flag and the PendingIntent.
		case 11: { // Cache and play. Only on cache-able items that are not streams.
			if (playlist != null) {
				AudioItem ai = playlist.getItem(itemId);
				if (ai != null && ai.isDownloadable() && !ai.type.isStream()) { // Valid item to cache download.
					// Each PendingIntent gets its own request code from IdGenerator, since
					// PendingIntents with an equal intent and the same code would be treated as
					// one.
					int alarmId = IdGenerator.next();
					String playlistId = playlist != null ? playlist.id : null;
					String title = ai.title;
					Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
					if (playlist != null) {
						playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", playlistId);
					}
					// The playlist id, manager prefix and load PendingIntent let the receiver of
					// the play request load this playlist.
					String playlistAction = Radio234605_PlaylistManager.getActionPrefix();
					playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", playlistAction);
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
					}
					// Pass the playlist load information.
					Intent loadIntent = Radio234605_PlaylistManager.createLoadIntent(this, "Radio234605_playlist.json");
					PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
					playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
					// Have the audio cache service download and play.
					PendingIntent playItem = PendingIntent.getService(this, alarmId, playIntent, 0);
					// A null PendingIntent stops here with a toast, before any download starts.
					if (playItem == null) {
						Toast.makeText(this, R.string.playlist_cache_playback_failed, Toast.LENGTH_LONG).show();
						return true;
					}
					if (audioCacheService != null) {
						audioCacheService.startDownload(ai.uri, false, true, playItem);
					} else {
						intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", ai.uri);
						intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", playItem);
						startService(intent);
					}
					// break, not return, so a started cache-and-play falls through to the
					// analytics calls after the switch.
					break;
				}
			}
			return true;
		}
		// Same gating as group 11 but without autoplay: a bound service downloads directly,
		// otherwise a DOWNLOAD intent with AUTOPLAY false goes out.
		case 12: { // Download for later. Only on cache-able items that are not streams.
			if (playlist != null) {
				AudioItem ai = playlist.getItem(itemId);
				if (ai != null && ai.isDownloadable() && !ai.type.isStream()) { // Valid item to cache download.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(ai.uri);
					} else {
						intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", ai.uri);
						intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		}
		// Cancelling needs the bound cache service; when it is not bound, nothing is sent.
		case 13: { // Cancel cache download.
			if (playlist != null && audioCacheService != null) {
				AudioItem ai = playlist.getItem(itemId);
				if (ai != null) {
					audioCacheService.cancelDownload(ai.uri);
				}
			}
			return true;
		}

		// Play and resume share one path; both break to the analytics calls.
		case 14: // Play track.
		case 15: { // Resume track.
			playTrack(itemId);
			break;
		}
		// Groups 16 and 17 send pause and stop only when the service plays our playlist and the
		// position isPlayable.
		case 16: { // Only on the track the service is currently managing.
			if (audioService != null && playlist != null) {
				boolean result = isPlayingOurPlaylist() && playlist.isPlayable(itemId);
				if (result) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		}
		case 17: { // Only on the track the service is currently managing.
			if (audioService != null && playlist != null) {
				boolean result = isPlayingOurPlaylist() && playlist.isPlayable(itemId);
				if (result) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		}
		// On a track the service manages, playback stops first and then the cached progress is
		// reset to 0; otherwise only the reset is done, and only when the cache service is bound.
		// The list is redrawn only when something changed.
		case 18: { // Re-cache.
			if (audioService != null && playlist != null) {
				boolean result = isPlayingOurPlaylist() && playlist.isPlayable(itemId);
				boolean updated = false;
				if (result) { // Performing this on the item we are currently managing.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
					}
					updated = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						updated = true;
					}
				}
				if (updated) {
					RecyclerView.Adapter pa = playlistView.getAdapter();
					if (pa != null) {
						pa.notifyDataSetChanged();
					}
				}
			}
			return true;
		}
		// A bound cache service deletes directly; otherwise a DELETE intent carries the URI to
		// AudioCacheService.
		case 19: { // Delete cached file.
			if (playlist != null) {
				AudioItem ai = playlist.getItem(itemId);
				if (ai != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFromCache(ai.uri);
					} else {
						intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", ai.uri);
						startService(intent);
					}
				}
			}
			return true;
		}
		default: {
			return super.onContextItemSelected(menuItem);
		}
		}
		// Analytics only for items that started playback.
		analyticsEventName();
		// Reached only from group 11 after a download was handed off and from groups 14 and 15;
		// every other case returns inside the switch.
		getActivityTitleForAnalytics();
		return true;
	}

	private boolean canWriteSettings() {
		// Below Android M, the WRITE_SETTINGS permission is granted at install time, so the check
		// passes without asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
		// out.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestWriteSettingsPermission(int type, int position) {
		// The request is stored before the dialog opens because the answer arrives later, in
		// onActivityResult with request code 50.
		permissionRequestCode = type;
		pendingTrackPosition = position;
		showConfirmDialog(getString(R.string.playlist_context_ringtone_set_settings_permission_prompt),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							// OK opens the system screen that grants settings write access to this
							// package; any other button or a cancel forgets the pending request.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							pendingTrackPosition = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackPosition = -1;
					}
				});
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the whichButton value.
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Applies the mode to the service, if bound, and to the local playlist, then stores it under
	 * "REPEAT_MODE" in the shared audio preferences; commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null) {
			SharedPreferences.Editor editor = audioPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// The option menu passes null, so its changes show no toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case 50: {
			// Code 50 matches the settings screen opened by requestWriteSettingsPermission. Once
			// access is granted, the stored request goes on to the storage permission check;
			// otherwise it is dropped.
			if (canWriteSettings()) {
				// Settings access granted: continue as after a permission request.
				if (permissionRequestCode != -1 && pendingTrackPosition != -1) {
					setRingtoneWithPermission(permissionRequestCode, pendingTrackPosition);
				}
			} else {
				// Settings access denied; abort ringer set.
				permissionRequestCode = -1;
				pendingTrackPosition = -1;
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// The request code is the menu group (1, 2 or 3) passed to requestPermissions. Group 3
		// starts ringtone type 4, so menu groups and ringtone types differ only there.
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackPosition, 1);
			}
			break;
		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackPosition, 2);
			}
			break;
		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackPosition, 4);
			}
			break;
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		// Cleared after every result, granted or denied, so a late dialog cannot reuse an old
		// position.
		permissionRequestCode = -1;
		pendingTrackPosition = -1;
	}

	private void setRingtoneWithPermission(int which, int position) {
		// The request is stored first because the rationale dialog's OK button reads
		// permissionRequestCode as the request code.
		permissionRequestCode = which;
		pendingTrackPosition = position;
		// Without storage permission, either a rationale dialog or a direct request follows; the
		// result comes back in onRequestPermissionsResult. With permission, the service starts at
		// once and the stored request is cleared.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Show an explanation to the user asynchronously. After the user
			// sees the explanation, try again to request the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.playlist_context_ringtone_set_permission_prompt),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio234605.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							pendingTrackPosition = -1;
							break;
						}
					}
				},
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackPosition = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						which);
			}
		} else {
			// Same mapping as onRequestPermissionsResult: groups 1 and 2 keep their number, group
			// 3 becomes type 4.
			switch (which) {
			case 1: {
				startRingtoneService(position, 1);
				break;
			}
			case 2: {
				startRingtoneService(position, 2);
				break;
			}
			case 3: {
				startRingtoneService(position, 4);
				break;
			}
			}
			permissionRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	private void startRingtoneService(final int position, final int type) {
		// Checks run in order: storage mounted, valid index, not a stream, then telephony for the
		// ringer type only; each failure shows a toast and returns.
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.playlist_ringtone_set_sd_card_unavailable,
					getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem ai = null;
			// An out-of-range position leaves ai null, which ends in the missing-item toast.
			if (playlist.isValidIndex(position)) {
				ai = playlist.getItem(position);
			}
			if (ai != null) {
				// A stream cannot be used as a ringer.
				if (ai.type.isStream()) {
					Toast.makeText(this, getString(R.string.playlist_ringtone_set_blocked_by_download,
							getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
				// A ringtone needs some telephony service.
				if (!hasTelephony() && type == 1) {
					// Only type 1 needs telephony; alarm and notification sounds are set without
					// it.
					Toast.makeText(this, R.string.playlist_ringtone_set_blocked_by_telephony,
							Toast.LENGTH_LONG).show();
					return;
				}
				// The item, the playlist folder and the ringtone type travel to SetRingtoneService
				// as extras; SetRingtoneReceiver gets the outcome broadcast.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", ai);
				intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.playlist_item_missing,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.playlist_list_not_ready,
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(final int type) {
		int resId = 0;
		// Only 1, 2 and 4 are accepted and any other value throws, so callers must map menu group
		// 3 to type 4 before calling.
		switch (type) {
		case 1: {
			resId = R.string.playlist_ringtone_item_set_ringer;
			break;
		}
		case 2: {
			resId = R.string.playlist_ringtone_item_set_alarm;
			break;
		}
		case 4: {
			resId = R.string.playlist_ringtone_item_set_notification;
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return getString(resId);
	}

	private void showToast(String message) {
		// Null or empty messages show nothing.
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

	/**
	 * Applies the player service's broadcasts to the status bar and the list. Every broadcast is
	 * ignored unless the service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingOurPlaylist()) {
				return;
			}
			if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
				// valueOf throws when the extra is missing or names no PlaybackState constant, so
				// the service must send a constant's exact name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				// Update our interface.
				RecyclerView.Adapter pa;
				switch (playbackState) {
				// Preparing shows the new title and the playing layout of the buttons, stops the
				// blink and resets the time to 0.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateTransportButtons(true);
					if (blinker != null && elapsedText != null) {
						blinker.stop();
						elapsedText.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setElapsedText("0:00");
					break;
				// Stopped resets the seek bar and time, shows the play button, stops the blink and
				// blanks the title unless it already shows the idle text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seek_bar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setElapsedText("0:00");
					updateTransportButtons(false);
					if (blinker != null && elapsedText != null) {
						blinker.stop();
						elapsedText.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.now_playing_idle))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updateTransportButtons(true);
					if (blinker != null && elapsedText != null) {
						blinker.stop();
						elapsedText.setVisibility(View.VISIBLE);
					}
					break;
				// Paused shows the play button and starts blinking the elapsed time.
				case Paused:
					updateTransportButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// The list is redrawn after every state change so each row can reflect the new
				// state.
				pa = playlistView.getAdapter();
				if (pa != null) {
					pa.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
					// The seek position goes to both the seek bar and the elapsed text; without a
					// seek bar only the text changes.
					seekBar.setProgress(position);
					setElapsedText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
					setElapsedText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
				// Null or empty text becomes the idle string; while the service is stopped, other
				// text is replaced by "" unless the title already shows the idle string.
				if (text == null || text.length() == 0) {
					text = getString(R.string.now_playing_idle);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.now_playing_idle))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
				String errorStr = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
				if (errorStr != null) {
					setTrackTitle(errorStr);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and player state are stored on every pause, so refreshPlaylistView can
		// scroll back after a restart.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Only flags the config change; the base class supplies the returned object.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private SharedPreferences getAudioPreferences() {
		// A named preferences file, so the repeat and playlist modes stored here are shared with
		// any code that opens the same name; savePlaybackState instead uses this activity's own
		// getPreferences file.
		return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// Example: an empty or scrolling list gives NO_POSITION, so 0 is stored and the list
			// later reopens at the top.
			if (position == RecyclerView.NO_POSITION) { // Fall back to the top.
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Stores "listIndex", and with a playlist also "playerState" and
					// "currentTrack"; commit writes synchronously before the activity may stop.
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.radio_234605_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.audio_parents);
	}

	@Override
	protected boolean isParentReachable() {
		Context context = this;
		String key = "material";
		// The context variable is not used; only the key "material" goes to the shared
		// parentHelper.
		return parentHelper.isReachable(this, key);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/** User clicked the given position for the playlist. */
	@Override
	public final void onItemClick(final int itemPosition) {
		// Negative positions are ignored; otherwise the tap plays the track and computes the
		// analytics values, which are discarded.
		if (itemPosition < 0) {
			return;
		}
		playTrack(itemPosition);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The local index moves even when the service is missing, so the list's selection
			// follows the tap.
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter, not the playlist; with no adapter or no service the
		// method ends after moving the index.
		PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem ai = pa != null ? pa.getItem(position) : null;
		if (ai == null || audioService == null) {
			return;
		}
		// The service gets the playlist before the play intent starts, so TRACK_INDEX counts
		// within this playlist.
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent serviceIntent = new Intent(
				audioService.getPlayAction(), null, this, audioService.getClass());
		final String ACTION_TRACK_INDEX = "com.mivorio.dev241078.app226377.extra.TRACK_INDEX";
		serviceIntent.putExtra(ACTION_TRACK_INDEX, position);
		startService(serviceIntent);
		// Clearing titleText makes refreshPlaybackUi fetch the now-playing text again, and
		// setTrackTitle look the view up again.
		titleText = null;
		// Without a bound service the play intent also binds; onServiceConnected then refreshes
		// the UI. Otherwise the UI refreshes at once.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/** Builds the context menu for the given position of the playlist. */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int itemPosition) {
		// Invalid positions get no menu. The group ids here must match the cases in
		// onContextItemSelected, and the position becomes the item id.
		if (playlist == null || !playlist.isValidIndex(itemPosition)) {
			return;
		}
		AudioItem ai;
		ai = playlist.getItem(itemPosition);
		if (ai != null) {
			menu.setHeaderTitle(ai.title);
			menu.add(6, itemPosition, Menu.NONE, R.string.playlist_context_view_info);
		} else {
			menu.setHeaderTitle(R.string.playlist_context_missing_header);
		}
		// The ringtone entry also needs telephony, the same test startRingtoneService applies to
		// type 1.
		if (canSetRingtone && hasTelephony()) {
			menu.add(1, itemPosition, Menu.NONE, R.string.playlist_context_set_ringtone);
		}
		if (canSetAlarm) {
			menu.add(2, itemPosition, Menu.NONE, R.string.playlist_context_set_alarm);
		}
		if (canSetNotification) {
			menu.add(3, itemPosition, Menu.NONE, R.string.playlist_context_set_notification);
		}
		if (canShare) {
			menu.add(4, itemPosition, Menu.NONE, R.string.playlist_context_share);
		}
	}

	private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
		if (playlist != null) {
			// The mode goes to the local playlist and to the service's, which may be the same
			// object after onServiceConnected; it is then stored under "PLAYLIST_MODE".
			playlist.playlistMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
		}
		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null) {
			SharedPreferences.Editor editor = audioPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.PlaylistMode getPlaylistMode() {
		// The result comes from the local playlist first, then the bound service, and otherwise is
		// SEQUENTIAL.
		Playlist.PlaylistMode mode = null;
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

	private void setElapsedText(String text) {
		// The view is looked up lazily because onStop clears some view references, and the status
		// bar may be inflated late.
		if (elapsedText == null) {
			elapsedText = (TextView) findViewById(R.id.status_elapsed_text);
		}
		if (elapsedText != null) {
			elapsedText.setText(text);
		}
	}

	/** Hands the playlist to the playlist manager and has it saved. */
	private void savePlaylist() {
		// The playlist itself goes through the manager's static setCurrentPlaylist, not the
		// intent; only the file name travels as an extra.
		Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234605.PlaylistManager.action.SAVE",
				null, this, Radio234605_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234605_playlist.json");
		Radio234605_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a stream
	 * adds a space and its URI. Without a title, the URI alone is used. The label is then inserted
	 * into the sharing message string.
	 */
	private String formatTrackLabel(AudioItem item) {
		String trackLabel = "";
		if (item != null) {
			String episodeLabel = item.title;
			if (episodeLabel != null && episodeLabel.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean needArtist = artist != null && artist.length() > 0;
				boolean needAlbum = album != null && album.length() > 0;
				boolean needYear = year != null && year.length() > 0;
				if (needArtist || needAlbum || needYear) {
					String artistAlbum = episodeLabel + " (";
					if (needArtist) {
						artistAlbum += artist;
						if (needAlbum) {
							artistAlbum += ", " + album;
						}
						if (needYear) {
							artistAlbum += ", " + year;
						}
					} else if (needAlbum) {
						artistAlbum += album;
						if (needYear) {
							artistAlbum += ", " + year;
						}
					} else if (needYear) {
						artistAlbum += year;
					}
					episodeLabel = artistAlbum + ")";
				}
				if (item.isStream()) {
					// Streamed item: append the URL, separated by one space if the label is not empty.
					trackLabel = (episodeLabel.length() > 0 ? episodeLabel + " " : episodeLabel) + item.uri;
				} else {
					trackLabel = episodeLabel;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackLabel = item.uri;
				}
			}
		}
		return getString(R.string.playlist_track_text_sharing_message, trackLabel);
	}

	/** Make the playlist manager load a playlist and then come back here. */
	private void loadPlaylist(long millis) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when it cannot
		// load, which PlaylistManagerReceiver answers by expanding.
		Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234605.PlaylistManager.action.LOAD",
				null, this, Radio234605_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234605_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
		startService(intent);
	}

	/** Make the playlist manager expand a playlist and then come back here. */
	private void expandPlaylist() {
		// The manager's static playlist is seeded with an expander that has path, modes and owner
		// but no tracks; the four resource array ids travel as extras for the manager to fill it,
		// and it saves the result afterwards.
		Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234605.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio234605_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio234605/radio_playlist_226377_241078_234605";
		expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
		expander.playlistMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio234605_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID",
				R.array.playlist_226377_241078_234605_files);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID",
				R.array.playlist_226377_241078_234605_titles);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.playlist_226377_241078_234605_descriptions);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.playlist_226377_241078_234605_track_types);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME",
				"Radio234605_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startActionProgress();
	}

	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		// The adapter is created once with this activity as all three listeners; later calls only
		// swap in the current playlist.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_item));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}
		// Scrolls back to the "listIndex" stored by savePlaybackState, or the top when nothing is
		// stored.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}
		if (playlist != null && audioService != null) {
			// Needs both the playlist and the service; otherwise the autoplay values wait for
			// onServiceConnected.
			if (autoPlayTrack >= 0) { // The autoplay track takes priority over pendingAutoPlay.
				boolean servicePlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on another playlist. Example: paused on this same playlist,
				// nothing starts, but autoPlayTrack is still reset.
				if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistMatch) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Returns without touching pendingAutoPlay, which is already false.
				if (!pendingAutoPlay) {
					return;
				}
				boolean servicePlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistMatch) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Menu items set handled; unhandled ones, including both shuffle items after their mode is
	 * applied, go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled;

		switch (id) {
		case R.id.audio_info_menu_item: {
			handled = true;
			Toast.makeText(this, R.string.audio_info_page, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.refresh_menu_item: {
			// The scroll position is saved before expanding, so refreshPlaylistView can restore it
			// once the expanded list arrives.
			savePlaybackState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		// The three repeat items apply their mode with no toast and count as handled only when a
		// playlist exists.
		case R.id.repeat_all_menu_item: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		}
		case R.id.repeat_off_menu_item: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		}
		case R.id.repeat_one_menu_item: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		}
		case R.id.audio_share_menu_item: {
			String message = "";
			// With an active service, the share text is its now-playing title unless that is empty
			// or idle, plus the URI for a stream. Otherwise the current playlist item is
			// formatted.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.now_playing_idle))) {
					message = getString(R.string.playlist_track_text_sharing_message, title);
				}
				AudioItem ai = audioService.getCurrentItem();
				if (ai != null && ai.isStream()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += ai.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = formatTrackLabel(playlist.getCurrentItem());
			}
			// With nothing to share, the message falls back to the app label.
			if (message.length() == 0) {
				message = getString(R.string.playlist_track_text_sharing_message,
						ResourceColors.getLabel(this, defaultColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					message);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_toggle_menu_item: {
			setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.shuffle_on_menu_item: {
			setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		}
		// The status_media_next id also appears as an option item; it sends the stop action and is
		// handled even without a service.
		case R.id.status_media_next: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}

		default:
			handled = false;
			break;
		}
		if (handled) {
			return handled;
		}
		return super.onOptionsItemSelected(item) ? true : false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved at each stop unless the manager is already saving.
		if (playlistExpandable && !Radio234605_PlaylistManager.isBusySaving(this)) {
			savePlaylist();
		}
		// Manage the task.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding here, and clearing serviceBindRequested, lets the next onStart bind again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The receivers are unregistered and nulled so onStart registers fresh ones; no broadcasts
		// reach this activity while stopped.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The blinking restarts from onServiceConnected.
		if (blinker != null && elapsedText != null) {
			blinker.stop();
			elapsedText.setVisibility(View.VISIBLE);
		}
		// The views are dropped so later lookups start fresh; setTrackTitle and the Stopped case
		// look them up again.
		titleText = null;
		seekBar = null;
		stopActionProgress();
	}

	@Override
	protected void onDestroy() {
		// Make sure the task is terminated.
		if (trackInfoTask != null) {
			// The info loader is cancelled so its callback does not post dialogs for a destroyed
			// activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Handle refresh.
		if (playlistExpandable) {
			// Only expandable playlists are reloaded: EXPANDED expands again, SAVED reloads from
			// file with a one-day max age, and other statuses do nothing.
			AdBannerHelper.reset();
			PlaylistStatus playlistStatus = Radio234605_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000); // Restore from saved file.
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Stream mode is reread on each start.
		streamMode = PodcastPreferences.getStreamMode(this);
		// Bind to Service.
		if (!serviceBound && !serviceBindRequested) {
			// The flag is set before bindService so a repeat onStart before the connection arrives
			// does not bind twice.
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Receive notification from Service: playback state changes.
		if (audioServiceReceiver == null) {
			// The service's broadcasts are listened for only while started; each filter carries
			// CATEGORY_DEFAULT as well.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		// Notification from Service: ringing track set finished.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		// Notifications from playlist manager.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234605.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev241078.app226377.Radio234605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev241078.app226377.Radio234605.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev241078.app226377.Radio234605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev241078.app226377.Radio234605.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Runs after registration, and does nothing until the service is connected and plays this
		// playlist.
		refreshPlaybackUi();
	}

	private void refreshPlaybackUi() {
		// Without a service, or when it plays another playlist, the status bar is left unchanged.
		if (audioService == null || !isPlayingOurPlaylist()) {
			return;
		}
		if (audioService.isActive()) {
			// The title is refetched only when titleText is null, which playTrack and onStop
			// force.
			if (titleText == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			if (position != -1) {
				setElapsedText(TimeFormatter.format(position));
			} else {
				setElapsedText("0:00");
			}
			// Restarts the progress poll; a poll already posted is not removed, so two can
			// overlap.
			if (audioService.isPlaying() && elapsedText != null) {
				elapsedText.postDelayed(progressUpdater, 1000);
			}
		} else {
			setElapsedText("0:00");
		}
		// The buttons follow the service's playing state, gated again by our playlist inside
		// updateTransportButtons.
		updateTransportButtons(audioService.isPlaying());
	}

	/** Sets the state of the transport buttons. */
	private void updateTransportButtons(boolean isPlaying) {
		// Playing counts only when the service plays our playlist. The play button shows while not
		// playing and the status_media_previous button while playing; status_media_next is left as
		// it is.
		isPlaying = isPlaying && isPlayingOurPlaylist();
		// The play button shows while not playing.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.status_play_toggle);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// Its counterpart shows while playing.
		if (previousButton == null) {
			previousButton = (ImageButton) findViewById(R.id.status_media_previous);
		}
		if (previousButton != null) {
			if (isPlaying) {
				previousButton.setVisibility(View.VISIBLE);
			} else {
				previousButton.setVisibility(View.GONE);
			}
		}
	}

	private void startActionProgress() {
		// Example: called before the menu exists, the flag becomes true and onCreateOptionsMenu
		// starts the spinner later; once the item exists, the flag is false and the spinner starts
		// now.
		actionProgressActive = refreshMenuItem == null;
		if (refreshMenuItem != null) {
			MenuItemProgress.start(refreshMenuItem);
		}
	}

	private void stopActionProgress() {
		if (refreshMenuItem != null) {
			MenuItemProgress.stop(refreshMenuItem);
		}
		actionProgressActive = false;
	}

	private void setTrackTitle(String status) {
		// The text is kept even when the view is missing, so onSaveInstanceState and the Stopped
		// check still see it.
		statusText = status;
		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.status_text);
		}
		if (titleText != null) {
			titleText.setText(status);
		}
	}

	private static String analyticsEventName() {
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private boolean isNewUri(String uri) {
		// Null counts as not new, so a null URI is never fetched.
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_actions, menu);

		// With sharing enabled, the share item always shows in the toolbar with the white share
		// icon; otherwise it is removed.
		if (shareEnabled) {
			//Get the share menu item object.
			MenuItem shareItem = menu.findItem(R.id.audio_share_menu_item);
			//Check if the shareItem is not null.
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					//Set icon for the item.
					shareItem.setIcon(R.drawable.ic_share_white_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.audio_share_menu_item);
		}

		// The refresh item is kept only when needActionRefresh is set, and a spinner requested
		// earlier starts now that the item exists.
		if (needActionRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh_menu_item);
			if (actionProgressActive) {
				// Progress was requested before the menu existed.
				startActionProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh_menu_item);
		}

		// The base class's three-argument overload finishes the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Id 2 shows the track info layout; OK or cancel clears showingTrackInfo so a recreated
		// activity does not reopen it.
		case 2: {
			trackInfoView = LayoutInflater
					.from(Radio234605.this)
					.inflate(R.layout.track_info, null);
			return new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					showingTrackInfo = false;
				}
			}).
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
		}
		// Id 3 is an indeterminate progress dialog. Cancelling it cancels the loader and removes
		// the dialog, so the next showDialog(3) builds it anew.
		case 3: {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.playlist_track_getting_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (null != trackInfoTask) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			return progress;
		}
		}
		return super.onCreateDialog(id);
	}

	/** Closes the progress dialog and shows the track info dialog for the given track. */
	void showTrackInfo(final AudioItem item, final TrackStats stats) {
		// May run on the loader's thread, so the dialog work is posted to the handler: close the
		// progress dialog, store the texts, reset the scroll, then show dialog 2.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The result of isNewUri is discarded here.
					isNewUri(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, TrackStats stats) {
		String shoutcast;
		// Only real stats fill the server block; null or the empty TrackStats give just the item
		// title and no server text.
		if (stats != null && stats != TrackStats.empty()) {
			String separator = System.getProperty("line.separator");
			// Example: item "Station" with song "Tune" gives "Station", two line separators, then
			// "Tune"; an empty song title leaves just "Station".
			trackInfoTitle = stats.getSongTitle().length() > 0
					? item.title + separator + separator + stats.getSongTitle() : item.title;
			// Five lines joined by the system line separator: a header chosen by streamStatus
			// (non-zero picks the alternate string), bitrate and sample rate, current, peak and
			// maximum listeners.
			shoutcast = new StringBuilder()
					.append(getString(stats.streamStatus != 0
							? R.string.track_info_shoutcast_server_alt : R.string.track_info_shoutcast_server))
					.append(separator)
					.append(getString(R.string.track_info_shoutcast_bitrate, stats.bitrate, stats.sampleRate))
					.append(separator)
					.append(getString(R.string.track_info_shoutcast_listeners, stats.currentListeners))
					.append(separator)
					.append(getString(R.string.track_info_shoutcast_peak_listeners, stats.peakListeners))
					.append(separator)
					.append(getString(R.string.track_info_shoutcast_max_listeners, stats.maxListeners))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always set to "", so onPrepareDialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Prepares the track info dialog with the values loaded for the track,
	 * or starts loading them for the progress dialog.
	 * @param id The ID of the dialog to prepare.
	 * @param dialog The dialog to prepare.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		View div;
		View divname;
		TextView text;

		// Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each row's
		// separator, divider and text show only when its value is non-empty.
		if (id == 2) {
			// Track info dialog.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			text = (TextView) trackInfoView.findViewById(R.id.track_info_title);
			if (text != null) {
				text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle : getString(R.string.track_info_untitled));
			}

			div = trackInfoView.findViewById(R.id.track_info_artist_separator);
			divname = trackInfoView.findViewById(R.id.track_info_artistname_divider);
			text = (TextView) trackInfoView.findViewById(R.id.track_info_artistname);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (div != null) {
					div.setVisibility(View.VISIBLE);
				}
				if (divname != null) {
					divname.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (div != null) {
					div.setVisibility(View.GONE);
				}
				if (divname != null) {
					divname.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			div = trackInfoView.findViewById(R.id.track_info_album_separator);
			divname = trackInfoView.findViewById(R.id.track_info_albumname_divider);
			text = (TextView) trackInfoView.findViewById(R.id.track_info_albumname);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (div != null) {
					div.setVisibility(View.VISIBLE);
				}
				if (divname != null) {
					divname.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (div != null) {
					div.setVisibility(View.GONE);
				}
				if (divname != null) {
					divname.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			div = trackInfoView.findViewById(R.id.track_info_year_separator);
			divname = trackInfoView.findViewById(R.id.track_info_yearname_divider);
			text = (TextView) trackInfoView.findViewById(R.id.track_info_yearname);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (div != null) {
					div.setVisibility(View.VISIBLE);
				}
				if (divname != null) {
					divname.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (div != null) {
					div.setVisibility(View.GONE);
				}
				if (divname != null) {
					divname.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			div = trackInfoView.findViewById(R.id.track_info_shoutcast_separator);
			divname = trackInfoView.findViewById(R.id.track_info_shoutcastname_divider);
			text = (TextView) trackInfoView.findViewById(R.id.track_info_shoutcastname);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (div != null) {
					div.setVisibility(View.VISIBLE);
				}
				if (divname != null) {
					divname.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (div != null) {
					div.setVisibility(View.GONE);
				}
				if (divname != null) {
					divname.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			div = trackInfoView.findViewById(R.id.track_info_description_separator);
			divname = trackInfoView.findViewById(R.id.track_info_description_divider);
			text = (TextView) trackInfoView.findViewById(R.id.track_info_description);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (div != null) {
					div.setVisibility(View.VISIBLE);
				}
				if (divname != null) {
					divname.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
					// Restore the scroll position once the layout is done.
					final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.track_info_scrolling);
					if (sv != null) {
						sv.post(new Runnable() {
							@Override
							public void run() {
								sv.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (div != null) {
					div.setVisibility(View.GONE);
				}
				if (divname != null) {
					divname.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Progress dialog: start loading the info of the pending track.
			final AudioItem track = pendingTrack;
			// A stream goes to TrackInfoLoader unless its URI equals lastBadHtml, in which case
			// the dialog shows at once with empty stats.
			if (track != null) {
				if (track.type.isStream()) {
					if (isNewUri(track.uri)) {
						pendingTrack = track;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackStats stats) {
								showTrackInfo(track, stats);
							}
						};
						TrackInfoLoader loader = new TrackInfoLoader(listener);
						trackInfoTask = loader;
						loader.execute(new String[]{track.uri});
						return;
					}
					showTrackInfo(track, TrackStats.empty());
					return;
				}
				pendingTrack = track;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackStats stats) {
						showTrackInfo(track, stats);
					}
				};
				// An asset is opened from the playlist folder, or the bare URI when the folder is
				// null or empty; a failed open drops the request and removes the progress dialog.
				if (track.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = track.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				// Other tracks are read by Downloader from their URI.
				Downloader downloader = new Downloader(listener);
				trackInfoTask = downloader;
				downloader.execute(new String[]{track.uri});
				return;
			}
			// With no pending track there is nothing to load, so the progress dialog is removed
			// after this prepare call returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Get the pending track.
		if (pendingTrack != null) {
			// Only a pending track is written; onCreate treats its presence as a reason to keep
			// track info state.
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		// Track info menu values - start
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the view only while the dialog shows; otherwise the last stored
		// offset is kept and written only when the scroll view is found.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.track_info_scrolling);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Track info menu values - end
		outState.putBoolean("StartProgressWhenActionReady", actionProgressActive);
		outState.putBoolean("NeedRefreshAction", needActionRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
		// -1 means no swatch; the container keeps its color, but the status bar controls are
		// tinted either way.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout container = (LinearLayout) findViewById(R.id.city_container);
			if (container != null) {
				container.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(titleTextColor);
	}

	private void applyThemeColor(int themeColor) {
		// -1 asks for the contrast color of the toolbar theme color; if the theme attribute does
		// not resolve, the current themeColor stays.
		if (themeColor == -1) {
			// Take the foreground color of the toolbar theme, if there is one.
			int currentTheme = ThemeAttributes.resolveAttribute(this, R.attr.toolbarTheme);
			if (currentTheme != 0) {
				themeColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, currentTheme));
				this.themeColor = themeColor;
			}
		} else {
			this.themeColor = themeColor;
		}
		// The dark variant starts equal to themeColor and is blended with the toolbar theme color
		// when that attribute resolves.
		themeColorDark = this.themeColor;
		int currentDarkTheme = ThemeAttributes.resolveAttribute(this, R.attr.toolbarTheme);
		if (currentDarkTheme != 0) {
			themeColorDark = ThemeAttributes.blendColor(
					ThemeAttributes.getColor(this, currentDarkTheme), this.themeColor);
		}

		// Tint the status bar controls.
		ImageView imageView;
		// Tints the three transport buttons and both status texts with themeColor.
		imageView = (ImageView) findViewById(R.id.status_play_toggle);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.status_media_previous);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		textView = (TextView) findViewById(R.id.status_elapsed_text);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		imageView = (ImageView) findViewById(R.id.status_media_next);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_place_top));
	}

	/**
	 * Handles the playlist manager's results: a load or expansion installs the manager's static
	 * playlist and hands it to the player, a failed load triggers an expansion, and only
	 * ERROR_EXPANDING among the errors stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean useServicePlaylist;
			if ("com.mivorio.dev241078.app226377.Radio234605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// old local playlist; a service holding no playlist also qualifies.
				useServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode newPlaylistMode = getPlaylistMode();
				// Read the manager's static playlist and store.
				Playlist archivedPlaylist = Radio234605_PlaylistManager.getCurrentPlaylist();
				// Repeat is reset to OFF and the playlist mode carried over before syncing, so the
				// service gets the same settings.
				if (archivedPlaylist != null) {
					playlist = archivedPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.playlistMode = newPlaylistMode;
					syncPlaylistWithService(Radio234605.this, playlist);
					refreshPlaylistView();
					// A loaded playlist is saved again at once through savePlaylist.
					savePlaylist();
					if (useServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// Restarts the blink when the service is paused on the new playlist, as
					// onServiceConnected does.
					if (audioService != null && isPlayingOurPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev241078.app226377.Radio234605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Must expand.
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app226377.Radio234605.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Ignore.
			} else if ("com.mivorio.dev241078.app226377.Radio234605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Act just like a "load".
				useServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// An expanded playlist is installed like a loaded one but not saved here; the
				// manager's save-after-expanding extra covers that.
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode newPlaylistMode = getPlaylistMode();
				// Retrieve playlist, attach to service.
				Playlist archivedPlaylist = Radio234605_PlaylistManager.getCurrentPlaylist();
				if (archivedPlaylist != null) {
					playlist = archivedPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.playlistMode = newPlaylistMode;
					syncPlaylistWithService(Radio234605.this, playlist);
					refreshPlaylistView();
					if (useServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs whether or not a playlist came back, so the spinner never outlives the
				// expansion.
				stopActionProgress();
			} else if ("com.mivorio.dev241078.app226377.Radio234605.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws for a name that is no PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_LOADING: {
						break;
					}
					case ERROR_SAVING: {
						break;
					}
					case ERROR_EXPANDING: {
						stopActionProgress();
						break;
					}
					default: {
						break;
					}
					}
				}
			}
		}
	}

	/**
	 * Hands the playlist to the player service while keeping the service's position. If the
	 * service has no playlist, ours is handed over as is. If the service has a different playlist,
	 * nothing is handed over at all. If it has another copy of the same playlist, the service's
	 * current track is carried into the new copy before the handover.
	 */
	private static void syncPlaylistWithService(Radio234605 activity, Playlist playlist) {
		// Sync the playlist to the service.
		if (activity.audioService == null || playlist == null) {
			return;
		}
		// A null service playlist skips the index work and takes ours directly.
		Playlist servicePlaylist = activity.audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// The same object needs no index transfer; only the player state is copied.
			if (servicePlaylist != playlist) {
				if (!servicePlaylist.isSameAs(playlist)) {
					// Different playlist than this one. Hands off.
					return;
				}
				// Get service's index, place into updated playlist.
				// Priority is to match index, then URI if different.
				int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
				// Example: the service playlist's index is 3 but the service plays another item,
				// so that item is looked up in the new playlist, first as an item and then by URI;
				// no match leaves -1.
				if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), activity.audioService.getCurrentItem())) {
					// Current item either had no index, or not the one the service plays. Look it up.
					AudioItem servicePlaying = activity.audioService.getCurrentItem();
					if (servicePlaying != null) {
						servicePlaylistIndex = playlist.indexOf(servicePlaying);
						if (servicePlaylistIndex == -1) {
							servicePlaylistIndex = playlist.indexOfUri(servicePlaying.uri);
						}
					} else {
						servicePlaylistIndex = -1;
					}
				}
				// An invalid index leaves the new playlist's current index as it was.
				if (playlist.isValidIndex(servicePlaylistIndex)) {
					playlist.setCurrentIndex(servicePlaylistIndex);
				}
			}
			// Update playlist to have the same state as service.
			playlist.playerState = activity.audioService.getState();
		}
		// Reached for the same object, a missing service playlist, or the same playlist; a
		// different playlist has already returned.
		activity.audioService.setPlaylist(playlist);
		activity.audioService.playerType = 3;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
