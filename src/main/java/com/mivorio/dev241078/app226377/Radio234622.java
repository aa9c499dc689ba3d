/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending intents to a bound
 * AudioService, with a player bar for the title, the elapsed time and play, previous and skip
 * buttons. The playlist comes from resource arrays, or from a JSON file that
 * Radio234622_PlaylistManager loads or expands in the background; results come back as local
 * broadcasts to PlaylistManagerReceiver. AudioServiceReceiver and a one-second polling runnable
 * keep the player bar in step with the service, but only while the service holds this activity's
 * playlist. The `playlist` and `audioService` fields are the shared state that almost every method
 * checks for null. Lifecycle order matters: onCreate builds views and starts the playlist, onStart
 * binds and registers receivers, onServiceConnected hands over the playlist and any auto-play, and
 * onStop saves, unbinds and unregisters.
 */
package com.mivorio.dev241078.app226377;

import android.Manifest;
import android.annotation.TargetApi;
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
import unnamed.Downloader;
import unnamed.IdGenerator;
import android.support.v4.content.LocalBroadcastManager;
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

public class Radio234622 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means the color has not been resolved yet; onCreate fills it once from ResourceColors,
	 * and it is then used only to build the fallback share label.
	 */
	int defaultColor = -1;

	private static boolean enabled = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list the adapter shows. It can be swapped for the service's own instance in
	 * onServiceConnected, or for the manager's result on a load or expand broadcast, so code
	 * should never hold on to an old reference.
	 */
	private Playlist playlist;
	/**
	 * Set in onCreate from Playlist.isExpandable or restored from the saved state; it decides
	 * whether onStop saves the JSON file and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index from the "AutoPlayTrack" extra, -1 when there is none. It is consumed and reset
	 * by onServiceConnected or refreshPlaylistView, whichever first finds both the playlist and
	 * the service present.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no explicit track is pending, track 0 is played once the playlist and the
	 * service are both ready; onCreate always clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Remembers a request to spin the refresh item that was made before the options menu existed;
	 * onCreateOptionsMenu starts the spinner when it sees this flag, and the flag survives
	 * rotation.
	 */
	private boolean progressStartPending;
	private boolean needRefreshAction;
	/**
	 * Null until the menu is built, or when the refresh action has been removed;
	 * startRefreshProgress then only sets progressStartPending.
	 */
	private MenuItem refreshMenuItem;
	
	private boolean retainedInstance;

	/**
	 * Together with permissionTrack, holds the context-menu group and track index while a
	 * permission dialog or the system settings screen is open; -1 in either means nothing is
	 * pending, and both go back to -1 when a request ends or is declined.
	 */
	private int permissionRequest = -1;
	private int permissionTrack = -1;

	private ImageButton playButton;
	private ImageButton previousButton;
	private ImageButton skipButton;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private StreamMode streamMode = StreamMode.STREAM;

	/**
	 * A single Toast is reused so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Kept until applyThemeColor assigns a color; it stays at this starting value if the theme
	 * attribute cannot be resolved and no color is passed in.
	 */
	private int accentColor = -536870913;

	/**
	 * True from onServiceConnected until onStop or onServiceDisconnected. serviceBinding covers
	 * the gap between bindService and the callback, so onStart does not bind a second time.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate both which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on groups 1 to 4.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetAlarm = false;
	private boolean canSetNotification = false;
	private boolean canShare = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the share item as a permanent action icon or
	 * removes it.
	 */
	private boolean showShareAction = true;

	/**
	 * The visibility the next blink tick applies; the tick flips it each time it runs.
	 */
	private boolean textBlinkOn = false;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; showTrackInfo
	 * uses it to move task callbacks onto the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Cached views, looked up lazily. onStop clears title1Text and seekBar so they are found again
	 * after a restart, and seekBar is only ever assigned in the Stopped branch of
	 * AudioServiceReceiver.
	 */
	private TextView title1Text;
 	private TextView timeText;
	private SeekBar seekBar;

	/**
	 * The last text shown in title1Text. It is saved across rotation and compared with the
	 * lost-connection message to decide whether a stop should blank the title.
	 */
	private String statusText;

	/**
	 * Records the text before touching the view, so the value survives in statusText, and is
	 * saved, even when the layout has no title view.
	 */
	private void setTitle1Text(String text) {
		statusText = text;
 		if (title1Text == null) {
 			title1Text = (TextView) findViewById(R.id.title1Text);
 		}

 		if (title1Text != null) {
 			title1Text.setText(text);
 		}
	}

	/**
	 * Does nothing when the layout has no timeText view.
	 */
	private void setTimeText(String text) {
 		if (timeText == null) {
 			timeText = (TextView) findViewById(R.id.timeText);
 		}

 		if (timeText != null) {
 			timeText.setText(text);
 		}
	}

	/**
	 * Set in applyThemeColor to the accent color, or to a blend of the theme color and the accent
	 * when the theme attribute resolves.
	 */
	private int accentDarkColor = -536870913;

	/**
	 * Obtained from the binder's serviceRef and cleared only in onDestroy, so it keeps its value
	 * while the activity is stopped and unbound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Runs the hand-over once binding finishes: refresh the player bar, resume blinking when
	 * paused, reconcile the service's playlist with ours and then start any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// serviceRef.get() can yield null, which is why every use below checks audioService
			// again.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			
			// Refreshes the time and the buttons before the pause check below, so the display is
			// correct whether or not blinking restarts.
			syncPlaybackState();

			// onStop stops the blinking, so a service that was left paused on this playlist needs
			// it started again here.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() ==
					AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// Three outcomes. A service with no playlist is given ours. A service holding an
				// equal list is adopted, so both sides share one object with the same current
				// index. A service playing some other list is left alone and ours stays as it is.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					// Every place in this class that hands the service a playlist also sets player
					// type 3 and turns auto-play off.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// An explicit track takes precedence over the generic pending flag. Both are
				// cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Stores the cache service, opens "audio_cache.dat" and then calls mergeAndDelete with this
	 * activity's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			
			audioCacheService.openFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio234622_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// loadingDialog is dropped as well, because it belongs to the service connection that
			// just ended.
			cacheServiceBound = false;
			loadingDialog = null;
		}
	};
	
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * audioCacheService stays null until cacheConnection connects; most cache actions below fall
	 * back to starting AudioCacheService with an intent in that case.
	 */
	private CacheCallback loadingDialog;
	
	// Toggles the time text on and off while playback is paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    	@Override
		public void run() {
        	// Each stop() call elsewhere is followed by forcing timeText visible, because the last
        	// tick may have left it hidden.
        	if (timeText != null) {
	        	timeText.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
	        	textBlinkOn = !textBlinkOn;
        	}
    	}
    });
	
    /**
     * Polls the service for its position and reposts itself one second later only while the
     * service reports that it is playing, so the loop ends on its own after a pause or a stop. A
     * position of -1 means the position is unknown and is shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() { 
        @Override
		public void run() {
        	if (audioService != null) {            		
        		// With a seek bar, both the bar and the text are updated and the repost goes
        		// through the bar. Without one, only the text is updated and the repost goes
        		// through timeText, so each onStop removal has to cover both views.
        		if (seekBar != null) {
	        		int playerProgress = audioService.getPosition();
	        		if (playerProgress != -1) {
	        			seekBar.setProgress(playerProgress);
	        			setTimeText(TimeFormatter.format(playerProgress));
	        		} else {
	        			seekBar.setProgress(playerProgress);
	        			setTimeText("0:00");
	        		}
	        
	        		if (audioService.isPlaying()) {
	        			seekBar.postDelayed(progressRunnable, 1000);
	        		}
        		} else {
        			int playerProgress = audioService.getPosition();
	        		if (playerProgress != -1) {
	        			setTimeText(TimeFormatter.format(playerProgress));
	        		} else {
	        			setTimeText("0:00");
	        		}
	        
	        		if (audioService.isPlaying()) {
	                	timeText.postDelayed(progressRunnable, 1000);
	        		}
        		}
        	}
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all three receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.title_detail_Program_Radio);

		// The player buttons live in the stub's layout, so it is inflated before the buttons are
		// looked up. NO_ID leaves the inflated root with the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.playerButtonsStub);
		if (stub != null) {
			stub.setLayoutResource(R.layout.player_buttons);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.playButton);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (previousButton == null) {
			previousButton = (ImageButton) findViewById(R.id.previousButton);
		}
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		if (skipButton == null) {
			skipButton = (ImageButton) findViewById(R.id.skipButton);
		}
		if (skipButton != null) {
			skipButton.setOnClickListener(this);
		}

		// No null check here, so the layout must contain recycler_view; most later code
		// dereferences recyclerView directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = ResourceColors.getDefaultColor(this);
		}

		boolean showingTrack = false;
		boolean gettingTrack = false;
		// Restores the track-info dialog fields, the title text and the menu flags. showingTrack
		// and gettingTrack also change how old a saved playlist file may be below.
		if (savedInstanceState != null) {
			showingTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrack;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				gettingTrack = true;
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
				setTitle1Text(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// Extras are read only on a fresh start, so a rotation does not replay the auto-play
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is idle, an expandable playlist is loaded from its JSON file, and any
		// other playlist is built at once from resource arrays. If the manager is busy, no second
		// job is started; the result arrives through PlaylistManagerReceiver and only the flags
		// and the spinner are restored here.
		if (!Radio234622_PlaylistManager.isLoadingOrExpanding(this)) {
			boolean expandable = Playlist.isExpandable(this, R.array.pl_tracks, R.array.pl_files);
			playlistExpandable = expandable;
			if (expandable) {
				needRefreshAction = true;
				// The normal limit is 24*60*60*1000 = 86,400,000 ms, one day. 0 is passed instead
				// while a track-info dialog is open or being fetched.
				long maxAge = (showingTrack || gettingTrack) ? 0L : 24 * 60 * 60 * 1000L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio234622/radio_playlist_226377_241078_234622";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.pl_files,
						R.array.pl_artists, R.array.pl_albums, R.array.pl_tracks);
				// A playlist built from resources always starts with repeat off and with the
				// current playlist mode.
				resourceBuilder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
				resourceBuilder.playlistMode = getCurrentPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				// Builds or updates the adapter at once, because this path does not wait for a
				// broadcast.
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.pl_tracks, R.array.pl_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio234622_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
		AdBannerHelper.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyThemeColor to take the accent from the theme.
		applyThemeColor(-1);
	}

	/**
	 * Builds "title (album, artist, year)" with the missing parts left out, adds the URI for
	 * streams, and wraps the result with format_quote_something_quote. For example, album "Live",
	 * no artist and year "1999" give "Song (Live, 1999)". With no title the URI alone is used, and
	 * a null track yields the format applied to "".
	 */
	private String buildTrackLabel(AudioItem track) {
		String speechText = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				speechText = title;

				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					speechText += " (";

					if (hasAlbum) {
						speechText += album;
						if (hasArtist) {
							speechText += ", ";
							speechText += artist;
						}
						if (hasYear) {
							speechText += ", ";
							speechText += year;
						}
					} else if (hasArtist) {
						speechText += artist;
						if (hasYear) {
							speechText += ", ";
							speechText += year;
						}
					} else if (hasYear) {
						speechText += year;
					}

					speechText += ")";
				}

				// For a stream the URI goes after the title, separated by one space.
				if (track.isStream()) {
					if (speechText.length() > 0) {
						speechText += " ";
					}
					speechText += track.uri;
				}
			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					speechText = track.uri;
				}
			}
		}
		return getString(R.string.format_quote_something_quote, speechText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read again on every start, so preference changes made elsewhere take effect after
		// returning.
		streamMode = PodcastPreferences.getStreamMode(this);
	
		// Start the audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created only when it is null; onStop unregisters it and sets it back to
		// null, so repeated start/stop cycles never register a receiver twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
	    
	    	if (audioReceiver != null) {
	     		// LocalBroadcastManager only delivers broadcasts sent inside this process.
	     		broadcastManager.registerReceiver(audioReceiver, filter);
	    	}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234622.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev241078.app226377.Radio234622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app226377.Radio234622.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app226377.Radio234622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app226377.Radio234622.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// audioService survives onStop, and only onDestroy clears it, so this refreshes the player
		// bar right away instead of waiting for onServiceConnected.
		syncPlaybackState();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The file is only saved when no save or expansion is already running in the manager.
		if (playlistExpandable && !Radio234622_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		// Cancelling stops the background loop at its next item and keeps onPostExecute from
		// touching the adapter.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound) {
			// Unbind from the service
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The blinking and the progress updates restart from onStart and onServiceConnected.
		if (blinkTask != null && timeText != null) {
			blinkTask.stop();
			timeText.setVisibility(View.VISIBLE);
		}
		if (timeText != null) {
			timeText.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}

		// With title1Text null, the next syncPlaybackState writes the service's now-playing text
		// into the title again.
		title1Text = null;
		seekBar = null;
		
		stopRefreshProgress();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_radio, menu);
		if (showShareAction) {
			MenuItem shareButton = menu.findItem(R.id.action_share);
			if (shareButton != null) {
				shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareButton != null) {
					shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareButton.setIcon(R.drawable.ic_action_share);
				}
			}
		} else {
			menu.removeItem(R.id.action_share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.action_refresh);
			if (progressStartPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.action_refresh);
		}
		// Calls the base class overload that takes the inflater, passing false as its third
		// argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Puts an empty playlist with the same path and modes into the manager's static slot, then
	 * asks the manager to fill it from the four resource arrays and save it to the JSON file. The
	 * spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev241078.app226377.Radio234622.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio234622_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio234622/radio_playlist_226377_241078_234622";
		builder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
		builder.playlistMode = getCurrentPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio234622_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.pl_files);
		i.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.pl_artists);
		i.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.pl_albums);
		i.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.pl_tracks);
		i.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234622_playlist.json");
		i.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		startRefreshProgress();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.action_share_debug:
			Toast.makeText(this, R.string.help_message, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.action_refresh:
			// Stores the list position first, so refreshPlaylistView can scroll back to it when
			// the expanded list arrives.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.action_repeat_all_tracks:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.action_repeat_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.action_repeat_one_track:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.action_share:
			String label = "";
			// The service's now-playing text is preferred unless it is the lost-connection
			// message. Otherwise the current playlist item is described, and if neither yields
			// text a quoted fallback label built from defaultColor is shared.
			if (audioService != null && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.message_lost_connection))) {
					label = getString(R.string.format_quote_something_quote, nowPlaying);
				}

				AudioItem nowPlayingItem = audioService.getCurrentItem();
				if (nowPlayingItem != null && nowPlayingItem.isStream()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += nowPlayingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentTrack = playlist.getCurrentItem();
				label = buildTrackLabel(currentTrack);
			}
			String shareText = label.length() == 0 ?
					getString(R.string.format_quote_something_quote, ResourceColors.getLabel(this, defaultColor)) :
					label;
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
    		shareIntent.setType("text/plain");
    		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    		startActivity(shareIntent);
			handled = true;
			break;
		case R.id.action_sequential:
			setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.action_shuffle:
			setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
		case R.id.skipButton:
			if (audioService != null) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			break;
		}
		
		if (!handled) {
			return super.onOptionsItemSelected(item) ? true : false;
		}

		return true;
	}

	/**
	 * A named preference file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
	 * getPreferences(MODE_PRIVATE), which is per activity and holds the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(
				"com.mivorio.dev241078.app226377.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Lookup order is the local playlist, then the service, then SEQUENTIAL; the result is null
	 * only if the source consulted holds null.
	 */
	private Playlist.PlaylistMode getCurrentPlaylistMode() {
		Playlist.PlaylistMode m = null;
		if (m == null) {
			if (playlist != null) {
				m = playlist.playlistMode;
			} else if (audioService != null) {
				m = audioService.getPlaylistMode();
			} else {
				m = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return m;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), along
	 * with the player state and the current index when a playlist exists. commit writes
	 * synchronously before onPause returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleItemPosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstVisibleItemPosition = 0;
			}
			int position = firstVisibleItemPosition;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor ed = settings.edit();
				if (ed != null) {
					ed.putInt("listIndex", position);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules it out.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tpm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tpm == null || tpm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Null or empty messages are ignored.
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

	/**
	 * The same listener handles both OK and Cancel and tells them apart by `which`; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
				.create().show();
	}
	
	/**
	 * The local list and the service's list may be different objects, so both get the mode; it is
	 * also persisted so later playlists start with it.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String statusText) {
		if (playlist != null) {
			playlist.playlistMode = mode;
		}
		Playlist servicePlaylist = audioService != null ?
				audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
		}
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}
	
	/**
	 * The repeat mode goes to the service through its setter, to the local list directly, and to
	 * preferences; a toast is shown only when status text is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Replaces whatever playlist the service holds with ours and plays its current index, or
		// index 0 when there is no playlist.
		if (id == R.id.playButton) {
			// Start media streaming service, passing the current track
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());

				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

				playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);

				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.previousButton) {
			if (audioService != null) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.skipButton) {
			if (audioService != null) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.shuffleButton) {
			// While the service holds this playlist, the button sends pause and returns without
			// reshuffling; otherwise the local list is shuffled and redrawn.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.message_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.addTrackButton) {
			// While the service holds this playlist, the button sends stop and returns; otherwise
			// the list switches to manual add mode and is redrawn.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.setAddMode(Playlist.PlaylistAddMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.message_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.sequentialButton) {
			if (getCurrentPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.message_set_playlist_mode_to_Shuffle));
			} else {
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.message_set_playlist_mode_to_Sequential));
			}
		} else if (id == R.id.repeatButton) {
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, treating a missing playlist or mode as
			// OFF.
			Playlist.RepeatMode m = playlist != null && playlist.repeatMode != null ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (m) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.message_set_repeat_mode_to_Repeat_One));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.message_set_repeat_mode_to_Repeat_All));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.message_set_repeat_mode_to_Off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		int id = aItem.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(aItem);
		}
		int group = aItem.getGroupId();
		switch (group) {
			// Groups 1 to 3 go straight to the storage-permission step when system settings are
			// writable; otherwise the user is first sent to the settings screen, and
			// onActivityResult continues with request code 50.
			case 1:
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, id);
					} else {
						showSettingsPermissionDialog(1, id);
					}
				}
				break;
			case 2:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, id);
					} else {
						showSettingsPermissionDialog(2, id);
					}
				}
				break;
			case 3:
				if (canSetNotification) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, id);
					} else {
						showSettingsPermissionDialog(3, id);
					}
				}
				break;
			case 4:
				if (canShare) {
					if (playlist != null) {
						AudioItem itemModel = playlist.getItem(id);
						if (itemModel != null) {
							String trackLabel = buildTrackLabel(itemModel);
							String shareText = trackLabel.length() == 0 ?
									getString(R.string.format_quote_something_quote,
											ResourceColors.getLabel(this, defaultColor)) :
									trackLabel;

							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							startActivity(shareIntent);
						} else {
							Toast.makeText(this, R.string.error_no_audio_track, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.message_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						item.type.isStream();
						// The progress dialog's onPrepareDialog reads pendingTrack to start the
						// lookup.
						pendingTrack = item;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator. Intents
						// that differ only in extras would otherwise match an earlier
						// PendingIntent, which flags 0 would reuse with its old extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX",
								Radio234622_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
						}
						// The play intent also carries a PendingIntent for the manager's load
						// intent for the same JSON file, alongside the playlist id and prefix.
						Intent loadIntent = Radio234622_PlaylistManager.buildLoadIntent(this,
								"Radio234622_playlist.json");
						playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_cannot_cache_track, Toast.LENGTH_LONG).show();
							return true;
						}
						// When the cache service is not bound, the same download is requested by
						// starting AudioCacheService with a DOWNLOAD intent that asks for
						// auto-play and carries the play intent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent =
									new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							startService(downloadIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					// Downloads only; streams and items that are not downloadable are skipped, and
					// AUTOPLAY is false in the fallback intent.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent downloadIntent =
									new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; unlike download and delete, there is no
				// intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// The clicked index is only checked for playability; previous and next act on
				// whatever the service is playing, and only while it holds this playlist.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isPlayable(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isPlayable(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// When the service holds this playlist and the item is playable, playback stops
				// and the stored progress for the item's URI resets to 0; otherwise only the
				// progress resets. Either way, the list is redrawn only when something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isPlayable(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(id), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(id), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(audioItem.uri);
						} else {
							Intent deleteIntent =
									new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE",
											null, getApplicationContext(),
											AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(aItem);
		}

		return true;
	}
	
	/**
	 * When the menu item does not exist yet, the request is only recorded so onCreateOptionsMenu
	 * can start the spinner later.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemProgress.start(refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemProgress.stop(refreshMenuItem);
		}
		// Also clears the pending request, so a menu built later does not start a spinner for a
		// job that has already finished.
		progressStartPending = false;
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise the service
	 * resolves the full path.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles the cache records of each playlist URI with the files on external storage and
	 * with the service's playback state, off the main thread. It returns a Boolean that tells
	 * onPostExecute whether the list must be redrawn. All data is read through `host`.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio234622 host;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean requestUpdate = false;
			if (host.playlist != null && host.audioCacheService != null) {
				// When external storage is not mounted, no cached file counts as present; for
				// example, an item marked downloaded is then marked not downloaded and a redraw is
				// requested.
				boolean shouldCache = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				boolean autoDownload = ConnectivityHelper.canDownload();
				if (host.audioService != null) {
					boolean isServiced = host.playlist.isSameAs(host.audioService.getPlaylist());
					// isNow only matters together with isServiced, and both checks below test the
					// two together.
					AudioItem current = isServiced ? host.audioService.getCurrentItem() :
						AudioItem.empty();
					int size = host.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isNow = item.isSameAs(current);
							if (host.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem =
										host.audioCacheService.getItem(uri);
								// A downloaded flag without a file is cleared. A DOWNLOADED state
								// without the flag is either confirmed, when the file exists, or
								// reset to NONE.
								if (cacheItem.downloaded) {
									if (!(shouldCache && host.cacheFileExists(cacheItem.fileName))) {
										host.audioCacheService.setDownloaded(uri, false);
										requestUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (shouldCache && host.cacheFileExists(cacheItem.fileName)) {
										host.audioCacheService.setDownloaded(uri, true);
									} else {
										host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									requestUpdate = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading once ConnectivityHelper allows
								// it. Items still marked PLAYING or STREAMING that are not the
								// service's current item become STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isStream()) {
										host.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!isServiced || !isNow)) {
									host.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.STOPPED);
									requestUpdate = true;
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED to
							// match the live player.
							if (isServiced && isNow) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.audioCacheService.setItemStatus(uri,
												CacheItem.CacheState.STREAMING);
									} else {
										host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									requestUpdate = true;
								} else if (host.audioService.isPaused()) {
									host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									requestUpdate = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file and flag checks run; playback states are
					// left as they are.
					int size = host.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (host.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem =
										host.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (shouldCache && host.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									host.audioCacheService.setDownloaded(uri, false);
									requestUpdate = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (shouldCache && host.cacheFileExists(cacheItem.fileName)) {
										host.audioCacheService.setDownloaded(uri, true);
									} else {
										host.audioCacheService.setItemStatus(uri,
												CacheItem.CacheState.NONE);
									}
									requestUpdate = true;
								}
							}
						}
					}
				}
			} else if (host.playlist != null) {
				AudioCacheService service = host.audioCacheService;
			}

			return new Boolean(requestUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean requestUpdate = (Boolean) o;
			// Runs on the main thread and does nothing after a cancel.
			if (!isCancelled() && requestUpdate.booleanValue() && host.recyclerView != null) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheTask;

	/**
	 * Only acts while the service holds this playlist. It writes the time, starts the one-second
	 * polling loop when playing and sets the buttons; the title is written only when title1Text is
	 * null.
	 */
	private void syncPlaybackState() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.isActive()) {
				if (title1Text == null) {
					setTitle1Text(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeText != null) {
					timeText.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayerButtons(audioService.isPlaying());
		}
	}

	/**
	 * True whenever the service holds an equal playlist, whether or not it is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The play button shows unless this playlist is playing, and the previous button shows only
	 * while it is; the skip button is left as it is.
	 */
	private void updatePlayerButtons(final boolean isPlaying) {
		boolean playing = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.playButton);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (previousButton == null) {
			previousButton = (ImageButton) findViewById(R.id.previousButton);
		}
		if (previousButton != null) {
			if (playing) {
				previousButton.setVisibility(View.VISIBLE);
			} else {
				previousButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Sets the local current index, but sends nothing if the adapter does not exist yet, which is
	 * the case before the playlist first loads. When the service is not bound, the play intent
	 * doubles as the bind intent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX",
								trackIndex);

			startService(playIntent);

			// Cleared so the next syncPlaybackState writes the new track's now-playing text.
			title1Text = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackState();
			}
		}
	}
	
	/**
	 * Broadcasts are ignored unless the service holds this playlist, so another screen's playback
	 * never changes this player bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
	
			if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra(
						"com.mivorio.dev241078.app226377.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or names no constant.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) {
						setTitle1Text(audioService.getNowPlayingText());
					}
					updatePlayerButtons(true);
					if (blinkTask != null && timeText != null) {
						blinkTask.stop();
						timeText.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// The seek bar resets and the title is blanked, except when it shows the
				// lost-connection message, which stays visible after the stop.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) Radio234622.this.findViewById(R.id.seekBar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayerButtons(false);
					if (blinkTask != null && timeText != null) {
						blinkTask.stop();
						timeText.setVisibility(View.VISIBLE);
					}
					if (statusText != null &&
							!statusText.equals(
							getString(R.string.message_lost_connection))) {
						setTitle1Text("");
					}
					break;
				// syncPlaybackState starts the one-second polling loop; the blinking from a pause
				// is stopped and the text forced visible.
				case Playing:
					syncPlaybackState();
					updatePlayerButtons(true);
					if (blinkTask != null && timeText != null) {
						blinkTask.stop();
						timeText.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayerButtons(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				default:
					break;
				}
				
				// The list is redrawn after each state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					 int seekPos = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
	
					 // Set the display text for the seek position
					 seekBar.setProgress(seekPos);
					 setTimeText(TimeFormatter.format(seekPos));
				} else {
					int seekPos = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra(
						"com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
				// Empty or missing text means the connection was lost. Non-empty text is blanked
				// while the service is stopped, unless the lost-connection message is showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.message_lost_connection);
				} else {
					if (audioService != null &&
							audioService.getState() ==
							AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.message_lost_connection))) {
						text = "";
					}
				}
				setTitle1Text(text);
			} else if (!"com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
						"com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitle1Text(message);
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
			String action = intent.getAction();

			if (!"com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces ours, a missing file
	 * triggers an expansion, and only ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev241078.app226377.Radio234622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares against the old local
				// list; a service with no playlist counts as serviced.
				boolean isServiced = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				// Read before the replacement, so the new list keeps the mode of the list it
				// replaces, while repeat is reset to OFF.
				Playlist.PlaylistMode playlistMode = getCurrentPlaylistMode();

				Playlist pl = Radio234622_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = mode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// A loaded list is written back at once; the expanded branch skips this
					// because the expand request already asked the manager to save.
					savePlaylistFile();

					// Make sure playlist is active in the player
					if (isServiced) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackState();

					// The blinking restarts here because a load can finish while the service is
					// paused on this list.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() ==
							AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.mivorio.dev241078.app226377.Radio234622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app226377.Radio234622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isServiced = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode playlistMode = getCurrentPlaylistMode();

				Playlist pl = Radio234622_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = mode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// Make sure playlist is active in the player
					if (isServiced) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
			} else if (!"com.mivorio.dev241078.app226377.Radio234622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev241078.app226377.Radio234622.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
						intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the freshly loaded playlist to the audio service, keeping the current track in sync
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service has no list, it simply gets the new one. When it holds a different,
		// unequal object, the method returns and the other list keeps playing. Otherwise the
		// current index is carried over: the service's index is kept if its item is the one
		// playing, else the playing item is looked up in the new list by item and then by URI. For
		// example, index -1 with the playing item at position 2 of the new list gives 2.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When called from PlaylistManagerReceiver, `playlist` already is the new list, so
				// this branch runs whenever the service holds some other object.
				if (serviceList != playlist) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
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
				// Copies the live player state onto the new list before it replaces the service's
				// list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onItemClick(int aItemIndex) {
		// Negative indices are ignored.
		if (aItemIndex < 0) {
			return;
		}

		playTrack(aItemIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu aMenu, int aItemIndex) {
		if (playlist != null && playlist.isValidIndex(aItemIndex)) {
			AudioItem item = playlist.getItem(aItemIndex);
			if (item != null) {
				aMenu.setHeaderTitle(item.title);
				aMenu.add(6, aItemIndex, 0, R.string.context_menu_title_item_info);
			} else {
				aMenu.setHeaderTitle(R.string.menu_title_media_item);
			}
			if (canSetRingtone && isPhoneCapable()) {
				aMenu.add(1, aItemIndex, 0, R.string.menu_item_set_ringtone);
			}
			if (canSetAlarm) {
				aMenu.add(2, aItemIndex, 0, R.string.menu_item_set_alarm);
			}
			if (canSetNotification) {
				aMenu.add(3, aItemIndex, 0, R.string.menu_item_set_notification);
			}
			if (canShare) {
				aMenu.add(4, aItemIndex, 0, R.string.menu_item_share);
			}
		}
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.parent_class_names_radio);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.title_detail_Program_Radio);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_activity_material);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system "modify system settings" screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequest != -1 && permissionTrack != -1) {
					setRingtoneWithPermission(permissionRequest, permissionTrack);
				}
			} else {
				permissionRequest = -1;
				permissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequest = -1;
		permissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After a restart, the manager's last status decides the next step: EXPANDED expands again
		// and SAVED reloads the file with the one-day limit. Any other status does nothing.
		if (playlistExpandable) {
			AdBannerHelper.reset();
			PlaylistStatus status = Radio234622_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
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
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View contentView = trackInfoView.findViewById(R.id.content_scroll_view);
			if (contentView != null) {
				trackInfoScrollY = contentView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onToolbarSwatchReady(int titleBarColor, int accentColor) {
		if (titleBarColor != -1) {
			toolbarColor = titleBarColor;
			LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.playerButtonsStub);
			if (buttonsLayout != null) {
				buttonsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private int toolbarColor;

	/**
	 * With -1, the accent becomes the contrast color of the theme's stationAccentColor, and the
	 * previous accent stays when that attribute does not resolve. SRC_IN keeps each icon's shape
	 * from its alpha and paints it with the accent.
	 */
	private void applyThemeColor(int accentColor) {
		if (accentColor == -1) {
			int themeAttr = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
			if (themeAttr != 0) {
				accentColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, themeAttr));
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}

		accentDarkColor = this.accentColor;
		int themeAttr = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
		if (themeAttr != 0) {
			int tc = ThemeAttributes.getColor(this, themeAttr);
			accentDarkColor = ThemeAttributes.blendColor(tc, this.accentColor);
		}

		ImageView image = (ImageView) findViewById(R.id.playButton);
		if (image != null) {
			image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.previousButton);
		if (image != null) {
			image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.title1Text);
		if (text != null) {
			text.setTextColor(this.accentColor);
		}
		text = (TextView) findViewById(R.id.timeText);
		if (text != null) {
			text.setTextColor(this.accentColor);
		}

		image = (ImageView) findViewById(R.id.skipButton);
		if (image != null) {
			image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Storing the list position on every pause lets refreshPlaylistView scroll back to it
		// later.
		savePlaybackState();

		retainedInstance = false;
	}
	
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
 	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is in milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		Intent i = new Intent("com.mivorio.dev241078.app226377.Radio234622.PlaylistManager.action.LOAD", null,
				this, Radio234622_PlaylistManager.class);
		i.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234622_playlist.json");
		i.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}
	
	/**
	 * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
	 * stored position. After that it starts any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.visualizer_track_item);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int itemIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(itemIndex);
			}
		}

		// Start any pending auto-play once the playlist is ready
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isServiced = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on a different list. autoPlayTrack is cleared even when nothing is
				// played.
				if (audioService.isStopped() || audioService.isPaused() && !isServiced) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isServiced = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServiced) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The playlist reaches the manager through setCurrentPlaylist, not through the intent, so the
	 * static slot must be set before the service starts.
	 */
	private void savePlaylistFile() {
		Intent i = new Intent("com.mivorio.dev241078.app226377.Radio234622.PlaylistManager.action.SAVE", null,
				this, Radio234622_PlaylistManager.class);
		i.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234622_playlist.json");
		Radio234622_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Records the group and track first, because the dialog and permission callbacks only have
	 * those fields. If the storage permission is missing, a rationale dialog or a direct request
	 * is shown, using the group as the request code.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		permissionRequest = requestCode;
		permissionTrack = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.storage_permission_rationale), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Radio234622.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
						} else {
							permissionRequest = -1;
							permissionTrack = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequest = -1;
						permissionTrack = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// The permission is already held, so the request finishes here and the pending values are
		// cleared.
		switch (requestCode) {
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		permissionRequest = -1;
		permissionTrack = -1;
	}

	/**
	 * OK opens the system screen for this package's write-settings permission with request code
	 * 50; Cancel or dismissing the dialog clears the pending values.
	 */
	private void showSettingsPermissionDialog(int requestCode, int position) {
		permissionRequest = requestCode;
		permissionTrack = position;
		showConfirmDialog(getString(R.string.write_settings_rationale), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
					startActivityForResult(intent, 50);
				} else {
					permissionRequest = -1;
					permissionTrack = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequest = -1;
				permissionTrack = -1;
			}
		});
	}
	
	/**
	 * Needs mounted external storage and an existing item, and rejects streams, and plain
	 * ringtones on devices without phone support. The item, the playlist folder and the type go to
	 * SetRingtoneService.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isStream()) {
						Toast.makeText(this,
								getString(R.string.msg_could_not_set_repeating_stream_as_recurring_ringtone,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.error_phone_required_to_set_ringtones,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_no_audio_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.message_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.msg_external_storage_required_to_set_recurring_ringtone,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any value other than the three RingtoneManager types throws; the callers here pass only
	 * those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.label_alarm;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.label_notification;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.label_ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}
	
	private static final int DIALOG_GET_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;
	TrackInfoTask pendingTask;
	/**
	 * The URL that hasNewTrackHtml treats as already seen; it is restored from and saved to the
	 * instance state.
	 */
	volatile String lastBadHtml;
	AudioItem pendingTrack;
	private View trackInfoView;
	/**
	 * The contents of the info dialog are kept in fields so onPrepareDialog can refill the managed
	 * dialog after a rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	
	/**
	 * Can be called from a task callback, so all dialog work is posted to the main-thread handler.
	 * The title becomes the track title, two line breaks and the stream's song title when one is
	 * given; the stats block lists bitrate, sample rate and listener counts.
	 */
	void showTrackInfo(final AudioItem track,
			final TrackStats trackStats) {
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					String shoutcast;
					if (trackStats != null && trackStats != TrackStats.empty()) {
						String infoSeparator = System.getProperty("line.separator");

						if (trackStats.getSongTitle().length() > 0) {
							trackInfoTitle = track.title + infoSeparator + infoSeparator + trackStats.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}

						// A non-zero streamStatus selects the aliases heading, and zero selects
						// the description heading.
						if (trackStats.streamStatus != 0) {
							shoutcast = getString(R.string.title_aliases) +
									infoSeparator;
						} else {
							shoutcast = getString(R.string.title_description) +
									infoSeparator;
						}

						shoutcast += getString(R.string.format_number_out_of_total,
								trackStats.bitrate, trackStats.sampleRate) + infoSeparator;
						shoutcast += getString(R.string.format_number_played_once,
								trackStats.currentListeners) + infoSeparator;
						shoutcast += getString(R.string.format_number_played_tir,
								trackStats.peakListeners) + infoSeparator;
						shoutcast += getString(R.string.format_number_skipped,
								trackStats.maxListeners);
					} else {
						trackInfoTitle = track.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, which hides their rows in
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewTrackHtml(track.uri);
				}
			});
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.trackTitleView);
				if (text != null) {
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_info_untitled));
				}
				
				View panel = trackInfoView.findViewById(R.id.trackArtistRow);
				View divider = trackInfoView.findViewById(R.id.trackArtistDivider);
				text = (TextView) trackInfoView.findViewById(R.id.trackArtistView);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (panel != null) {
						panel.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (panel != null) {
						panel.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				panel = trackInfoView.findViewById(R.id.trackAlbumRow);
				divider = trackInfoView.findViewById(R.id.trackAlbumDivider);
				text = (TextView) trackInfoView.findViewById(R.id.trackAlbumView);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (panel != null) {
						panel.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (panel != null) {
						panel.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				panel = trackInfoView.findViewById(R.id.trackYearRow);
				divider = trackInfoView.findViewById(R.id.trackYearDivider);
				text = (TextView) trackInfoView.findViewById(R.id.trackYearView);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (panel != null) {
						panel.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (panel != null) {
						panel.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				panel = trackInfoView.findViewById(R.id.trackShoutcastRow);
				divider = trackInfoView.findViewById(R.id.trackShoutcastDivider);
				text = (TextView) trackInfoView.findViewById(R.id.trackShoutcastView);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (panel != null) {
						panel.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (panel != null) {
						panel.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				panel = trackInfoView.findViewById(R.id.trackDescriptionRow);
				divider = trackInfoView.findViewById(R.id.trackDescriptionDivider);
				text = (TextView) trackInfoView.findViewById(R.id.trackDescriptionView);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (panel != null) {
						panel.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.content_scroll_view);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
		                        public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
		                        }
		                    });
						}
					}
				} else {
					if (panel != null) {
						panel.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Without a pending track, for example after the task was cancelled, the progress
			// dialog is removed through a posted runnable.
			final AudioItem track = pendingTrack;
			if (track == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
                        public void run() {
                        	removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
				}
				return;
			}

			// A stream whose URL matches lastBadHtml shows the dialog at once with empty stats
			// instead of downloading.
			if (track.type.isStream()) {
				if (!hasNewTrackHtml(track.uri)) {
					showTrackInfo(track, TrackStats.empty());
					return;
				}
				pendingTrack = track;
				TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackStats trackStats) {
						showTrackInfo(track, trackStats);
					}
				};
				Downloader loader = new Downloader(streamCallback);
				pendingTask = loader;
				loader.execute(new String[] {track.uri});
				return;
			}

			pendingTrack = track;
			TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
				@Override
				public void onTrackInfo(TrackStats trackStats) {
					showTrackInfo(track, trackStats);
				}
			};
			if (track.isAsset()) {
				AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
				pendingTask = task;
				try {
					String uri = track.uri;
					String directory = playlist != null ? playlist.folder : null;
					// For example, folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
					// empty folder leaves "a.mp3".
					String path = directory != null && !"".equals(directory) ? directory + "/" + uri : uri;
					task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
				} catch (IOException e) {
					e.printStackTrace();
					pendingTask = null;
					pendingTrack = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								showTrackInfo(track, TrackStats.empty());
							}
						});
					}
				}
				return;
			}
			TrackInfoLoader remoteTask = new TrackInfoLoader(callback);
			pendingTask = remoteTask;
			remoteTask.execute(new String[] {track.uri});
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_TRACK_INFO) {
			LayoutInflater activityInflater = LayoutInflater.from(this);
	    	trackInfoView = activityInflater.inflate(R.layout.dialog_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.label_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
                    @Override
		            public void onClick(DialogInterface dialog, int whichButton) {
                    	showingTrackInfo = false;
                    }
	            })
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            @Override
					public void onCancel(DialogInterface dialogInterface) {
                    	showingTrackInfo = false;
                    }
		        })
		        .create();

			return dialog;
		} else if (id == DIALOG_GET_TRACK_INFO) {
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.message_progress_retrieving_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			// Cancelling stops the lookup task and removes the dialog, so the next showDialog
			// builds a new one.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrack = null;
						
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
		}

		return dialog != null ? dialog : super.onCreateDialog(id);
	}
	
	/**
	 * False for a null URL or for the one stored in lastBadHtml.
	 */
	private boolean hasNewTrackHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	@Override
    protected void onDestroy() {
		// Cancels an unfinished lookup so its callback does not post dialogs for a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;

		audioService = null;
		
		super.onDestroy();
	}
}
