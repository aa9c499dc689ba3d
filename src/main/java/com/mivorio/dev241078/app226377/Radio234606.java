/*
 * Runs the radio screen. It lists a playlist in a RecyclerView and drives playback through the
 * bound AudioService, sending it intents and reading its state from local broadcasts. The playlist
 * is either built straight from resource arrays or, when it is expandable, loaded or expanded by
 * Radio234606_PlaylistManager; that service hands the result back through its static
 * current-playlist slot and a PLAYLIST_* broadcast, which PlaylistManagerReceiver applies. onStart
 * binds and registers the receivers and onStop undoes both, so service calls only take effect
 * between them. Track info uses two managed dialogs: dialog 3 shows progress while a task fetches
 * details, then dialog 2 shows the fields that task filled in.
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

/**
 * Serves as the click listener for the playback buttons and as both callbacks of PlaylistAdapter.
 * Every path that changes the playlist or playback goes through the fields below, so the list
 * view, the service and the saved preferences stay in step.
 */
public class Radio234606 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private TextView statusTextView;
    private TextView nowPlayingView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton skipButton;
    private MenuItem expandMenuItem;
    /**
     * Filled in from the binder when the service connects and set to null again in onDestroy.
     * Almost every playback action tests it for null first, so until the service is bound those
     * actions do nothing.
     */
    private AudioService audioService;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is used once, by whichever of refreshPlaylistView or the service connection sees both a
     * playlist and a service first, and then set back to -1.
     */
    private int autoPlayTrack;
    /**
     * audioServiceBound becomes true only once the connection reports in. bindRequested is set as
     * soon as bindService is called, so a second onStart before the connection arrives does not
     * bind again. onStop clears both.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from the resource
     * arrays. It survives recreation through the instance state and controls the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects, so nothing keeps waiting on a service that has
     * gone away.
     */
    private CacheCallback pendingLoader;
    /**
     * Background check that reconciles cache entries with files on disk; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags gate the ringtone, cache and uncache entries of the item context menu and start
     * out false. canShareTrack is set to true in the constructor.
     */
    private boolean canSetRingtone = false;
    private boolean canCacheTrack = false;
    private boolean canRemoveCache = false;
    private boolean canShareTrack;
    private boolean showShareMenu;
    /**
     * Request code (1, 2 or 3, which also chooses the ringtone type) and playlist position of a
     * ringtone request that is waiting for a permission dialog or the system settings screen. Both
     * are -1 when nothing is pending, and every exit from that flow sets them back to -1.
     */
    private int pendingPermissionRequest;
    private int pendingTrackIndex;
    private StreamMode playbackMode;
    /**
     * One Toast is created lazily and reused by showToast, so quick repeated mode changes replace
     * the message instead of queueing new ones.
     */
    private Toast toast;
    private int tintColor;
    private int secondaryTintColor;
    private int toolbarColor;
    /**
     * Set when the refresh spinner is asked for before the options menu exists;
     * onCreateOptionsMenu reads it and starts the spinner once the menu item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item in the menu. It is true for expandable playlists and is saved
     * with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Last text passed to setNowPlayingText. It is saved and restored with the instance state, and
     * the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it against the set_hd_text
     * placeholder.
     */
    private String statusText;
    /**
     * Request to start playing from index 0 once both the playlist and the service are available;
     * it is handled and cleared in the same places as autoPlayTrack.
     */
    private boolean pendingAutoPlay;
    /**
     * Content view of the track info dialog. It is inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View infoView;

    private boolean retainingConfig;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Task
     * callbacks use it to show and remove dialogs on that thread.
     */
    private final Handler mainHandler;
    private int displayRotation;
    /**
     * Uri of the last stream whose stats download reported a status through onStatus. It is
     * volatile because the download callback writes it, and differsFromLastBadHtml reads it so
     * that uri is not fetched again.
     */
    volatile String lastBadHtml;
    private boolean titleBlinkVisible;

    // Toggles the status text on and off while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (statusTextView != null) {
                // The flag is read before it is flipped. Starting from false, the first tick hides
                // the text and the next one shows it, and so on until stopBlinking forces it
                // visible.
                if (titleBlinkVisible) {
                    statusTextView.setVisibility(View.VISIBLE);
                } else {
                    statusTextView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_activity_radio);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lowercases the fixed word, so the result is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Refreshes the seek bar and elapsed-time label from the service position once a second. It
     * posts itself again only while the service reports playing, so the loop ends by itself after
     * a pause or stop. A position of -1 means the service has none, and the label then shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
          if (audioService != null) {

            // Without a seek bar only the label is updated, and the next tick is posted through
            // statusTextView instead.
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setStatusText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setStatusText("0:00");
                }

                // Another tick is scheduled only while playing; a paused player leaves the last
                // position on screen.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }

            } else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setStatusText(TimeFormatter.format(pos));
                } else {
                    setStatusText("0:00");
                }

                if (audioService.isPlaying()) {
                    statusTextView.postDelayed(progressUpdater, 1000L);
                }
            }

          }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.parent_class_names);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    int themeColor;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    TrackInfoTask currentTask;

    /**
     * Sets the -1 sentinels that later code tests for: themeColor -1 means the default is chosen
     * in onCreate, and the pending ringtone fields and autoPlayTrack -1 mean that nothing is
     * pending.
     */
    public Radio234606() {
        super();
        themeColor = -1;

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
        playbackMode = StreamMode.STREAM;
        toast = null;
        tintColor = -536870913;
        secondaryTintColor = -536870913;
        canShareTrack = true;
        showShareMenu = true;
        titleBlinkVisible = false;
        // A Handler built with no arguments is tied to the current thread's looper, here the
        // thread that creates the activity.
        mainHandler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_radio);
    }

    /**
     * super is not called, so the inherited reaction to the user leaving the screen is switched
     * off for this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs the storage-permission step of setting a track as a sound. ringtoneId is both the
     * permission request code and the sound type: 1 is ringtone, 2 notification, 3 alarm. The
     * pending fields are stored first so that onRequestPermissionsResult can finish the job after
     * the system dialog. For example, with ringtoneId 2, index 5 and the permission already
     * granted, the method calls setRingtone(5, TYPE_NOTIFICATION) at once and clears the pending
     * fields.
     */
    private void requestStorageThenSet(final int ringtoneId, final int itemIndex) {
        pendingPermissionRequest = ringtoneId;
        pendingTrackIndex = itemIndex;

        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs only while the write
        // permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain first, then request the permission when the user agrees
                showConfirmDialog(getString(R.string.text_permission_required),
                       new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored pendingPermissionRequest,
                                        // which equals ringtoneId, so onRequestPermissionsResult
                                        // can tell which sound type to set.
                                        ActivityCompat.requestPermissions(Radio234606.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel, and any button other than OK, drops the request, so
                                    // a stale index is never used later.
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                // Dismissing with back or a tap outside counts as a refusal too.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        ringtoneId);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneId) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The sound was set synchronously, so nothing is left pending.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent resultData) {
        // Request 50 is the system write-settings screen started by requestWriteSettings. If the
        // user granted the right there, the saved request moves on to the storage-permission step;
        // otherwise it is dropped. Every result still reaches super.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Shows stream details in dialog 2 after a download finishes. It may be called from the task's
     * callback thread, so it clears the task references at once and posts all view work to
     * mainHandler. Stats are compared by reference with TrackStats.empty(), so that placeholder
     * gives a title-only dialog. Example: title "News", song title "Live hour" gives "News", two
     * platform line separators, then "Live hour".
     */
    void showTrackInfo(final AudioItem item, final TrackStats stats) {
        currentTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before dialog 2 is shown, so the two never
                    // appear together.
                    removeDialog(3);

                    String shoutcast;
                    if (stats != null && stats != TrackStats.empty()) {
                        final String eol = System.getProperty("line.separator");
                        final String extraInfo = stats.getSongTitle();
                        if (extraInfo.length() > 0) {
                            trackInfoTitle = item.title + eol + eol + extraInfo;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus selects the "live" heading. The five parts after
                        // it are formatted listener counts and bitrate, joined with the platform
                        // line separator.
                        shoutcast = getString(stats.streamStatus != 0 ?
                                R.string.info_item_live : R.string.info_item_shoutcast) + eol +
                                getString(R.string.shoutcast_load_stat, stats.currentListeners, stats.uniqueListeners) + eol +
                                getString(R.string.shoutcast_error_stat, stats.peakListeners) + eol +
                                getString(R.string.shoutcast_skip_stat, stats.maxListeners) + eol +
                                getString(R.string.shoutcast_buffer_stat, stats.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared for streams, so onPrepareDialog hides
                    // those rows and shows the stream block instead.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing restrictDelta as the
     * maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles; NOT_LOADED leads to
     * expandPlaylist.
     */
    private void loadPlaylistIfStale(long restrictDelta) {
        // Start the playlist manager
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234606.PlaylistManager.action.LOAD",
                null,
                Radio234606.this,
                Radio234606_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234606_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", restrictDelta);

        startService(intent);
    }

    /**
     * Attaches the playlist to the list and handles any waiting auto-play. The adapter is created
     * on the first call and only given the new playlist after that, so the view keeps its adapter.
     * The scroll position comes from "listIndex", which savePlaybackState writes. The method does
     * nothing until onCreate has found the RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_item_layout));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play fires only when the service is idle, or when it is paused on a different
            // playlist. A paused track of this same playlist is not restarted. The request is
            // dropped in every case, so a later refresh does not replay it.
            final boolean autoPlay = autoPlayTrack >= 0;
            if (autoPlay) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                final boolean currentlyPlaying = playlist.isSameAs(currentPlaylist);
                if (!audioService.isActive() || (audioService.isPaused() && !currentlyPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;

            } else if (pendingAutoPlay) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                final boolean currentlyPlaying = playlist.isSameAs(currentPlaylist);
                if (!audioService.isActive() || (audioService.isPaused() && !currentlyPlaying)) {
                    // A bare pendingAutoPlay request always starts from the first track.
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    // Launches Radio234606_PlaylistManager to expand the playlist from the resource arrays
    private void expandPlaylist() {
        // The expander's playlist is stored in the manager's static slot before the service
        // starts, while the intent carries only resource ids, the file name and the
        // save-after-expanding flag. The spinner started at the end stops on PLAYLIST_EXPANDED, on
        // ERROR_EXPANDING or in onStop.
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234606.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio234606_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio234606/radio_playlist_226377_241078_234606";
        expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio234606_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234606_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startActionProgress();
    }

    /**
     * Puts the current playlist in the manager's static slot and asks the manager to write it to
     * the JSON file. The manager answers with PLAYLIST_SAVED, which needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234606.PlaylistManager.action.SAVE",
                null,
                Radio234606.this,
                Radio234606_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234606_playlist.json");
        Radio234606_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Syncs the labels, buttons and progress loop with the service, but only when the service
     * holds this screen's playlist. The now-playing text is read only while nowPlayingView is not
     * cached; playTrack and onStop clear that cache, so the text is read again after either. The
     * progress loop is started only while playing.
     */
    private void refreshPlaybackUi() {
      if (audioService != null) {
        if (isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                if (nowPlayingView == null) {
                    setNowPlayingText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String text = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setStatusText(text);
                if (audioService.isPlaying() && statusTextView != null) {
                    statusTextView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setStatusText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
      }
    }

    /**
     * Stores the first fully visible row (or 0 when none is fully visible), the player state and
     * the current index in this activity's private preferences. commit writes synchronously, so
     * the values are on disk before onPause returns or before a refresh rebuilds the list.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * The view is looked up lazily and cached. The null check lets this run before the layout
     * exists, in which case nothing is shown.
     */
    private void setStatusText(String text) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.statusTextView);
        }

        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * Keeps the text in statusText even when the view cannot be found, so it is still saved with
     * the instance state.
     */
    private void setNowPlayingText(String text) {
        statusText = text;
        if (nowPlayingView == null) {
            nowPlayingView = (TextView) findViewById(R.id.nowPlayingTextView);
        }

        if (nowPlayingView != null) {
            nowPlayingView.setText(text);
        }
    }

    /**
     * False whenever the service or the playlist is missing. Otherwise the answer depends on
     * Playlist.isSameAs, not on object identity.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist; for example, a service playing another playlist leaves the play
     * button visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean canPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.playButton);
        }
        if (playButton != null) {
            if (canPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pauseButton);
        }
        if (pauseButton != null) {
            if (canPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Shows the status text steadily again
    private void stopBlinking() {
        if (blinkController != null && statusTextView != null) {
            blinkController.stop();
            statusTextView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Looks up the seek bar again if onStop cleared it, then puts both the bar and the label back
     * to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekBar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setStatusText("0:00");
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();

        if (id == R.id.playButton) {
            if (audioService != null) {
                // The service is given this playlist and player type 3 (the value this activity
                // uses everywhere) before the play intent. The track index falls back to 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Radio234606.this, audioService.getClass());
                final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pauseButton) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, Radio234606.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.skipButton) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, Radio234606.this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.shuffleAudioButton) {
            // While the service plays this playlist the button sends a stop; otherwise it shuffles
            // the local playlist and redraws the list.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, Radio234606.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.shuffle();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio234606.this, R.string.playlist_not_created_text,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.sequentialAudioButton) {
            // When the service is playing this playlist, the button rewinds it. Otherwise it moves
            // the playlist's current index back.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, Radio234606.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Example: with current index 3 the index becomes 2. With index 0 the candidate -1
                // is not valid, so the index stays where it is.
                final int previous = playlist.getCurrentIndex() - 1;
                if (playlist.isValidIndex(previous)) {
                    playlist.setCurrentIndex(previous);
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio234606.this, R.string.playlist_not_created_text,
                        Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.repeatAudioButton) {
            // Toggles between sequential and shuffle; any mode other than SEQUENTIAL, including a
            // null one, switches to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.random_playback_selected));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.sequential_playback_selected));
            }
        } else if (id == R.id.extendAudioButton) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing playlist or
            // repeat mode is treated as OFF, so the first press selects ONE_TRACK.
            final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_current_selected));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_playlist_selected));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off_selected));
                    break;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Works out the control tint and applies it to the play, pause and skip images and the two
     * labels. With -1 the tint is the contrast colour of the theme's colorPrimary; if that
     * attribute cannot be resolved, tintColor keeps its previous value. secondaryTintColor starts
     * as the tint and, when colorPrimary resolves, becomes a blend of colorPrimary and the tint.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            final int attr = ThemeAttributes.resolveAttribute(this, R.attr.colorPrimary);
            if (attr != 0) {
                primaryColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, attr));
                tintColor = primaryColor;
            }
        } else {
            tintColor = primaryColor;
        }
        secondaryTintColor = tintColor;
        final int attr = ThemeAttributes.resolveAttribute(this, R.attr.colorPrimary);
        if (attr != 0) {
            secondaryTintColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, attr), tintColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.playButton);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pauseButton);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.nowPlayingTextView);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.statusTextView);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        imageView = (ImageView) findViewById(R.id.skipButton);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int primary, final int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            final LinearLayout container = (LinearLayout) findViewById(R.id.controlsContainer);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondary);
    }

    /**
     * Asks the user to let the app change system settings and opens the system screen for this
     * package with request 50. The pending fields carry the request over to onActivityResult,
     * which resumes with requestStorageThenSet.
     */
    private void requestWriteSettings(final int id, final int pos) {
        pendingPermissionRequest = id;
        pendingTrackIndex = pos;
        showConfirmDialog(getString(R.string.can_write_settings_required),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a stream and, for the ringtone type only, that the device has
     * telephony. Each failure shows its own toast. On success SetRingtoneService gets the item,
     * the playlist folder and the type, and reports back through the broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setRingtone(final int pos, final int type) {
        // Check if external storage is available and writable
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unsupported_ringtone_type, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.ringtone_not_created_text,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.track_not_available, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.playlist_not_created_text, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.need_storage_to_set, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * GSM, CDMA and SIP phones count as having telephony and PHONE_TYPE_NONE does not. A missing
     * TelephonyManager or any other phone type falls through to true.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            switch (tm.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_CDMA:
                case TelephonyManager.PHONE_TYPE_SIP:
                    return true;
                case TelephonyManager.PHONE_TYPE_NONE:
                    return false;
            }
        }
        return true;
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value. The
     * callers in this class pass only those three constants.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.default_ringtone_text;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.default_notification_text;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.default_alarm_text;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * One listener serves both buttons, so it has to switch on the button id it receives; the
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Called when the user clicks on a playlist item
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called on long click in the playlist to display a context menu
     *
     * @param menu Context menu
     * @param position Position of item clicked
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id is the playlist position;
        // onContextItemSelected reads both back. The info entry is added only for a real item, and
        // the ringtone entry also needs telephony.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.display_track_info);
        } else {
            menu.setHeaderTitle(R.string.no_track_title);
        }
        if (canSetRingtone && hasTelephony()) {
            menu.add(1, position, 0, R.string.context_menu_set_ringtone);
        }
        if (canCacheTrack) {
            menu.add(2, position, 0, R.string.context_menu_cache_track);
        }
        if (canRemoveCache) {
            menu.add(3, position, 0, R.string.context_menu_uncache_track);
        }
        if (canShareTrack) {
            menu.add(4, position, 0, R.string.context_menu_share_track);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, then saves it as "PLAYLIST_MODE". The toast is shown only for non-empty text, so the
     * menu paths, which pass null, change the mode silently.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String text) {
        if (playlist != null) {
            playlist.playlistMode = mode;
        }

        final Playlist currentPlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = mode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * A named preferences file shared by name, separate from the activity-private preferences that
     * hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the first available of: the saved "PLAYLIST_MODE", the local playlist's mode, the
     * service's mode, then SEQUENTIAL. For example, with no saved value, no playlist and no
     * service, the result is SEQUENTIAL. valueOf throws if the stored name is not a PlaylistMode
     * constant.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode order = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String name = prefs.getString("PLAYLIST_MODE", null);
            if (name != null) {
                order = Playlist.PlaylistMode.valueOf(name);
            }
        }
        if (order == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            order = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * PlaylistManagerReceiver uses this, so every playlist it receives from the manager starts
     * with repeat turned off.
     */
    private static Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Updates the service first, then the local playlist, then saves "REPEAT_MODE". As with the
     * playlist mode, null or empty text means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Builds the share text for one item. The title comes first, followed by whichever of artist,
     * album and year exist, in parentheses and separated by commas. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)". A stream then adds a space and its uri.
     * With no title the uri alone is used. The result is finally placed into the share_track_text
     * string.
     */
    private String formatTrackTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                text = title;

                // Exactly one opening and one closing parenthesis are added, and only when at
                // least one of the three fields is present, so an item with a title alone gives a
                // bare title.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        text += year;
                    }
                    text += ")";
                }

                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.share_track_text, text);
    }

    /**
     * Empty or null text is ignored, which is what makes the null text from the menu handlers
     * silent.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Starts the spinner on the refresh menu item if it exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu can start it later.
     */
    private void startActionProgress() {
        boolean pending;
        if (expandMenuItem != null) {
            MenuItemProgress.start(expandMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Clears the deferred flag as well, so a later menu rebuild does not bring back a spinner that
     * was already stopped.
     */
    private void stopActionProgress() {
        if (expandMenuItem != null) {
            MenuItemProgress.stop(expandMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_radio, menu);

        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.action_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share);
                }
            }
        } else {
            menu.removeItem(R.id.action_share);
        }

        if (needRefreshAction) {
            expandMenuItem = menu.findItem(R.id.action_refresh);
            // Starts the spinner that was requested before this menu existed.
            if (startProgressWhenReady) {
                startActionProgress();
            }
        } else {
            expandMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu callback -- see the menu definition
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_release:
                Toast.makeText(Radio234606.this, R.string.action_radio_released,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.action_refresh:
                // The scroll position is saved before the playlist is rebuilt, so
                // refreshPlaylistView can bring it back when PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.action_repeat_all:
                // Each repeat item works only when a playlist exists; otherwise it is passed on to
                // super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.action_repeat_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.action_repeat_current:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.action_share: {
                // The share text is chosen in order: the service's now-playing text (skipping the
                // set_hd_text placeholder) plus the uri of a current stream; else the local
                // current item; else the app label for themeColor. Example: now playing "Artist -
                // Song" on a stream gives the share_track_text string for that text, then a space
                // and the stream uri.
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.set_hd_text))) {
                        shareText = getString(R.string.share_track_text, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackTitle(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.share_track_text,
                            ResourceColors.getLabel(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.action_sequential_playback:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.action_shuffle_playback:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.skipButton:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Radio234606.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * False for a null uri, and for the uri recorded in lastBadHtml. For example, after stream X
     * reported a status, asking again for X returns false and the stream is shown without a new
     * download.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Handles click on a playlist context menu item.
     *
     * @param item Context menu item clicked
     * @return true if the item was consumed
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position chosen in onCreateItemContextMenu, and -1 marks an
        // entry that does not belong to the list.
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Info only stores the item and shows progress dialog 3; onPrepareDialog then starts the
        // fetch for trackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                final AudioItem trackItem = playlist.getItem(id);
                if (trackItem != null) {
                    trackItem.type.isStream();
                    trackInfoItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 first make sure the app may write system settings and then go through
            // the storage-permission step, with the group number used as the request code and
            // sound type.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }
                return true;
            case 2:
                if (canCacheTrack) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }
                return true;
            case 3:
                if (canRemoveCache) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }
                return true;
            case 4:
                if (canShareTrack) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            String shareText = formatTrackTitle(trackItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.share_track_text,
                                        ResourceColors.getLabel(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.track_not_available, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.playlist_not_created_text, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            // Downloads a track and plays it when the download is done. The play request is
            // wrapped in a PendingIntent for the cache service to fire later. It carries the
            // playlist id, the manager's action prefix, the title and a second PendingIntent that
            // reloads the saved playlist. Items that are not downloadable, and streams, are
            // skipped.
            case 11: {
                if (playlist == null) {
                    return true;
                }
                final AudioItem trackItem = playlist.getItem(id);
                if (trackItem == null || !trackItem.isDownloadable() || trackItem.type.isStream()) {
                    return true;
                }
                // A fresh request code for each download keeps separate PendingIntents apart,
                // because the system hands back an existing PendingIntent when the request code
                // and intent match.
                final int downloadId = IdGenerator.next();
                final Playlist currentPlaylist = playlist;
                final String title = trackItem.title;
                final Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY",
                        null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", id);
                intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio234606_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
                }
                Intent loadIntent = Radio234606_PlaylistManager.createLoadIntent(this,
                        "Radio234606_playlist.json");
                intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                final PendingIntent autoPlayIntent = PendingIntent.getService(this, downloadId, intent, 0);
                if (autoPlayIntent != null) {
                    // A bound cache service is called directly; otherwise the same request is sent
                    // as a DOWNLOAD intent, which starts the cache service if needed.
                    if (cacheService != null) {
                        cacheService.startDownload(trackItem.uri, false, true, autoPlayIntent);
                    } else {
                        Intent serviceIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", trackItem.uri);
                        serviceIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(serviceIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                Toast.makeText(Radio234606.this, R.string.cant_play_track,
                        Toast.LENGTH_LONG).show();
                return true;
            }
            // Download only, with no playback afterwards; the cache service is used directly when
            // bound, otherwise through a DOWNLOAD intent.
            case 12: {
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling a download needs the bound service; there is no intent fallback here.
                if (playlist != null && cacheService != null) {
                    final AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause acts only when the service holds this playlist and the position is playable.
            // Auto-play is turned off first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Radio234606.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Radio234606.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            // Stops playback if this track's playlist is the one playing and sets its saved
            // progress back to 0. When another playlist is playing, only the progress is reset,
            // and that needs the cache service. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Removes the cached file, directly when the cache service is bound and otherwise
            // through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                infoView =
                        LayoutInflater.from(this).inflate(R.layout.info_item_layout_android_45, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.menu_item_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // reopening the dialog after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch so its callback
                        // does not open the info dialog afterwards.
                        if (currentTask != null) {
                             currentTask.cancel(true);
                             currentTask = null;
                             trackInfoItem = null;
                             removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Skipped when the dialog is being prepared without fresh info or before its view
                // has been inflated.
                if (!showingTrackInfo || infoView == null) {
                    break;
                }

                View labelView;
                TextView textView = (TextView) infoView.findViewById(R.id.infoTitle);
                if (textView != null) {
                    // An empty title falls back to the "no info" string; unlike the other rows,
                    // the title row is never hidden.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.no_info_text));
                }

                labelView = infoView.findViewById(R.id.infoArtistLabel);
                View dividerView = infoView.findViewById(R.id.infoArtistDivider);
                textView = (TextView) infoView.findViewById(R.id.infoArtist);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = infoView.findViewById(R.id.infoAlbumLabel);
                dividerView = infoView.findViewById(R.id.infoAlbumDivider);
                textView = (TextView) infoView.findViewById(R.id.infoAlbum);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = infoView.findViewById(R.id.infoYearLabel);
                dividerView = infoView.findViewById(R.id.infoYearDivider);
                textView = (TextView) infoView.findViewById(R.id.infoYear);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = infoView.findViewById(R.id.shoutcastLabel);
                dividerView = infoView.findViewById(R.id.shoutcastDivider);
                textView = (TextView) infoView.findViewById(R.id.shoutcast);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = infoView.findViewById(R.id.infoDescriptionLabel);
                dividerView = infoView.findViewById(R.id.infoDescriptionDivider);
                textView = (TextView) infoView.findViewById(R.id.infoDescription);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) infoView.findViewById(R.id.infoScrollView);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. trackInfoScrollY is 0 for new info and the saved offset after
                            // recreation.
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
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            case 3: {
                // With no item to fetch, removal of the progress dialog is posted rather than done
                // here, so it runs after this prepare call has finished.
                final AudioItem item = trackInfoItem;
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                // Streams use Downloader for listener statistics unless the uri is marked in
                // lastBadHtml; a marked uri goes straight to the info dialog with empty stats,
                // which shows only title and description.
                if (item.type.isStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        trackInfoItem = item;
                        final Downloader web = new Downloader(new Downloader.DownloadListener() {
                            @Override
                            public void onTrackStats(final TrackStats stats) {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onStatus(final String html, final int status) {
                                // Only the uri is recorded; the text and status code are not used.
                                lastBadHtml = item.uri;
                            }

                            public void onCancelled() {
                                currentTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        });

                        currentTask = web;
                        web.execute(item.uri);
                        break;
                    } else {
                        showTrackInfo(item, TrackStats.empty());
                        break;
                    }
                }

                trackInfoItem = item;
                // Local tracks take their fields from the item itself; the stats passed to the
                // callback are not used. Cancelling only removes the progress dialog.
                final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final TrackStats stats) {
                        currentTask = null;
                        trackInfoItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = item.artist;
                                    trackInfoAlbum = item.album;
                                    trackInfoYear = item.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }

                    public void onCancelled() {
                        currentTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                };

                // Asset tracks are opened through the asset manager, with the playlist folder as
                // prefix when one is set. Example: folder "music" and uri "a.mp3" open
                // "music/a.mp3". An IOException clears the task state and removes the progress
                // dialog.
                if (item.isAsset()) {
                    final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    currentTask = assetTask;
                    try {
                        String assetName = item.uri;
                        final String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetName = folder + "/" + assetName;
                        }
                        final AssetFileDescriptor afd = getAssets().openFd(assetName);
                        assetTask.execute(afd);
                        break;
                    } catch (final IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        break;
                    }
                }

                // Every remaining track is read by TrackInfoLoader from its uri.
                final TrackInfoLoader loader = new TrackInfoLoader(callback);
                currentTask = loader;
                loader.execute(item.uri);
                break;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.title_activity_radio);

        final ViewStub stub = (ViewStub) findViewById(R.id.controlsContainer);

        if (stub != null) {
            // setInflatedId(View.NO_ID) leaves the inflated layout's own root id in place, so
            // later lookups find the container by that id.
            stub.setLayoutResource(R.layout.play_pause_item);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.playButton);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pauseButton);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (skipButton == null) {
            skipButton = (ImageButton) findViewById(R.id.skipButton);
        }
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.audio_list);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 set in the constructor means no colour was chosen, so the resource default is
        // used.
        if (themeColor == -1) {
            themeColor = ResourceColors.getDefaultColor(this);
        }

        boolean hasTrackInfoItem = false;
        boolean showTrackInfo = false;
        // These keys mirror onSaveInstanceState, so an open or half-loaded track info dialog and
        // the menu flags survive recreation.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfoItem = trackInfoItem != null;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on first creation, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the playlist manager is loading or expanding the playlist,
        //    its broadcast will deliver the playlist
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so none is built here.
        final boolean reloadPlaylist = Radio234606_PlaylistManager.isLoadingOrExpanding(this);

        if (!reloadPlaylist) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.playlist_track_types,
                    R.array.playlist_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // An expandable playlist is loaded from the saved file if it is at most one day
                // old (86400000 ms = 24 × 60 × 60 × 1000). A maximum age of 0 is passed instead
                // when a track info dialog or fetch is being restored.
                loadPlaylistIfStale(!showTrackInfo && !hasTrackInfoItem ? 86400000L : 0L);

            } else {
                // A playlist that cannot be expanded is built at once from the resource arrays and
                // shown without waiting for the manager.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio234606/radio_playlist_226377_241078_234606";
                final Playlist.PlaylistExpander expander2 = expander.fromResources(this,
                        R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                        R.array.playlist_track_types);
                expander2.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                expander2.playlistMode = getPlaylistMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.ownerClassName = getClass().getName();
                playlist = expander2.build();

                refreshPlaylistView();
            }
        } else {
            // On first creation the menu flags are worked out here; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this,
                        R.array.playlist_track_types,
                        R.array.playlist_files);

                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if (Radio234606_PlaylistManager.isExpanding(this)) {
                startActionProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adSpace));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adSpace));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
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

        if (playlistExpandable) {
            AdBannerHelper.reset();

            final PlaylistStatus status = Radio234606_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null) {
            final View scrollView = infoView.findViewById(R.id.infoScrollView);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getStreamMode(this);

        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START",
                    null, Radio234606.this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this app process.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev241078.app226377.Radio234606.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.Radio234606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.Radio234606.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.Radio234606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.Radio234606.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the expanded playlist unless the playlist manager is already busy with it
        if (playlistExpandable && !Radio234606_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Only a connection that has arrived is unbound; clearing bindRequested lets the next
        // onStart bind again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blinking restarts from onServiceConnected.
        stopBlinking();
        nowPlayingView = null;
        seekBar = null;
        stopActionProgress();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; once the service is reached it
            // opens the shared cache file and merges this screen's own cache file into it.
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.openFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio234606_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // When the service arrives, this syncs the UI and resumes blinking if this playlist is
        // paused. Then it reconciles the playlists: a service without tracks gets this playlist,
        // and a service already holding the same playlist lends its instance to this screen. A
        // service busy with a different playlist keeps it. Any waiting auto-play runs last.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // Service doesn't yet have a playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // Adopting the service's instance means index and state changes made by the
                    // service show in the list without copying.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                if (autoPlayTrack >= 0) {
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
        public final void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    /**
     * Sets the current index and plays it. The item is checked through the adapter, so a position
     * the adapter does not hold does nothing. Clearing nowPlayingView makes refreshPlaybackUi read
     * the now-playing text again. If the service is not bound yet, the same play intent is used to
     * bind, and the connection callback then syncs the UI.
     */
    private void playTrack(final int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio234606.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", pos);
            startService(intent);
            nowPlayingView = null;

            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no separate write-settings permission, so the answer is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    private boolean cachedFileExists(String path) {
        // False without a bound cache service or for a null or empty path; otherwise the cache
        // service turns the name into a full path and the file is checked on disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {

                final String stateString =
                        intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setNowPlayingText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setStatusText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the now-playing line is cleared, except when it already shows
                        // the set_hd_text placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.set_hd_text))) {
                            setNowPlayingText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    // Every state change redraws the list so the row of the current track shows
                    // the new state.
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setStatusText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    setStatusText(TimeFormatter.format(pos));
                }

            } else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");

                // Empty text is replaced with the placeholder. Real text that arrives while the
                // service is stopped and the screen is not showing the placeholder is blanked
                // instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.set_hd_text);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.set_hd_text))) {
                    text = "";
                }

                setNowPlayingText(text);

            } else if ("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setNowPlayingText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's
         * current playlist, set repeat off and the saved order, sync it with the service and show
         * it; only LOADED then saves it again and resumes blinking. NOT_LOADED falls back to
         * expanding from resources. Only an expanding error stops the spinner.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.Radio234606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because the check compares the
                // service's playlist with the playlist this screen showed before. A service with
                // no playlist counts as playing this one.
                boolean currentlyPlaying = (audioService != null)
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.PlaylistMode playbackOrder = getPlaylistMode();
                Playlist list = Radio234606_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playbackOrder;
                    updatePlaylist(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    // Only a service that was idle or on the old version of this playlist gets the
                    // new list, so another playlist being played is left alone.
                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                    }
                }
            } else if ("com.mivorio.dev241078.app226377.Radio234606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // launch the same action as the user clicking on the expand playlist menu option
                expandPlaylist();

            } else if ("com.mivorio.dev241078.app226377.Radio234606.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same as LOADED, but without saving, since the expand request already asked
                // the manager to save.
                boolean currentlyPlaying = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.PlaylistMode playbackOrder = getPlaylistMode();
                Playlist list = Radio234606_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playbackOrder;
                    updatePlaylist(playlist);

                    refreshPlaylistView();

                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the spinner even when the manager had no playlist to hand over.
                stopActionProgress();

            } else if ("com.mivorio.dev241078.app226377.Radio234606.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev241078.app226377.Radio234606.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopActionProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the current track and player state over from the service's playlist
    private void updatePlaylist(Playlist list) {
        // Nothing is done without both a service and a list.
        if (audioService == null || list == null) {
            return;
        }

        // A service with no playlist just receives the new list. A service holding this very
        // object gets only its player state copied. When the two lists are the same playlist in
        // different objects, the current index is carried over, otherwise the method returns
        // without handing anything to the service. The index comes from the service's playlist
        // when it still points at the service's current item, and otherwise from a search of the
        // new list by item and then by uri.
        final Playlist current = audioService.getPlaylist();
        if (current != null) {
            Playlist.prepare();

            if (current != list) {
                if (!current.isSameAs(list)) {
                    return;
                }
                // Example: the service's playlist says index 4 but the service is playing another
                // item; that item is searched for in the new list, found at 2, and 2 becomes the
                // current index. If neither search finds it, the index of the new list is left
                // unchanged.
                int index = current.getCurrentIndex();
                if (index == -1 ||
                        !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = list.indexOf(item);
                        if (index == -1) {
                            index = list.indexOfUri(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                if (list.isValidIndex(index)) {
                    list.setCurrentIndex(index);
                }
            }

            list.playerState = audioService.getState();
        }

        audioService.setPlaylist(list);
        audioService.playerType = 3;
    }

    /**
     * Raw AsyncTask that brings cache entries in line with the files on disk and with the current
     * playback in the background. The activity field must be set before execute, because
     * doInBackground reads the activity's playlist and services from the worker thread. The result
     * is a Boolean; onPostExecute redraws the list only when it is true and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio234606 activity;

        @Override
        protected final void onPostExecute(Object aResult) {
            Boolean displayChanged = (Boolean) aResult;
            if (!isCancelled() && displayChanged && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean displayChanged = false;

            // Without a playlist or a bound cache service nothing changes and the result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // A file check passes only when wifi is connected and the file exists, so while
                // off wifi every downloaded entry is marked as not downloaded.
                final boolean wifiConnected = ConnectivityHelper.isWifi();
                final boolean online = ConnectivityHelper.canDownload();

                // update the status of the current track and prefetch requested
                if (activity.audioService != null) {
                    final boolean currentlyPlaying =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row is treated as current.
                    final AudioItem currentItem =
                            currentlyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = activity.playlist.size();

                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        final boolean isCurrentTrack = item.isSameAs(currentItem);

                        if (activity.cacheService.isTracked(uri)) {

                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // make sure the local file still exists
                                if (!(wifiConnected && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    displayChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // make sure the target file still exists
                                if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                displayChanged = true;
                            }

                            final CacheItem.CacheState state = cacheItem.state;

                            // Queued entries start downloading only when a download is possible
                            // and the item is downloadable and not a stream.
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                                    && (!currentlyPlaying || !isCurrentTrack)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                displayChanged = true;
                            }
                        }

                        // The current track's cache state follows the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                        if (currentlyPlaying && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                displayChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                displayChanged = true;
                            }
                        }
                    }
                } else {
                    // With no service bound, only the file checks run; playback states are left
                    // alone.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;

                        if (activity.cacheService.isTracked(uri)) {

                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // make sure the local file still exists
                                if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                // make sure the target file still exists
                                if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            displayChanged = true;
                        }
                    }
                }
            }

            // The flag is boxed to match the raw AsyncTask result type that onPostExecute casts
            // back.
            return new Boolean(displayChanged);
        }
    }
}
