/*
 * Runs a screen that lists radio stations and plays them. The screen builds or loads a playlist,
 * shows it in a RecyclerView, and controls AudioService by sending it start intents. It reads the
 * service's state through a bound connection. Loading, expanding and saving the playlist are
 * handed to Radio234601_PlaylistManager as service intents, and the results return as local
 * broadcasts that PlaylistManagerReceiver applies to mPlaylist. Playback state, position and
 * now-playing text arrive through AudioServiceReceiver, which ignores a broadcast unless this
 * screen's playlist matches the service's. onStart binds the audio service and registers three
 * receivers, and onStop undoes this, so those references are live only between the two calls.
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

/**
 * One instance handles the player button clicks, row clicks and row context menus through these
 * three interfaces. refreshPlaylistView passes this activity to the PlaylistAdapter it creates.
 */
public class Radio234601 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Name of the SharedPreferences file that getPrefs opens; it holds PLAYLIST_MODE and
	 * REPEAT_MODE. The list scroll position and player state go to getPreferences instead.
	 */
	static final String PREFS_NAME = "com.mivorio.dev241078.app226377.AudioActivity";

	/**
	 * Path given to every PlaylistExpander built here, both in onCreate for a fixed playlist and
	 * in expandPlaylist.
	 */
	protected static final String PLAYLIST_KEY = "Radio234601/radio_playlist_226377_241078_234601";

	/**
	 * File name passed to the playlist manager with the load, save and expand requests, so all
	 * three work on the same stored playlist.
	 */
	private static final String PlaylistFileName = "Radio234601_playlist.json";

	/**
	 * Ids of the managed dialogs. Showing DIALOG_TRACK_INFO_PROGRESS starts the details lookup in
	 * onPrepareDialog, and DIALOG_TRACK_INFO shows what the lookup found.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private static boolean sFirstRun = true;
	/**
	 * Shared by every instance of the activity; only isParentReachable uses it.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	private int mToolbarBackgroundColor;
	private String mTitle;

	/**
	 * Set when the binding connects and cleared in onDestroy, so every use checks it for null.
	 * onServiceDisconnected clears only bound, not this field.
	 */
	private AudioService mService;
	private AudioServiceReceiver mAudioServiceReceiver;

	/**
	 * mAudioCacheService is set when mAudioCacheServiceConnection connects. While it is null, the
	 * cache actions in onContextItemSelected start AudioCacheService with an intent instead of
	 * calling it.
	 */
	private boolean audioCacheServiceBound;
	private AudioCacheService mAudioCacheService;

	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	private LocalBroadcastManager mLocalBroadcastHelper;

	/**
	 * Cancelled and dropped in onStop, so a sync never outlives the visible screen.
	 */
	private CacheSyncTask mCacheSyncTask;

	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog from the
	 * mTrackInfo fields below.
	 */
	private View mTrackInfoView;
	/**
	 * These details fields are written by showTrackInfo, saved in onSaveInstanceState and restored
	 * in onCreate, so the open dialog can be refilled after recreation.
	 */
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Item whose details are being fetched. onSaveInstanceState saves it only when non-null. A
	 * restored value makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem mGettingTrackInfo;
	/**
	 * The running lookup. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask mTrackInfoTask;
	/**
	 * Uri compared by isNewHtml: a stream whose uri equals it skips the network lookup and gets
	 * the empty stats result. It is saved and restored with the instance state.
	 */
	volatile String mLastBadSevenHtml;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It decides
	 * whether onStop saves the playlist and whether onRestart expands or reloads it.
	 */
	private boolean mPlaylistIsExpandable;
	/**
	 * The first of onServiceConnected or refreshPlaylistView that finds both a playlist and a
	 * service starts track 0 when this is true, then clears it.
	 */
	private boolean shouldStartPlayback;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean mRetainingInstance;

	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;

	/**
	 * Refresh menu item; it is non-null only while the refresh action stays in the menu, and
	 * updateRefreshMenu and stopProgress spin or stop it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a wanted refresh spinner while the menu item does not exist yet; onCreateOptionsMenu
	 * replays it, and the flag survives recreation through the saved state.
	 */
	private boolean requestRefresh;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean refreshPlaylistActionMenu;

	/**
	 * True while the details dialog is meant to be up. The dialog's OK button and cancel clear it.
	 * The saved copy lets onPrepareDialog refill the dialog after recreation.
	 */
	boolean mShowingTrackInfo;

	/**
	 * The playlist shown in the list. onServiceConnected may swap it for the service's own
	 * matching copy, and the manager broadcasts may replace it, so code holding the previous
	 * object does not see later changes.
	 */
	private Playlist mPlaylist;
	private CacheCallback mCacheCallback;

	private SeekBar mSeekBar;
	private TextView mPositionTextView;
	private TextView mTitleTextView;
	private ImageButton mPlayButton, mPauseButton, mStopButton;

	/**
	 * -1 means not set yet; onCreate replaces it with ResourceColors.getDefaultColor. The share
	 * paths pass it to ResourceColors.getLabel to build fallback text.
	 */
	int mArtworkRes = -1;
	/**
	 * Pending ringtone request, carried across the permission and write-settings round trips. -1
	 * in both fields means none. Type 1, 2 and 3 mean ringtone, notification and alarm, and the
	 * type is also used as the permission request code.
	 */
	private int ringtonePermissionRequestType = -1;
	private int ringtonePermissionRequestId = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private StreamMode mStreamMode = StreamMode.STREAM;

	/**
	 * A single Toast reused by showToast, which only replaces its text before each show.
	 */
	private Toast mToast = null;

	/**
	 * Defaults until applyAccentColor runs from onCreate or onToolbarSwatchReady.
	 */
	private int mAccentColor = 0xdfffffff;
	private int mTextColor = 0xdfffffff;

	/**
	 * bindingService keeps onStart from binding a second time while a bind is pending. onStop
	 * resets both flags only when bound is true.
	 */
	private boolean bound = false;
	private boolean bindingService = false;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
	 * checks the same flags again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationToneEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the toolbar share item.
	 */
	private boolean mShowShareAction = true;

	/**
	 * Flipped on each blink tick; the value read before the flip decides the visibility shown.
	 */
	private boolean showPositionText = false;

	/**
	 * Created with the constructing thread's looper. showTrackInfo and the asset failure path post
	 * through it, so their dialog work runs on that looper.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int mRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, with -1 for none. It waits until
	 * both the playlist and the service exist, and whichever of onServiceConnected or
	 * refreshPlaylistView sees them first uses it up.
	 */
	private int pendingStreamPosition = -1;

	private ServiceConnection mSC = new ServiceConnection() {
		// Runs each time the AudioService binding connects. It syncs the controls, hands this
		// screen's playlist to the service (or takes the service's matching copy), and then starts
		// any pending playback.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The service object is read through the binder's serviceRef, so mService can be null
			// even after connecting, and the checks below allow for that.
			mService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			bound = true;

			// Runs before the playlist handover, so the title, time and buttons first show
			// whatever the service was already doing.
			syncPlayback();

			// onStop stopped the blinking, so a service still paused on this playlist restarts it
			// here.
			if (mService != null && isPlayingThisPlaylist() && mService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (mPlaylist != null && mService != null) {
				Playlist service = mService.getPlaylist();
				// A non-empty service playlist replaces this screen's only when it matches. A
				// non-matching one keeps playing untouched, and this screen keeps its own list.
				if (service != null && service.size() != 0) {
					// the service already holds a matching playlist, use its copy
					if (mPlaylist.matches(service)) {
						mPlaylist = service;
						// Every handover in this class sets playerType to 3; here autoplay is also
						// switched off.
						mService.playerType = 3;
						mService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(service);
						}
					}
				} else {
					// An empty or missing service playlist is simply replaced with this one.
					mService.setPlaylist(mPlaylist);
					mService.playerType = 3;
					mService.setAutoPlay(false);
				}

				// A pending AutoPlayTrack index takes precedence over shouldStartPlayback, and
				// both are cleared after it plays.
				if (pendingStreamPosition >= 0) {
					playFile(pendingStreamPosition);
					pendingStreamPosition = -1;
					shouldStartPlayback = false;
					return;
				}
				if (shouldStartPlayback) {
					playFile(0);
					shouldStartPlayback = false;
				}
			}
		}

		// Only bound is cleared; mService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			bound = false;
		}
	};

	private ServiceConnection mAudioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The cache service is also read through serviceRef; openFile runs before
			// mergeAndDelete on every connect.
			mAudioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			audioCacheServiceBound = true;
			mAudioCacheService.openFile("audio_cache.dat");
			mAudioCacheService.mergeAndDelete("Radio234601_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// mAudioCacheService keeps its last value here; only the flag and the callback are
			// dropped.
			audioCacheServiceBound = false;
			mCacheCallback = null;
		}
	};

	// makes the position text blink while playback is paused
	private BlinkTimer mProgressTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Alternates between invisible and visible on each tick. With showPositionText
			// starting false, the first tick hides the text and sets the flag to true, and the
			// next tick shows it again. stopBlinking restores VISIBLE at the end.
			if (mPositionTextView != null) {
				mPositionTextView.setVisibility(showPositionText ? View.VISIBLE : View.INVISIBLE);
				showPositionText = !showPositionText;
			}
		}
	});

	/**
	 * Polls the service once a second. Each run shows the position and reposts itself only while
	 * isPlaying is true, so a pause or stop ends the loop by itself. It posts on the seek bar when
	 * one is cached and on the time text otherwise. syncPlayback and onStop remove it from those
	 * views.
	 */
	private Runnable mProgressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (mService != null) {
				if (mSeekBar != null) {
					// -1 from getPosition means no position; the text then falls back to 0:00.
					int currentPosition = mService.getPosition();
					if (currentPosition != -1) {
						mSeekBar.setProgress(currentPosition);
						setPositionText(TimeFormatter.format(currentPosition));
					} else {
						mSeekBar.setProgress(currentPosition);
						setPositionText("0:00");
					}
					if (mService.isPlaying()) {
						mSeekBar.postDelayed(mProgressRunnable, 1000L);
					}
					return;
				}
				int currentPosition = mService.getPosition();
				if (currentPosition != -1) {
					setPositionText(TimeFormatter.format(currentPosition));
				} else {
					setPositionText("0:00");
				}
				if (mService.isPlaying()) {
					mPositionTextView.postDelayed(mProgressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text. For example, title "Song", artist "Band" and year "1999" give "Song
	 * (Band, 1999)", followed by a space and the url when the item has one. An untitled item uses
	 * only its url. The result always goes through R.string.share_now_playing, even when empty.
	 */
	private String formatTitle(AudioItem audioItem) {
		String sourceTitle = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String trackYear = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				// Parts inside the parentheses are joined with ", " in artist, album, year order.
				// For example, title "Song" with album "A", year "2001" and no artist gives "Song
				// (A, 2001)". A title with none of the three stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					sourceTitle = title + " (";
					if (hasArtist) {
						sourceTitle = sourceTitle + artist;
						if (hasAlbum) {
							sourceTitle = sourceTitle + ", " + album;
						}
						if (hasYear) {
							sourceTitle = sourceTitle + ", " + trackYear;
						}
					} else if (hasAlbum) {
						sourceTitle = sourceTitle + album;
						if (hasYear) {
							sourceTitle = sourceTitle + ", " + trackYear;
						}
					} else {
						if (hasYear) {
							sourceTitle = sourceTitle + trackYear;
						}
					}
					sourceTitle = sourceTitle + ")";
				} else {
					sourceTitle = title;
				}

				// The uri is appended only when isStream is true; a titled item that is not a
				// stream ends with its title text.
				if (audioItem.isStream()) {
					String url = "";
					if (sourceTitle.length() > 0) {
						url = sourceTitle + " ";
					}
					url = url + audioItem.uri;
					sourceTitle = url;
				}
			} else {
				String url = audioItem.uri;
				// A null or empty uri on an untitled item leaves sourceTitle as the empty string.
				if (url != null && url.length() > 0) {
					sourceTitle = audioItem.uri;
				}
			}
		}

		return getString(R.string.share_now_playing, sourceTitle);
	}

	/**
	 * Sets one playlist item as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE
	 * is granted. Without the permission, it shows a rationale dialog or asks the system directly.
	 * The type is the request code, so onRequestPermissionsResult can pick the kind, and the
	 * pending fields keep fileId meanwhile. With the permission, type 1, 2 or 3 maps to the
	 * RingtoneManager type. Any other type does nothing, and the pending fields are cleared.
	 */
	private void requestRingtone(final int type, final int fileId) {
		ringtonePermissionRequestType = type;
		ringtonePermissionRequestId = fileId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Both buttons of showConfirmDialog share this listener, so the switch on the
				// button id tells OK from Cancel.
				showConfirmDialog(getString(R.string.phone_permission_warning), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_NEGATIVE:
								ringtonePermissionRequestType = -1;
								ringtonePermissionRequestId = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// The stored type, not a fixed code, becomes the request code, and
								// onRequestPermissionsResult maps it back to the ringtone kind.
								ActivityCompat.requestPermissions(Radio234601.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										ringtonePermissionRequestType);
								return;
							default:
								ringtonePermissionRequestType = -1;
								ringtonePermissionRequestId = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						ringtonePermissionRequestType = -1;
						ringtonePermissionRequestId = -1;
					}
				});
				return;
			}
			// No rationale is needed, so the permission is requested directly with type as the
			// request code, leaving the pending fields set for the result callback.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			return;
		}
		// Permission is already held, so the sound is set at once and the pending request is
		// cleared afterwards.
		switch (type) {
			case 1:
				setRingtone(fileId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(fileId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(fileId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		ringtonePermissionRequestType = -1;
		ringtonePermissionRequestId = -1;
	}

	/**
	 * Asks the playlist manager service to load PlaylistFileName, passing maxAgeMillis as its
	 * max-age extra. onCreate and onRestart pass 86400000, which is 24 hours in milliseconds. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
	 * expands the playlist on the latter.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234601.PlaylistManager.action.LOAD", null,
				this, Radio234601_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", PlaylistFileName);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Turns a finished lookup into the details dialog. The task fields are cleared at once, while
	 * the dialog work is posted through mHandler: the progress dialog is removed before
	 * DIALOG_TRACK_INFO is shown. Artist, album and year are always reset to empty here, so
	 * onPrepareDialog hides those rows, and the scroll offset starts at the top.
	 */
	void showTrackInfo(final AudioItem track, final TrackStats trackStats) {

		mTrackInfoTask = null;
		mGettingTrackInfo = null;

		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					String shoutcastInfo;
					// TrackStats.empty() is a marker compared by identity, and it yields the title
					// alone with no stats block. For example, the note "n" gives the title, two
					// line separators, then "n".
					if (trackStats != null && trackStats != TrackStats.empty()) {
						String separator = System.getProperty("line.separator");
						mTrackInfoTitle = trackStats.getSongTitle().length() > 0 ? track.title + separator + separator + trackStats.getSongTitle() : track.title;
						// A streamStatus of 0 picks the good-status string and any other value the
						// bad one. The bitrate, sample rate and three counts follow, each on its
						// own line joined with the line separator.
						shoutcastInfo = Radio234601.this.getString(trackStats.streamStatus != 0 ? R.string.trackinfo_bad7 : R.string.trackinfo_good7)
								+ separator + Radio234601.this.getString(R.string.trackinfo_bitrate, Integer.valueOf(trackStats.bitrate), Integer.valueOf(trackStats.sampleRate))
								+ separator + Radio234601.this.getString(R.string.trackinfo_plays, Integer.valueOf(trackStats.currentListeners))
								+ separator + Radio234601.this.getString(R.string.trackinfo_skips, Integer.valueOf(trackStats.peakListeners))
								+ separator + Radio234601.this.getString(R.string.trackinfo_errors, Integer.valueOf(trackStats.maxListeners));
					} else {
						mTrackInfoTitle = track.title;
						shoutcastInfo = "";
					}

					mTrackInfoShoutcast = shoutcastInfo;
					mTrackInfoArtist = "";
					mTrackInfoAlbum = "";
					mTrackInfoYear = "";
					mTrackInfoDescription = track.description;
					mTrackInfoScrollY = 0;
					mShowingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Applies shuffle or sequential order to both this screen's playlist and the service's, then
	 * stores it under PLAYLIST_MODE, where getPlaylistMode reads it first. A null or empty message
	 * skips the toast, which is how the options menu items call it.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
		if (mPlaylist != null) {
			mPlaylist.playlistMode = mode;
		}

		Playlist playlist;
		if (mService != null) {
			playlist = mService.getPlaylist();
		} else {
			playlist = null;
		}

		if (playlist != null) {
			playlist.playlistMode = mode;
		}

		// commit writes synchronously, so a following getPlaylistMode call already sees the new
		// value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and on the local playlist, then stores its name under
	 * REPEAT_MODE. A null or empty text skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatText) {
		if (mService != null) {
			mService.setRepeatMode(repeatMode);
		}

		if (mPlaylist != null) {
			mPlaylist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", repeatMode.name());
				e.commit();
			}
		}
		if (repeatText != null && repeatText.length() > 0) {
			showToast(repeatText);
		}
	}

	/**
	 * Both buttons go to confirmListener, which tells them apart by the which argument. Cancelling
	 * the dialog goes to cancelListener instead, and each caller clears the pending ringtone
	 * fields there.
	 */
	private void showConfirmDialog(final String confirmMessage,
								   final DialogInterface.OnClickListener confirmListener,
								   final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(confirmMessage)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows pause and hides play only when the argument is true and this playlist is the one in
	 * the service; any other case shows play and hides pause. The buttons are looked up again when
	 * they are not cached.
	 */
	private void updatePlayerButtons(boolean disableIfNecessary) {
		boolean isPlaying = disableIfNecessary && isPlayingThisPlaylist();

		if (mPlayButton == null)
			mPlayButton = (ImageButton) findViewById(R.id.bPlay);
		if (mPlayButton != null) {
			if (isPlaying) {
				mPlayButton.setVisibility(View.GONE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}

		if (mPauseButton == null)
			mPauseButton = (ImageButton) findViewById(R.id.bPause);
		if (mPauseButton != null) {
			if (isPlaying) {
				mPauseButton.setVisibility(View.VISIBLE);
				return;
			}
			mPauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only with a cache service present and a non-empty name whose resolved path exists on
	 * disk. CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFileAvailable(String filePath) {
		return mAudioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(mAudioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * A null uri counts as not new, so a stream without a uri goes straight to the title-only
	 * details dialog.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(mLastBadSevenHtml);
	}

	/**
	 * Used when Settings.System.canWrite is false. The positive button opens the system screen
	 * that lets this package write settings, with request code 50, and onActivityResult resumes
	 * the pending ringtone request from there. The other answers clear the request.
	 */
	private void showWriteSettingsDialog(int type, int fileId) {
		ringtonePermissionRequestType = type;
		ringtonePermissionRequestId = fileId;
		showConfirmDialog(getString(R.string.write_settings_rationale), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_NEGATIVE:
						ringtonePermissionRequestType = -1;
						ringtonePermissionRequestId = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
						startActivityForResult(intent, 50);
						return;
					}
					default:
						ringtonePermissionRequestType = -1;
						ringtonePermissionRequestId = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				ringtonePermissionRequestType = -1;
				ringtonePermissionRequestId = -1;
			}
		});
	}

	/**
	 * Hands targetPlaylist to the service while keeping the service's current track selected. When
	 * the service holds a different but matching object, the current index is copied from it. A
	 * service playlist that does not match makes the method return without handing anything over.
	 * With no service playlist, the target is handed over directly and no state is copied.
	 */
	private void syncPlaylistToPlayer(Playlist targetPlaylist) {
		if (mService != null && targetPlaylist != null) {
			Playlist playerPlaylist = mService.getPlaylist();
			if (playerPlaylist != null) {
				Playlist.prepare();
				if (playerPlaylist != targetPlaylist) {
					if (!playerPlaylist.matches(targetPlaylist)) {
						return;
					}
					// carry the player's current track over to the new playlist
					int index = playerPlaylist.getCurrentIndex();
					// If the copied index is -1 or no longer points at the service's current item,
					// the item is searched for in the target, first by identity and then by uri.
					// For example, index 4 pointing at a different item leads to a search, and a
					// -1 result from both searches means no index is applied.
					if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), mService.getCurrentItem())) {
						AudioItem item = mService.getCurrentItem();
						if (item != null) {
							index = targetPlaylist.indexOf(item);
							if (index == -1) {
								index = targetPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// Only an index that isValidIndex accepts is applied; otherwise the target
					// keeps its own current index.
					if (targetPlaylist.isValidIndex(index)) {
						targetPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state into the playlist so its rows can reflect
				// it.
				targetPlaylist.playerState = mService.getState();
			}
			mService.setPlaylist(targetPlaylist);
			mService.playerType = 3;
		}
	}

	/**
	 * Empty or null messages are ignored; the one Toast is created on first use and reused
	 * afterwards.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mToast != null) {
				mToast.setText(message);
				mToast.show();
			}
		}
	}

	/**
	 * -1 means the colour is taken from the theme's stationAccentColor attribute and passed
	 * through getContrastColor. If the attribute is missing, mAccentColor keeps its last value.
	 * mTextColor is then blended from the same attribute, but every view below is tinted with
	 * mAccentColor.
	 */
	private void applyAccentColor(int color) {
		if (color == -1) {
			int accentColorAttr = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
			if (accentColorAttr != 0) {
				color = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, accentColorAttr));
				mAccentColor = color;
			}
		} else {
			mAccentColor = color;
		}
		mTextColor = mAccentColor;
		int toolbarTextAttr = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
		if (toolbarTextAttr != 0) {
			mTextColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, toolbarTextAttr), mAccentColor);
		}

		ImageView iv;
		TextView tv;

		iv = (ImageView) findViewById(R.id.bPlay);
		if (iv != null) {
			iv.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.bPause);
		if (iv != null) {
			iv.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.tvTitle);
		if (tv != null) {
			tv.setTextColor(mAccentColor);
		}

		tv = (TextView) findViewById(R.id.tvTime);
		if (tv != null) {
			tv.setTextColor(mAccentColor);
		}

		iv = (ImageView) findViewById(R.id.bStop);
		if (iv != null) {
			iv.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Starts SetRingtoneService for one item after checks made in this order: external storage
	 * mounted, playlist present, valid index, item not a stream, and a phone-capable device for
	 * TYPE_RINGTONE. Each failed check shows a long toast instead. The storage and stream messages
	 * name the sound kind through ringtoneTypeName, which throws for any type other than the three
	 * RingtoneManager ones.
	 */
	private void setRingtone(int itemPosition, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (mPlaylist != null) {
				AudioItem item = mPlaylist.isValidIndex(itemPosition) ? mPlaylist.getItem(itemPosition) : null;
				if (item != null) {
					if (!item.type.isStream()) {
						// Devices where isPhone is false cannot take a caller ringtone, but
						// notification and alarm sounds still go through.
						if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.ringtone_not_tablet, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
							setRingtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					} else {
						Toast.makeText(this, getString(R.string.ringtone_not_set, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.ringtone_no_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setPositionText(String text) {
		if (mPositionTextView == null) {
			mPositionTextView = (TextView) findViewById(R.id.tvTime);
		}
		if (mPositionTextView != null) {
			mPositionTextView.setText(text);
		}
	}

	/**
	 * The current index is set even when the adapter has no item at trackIndex. Playback is
	 * requested only when the item exists and the service is present.
	 */
	private void playFile(int trackIndex) {
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && mService != null) {
			// This playlist and the service flags are set first, so the TRACK_INDEX in the play
			// intent below goes with this list.
			mService.setPlaylist(mPlaylist);
			mService.playerType = 3;
			mService.setAutoPlay(false);

			Intent playIntent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
			playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Clearing the cached title view makes the next syncPlayback take the now-playing text
			// from the service again, because syncPlayback sets the title only when this view is
			// null.
			mTitleTextView = null;

			// Before the first bind, the play intent doubles as the bind intent, and
			// onServiceConnected then runs syncPlayback.
			if (!bound) {
				bindingService = true;
				bindService(playIntent, mSC, Context.BIND_AUTO_CREATE);
				return;
			}
			syncPlayback();
		}
	}

	private void setTitle(String title) {
		mTitle = title;
		if (mTitleTextView == null) mTitleTextView = (TextView) findViewById(R.id.tvTitle);
		if (mTitleTextView != null) {
			mTitleTextView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, so callers must pass one of the three constants.
	 */
	private String ringtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone_caller;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.ringtone_notification;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.ringtone_alarm;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist from the expander settings alone (current order, repeat off, this class as
	 * owner) and publishes it through the manager's static setCurrentPlaylist. It then starts the
	 * manager's expand action with the four resource arrays and asks it to save the result to
	 * PlaylistFileName. The refresh spinner starts now and stops on PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234601.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio234601_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_KEY;
		expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
		expander.playlistMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// The manager's current playlist is shared static state; savePlaylist and the load
		// handlers use it the same way.
		Radio234601_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio234601_track_files);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio234601_track_titles);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio234601_track_descriptions);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio234601_track_types);

		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", PlaylistFileName);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshMenu();
	}

	/**
	 * Binds mPlaylist to the list, scrolls to the listIndex saved by savePlaylistState, and then
	 * starts any wanted playback now that a playlist exists. A pending AutoPlayTrack index is used
	 * in preference to shouldStartPlayback, and both are cleared once playlist and service are
	 * present, whether or not playback started.
	 */
	private void refreshPlaylistView() {
		if (mRecyclerView == null) return;

		if (mRecyclerView.getAdapter() == null) {
			mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.playlist_item));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(mPlaylist);
			}
		}

		// getPreferences is the activity's own private file, separate from the PREFS_NAME file
		// used by getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int startPosition = prefs.getInt("listIndex", 0);
			if (mLayoutManager != null) {
				mLayoutManager.scrollToPosition(startPosition);
			}
		}

		if (mPlaylist != null && mService != null) {
			if (pendingStreamPosition >= 0) {
				boolean sameList = mPlaylist.matches(mService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different list.
				if (mService.isStopped() || mService.isPaused() && !sameList) {
					playFile(pendingStreamPosition);
				}
				pendingStreamPosition = -1;
			} else {
				if (!shouldStartPlayback) {
					return;
				}
				boolean sameList = mPlaylist.matches(mService.getPlaylist());
				if (mService.isStopped() || mService.isPaused() && !sameList) {
					playFile(0);
				}
			}
			shouldStartPlayback = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * A stored PLAYLIST_MODE wins. Without one, the local playlist's mode is used, then the
	 * service's, then SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that
	 * is not a PlaylistMode constant.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode mode = null;
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (storedMode != null) {
			mode = Playlist.PlaylistMode.valueOf(storedMode);
		}
		if (mode == null) {
			if (mPlaylist != null) {
				return mPlaylist.playlistMode;
			}
			if (mService != null) {
				return mService.getPlaylistMode();
			}
			mode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row in the activity's private preferences, using 0 when no
	 * row is fully visible, together with the playlist's player state and current index. It runs
	 * in onPause and before a manual refresh, and refreshPlaylistView reads listIndex back.
	 */
	private void savePlaylistState() {
		if (mLayoutManager != null) {
			int positionFirst = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (positionFirst == RecyclerView.NO_POSITION) {
				positionFirst = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", positionFirst);
					if (mPlaylist != null) {
						prefsEditor.putString("playerState", mPlaylist.playerState.name());
						prefsEditor.putInt("currentTrack", mPlaylist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Does not check playback: it is true whenever the service holds a playlist that matches this
	 * one, in any state.
	 */
	private boolean isPlayingThisPlaylist() {
		return mService != null && mPlaylist != null && mPlaylist.matches(mService.getPlaylist());
	}

	/**
	 * Restores VISIBLE, so stopping during the hidden half of a blink does not leave the time
	 * invisible.
	 */
	private void stopBlinking() {
		if (mProgressTimer != null && mPositionTextView != null) {
			mProgressTimer.stop();
			mPositionTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Below API 23 there is no separate write-settings grant, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE returns false, which
	 * hides the ringtone context entry and blocks TYPE_RINGTONE in setRingtone.
	 */
	private boolean isPhone() {
		TelephonyManager teleMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return teleMgr == null || teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Starts the spinner if the menu item exists and clears the request. Otherwise it leaves
	 * requestRefresh true for onCreateOptionsMenu to pick up.
	 */
	private void updateRefreshMenu() {
		requestRefresh = true;
		if (refreshMenuItem != null) {
			MenuItemProgress.start(refreshMenuItem);
			requestRefresh = false;
		}
	}

	/**
	 * Resets the seek bar and the time text to zero, looking the seek bar up again if it is not
	 * cached.
	 */
	private void resetProgress() {
		if (mSeekBar == null) {
			mSeekBar = (SeekBar) findViewById(R.id.sbPosition);
		}
		if (mSeekBar != null) {
			mSeekBar.setProgress(0);
		}
		setPositionText("0:00");
	}

	/**
	 * Stops the refresh spinner and drops any request still waiting for the menu.
	 */
	private void stopProgress() {
		if (refreshMenuItem != null) {
			MenuItemProgress.stop(refreshMenuItem);
		}
		requestRefresh = false;
	}

	/**
	 * Brings the title, time text and buttons in line with the service, and only for this
	 * playlist. An inactive service shows 0:00. updatePlayerButtons gets isPlaying, so a paused or
	 * stopped service shows the play button.
	 */
	private void syncPlayback() {
		if (mService != null && isPlayingThisPlaylist()) {
			if (mService.isActive()) {
				// The title comes from the service only while the title view is not cached;
				// playFile and onStop force this by clearing it.
				if (mTitleTextView == null) {
					setTitle(mService.getNowPlayingText());
				}
				int currentPosition = mService.getPosition();
				setPositionText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
				if (mService.isPlaying() && mPositionTextView != null) {
					// Removing before reposting keeps one one-second loop on the text view when
					// syncPlayback runs several times.
					mPositionTextView.removeCallbacks(mProgressRunnable);
					mPositionTextView.postDelayed(mProgressRunnable, 1000L);
				}
			} else {
				setPositionText("0:00");
			}
			updatePlayerButtons(mService.isPlaying());
		}
	}

	/**
	 * Publishes mPlaylist through the manager's static setCurrentPlaylist before sending the save
	 * intent for PlaylistFileName. The manager answers with PLAYLIST_SAVED or an ERROR status.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234601.PlaylistManager.action.SAVE", null,
				this, Radio234601_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", PlaylistFileName);
		Radio234601_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(intent);
	}

	private void startBlinking() {
		if (mProgressTimer != null) {
			mProgressTimer.start();
		}
	}

	/**
	 * Negative positions are ignored; a valid row is played through playFile, which binds the
	 * service if needed.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playFile(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item carries the row position as its item id and the action as its group id: 6
	 * details, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes them
	 * the same way. An invalid position adds nothing; a null item gets an error header but still
	 * gets the sound and share entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
			AudioItem item = mPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.trackinfo_context_title);
			} else {
				menu.setHeaderTitle(R.string.title_error);
			}

			// The caller ringtone entry also needs isPhone, matching the check setRingtone repeats
			// later.
			if (ringtoneEnabled && isPhone()) {
				menu.add(1, position, 0, R.string.ringtone_context_title);
			}
			if (notificationToneEnabled) {
				menu.add(2, position, 0, R.string.context_set_notification);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.context_set_alarm);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.share_context_title);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.radio_stations_title);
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
		return getResources().getStringArray(R.array.activity_parent_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// returning from the write settings screen
		if (requestCode == 50) {
			// A grant in system settings resumes the stored request through requestRingtone, which
			// still checks the storage permission. A refusal clears the request.
			if (canWriteSettings()) {
				if (ringtonePermissionRequestType != -1 && ringtonePermissionRequestId != -1) {
					requestRingtone(ringtonePermissionRequestType, ringtonePermissionRequestId);
				}
			} else {
				ringtonePermissionRequestType = -1;
				ringtonePermissionRequestId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service as start intents built from its action getters and
	 * class, so they do nothing while mService is null. Play first hands over mPlaylist and passes
	 * its current index, or 0 without a playlist. The order and repeat buttons cycle their modes
	 * and show a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.bPlay) {
				if (mService != null) {
					mService.setPlaylist(mPlaylist);
					mService.playerType = 3;
					Intent playIntent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
					// A playlist with no current track passes its getCurrentIndex value as is.
					playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					eventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.bPause) {
				if (mService != null) {
					startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
					return;
				}
			} else if (id == R.id.bStop) {
				if (mService != null) {
					startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
					return;
				}
			} else {
				if (id == R.id.next_button) {
					if (isPlayingThisPlaylist()) {
						startService(new Intent(mService.getPreviousAction(), null, this, mService.getClass()));
						return;
					}
					// With another list in the service, these buttons only step mPlaylist's
					// current index by one, skip a step that isValidIndex rejects, and redraw the
					// list without starting playback.
					if (mPlaylist != null) {
						int previous = mPlaylist.getCurrentIndex() - 1;
						if (mPlaylist.isValidIndex(previous)) {
							mPlaylist.setCurrentIndex(previous);
						}
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.previous_button) {
					if (isPlayingThisPlaylist()) {
						startService(new Intent(mService.getNextAction(), null, this, mService.getClass()));
						return;
					}
					if (mPlaylist != null) {
						int next = mPlaylist.getCurrentIndex() + 1;
						if (mPlaylist.isValidIndex(next)) {
							mPlaylist.setCurrentIndex(next);
						}
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				// Any mode other than SEQUENTIAL, including a stored SHUFFLE, switches back to
				// SEQUENTIAL.
				if (id == R.id.shuffleModeButton) {
					if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.order_shuffle_toast));
						return;
					}
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.order_sequential_toast));
					return;
				}
				if (id == R.id.repeatModeButton) {
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
					// or mode counts as OFF.
					Playlist.RepeatMode repeatMode = mPlaylist != null && mPlaylist.repeatMode != null ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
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
	}

	/**
	 * Decodes the row position from the item id and the action from the group id set in
	 * onCreateItemContextMenu. Group 6 opens the progress dialog that starts the details lookup.
	 * Groups 1 to 4 are the sound and share actions. Groups 11 to 19 are player and cache actions,
	 * and any other group id is passed to the superclass. An item id of -1 goes straight to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position != -1) {
			int groupId = menuItem.getGroupId();
			if (groupId != 6) {
				Intent sendIntent = null;
				boolean needSync = false;
				// A labelled break leaves both switches and reaches the final return true without
				// the analytics calls. A plain break inside the inner switch runs the analytics
				// calls first.
				groups:
				switch (groupId) {
					case 1:
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								requestRingtone(1, position);
								return true;
							}
							showWriteSettingsDialog(1, position);
							return true;
						}
						break;
					case 2:
						if (notificationToneEnabled) {
							if (canWriteSettings()) {
								requestRingtone(2, position);
								return true;
							}
							showWriteSettingsDialog(2, position);
							return true;
						}
						break;
					case 3:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								requestRingtone(3, position);
								return true;
							}
							showWriteSettingsDialog(3, position);
							return true;
						}
						break;
					case 4:
						if (shareEnabled) {
							if (mPlaylist != null) {
								AudioItem trackInfo = mPlaylist.getItem(position);
								if (trackInfo != null) {
									String sharedTitle = formatTitle(trackInfo);
									if (sharedTitle.length() == 0) {
										sharedTitle = getString(R.string.share_now_playing, ResourceColors.getLabel(this, mArtworkRes));
									}
									sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT, sharedTitle);
								} else {
									Toast.makeText(this, R.string.error_no_track, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (sendIntent != null) {
								startActivity(sendIntent);
								return true;
							}
						}
						break;
					default: {
						switch (groupId) {
							case 11:
								// play now through the cache service
								if (mPlaylist != null) {
									AudioItem item = mPlaylist.getItem(position);
									if (item != null && item.isDownloadable() && !item.type.isStream()) {
										// Each PendingIntent gets a fresh IdGenerator code,
										// because PendingIntent.getService returns the existing
										// one for an equal intent with the same code, and extras
										// do not count toward that equality.
										int requestCode = IdGenerator.next();
										Playlist aPlaylist = mPlaylist;
										String sourceTitle = item.title;
										Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY",
												null, this, AudioService.class);
										playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", position);
										playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
										if (aPlaylist != null) {
											playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", aPlaylist.id);
										}
										playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX",
												Radio234601_PlaylistManager.getActionPrefix());
										if (sourceTitle != null && !sourceTitle.isEmpty()) {
											playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", sourceTitle);
										}
										// The play intent also carries a PendingIntent for the
										// manager's load intent on PlaylistFileName, under its own
										// request code.
										Intent playlistIntent = Radio234601_PlaylistManager.createLoadIntent(this, PlaylistFileName);
										playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
										PendingIntent playNowIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (playNowIntent != null) {
											// A connected cache service receives the download and
											// the play-now intent directly. Otherwise
											// AudioCacheService is started with the uri, autoplay
											// flag and play intent as extras. Both paths then run
											// the analytics calls.
											if (mAudioCacheService != null) {
												mAudioCacheService.startDownload(item.uri, false, true, playNowIntent);
												break;
											}
											Intent startIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											startIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", item.uri);
											startIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
											startIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", playNowIntent);
											startService(startIntent);
											break;
										}
										// Only a null PendingIntent reaches the cannot-cache
										// toast.
										Toast.makeText(this, R.string.error_cannot_cache, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break groups;
							// Download without autoplay, split the same way between a connected
							// cache service and a start intent. Streams and items that cannot be
							// downloaded fall through.
							case 12:
								if (mPlaylist != null) {
									AudioItem item = mPlaylist.getItem(position);
									if (item != null && item.isDownloadable() && !item.type.isStream()) {
										if (mAudioCacheService != null) {
											mAudioCacheService.downloadFile(item.uri);
											return true;
										}
										Intent startIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										startIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", item.uri);
										startIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
										startService(startIntent);
										return true;
									}
								}
								break groups;
							// Cancelling a download needs the connected cache service; there is no
							// intent fallback.
							case 13:
								if (mPlaylist != null && mAudioCacheService != null) {
									AudioItem item = mPlaylist.getItem(position);
									if (item != null) {
										mAudioCacheService.cancelDownload(item.uri);
										return true;
									}
								}
								break groups;
							// Both groups play the row through playFile and then run the analytics
							// calls.
							case 14:
							case 15:
								playFile(position);
								break;
							// Pause is sent only when the service holds this playlist and the row
							// is playable. The position selects nothing beyond that check.
							case 16:
								if (mService != null && mPlaylist != null
										&& mPlaylist.matches(mService.getPlaylist()) && mPlaylist.isPlayable(position)) {
									mService.playerType = 3;
									mService.setAutoPlay(false);
									Intent pauseIntent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
									startService(pauseIntent);
									return true;
								}
								break groups;
							case 17:
								if (mService != null && mPlaylist != null
										&& mPlaylist.matches(mService.getPlaylist()) && mPlaylist.isPlayable(position)) {
									mService.playerType = 3;
									mService.setAutoPlay(false);
									Intent stopIntent = new Intent(mService.getStopAction(), null, this, mService.getClass());
									startService(stopIntent);
									return true;
								}
								break groups;
							// Stops the service if it plays this list and resets the stored
							// progress for the row's uri to 0 when the cache service is connected.
							// Without this list in the service, only the progress reset is done.
							// The list is redrawn only if one of these happened.
							case 18:
								if (mService != null && mPlaylist != null) {
									if (mPlaylist.matches(mService.getPlaylist()) && mPlaylist.isPlayable(position)) {
										mService.playerType = 3;
										mService.setAutoPlay(false);
										mService.stopPlayback();
										if (mAudioCacheService != null) {
											mAudioCacheService.setProgress2(mPlaylist.getUri(position), 0);
										}
										needSync = true;
									} else if (mAudioCacheService != null) {
										mAudioCacheService.setProgress2(mPlaylist.getUri(position), 0);
										needSync = true;
									}
									if (needSync) {
										RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;
							// Deletes the row's file from the cache, directly when the cache
							// service is connected and through a DELETE intent otherwise.
							case 19:
								if (mPlaylist != null) {
									AudioItem item = mPlaylist.getItem(position);
									if (item != null) {
										if (mAudioCacheService != null) {
											mAudioCacheService.deleteFromCache(item.uri);
											return true;
										}
										Intent deleteIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", item.uri);
										startService(deleteIntent);
										return true;
									}
								}
								break groups;
							default:
								return super.onContextItemSelected(menuItem);
						}
						eventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			} else if (mPlaylist != null) {
				AudioItem item = mPlaylist.getItem(position);
				if (item != null) {
					item.type.isStream();
					// The item is stored before showDialog, because onPrepareDialog reads
					// mGettingTrackInfo to pick the lookup and clears the dialog when it is null.
					mGettingTrackInfo = item;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Inflates the stream command bar into its ViewStub and wires the player buttons and the list.
	 * A saved state restores the details dialog fields and the menu flags, and a fresh launch
	 * instead reads AutoPlayTrack from the intent. If the manager is idle, an expandable playlist
	 * is loaded from file and a fixed one is built from the four resource arrays and shown at
	 * once. If the manager is busy, its broadcast delivers the playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocalBroadcastHelper = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.radio_stations_title);

		ViewStub stub = (ViewStub) findViewById(R.id.vsAudioCommands);
		if (stub != null) {
			stub.setLayoutResource(R.layout.view_commands_stream);
			// -1 is View.NO_ID, so the inflated command layout keeps the id it declares.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (mPlayButton == null) mPlayButton = (ImageButton) findViewById(R.id.bPlay);
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(this);
		}

		if (mPauseButton == null) mPauseButton = (ImageButton) findViewById(R.id.bPause);
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(this);
		}

		if (mStopButton == null) mStopButton = (ImageButton) findViewById(R.id.bStop);
		if (mStopButton != null) {
			mStopButton.setOnClickListener(this);
		}

		mRecyclerView = (RecyclerView) findViewById(R.id.lvAfCatalog);
		// The RecyclerView's size does not depend on its adapter contents, so adapter changes do
		// not force a relayout of the list itself.
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		if (mArtworkRes == -1) {
			mArtworkRes = ResourceColors.getDefaultColor(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mShowingTrackInfo = restoringTrackInfo;
			mLastBadSevenHtml = savedInstanceState.getString("LastBad7Html");

			mGettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored in-flight lookup counts as restoring track info even if the dialog flag
			// was false.
			if (mGettingTrackInfo != null) {
				restoringTrackInfo = true;
			}

			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			mTitle = savedInstanceState.getString("StatusText");
			if (mTitle != null) {
				setTitle(mTitle);
			}

			requestRefresh = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPlaylistActionMenu = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack; after recreation the saved state decides, so
		// the same launch intent does not start playback a second time.
		if (intent != null && savedInstanceState == null) {
			pendingStreamPosition = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		shouldStartPlayback = false;

		// Asking the manager first means a recreation during a running load or expansion does not
		// start a second one.
		if (!Radio234601_PlaylistManager.isLoadingOrExpanding(this)) {
			mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.radio234601_track_types, R.array.radio234601_track_files);
			if (mPlaylistIsExpandable) {
				refreshPlaylistActionMenu = true;
				// 86400000 ms is one day. 0 is passed while the details dialog is showing or being
				// fetched.
				loadPlaylist(!mShowingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_KEY;
				Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.radio234601_track_files, R.array.radio234601_track_titles, R.array.radio234601_track_descriptions, R.array.radio234601_track_types);
				withResources.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
				withResources.playlistMode = getPlaylistMode();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				withResources.ownerClassName = getClass().getName();

				mPlaylist = withResources.build();

				refreshPlaylistView();
			}
		} else {
			// a load or expansion is still running, e.g. after an orientation change
			if (savedInstanceState == null) {
				// Both flags get the same isExpandable result in one chained assignment.
				refreshPlaylistActionMenu = mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.radio234601_track_types, R.array.radio234601_track_files);
			}

			if (Radio234601_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		setVolumeControlStream(3);

		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			mRotation = display.getRotation();
		}

		// -1 makes applyAccentColor take the colour from the theme until onToolbarSwatchReady
		// supplies one.
		applyAccentColor(-1);
	}

	/**
	 * Builds the two managed dialogs. Activity reuses a built dialog on later showDialog calls and
	 * runs onPrepareDialog each time, while removeDialog discards it so the next showDialog builds
	 * it again.
	 */
	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.dialog_audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.error_track_info_unavailable)
						.setView(mTrackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								mShowingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								mShowingTrackInfo = false;
							}
						}).create();
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog d = new ProgressDialog(this);
				d.setMessage(getString(R.string.error_track_info_unavailable_temp));
				d.setIndeterminate(true);
				// Cancelling stops the running lookup, clears the item and removes the dialog.
				// With no task running, the dialog is simply cancelled.
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (mTrackInfoTask != null) {
							mTrackInfoTask.cancel(true);
							mTrackInfoTask = null;
							mGettingTrackInfo = null;

							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return d;
			}
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * With sharing enabled, the share item is always shown with its station icon; otherwise it is
	 * removed. The refresh item stays only when refreshPlaylistActionMenu is true, and its
	 * reference is kept so updateRefreshMenu and stopProgress can spin it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.player_menu, menu);

		if (mShowShareAction) {
			MenuItem shareItem = menu.findItem(R.id.audio_share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_station);
				}
			}
		} else {
			menu.removeItem(R.id.audio_share);
		}

		if (refreshPlaylistActionMenu) {
			refreshMenuItem = menu.findItem(R.id.audio_refresh_playlist);
			if (requestRefresh) {
				// a refresh was running before the menu existed, show its progress now
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.audio_refresh_playlist);
		}

		// Uses the superclass's three-argument variant with the inflater already used here.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adLayout));
	}

	/**
	 * Cancels a running lookup and drops the service reference; unbinding and receiver removal
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (mTrackInfoTask != null) {
			mTrackInfoTask.cancel(true);
			mTrackInfoTask = null;
		}
		mGettingTrackInfo = null;
		mService = null;

		super.onDestroy();
	}

	/**
	 * Handled items return true. The two order items set the mode but still report unhandled, so
	 * the superclass sees them too. The repeat items need a playlist and otherwise go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.menu_help:
				Toast.makeText(this, R.string.app_help_instructions, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saving the list state first lets refreshPlaylistView restore the scroll position
			// when the expanded playlist arrives.
			case R.id.audio_refresh_playlist: {
				savePlaylistState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.audio_repeat_all:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.audio_repeat_none:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.audio_repeat_one:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			// With an active service, shares the now-playing text unless it is the default title,
			// and appends the stream uri for streams. For example, now-playing "Song" on a stream
			// at uri U gives the share_now_playing text for "Song", a space, then U. Without an
			// active service, the playlist's current item is formatted instead.
			case R.id.audio_share: {
				String sharedTitle = "";
				if (mService != null && mService.isActive()) {
					String albumTitle = mService.getNowPlayingText();
					if (albumTitle != null && albumTitle.length() > 0 && !albumTitle.equals(getString(R.string.audio_default_title))) {
						sharedTitle = getString(R.string.share_now_playing, albumTitle);
					}
					AudioItem trackInfo = mService.getCurrentItem();
					if (trackInfo != null && trackInfo.isStream()) {
						if (sharedTitle.length() > 0) {
							sharedTitle = sharedTitle + " ";
						}
						sharedTitle = sharedTitle + trackInfo.uri;
					}
				} else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
					sharedTitle = formatTitle(mPlaylist.getCurrentItem());
				}

				// An empty result falls back to the share text built from the label for
				// mArtworkRes.
				String shareText = sharedTitle.length() == 0 ? getString(R.string.share_now_playing, ResourceColors.getLabel(this, mArtworkRes)) : sharedTitle;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			// The mode is changed quietly (no toast) and the item is still reported unhandled.
			case R.id.audio_playlist_sequential:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.audio_playlist_shuffle:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.bStop:
				if (mService != null) {
					startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Saves the scroll position and player state whenever the screen loses focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		mRetainingInstance = false;
	}

	/**
	 * For DIALOG_TRACK_INFO, fills the title and shows each row only when its field has text,
	 * hiding label, header and value together otherwise. For DIALOG_TRACK_INFO_PROGRESS, starts
	 * the lookup for mGettingTrackInfo. Streams go to Downloader unless isNewHtml rejects the uri,
	 * assets are opened for AssetTrackInfoTask, and other items use TrackInfoLoader. Every
	 * listener ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DIALOG_TRACK_INFO) {
			if (mShowingTrackInfo && mTrackInfoView != null) {
				TextView tv;
				View l;
				View h;

				tv = (TextView) mTrackInfoView.findViewById(R.id.playerTitle);
				if (tv != null) {
					// An empty or null title shows the trackinfo_no_title text instead.
					tv.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ? mTrackInfoTitle : getString(R.string.trackinfo_no_title));
				}

				// Artist, album and year are always empty after showTrackInfo, so these rows end
				// up hidden.
				l = mTrackInfoView.findViewById(R.id.tvArtistL);
				h = mTrackInfoView.findViewById(R.id.lArtist);
				tv = (TextView) mTrackInfoView.findViewById(R.id.tvArtist);
				if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(mTrackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (h != null) {
						h.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				l = mTrackInfoView.findViewById(R.id.tvAlbumL);
				h = mTrackInfoView.findViewById(R.id.lAlbum);
				tv = (TextView) mTrackInfoView.findViewById(R.id.tvAlbum);
				if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(mTrackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (h != null) {
						h.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				l = mTrackInfoView.findViewById(R.id.tvYearL);
				h = mTrackInfoView.findViewById(R.id.lYear);
				tv = (TextView) mTrackInfoView.findViewById(R.id.tvYear);
				if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(mTrackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (h != null) {
						h.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				l = mTrackInfoView.findViewById(R.id.tvShoutcastL);
				h = mTrackInfoView.findViewById(R.id.lShoutcast);
				tv = (TextView) mTrackInfoView.findViewById(R.id.tvShoutcast);
				if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(mTrackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (h != null) {
						h.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				l = mTrackInfoView.findViewById(R.id.tvDescriptionL);
				h = mTrackInfoView.findViewById(R.id.lDescription);
				tv = (TextView) mTrackInfoView.findViewById(R.id.tvDescription);
				if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(mTrackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Posted instead of called directly, so the saved offset is applied later
						// on the UI queue rather than while the dialog is still being prepared.
						final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollView);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, mTrackInfoScrollY);
								}
							});
						}
						// The description row is the last one, so returning here skips nothing.
						return;
					}
				} else {
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (h != null) {
						h.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (dialogId == DIALOG_TRACK_INFO_PROGRESS) {
			// A local final copy is what the listeners capture, so later changes to
			// mGettingTrackInfo do not change which track they report.
			final AudioItem track = mGettingTrackInfo;
			if (track != null) {
				if (track.type.isStream()) {
					if (isNewHtml(track.uri)) {
						mGettingTrackInfo = track;
						TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackStats trackStats) {
								showTrackInfo(track, trackStats);
							}
						};
						Downloader downloader = new Downloader(trackInfoListener);
						mTrackInfoTask = downloader;
						downloader.execute(new String[]{track.uri});
						return;
					}
					showTrackInfo(track, TrackStats.empty());
					return;
				}
				mGettingTrackInfo = track;
				TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackStats trackStats) {
						showTrackInfo(track, trackStats);
					}
				};
				if (track.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
					mTrackInfoTask = assetTask;
					try {
						String url = track.uri;
						String folder = mPlaylist != null ? mPlaylist.folder : null;
						// An empty or missing folder means the uri is used as the asset path
						// directly. For example, folder "music" and uri "a.mp3" give
						// "music/a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						mTrackInfoTask = null;
						mGettingTrackInfo = null;
						if (mHandler != null) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(track, TrackStats.empty());
								}
							});
						}
						return;
					}
				}
				TrackInfoLoader loader = new TrackInfoLoader(trackInfoListener);
				mTrackInfoTask = loader;
				loader.execute(new String[]{track.uri});
				return;
			}
			// With no item to look up, the progress dialog is removed on a later loop pass rather
			// than during its own preparation.
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types that requestRingtone sent. A grant sets the
	 * stored item; a denial or an empty result does nothing. The pending fields are cleared in
	 * every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(ringtonePermissionRequestId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(ringtonePermissionRequestId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(ringtonePermissionRequestId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		ringtonePermissionRequestType = -1;
		ringtonePermissionRequestId = -1;
	}

	/**
	 * For expandable playlists only: re-runs the expansion if the manager's last status was
	 * EXPANDED, reloads with a one-day limit if it was SAVED, and does nothing for any other
	 * status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (mPlaylistIsExpandable) {
			AdBannerHelper.reset();

			PlaylistStatus status = Radio234601_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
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

	/**
	 * Marks that a configuration change is keeping the instance; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		mRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the details dialog fields, the in-flight item and the menu flags so onCreate can
	 * rebuild the same state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mGettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
		}

		outState.putString("LastBad7Html", mLastBadSevenHtml);

		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		// The dialog's scroll offset is read now, since mTrackInfoScrollY is otherwise only set to
		// 0 when the dialog opens.
		if (mShowingTrackInfo && mTrackInfoView != null) {
			View scrollView = mTrackInfoView.findViewById(R.id.scrollView);
			if (scrollView != null) {
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);

		// Keeping requestRefresh lets onCreateOptionsMenu restart the spinner after recreation.
		outState.putBoolean("StartProgressWhenActionReady", requestRefresh);

		outState.putBoolean("NeedRefreshAction", refreshPlaylistActionMenu);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
		outState.putString("StatusText", mTitle);
	}

	/**
	 * Binds AudioService with a START intent unless it is bound or a bind is pending, then
	 * registers whichever receivers are missing. onStop nulls each receiver, so each is registered
	 * once per start. syncPlayback runs last and uses whatever mService holds until the binding
	 * connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		mStreamMode = PodcastPreferences.getStreamMode(this);

		// bindingService is set before bindService, so a second onStart before the connection does
		// not bind twice.
		if (!bound && !bindingService) {
			bindingService = true;
			Intent startIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
			bindService(startIntent, mSC, Context.BIND_AUTO_CREATE);
		}

		// The audio receiver listens for state, now-playing text, position, track change and error
		// broadcasts from the service.
		if (mAudioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null) {
				mLocalBroadcastHelper.registerReceiver(mAudioServiceReceiver, audioIntentFilter);
			}
		}
		if (mSetRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (mSetRingtoneReceiver != null) {
				mLocalBroadcastHelper.registerReceiver(mSetRingtoneReceiver, setRingtoneIntentFilter);
			}
		}
		if (mPlaylistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234601.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev241078.app226377.Radio234601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev241078.app226377.Radio234601.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev241078.app226377.Radio234601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev241078.app226377.Radio234601.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null) {
				mLocalBroadcastHelper.registerReceiver(mPlaylistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		// Brings the controls up to date at once, without waiting for the next broadcast.
		syncPlayback();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache sync, unbinds, unregisters everything onStart set up, and stops polling and
	 * blinking. The cached title and seek bar views are cleared so the next sync looks them up
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipping the save while the manager is busy avoids starting a second save or overlapping
		// an expansion.
		if (mPlaylistIsExpandable && !Radio234601_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (mCacheSyncTask != null) {
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}

		if (bound) {
			unbindService(mSC);
			bound = false;
			bindingService = false;
		}
		if (mAudioServiceReceiver != null) {
			mLocalBroadcastHelper.unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
		if (mSetRingtoneReceiver != null) {
			mLocalBroadcastHelper.unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}
		if (mPlaylistManagerReceiver != null) {
			mLocalBroadcastHelper.unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}

		// The blinking and the progress updates restart from onServiceConnected.
		stopBlinking();
		if (mPositionTextView != null) {
			mPositionTextView.removeCallbacks(mProgressRunnable);
		}
		if (mSeekBar != null) {
			mSeekBar.removeCallbacks(mProgressRunnable);
		}

		// Clearing the title view lets the next syncPlayback refetch the now-playing text.
		mTitleTextView = null;
		mSeekBar = null;

		stopProgress();
	}

	/**
	 * A status bar colour of -1 leaves the command bar background as it was. The toolbar colour
	 * always goes to applyAccentColor, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
		if (statusBarColor != -1) {
			mToolbarBackgroundColor = statusBarColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.vsAudioCommands);
			if (ll != null) {
				ll.setBackgroundColor(mToolbarBackgroundColor);
			}
		}
		applyAccentColor(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_catalog);
	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService while registered
	 * between onStart and onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies the manager's results. A loaded or expanded playlist replaces mPlaylist with
		 * repeat OFF and the stored order, is synced to the player and shown. A load is also saved
		 * back and resumes blinking for a paused service. An expansion stops the refresh spinner.
		 * NOT_LOADED falls back to expansion, and an ERROR carrying ERROR_EXPANDING also stops the
		 * spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226377.Radio234601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist is checked against the old mPlaylist before it is replaced. A
				// service with no playlist, or one holding the old list, then gets the new object.
				// A null service leaves it false.
				boolean samePlaylist = false;
				if (mService != null
						&& (mService.getPlaylist() == null || mService.getPlaylist().matches(mPlaylist))) {
					samePlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode playbackOrder = getPlaylistMode();

				Playlist aPlaylist = Radio234601_PlaylistManager.getCurrentPlaylist();
				if (aPlaylist != null) {
					mPlaylist = aPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.playlistMode = playbackOrder;

					syncPlaylistToPlayer(mPlaylist);

					refreshPlaylistView();
					// Saving right after a load writes the new order and repeat values back to
					// PlaylistFileName.
					savePlaylist();

					if (samePlaylist) {
						mService.setPlaylist(mPlaylist);
						mService.playerType = 3;
					}

					syncPlayback();

					if (mService != null && isPlayingThisPlaylist()
							&& mService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.mivorio.dev241078.app226377.Radio234601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev241078.app226377.Radio234601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = false;
				if (mService != null
						&& (mService.getPlaylist() == null || mService.getPlaylist().matches(mPlaylist))) {
					samePlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode playbackOrder = getPlaylistMode();

				Playlist aPlaylist = Radio234601_PlaylistManager.getCurrentPlaylist();
				if (aPlaylist != null) {
					mPlaylist = aPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.playlistMode = playbackOrder;

					syncPlaylistToPlayer(mPlaylist);

					refreshPlaylistView();

					if (samePlaylist) {
						mService.setPlaylist(mPlaylist);
						mService.playerType = 3;
					}
				}

				// Runs even when the manager had no current playlist, so the spinner never keeps
				// spinning after an expansion result.
				stopProgress();
				return;
			}
			if (!"com.mivorio.dev241078.app226377.Radio234601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev241078.app226377.Radio234601.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws IllegalArgumentException for a status name that is not a
				// PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Copies service broadcasts onto the controls, but returns at once when the service's
		 * playlist does not match this screen's. STATE_CHANGED sets buttons, blinking and progress
		 * for the new state and then redraws the list. POSITION_CHANGED updates the seek bar and
		 * time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for a missing
				// or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (mService != null) {
							setTitle(mService.getNowPlayingText());
						}
						updatePlayerButtons(true);
						stopBlinking();
						if (mSeekBar != null) {
							mSeekBar.setProgress(0);
						}
						setPositionText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayerButtons(false);
						stopBlinking();
						// A stop blanks the title unless it is null or already the default title
						// text.
						if (mTitle != null && !mTitle.equals(getString(R.string.audio_default_title))) {
							setTitle("");
						}
						break;
					case Playing:
						syncPlayback();
						updatePlayerButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayerButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
				if (mSeekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
					mSeekBar.setProgress(position);
					setPositionText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
				setPositionText(TimeFormatter.format(position));
				return;
			}
			if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the default title. New text that arrives while the
				// service is stopped is blanked, unless the current title is null or the default.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (mService != null && mService.getState() == AudioService.PlaybackState.Stopped
							&& mTitle != null && !mTitle.equals(getString(R.string.audio_default_title))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.audio_default_title);
				}
				setTitle(nowPlayingText);
				return;
			}
			// Only ERROR changes anything here, and only when it carries a message; TRACK_CHANGED
			// and other actions are ignored.
			if (!"com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitle(errorMessage);
				}
			}
		}
	}

	// brings the cache states of the playlist items in line with the player and the cached files
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Must be set before execute, because doInBackground and onPostExecute read everything
		 * through it.
		 */
		Radio234601 activity;

		/**
		 * Walks every playlist row on the background thread and corrects the cache flags. A
		 * downloaded flag is dropped when offline or when the file is gone. A DOWNLOADED state
		 * without the flag becomes downloaded or resets to NONE. With a service, queued rows
		 * download when isWifi is true, PLAYING or STREAMING marks on other rows become STOPPED,
		 * and the current row is marked STREAMING, PLAYING or PAUSED. Each row checks isCancelled
		 * first.
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			Playlist playlist = activity.mPlaylist;
			boolean dataSetChanged = false;
			if (playlist != null && activity.mAudioCacheService != null) {
				boolean connected = ConnectivityHelper.isConnected();
				boolean wifi = ConnectivityHelper.isWifi();

				if (activity.mService != null) {
					boolean sameList = activity.mPlaylist.matches(activity.mService.getPlaylist());
					// With another list in the service, the current item is AudioItem.empty(), so
					// isSameAs finds no current row.
					AudioItem ti = sameList ? activity.mService.getCurrentItem() : AudioItem.empty();

					int count = activity.mPlaylist.size();
					dataSetChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackInfo = activity.mPlaylist.getItem(i);
						if (trackInfo != null) {
							String uri = trackInfo.uri;
							boolean currentTrack = trackInfo.isSameAs(ti);
							if (activity.mAudioCacheService.isTracked(uri)) {
								CacheItem item = activity.mAudioCacheService.getItem(uri);
								if (item.downloaded) {
									// Being connected is required too: while offline, a downloaded
									// item is marked not downloaded even if its file exists.
									if (!(connected && activity.isCachedFileAvailable(item.fileName))) {
										activity.mAudioCacheService.setDownloaded(uri, false);
										dataSetChanged = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (connected && activity.isCachedFileAvailable(item.fileName)) {
										activity.mAudioCacheService.setDownloaded(uri, true);
									} else {
										activity.mAudioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									dataSetChanged = true;
								}
								// state comes from the item fetched before the updates above, so a
								// change made earlier in this same row is not seen here.
								CacheItem.CacheState state = item.state;
								if (wifi && state == CacheItem.CacheState.QUEUED) {
									if (trackInfo.isDownloadable() && !trackInfo.type.isStream()) {
										activity.mAudioCacheService.downloadFile(trackInfo.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!sameList || !currentTrack)) {
									activity.mAudioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									dataSetChanged = true;
								}
							}

							if (sameList && currentTrack) {
								AudioCacheService cacheService;
								CacheItem.CacheState state;
								if (activity.mService.isPlaying()) {
									if (activity.mService.isStreaming()) {
										cacheService = activity.mAudioCacheService;
										state = CacheItem.CacheState.STREAMING;
									} else {
										cacheService = activity.mAudioCacheService;
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A service that is neither playing nor paused leaves the
									// current row's state untouched.
									if (!activity.mService.isPaused()) {
										continue;
									}
									cacheService = activity.mAudioCacheService;
									state = CacheItem.CacheState.PAUSED;
								}
								cacheService.setItemStatus(uri, state);
								dataSetChanged = true;
							}
						}
					}
				} else {
					int count = activity.mPlaylist.size();
					dataSetChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackInfo = activity.mPlaylist.getItem(i);
						if (trackInfo != null) {
							String uri = trackInfo.uri;
							if (activity.mAudioCacheService.isTracked(uri)) {
								CacheItem item = activity.mAudioCacheService.getItem(uri);
								if (item.downloaded) {
									if (connected && activity.isCachedFileAvailable(item.fileName)) {
										continue;
									}
									activity.mAudioCacheService.setDownloaded(uri, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (connected && activity.isCachedFileAvailable(item.fileName)) {
										activity.mAudioCacheService.setDownloaded(uri, true);
									} else {
										activity.mAudioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								dataSetChanged = true;
							}
						}
					}
				}
			} else if (activity.mPlaylist != null) {
				AudioCacheService cacheService = activity.mAudioCacheService;
			}
			return new Boolean(dataSetChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread; the list is redrawn only when some row changed and the task was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean dataSetChanged = (Boolean) result;
			if (!isCancelled() && dataSetChanged && activity.mRecyclerView != null) {
				RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
