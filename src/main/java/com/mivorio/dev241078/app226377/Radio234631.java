/*
 * Shows a playlist of audio tracks and plays them through AudioService, which it binds to in
 * onStart, hands its Playlist to, and commands with startService intents carrying play, pause and
 * next actions. The playlist is either built at once from resource arrays or, when those arrays
 * need expanding, loaded, expanded and saved by Radio234631_PlaylistManager, whose results come
 * back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns playback
 * broadcasts into status text, a time display, play/pause buttons and a blinking clock while
 * paused. A long press on a row opens a context menu with track info (fetched by a background task
 * behind managed dialogs 3 then 2), sharing, caching through AudioCacheService, and setting the
 * track as a ringtone, notification or alarm after a write-settings and storage permission chain.
 * Activity and service can end up sharing one Playlist object, so index and mode changes made on
 * one side are seen by the other.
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

public class Radio234631 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Text for the track info dialog (id 2). setTrackInfo fills these, onPrepareDialog copies them
     * into the dialog's rows, and they are saved and restored across recreation so a rotated
     * activity can redraw the same dialog.
     */
    String
            trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroller. onSaveInstanceState reads it from the
     * view only while the dialog is showing, onPrepareDialog reapplies it after layout, and
     * showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
     * to start the fetch, and cleared when the result arrives, on cancel or on failure. A non-null
     * value in saved state makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result is delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream's URI by differsFromLastBad; when they are equal, onPrepareDialog
     * shows empty stats for that stream instead of starting a download. Saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be on screen. onPrepareDialog fills the dialog only
     * when it is set, and both the OK button and cancel clear it so a later recreation does not
     * bring the dialog back.
     */
    boolean showingTrackInfo;

    private View trackInfoView;
    private boolean retainingInstance;
    /**
     * -1 means no theme index yet; onCreate replaces it with ResourceColors.getDefaultColor. The
     * index selects the app label used in fallback share text.
     */
    int themeIndex = -1;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ParentChecker activityHelper
            = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView statusView;

    /**
     * True when the resource arrays describe a playlist that Radio234631_PlaylistManager must
     * expand. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set only while the refresh action is in the menu; null when the menu was built without it or
     * has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * is expandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu starts the spinner and clears the flag through startRefreshAnimation.
     */
    private boolean refreshPending;
    private static boolean defaultEnabled = true;
    private StreamMode playbackMode = StreamMode.STREAM;
    /**
     * With permissionRequestCode, remembers which track a ringtone-type request is for while the
     * user is in the system settings screen or a permission dialog. -1 means nothing is pending.
     */
    private int permissionTrackIndex = -1;
    private Playlist playlist;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint values; applyThemeColor always overwrites accentColorDark, and overwrites
     * accentColor when an override is given or the theme's colorPrimary resolves.
     */
    private int accentColor = -536870913,
            accentColorDark = -536870913;

    private TextView timeView;
    private ImageButton playButton, pauseButton, nextButton;
    private SeekBar progressBar;
    private String statusText;

    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnection.
     * serviceBindRequested stops onStart from binding a second time while a bind is already
     * pending. The can* flags gate both the context menu entries and the matching commands in
     * onContextItemSelected.
     */
    private boolean serviceBound, serviceBindRequested,
            canSetRingtone, canSetNotification, canSetAlarm, canShare = true,
            showShareAction = true,
            blinkVisible;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread's looper; dialog changes from the info fetch go through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private int toolbarColor;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once the service connects or the playlist view is updated with a bound service, and
     * then reset so it plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 is played at the next point where both the service and the playlist are
     * available, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * 1 for ringtone, 2 for notification, 3 for alarm, -1 when no request is pending. The same
     * values are used as runtime permission request codes.
     */
    private int permissionRequestCode = -1;

    /**
     * Polls the service once a second while it is playing and shows the position. It reposts
     * itself on progressBar if that view exists and on timeView otherwise, so onStop removes it
     * from both views.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Without a service the chain simply ends, since nothing reposts it.
            if (audioService == null) return;
            if (progressBar != null) {
                int seekPosition = audioService.getPosition();
                // -1 from getPosition means no position is known, and the time reads "0:00".
                if (seekPosition != -1) {
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    progressBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }
                // Reposts only while playing; after a pause the loop ends until refreshPlaybackUi
                // posts it again.
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder carries a reference to the service; the result of get() is checked for
            // null before use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Update the UI if the service was already playing.
            refreshPlaybackUi();
            if (audioService != null) {
                // A paused playback of this same playlist makes the clock blink, matching what
                // AudioServiceReceiver does on a Paused broadcast.
                if (isPlaylistActive()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            // If the service has no playlist, it is given ours; if it holds an equal one
            // (isSameAs), the activity switches to the service's object so both share one current
            // index. Otherwise the service keeps its own list and the activity keeps its own.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // The service has no playlist loaded, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(newPlaylist);
                }
                // Deferred auto-play runs here because playTrack needs the service. Example:
                // launched with AutoPlayTrack 2, playTrack(2) runs and the index resets to -1 so a
                // later reconnect does not start it again.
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
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // Same binder pattern as the playback connection; cacheBound tracks the connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is opened before this activity's own cache file name is passed
            // to mergeAndDelete.
            cacheService.openFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio234631_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick shows or hides the clock according to blinkVisible and then flips the flag.
     * Callers that stop it set the clock VISIBLE afterwards, because it may have stopped in its
     * hidden phase.
     */
    private BlinkTimer blinkHandler =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    if (timeView != null) {
                        timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private CacheCallback cacheHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.playlist_activity_title);
        // setInflatedId(View.NO_ID) lets the inflated prompt view keep its own layout id instead
        // of taking the stub's id.
        ViewStub promptContainer = (ViewStub) findViewById(R.id.toolbarBannerStub);
        if (promptContainer != null) {
            promptContainer.setLayoutResource(R.layout.promptview);
            promptContainer.setInflatedId(View.NO_ID);
            View promptView = promptContainer.inflate();
            if (promptView == null) {
                promptContainer.setVisibility(View.GONE);
            }
        }
        // Each button is looked up once and null-checked, so a layout without one of them still
        // works.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.playbutton);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.stopbutton);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (nextButton == null) {
            nextButton = (ImageButton) findViewById(R.id.nextbutton);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Tells RecyclerView that adapter changes don't alter its own size, so it can skip a full
        // relayout on each update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1)
            themeIndex = ResourceColors.getDefaultColor(this);

        // The following should only be restored if we're restarting from a previous
        // state that was frozen (OnSaveInstanceState).
        boolean gettingFromSavedInstance = false;
        // Restores what onSaveInstanceState wrote, under the same keys; the status text is pushed
        // to its view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                gettingFromSavedInstance = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setStatusText(statusText);
            // refreshPending is restored so the refresh spinner restarts when onCreateOptionsMenu
            // runs for the new instance.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play index is read only on a fresh launch, so a rotation or other recreation
        // does not restart playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent: a fresh launch
        // only sets the flags, and a running expansion restarts the spinner. Otherwise an
        // expandable playlist is requested from the manager, and a plain one is built right here.
        if (Radio234631_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable
                        = needRefreshAction
                        = Playlist.isExpandable(this, R.array.track_types, R.array.files);
            }
            if (Radio234631_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Only use the PlaylistManager service when there are arrays to expand.
            playlistExpandable
                    = Playlist.isExpandable(this,
                    R.array.track_types, R.array.files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is passed when restoring with a pending or open info dialog,
                // otherwise 86400000 ms, that is 24 hours. The result arrives through
                // PlaylistManagerReceiver.
                loadPlaylist(gettingFromSavedInstance || showingTrackInfo
                        ? 0 : 86400000);
            } else {
                // Built synchronously from the four resource arrays, with the saved play order,
                // repeat off, and this class's name as owner; updatePlaylistView then shows it.
                Playlist.PlaylistExpander playlistBuilder
                        = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio234631/radio_playlist_226377_241078_234631";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.files, R.array.titles,
                        R.array.descriptions, R.array.track_types);
                resourceBuilder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.main_linear_layout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no override: the accent is derived from the theme's colorPrimary.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.main_linear_layout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused; onPrepareDialog runs before every
        // show and fills in current data.
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView
                        = inflater.inflate(R.layout.trackview, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.trackview_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Both ways of closing the dialog clear the flag, so saved
                                        // state does not reopen it.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.preparing));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch. removeDialog discards the managed instance
                        // so the next showDialog(3) builds and prepares a fresh one, which starts
                        // a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each optional row, its icon and its text are shown together only for a non-empty
                // value and are hidden together otherwise; an empty title falls back to the
                // unknown-name string.
                if (showingTrackInfo && trackInfoView != null) {
                    View rowContainer;
                    View rowIcon;
                    TextView rowText;
                    TextView textView
                            = (TextView) trackInfoView.findViewById(R.id.track_info_title);
                    if (textView != null) {
                        textView.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                        ? trackInfoTitle
                                        : getString(R.string.trackview_unknown_name));
                    }

                    rowContainer = trackInfoView.findViewById(R.id.track_info_row_artist);
                    rowIcon = trackInfoView.findViewById(R.id.track_info_icon_artist);
                    rowText = (TextView) trackInfoView.findViewById(R.id.track_info_artist);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (rowContainer != null) {
                            rowContainer.setVisibility(View.VISIBLE);
                        }
                        if (rowIcon != null) {
                            rowIcon.setVisibility(View.VISIBLE);
                        }
                        if (rowText != null) {
                            rowText.setText(trackInfoArtist);
                            rowText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (rowContainer != null) {
                            rowContainer.setVisibility(View.GONE);
                        }
                        if (rowIcon != null) {
                            rowIcon.setVisibility(View.GONE);
                        }
                        if (rowText != null) {
                            rowText.setVisibility(View.GONE);
                        }
                    }

                    rowContainer = trackInfoView.findViewById(R.id.track_info_row_album);
                    rowIcon = trackInfoView.findViewById(R.id.track_info_icon_album);
                    rowText = (TextView) trackInfoView.findViewById(R.id.track_info_album);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (rowContainer != null) {
                            rowContainer.setVisibility(View.VISIBLE);
                        }
                        if (rowIcon != null) {
                            rowIcon.setVisibility(View.VISIBLE);
                        }
                        if (rowText != null) {
                            rowText.setText(trackInfoAlbum);
                            rowText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (rowContainer != null) {
                            rowContainer.setVisibility(View.GONE);
                        }
                        if (rowIcon != null) {
                            rowIcon.setVisibility(View.GONE);
                        }
                        if (rowText != null) {
                            rowText.setVisibility(View.GONE);
                        }
                    }

                    rowContainer = trackInfoView.findViewById(R.id.track_info_row_year);
                    rowIcon = trackInfoView.findViewById(R.id.track_info_icon_year);
                    rowText = (TextView) trackInfoView.findViewById(R.id.track_info_year);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (rowContainer != null) {
                            rowContainer.setVisibility(View.VISIBLE);
                        }
                        if (rowIcon != null) {
                            rowIcon.setVisibility(View.VISIBLE);
                        }
                        if (rowText != null) {
                            rowText.setText(trackInfoYear);
                            rowText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (rowContainer != null) {
                            rowContainer.setVisibility(View.GONE);
                        }
                        if (rowIcon != null) {
                            rowIcon.setVisibility(View.GONE);
                        }
                        if (rowText != null) {
                            rowText.setVisibility(View.GONE);
                        }
                    }

                    rowContainer = trackInfoView.findViewById(R.id.track_info_row_shoutcast);
                    rowIcon = trackInfoView.findViewById(R.id.track_info_icon_shoutcast);
                    rowText = (TextView) trackInfoView.findViewById(R.id.track_info_shoutcast);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (rowContainer != null) {
                            rowContainer.setVisibility(View.VISIBLE);
                        }
                        if (rowIcon != null) {
                            rowIcon.setVisibility(View.VISIBLE);
                        }
                        if (rowText != null) {
                            rowText.setText(trackInfoShoutcast);
                            rowText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (rowContainer != null) {
                            rowContainer.setVisibility(View.GONE);
                        }
                        if (rowIcon != null) {
                            rowIcon.setVisibility(View.GONE);
                        }
                        if (rowText != null) {
                            rowText.setVisibility(View.GONE);
                        }
                    }

                    rowContainer = trackInfoView.findViewById(R.id.track_info_row_description);
                    rowIcon = trackInfoView.findViewById(R.id.track_info_icon_description);
                    rowText = (TextView) trackInfoView.findViewById(R.id.track_info_description);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (rowContainer != null) {
                            rowContainer.setVisibility(View.VISIBLE);
                        }
                        if (rowIcon != null) {
                            rowIcon.setVisibility(View.VISIBLE);
                        }
                        if (rowText != null) {
                            rowText.setText(trackInfoDescription);
                            rowText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once would be clamped to the old content height.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scroller);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (rowContainer != null) {
                            rowContainer.setVisibility(View.GONE);
                        }
                        if (rowIcon != null) {
                            rowIcon.setVisibility(View.GONE);
                        }
                        if (rowText != null) {
                            rowText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Preparing dialog 3 is what starts the fetch, so every showDialog(3) starts one.
                // Streams use Downloader, unless the URI matches lastBadHtml and empty stats are
                // shown at once; assets use AssetTrackInfoTask on a file descriptor; other tracks
                // use TrackInfoLoader on the URI. Each path reports to showTrackInfo.
                final AudioItem track = gettingTrackInfo;
                if (track != null) {
                    if (track.type.isStream()) {
                        if (!differsFromLastBad(track.uri)) {
                            showTrackInfo(track, TrackStats.empty());
                        } else  {
                            gettingTrackInfo = track;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackStats trackStats) {
                                    showTrackInfo(track, trackStats);
                                }
                            };
                            Downloader downloader = new Downloader(callback);
                            trackInfoTask = downloader;
                            downloader.execute(track.uri);
                        }
                    } else {
                        gettingTrackInfo = track;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackStats trackStats) {
                                showTrackInfo(track, trackStats);
                            }
                        };
                        if (track.isAsset()) {
                            AssetTrackInfoTask audioTask
                                    = new AssetTrackInfoTask(callback);
                            trackInfoTask = audioTask;
                            try {
                                String filename = track.uri;
                                // Assets sit under the playlist folder when one is set; for
                                // example folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                                audioTask.execute(descriptor);
                            } catch (IOException exc) {
                                exc.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                // Dismiss the progress dialog.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.audiotrackinfo_error,
                                                    track.title));
                                        }
                                    });
                                }
                            }
                        } else {
                            TrackInfoLoader task
                                    = new TrackInfoLoader(callback);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    // Dismiss the progress dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                showToast(getString(R.string.trackinfo_error,
                                        getString(R.string.trackview_unknown_name)));
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Empty override: any base-class handling of this hint is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem toolbarMenuItem;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activityaudio, menu);
        // The share action is pinned to the toolbar with a white icon when enabled, otherwise
        // removed from the menu.
        if (showShareAction) {
            toolbarMenuItem = menu.findItem(R.id.share);
            if (toolbarMenuItem != null) {
                toolbarMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (toolbarMenuItem != null) {
                    toolbarMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    toolbarMenuItem.setIcon(R.drawable.ic_share_white_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only when the refresh action stays in the menu, and a spinner
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh_playlist_button);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh_playlist_button);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave handled false go on to the base class; the two play-order items change
        // the mode and still leave it false.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.rateored:
                Toast.makeText(this, R.string.thank_you, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh_playlist_button:
                // Scroll position and current track are saved before the manager is asked to
                // rebuild the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_all_tracks:
                // Repeat items count as handled only when a playlist exists; otherwise the base
                // class sees them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_one_track:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // If we're playing something, get its details.
                // If not, build sharing text about the app.
                String nowPlaying = "";
                // Share text priority: the service's now-playing text (unless it is the "none"
                // placeholder) plus the stream URI after a space; then the playlist's current
                // item; then the app label. Example: an active stream with empty now-playing text
                // shares only its URI.
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText
                            = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(R.string.now_playing_none))) {
                            nowPlaying = getString(R.string.play_text,
                                    nowPlayingText);
                        }
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (currentTrack.isStream()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentTrack.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeTrack(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    // If all else fails, build sharing text about the app.
                    nowPlaying = getString(R.string.play_text,
                            ResourceColors.getLabel(this, themeIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.sequential_play:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_play:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.nextbutton:
                if (audioService != null) {
                    // The menu's next item sends the service's next action, the same as the next
                    // button.
                    Intent intent
                            = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // The click is routed by view id.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.playbutton) {
            // Play hands our playlist to the service and sends the play action with the current
            // index, or 0 when there is no playlist, and player type 3.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.stopbutton) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.nextbutton) {
            if (audioService != null) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.next_button) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
                return;
            }
            if (playlist != null) {
                int previousIndex = playlist.getCurrentIndex() - 1;
                if (playlist.isValidIndex(previousIndex)) {
                    playlist.setCurrentIndex(previousIndex);
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.playlistnotloaded, Toast.LENGTH_LONG).show();
        } else if (id == R.id.previous_button) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
                return;
            }
            if (playlist != null) {
                int nextIndex = playlist.getCurrentIndex() + 1;
                if (playlist.isValidIndex(nextIndex)) {
                    playlist.setCurrentIndex(nextIndex);
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.playlistnotloaded, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffleModeButton) {
            // Two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.order_shuffle_toast));
                return;
            }
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.order_sequential_toast));
        } else if (id == R.id.repeatModeButton) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_toast));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_toast));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off_toast));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the order on the activity's playlist and on the service's playlist, which may be the
     * same object, and saves the mode's name so getPlaylistMode restores it later. commit writes
     * synchronously. The menu path passes null and gets no toast.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
        }
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = mode;
        }
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except that the service is updated through its own setter
     * and "REPEAT_MODE" is the stored key.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.playlist_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
     * Delegates to the static helper shared by all instances, with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.station_screen);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A named preferences file, separate from the activity-only file returned by getPreferences
     * that holds scroll position and current track.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved mode wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL.
     * valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode order = null;
        SharedPreferences preferences = getAudioPrefs();
        String savedMode = preferences != null
                ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            order = Playlist.PlaylistMode.valueOf(savedMode);
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.playlistMode;
            } else if (audioService != null) {
                order = audioService.getPlaylistMode();
            } else {
                order = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Saves the first fully visible row, using 0 when there is none, plus the playlist's player
     * state and current index; updatePlaylistView reads "listIndex" back to restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor
                        = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * From API 23 the write-settings grant comes from a system settings screen and is checked
     * here; earlier versions grant it at install, so the check returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Handles selections from the track context menu.
     *
     * Calls the base class if the group of the menu item
     * selected isn't handled here.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean logEvent = false;
        int trackIndex = item.getItemId();
        // The item id carries the track index and the group id carries the command; -1 marks an
        // item that isn't a track entry.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Get info stores the track and shows the progress dialog, whose onPrepareDialog starts
        // the fetch.
        if (groupId == 6) {
            // Show track info.
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isStream();
                    gettingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Set ringtone.
            case 1:
                // With the write-settings grant, the storage permission step comes next; without
                // it the user is sent to the system screen first, and the code and index are kept
                // so onActivityResult can continue the chain.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            // Set notification.
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            // Set alarm.
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            // Share track.
            case 4:
                // Share builds a plain-text send intent from describeTrack, with the app label as
                // fallback; a missing item or playlist shows a toast instead.
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String extraText = describeTrack(audioItem);
                            if (extraText.length() == 0) {
                                // If all else fails, build sharing text about the app.
                                extraText = getString(R.string.play_text,
                                        ResourceColors.getLabel(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                        } else {
                            Toast.makeText(this, R.string.cantplaytrack, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.playlistnotloaded, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Download and play.
            case 11:
                // Download and play applies only to a downloadable, non-stream track. A play
                // intent for AudioService is wrapped in a PendingIntent and given to the cache,
                // together with a nested PendingIntent that can reload the playlist JSON through
                // the manager.
                if (playlist != null) {
                    boolean startDownload = false;
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isStream()) {
                        startDownload = true;
                    }
                    if (startDownload) {
                        // Each PendingIntent gets a fresh request code from IdGenerator; with
                        // flags 0, the same code and an equal intent would return an existing
                        // PendingIntent that keeps its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String description = audioItem.title;
                        Intent startPlayingIntent
                                = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        startPlayingIntent
                                .putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX",
                                        trackIndex);
                        startPlayingIntent
                                .putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            startPlayingIntent
                                    .putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID",
                                            playlist.id);
                        startPlayingIntent.putExtra(
                                "com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio234631_PlaylistManager.getPrefix());
                        if (description != null && !description.isEmpty()) {
                            startPlayingIntent.putExtra(
                                    "com.mivorio.dev241078.app226377.extra.TITLE", description);
                        }

                        // Add a pending intent to the intent to start playing.
                        Intent parsePlaylistIntent
                                = Radio234631_PlaylistManager
                                .loadIntent(this, "Radio234631_playlist.json");
                        startPlayingIntent
                                .putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.next(),
                                                parsePlaylistIntent, 0));
                        PendingIntent pendingIntent
                                = PendingIntent.getService(this, requestCode,
                                startPlayingIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // URI, autoplay true and the PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                String filename;

                                Intent downloadIntent
                                        = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                filename = audioItem.uri;

                                downloadIntent.putExtra(
                                        "com.mivorio.dev241078.app226377.extra.FROM_URI",
                                        filename);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev241078.app226377.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.cachefailedtoinitialize,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Cache the track.
            case 12:
                // Caching uses the same eligibility test as download and play, but sends AUTOPLAY
                // false and no PendingIntent.
                if (playlist != null) {
                    boolean startCaching = false;
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isStream()) {
                        startCaching = true;
                    }
                    if (startCaching) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        String filename;

                        Intent downloadIntent
                                = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        filename = audioItem.uri;
                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", filename);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Stop caching job.
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Both group ids play the chosen track and log an event.
                playTrack(trackIndex);
                logEvent = true;
                break;

            case 16:
                // Pause and next act only when the service is playing this playlist and the track
                // is playable; they act on the service's current track, not on trackIndex.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isPlayable(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isPlayable(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Stop the track and reset its cache entry.
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;
                    // Playback is stopped only when this playlist is the service's; in both
                    // branches the track's cache progress is reset to 0 when the cache service is
                    // bound, and the list is redrawn.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist
                                            .getUri(trackIndex),
                                    0);
                        }
                        refreshList = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist
                                        .getUri(trackIndex),
                                0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Clear the file from the cache.
            case 19:
                // Deletion uses the bound cache service when available, otherwise a DELETE intent
                // to AudioCacheService carrying the track's URI.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent
                                = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        String filename = audioItem.uri;
                        deleteIntent.putExtra(
                                "com.mivorio.dev241078.app226377.extra.FROM_URI",
                                filename);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * One listener handles both buttons and tells them apart by which; the back key or a touch
     * outside goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener definesItemsAndResults,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, definesItemsAndResults)
                .setNegativeButton(android.R.string.cancel, definesItemsAndResults)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Records the pending request, then asks the user. OK opens the system write-settings screen
     * for this package with request code 50; any other answer or a cancel clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.request_write_settings_permission),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageWriteSettingsIntent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev241078.app226377");
                                manageWriteSettingsIntent.setData(uri);
                                startActivityForResult(manageWriteSettingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the grant is checked again; if given, the remembered
        // request continues to the storage permission step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1
                        && permissionTrackIndex != -1) {
                    requestRingtoneAccess(
                            permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Storage permission is the second step. If it is already granted, the tone is set at once and
     * the pending state cleared. If a rationale is due, a dialog asks first; otherwise the system
     * prompt appears directly. The action code doubles as request code so
     * onRequestPermissionsResult can map the answer back.
     */
    private void requestRingtoneAccess(int requestCode, int trackindex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackindex;
        // Request codes: 1: set ringtone, 2: set notification, 3: set alarm.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.request_external_storage_permission),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio234631.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Only codes 1 to 3 are mapped; any other code sets nothing, and the pending state is
            // cleared either way.
            switch (requestCode) {
                case 1:
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Checks in order: storage mounted, playlist loaded, valid item, not a stream, and, for
     * ringtones only, a phone-capable device. Then SetRingtoneService receives the item, folder
     * and tone type, and reports back through SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneManagerType) {
        AudioItem audioItem = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, getString(R.string.ringtonereject,
                                getRingtoneTypeName(ringtoneManagerType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable()
                                && ringtoneManagerType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.ringtonenotphone, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneManagerType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.cantplaytrack, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.playlistnotloaded, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.ringtonenoextstorage,
                    getRingtoneTypeName(ringtoneManagerType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws. Callers in
     * this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneManagerType) {
        int nameResource;
        switch (ringtoneManagerType) {
            case RingtoneManager.TYPE_ALARM:
                nameResource = R.string.alarmname;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResource = R.string.notificationname;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResource = R.string.ringtonename;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneManagerType);
        }
        return getString(nameResource);
    }

    /**
     * Defaults to true when no TelephonyManager is returned, and is false only for
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable() {
        boolean rval = true;

        TelephonyManager manager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        if (manager != null) {
            int type = manager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                rval = false;
            }
        }
        return rval;
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int viewId) {
        // viewId is the track index and becomes each menu item's id; group ids 6 and 1 to 4 match
        // the cases in onContextItemSelected. The ringtone entry also requires a phone-capable
        // device.
        if (playlist != null && playlist.isValidIndex(viewId)) {
            AudioItem audioItem = playlist.getItem(viewId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, viewId, 0, R.string.contextmenu_get_info);
            } else {
                menu.setHeaderTitle(R.string.contextmenu_unknown_name);
            }
            if (canSetRingtone && isPhoneCapable()) {
                menu.add(1, viewId, 0, R.string.contextmenu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, viewId, 0, R.string.contextmenu_notification);
            }
            if (canSetAlarm) {
                menu.add(3, viewId, 0, R.string.contextmenu_alarm);
            }
            if (canShare) {
                menu.add(4, viewId, 0, R.string.contextmenu_share);
            }
        }
    }

    /**
     * The current index is set even with no service; the item is read through the adapter. The
     * service gets our playlist and a play intent for the index, and is bound with that same
     * intent if it isn't yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem
                = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent
                    = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing statusView lets refreshPlaybackUi fetch fresh now-playing text, since it
            // sets the status only while that field is null.
            statusView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The parameter is sent as the maximum age in milliseconds; the manager answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long minTicks) {
        Intent intent
                = new Intent(
                "com.mivorio.dev241078.app226377.Radio234631.PlaylistManager.action.LOAD",
                null, this, Radio234631_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME",
                "Radio234631_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS",
                minTicks);
        startService(intent);
    }

    /**
     * Task fields are cleared first so a later cancel does not act on a finished task. The UI work
     * is posted to the main-thread handler: drop the progress dialog, fill the fields, reset the
     * scroll, then show dialog 2.
     */
    void showTrackInfo(final AudioItem track, final TrackStats trackStats) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(track, trackStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(track.uri);
                }
            });
        }
    }

    /**
     * With real stats, the song title goes two line separators below the track title (for example
     * "Station", blank line, "Tune") and the technical lines fill the table. TrackStats.empty() is
     * compared by reference, so only that exact object counts as no data. Artist, album and year
     * are blanked, so their rows hide.
     */
    private void setTrackInfo(AudioItem audioItem, TrackStats trackStats) {
        String tableItem;
        if (trackStats != null && trackStats != TrackStats.empty()) {
            String cr
                    = System.getProperty ("line.separator");
            trackInfoTitle = (trackStats.getSongTitle().length() > 0)
                    ? audioItem.title + cr + cr + trackStats.getSongTitle()
                    : audioItem.title;
            tableItem = getString(trackStats.variableBitrate != 0
                    ? R.string.audiotrackinfo_vbr_label
                    : R.string.audiotrackinfo_cbr_label)
                    + cr + getString(R.string.audiotrackinfo_bitrate_target,
                    trackStats.bitrate, trackStats.uniqueListeners) + cr
                    + getString(R.string.audiotrackinfo_sampling_rate,
                    trackStats.sampleRate) + cr
                    + getString(R.string.audiotrackinfo_channels,
                    trackStats.channels) + cr
                    + getString(R.string.audiotrackinfo_frame_count,
                    trackStats.frameCount);
        } else {
            trackInfoTitle = audioItem.title;
            tableItem = "";
        }
        trackInfoShoutcast = tableItem;
        trackInfoArtist
                = trackInfoAlbum = trackInfoYear = "";
        trackInfoDescription
                = audioItem.description;
    }

    /**
     * The time view is looked up lazily because onStop may have run before any tick.
     */
    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.timeview);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * Returns false for a null URI, so such a track is handled like the remembered bad one and
     * shows empty stats.
     */
    private boolean differsFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False without a bound cache service or for an empty path; otherwise checks the path that
     * getFilePath returns.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Formats "title (album, artist, year)", omitting empty parts: for title "T", album "A" and
     * year "Y" it gives "T (A, Y)", and for artist "R" alone "T (R)". Streams get their URI
     * appended; with no title only the URI is used. The result is passed through the play_text
     * format.
     */
    private String describeTrack(AudioItem audioItem) {
        String details = "";
        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                String albumTitle
                        = audioItem.album;
                String albumArtist
                        = audioItem.artist;
                String year
                        = audioItem.year;
                boolean
                        haveAlbum = albumTitle != null
                        && albumTitle.length() > 0,
                        haveArtist = albumArtist != null
                                && albumArtist.length() > 0,
                        haveYear = year != null
                                && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    details = trackName + " ";
                    details += "(";
                    if (haveAlbum) {
                        details += albumTitle;
                        if (haveArtist) {
                            details += ", " + albumArtist;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveArtist) {
                        details += albumArtist;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else {
                        details += year;
                    }
                    details += ")";
                } else {
                    details = trackName;
                }
                if (audioItem.isStream()) {
                    if (details.length() > 0)
                        details += " ";
                    details += audioItem.uri;
                }
            } else {
                String URL = audioItem.uri;
                if (URL != null && URL.length() > 0) {
                    // Without a title, share the URL.
                    details = audioItem.uri;
                }
            }
        }
        return getString(R.string.play_text, details);
    }

    /**
     * The text is kept in statusText even when the view is absent, so onSaveInstanceState can
     * still save it.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status);
        }
        if (statusView != null) {
            statusView.setText(status);
        }
    }

    /**
     * Empty or null text is ignored.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys here must match those read in onCreate; the in-flight track is written only when
        // set.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the key is
        // left out and onCreate restores the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollerView = trackInfoView.findViewById(R.id.scroller);
            if (scrollerView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady",
                refreshPending);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackMode
                = PodcastPreferences.getStreamMode(this);
        // Binds with the START action and player type 3 unless a bind already exists or is
        // pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent
                    = new Intent("com.mivorio.dev241078.app226377.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so a receiver is never registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter
                    = new IntentFilter(
                    "com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver
                    = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter
                    = new IntentFilter(
                    "com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver
                    = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter
                    = new IntentFilter(
                    "com.mivorio.dev241078.app226377.Radio234631.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev241078.app226377.Radio234631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev241078.app226377.Radio234631.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev241078.app226377.Radio234631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev241078.app226377.Radio234631.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver
                    = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Brings buttons, status and clock in line with a service that may already be playing.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Position and current track are saved each time the activity leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio234631_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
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
        // The blinking and the progress polling restart from onStart and onServiceConnected.
        if (blinkHandler != null && timeView != null) {
            blinkHandler.stop();
            timeView.setVisibility(View.VISIBLE);
        }
        // The poller may be posted on either view, so callbacks are removed from both.
        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(progressRunnable);
        }
        // Views are looked up again when next needed; setting statusView to null also lets
        // refreshPlaybackUi refresh the status text later.
        statusView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its callback doesn't post dialogs for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status starts a fresh expansion,
        // SAVED reloads with a maximum age; any other status leaves the playlist alone.
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status
                    = Radio234631_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Re-expand the playlist.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Re-load the playlist if it's older than 24 hours.
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * The playlist is handed over through setLoadedPlaylist before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent
                = new Intent("com.mivorio.dev241078.app226377.Radio234631.PlaylistManager.action.SAVE",
                null, this,
                Radio234631_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME",
                "Radio234631_playlist.json");
        Radio234631_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * A template playlist with path, order, repeat off and owner name is handed to the manager,
     * and the intent carries the four resource ids to expand from. With SAVE_AFTER_EXPANDING set,
     * nothing here sends a separate save. The spinner stops on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent
                = new Intent("com.mivorio.dev241078.app226377.Radio234631.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Radio234631_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder
                = new Playlist.PlaylistExpander(this);
        playlistBuilder.path
                = "Radio234631/radio_playlist_226377_241078_234631";
        playlistBuilder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        playlistBuilder.playlistMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // Use the activity class as the caller ID for expanding the playlist.
        playlistBuilder.ownerClassName = getClass().getName();
        Radio234631_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID",
                R.array.files);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID",
                R.array.titles);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.descriptions);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.track_types);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME",
                "Radio234631_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    private void updatePlaylistView() {
        if (recyclerView == null)
            return;
        // The adapter is created once and later only given the new playlist, which keeps scroll
        // state and view holders.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.itemview_audio));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences
                = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restores the scroll position saved by savePlaybackState, defaulting to the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending auto-play starts only when the service is stopped, or paused on another
        // playlist, so it never interrupts this playlist's own playback. Without a bound service
        // the request is kept for onServiceConnected; with nothing pending the method returns
        // early.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * True only when both exist and the service's playlist is the same list as ours by isSameAs.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void refreshPlaybackUi() {
        // Nothing is changed unless the service is handling this playlist.
        if (audioService != null && isPlaylistActive()) {
            // Synchronize the Play/Pause button with the service state.
            if (audioService.isActive()) {
                if (statusView == null) {
                    setStatusText(
                            audioService.getNowPlayingText());
                }
                int timeIndex = audioService.getPosition();
                if (timeIndex != -1) {
                    setTimeText(
                            TimeFormatter.format(
                                    timeIndex));
                } else {
                    setTimeText("0:00");
                }
                // The poller is removed before it is posted, so only one chain of ticks runs at a
                // time.
                if (audioService.isPlaying() && timeView !=
                        null) {
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause shows only while this playlist is
        // playing.
        boolean showPause
                = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.playbutton);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.stopbutton);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone, notification and alarm action codes. An empty
        // result array means the request was cancelled, and nothing is set. The pending fields are
        // cleared in every case.
        switch (requestCode) {
            case 1: {
                // Set ringtone.
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // Set notification.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
                // Set alarm.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * An override of -1 derives the accent as the contrast colour of the theme's colorPrimary; a
     * colorIndex of 0 means the attribute did not resolve, and the current accent is kept.
     * accentColorDark blends colorPrimary with the accent. Play, pause, next, status and clock are
     * then tinted with the accent.
     */
    private void applyThemeColor(int overrideAccentColor) {
        if (overrideAccentColor == -1) {
            int colorIndex
                    = ThemeAttributes.resolveAttribute(this,
                    R.attr.colorPrimary);
            if (colorIndex != 0) {
                accentColor
                        = ThemeAttributes.getContrastColor(
                        ThemeAttributes.getColor(
                                this, colorIndex));
            }
        } else {
            accentColor = overrideAccentColor;
        }
        accentColorDark = accentColor;
        int colorIndex
                = ThemeAttributes.resolveAttribute(this,
                R.attr.colorPrimary);
        if (colorIndex != 0) {
            accentColorDark
                    = ThemeAttributes.blendColor(
                    ThemeAttributes.getColor(
                            this, colorIndex), accentColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.playbutton);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.stopbutton);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status);
        if (statusTextView != null) {
            statusTextView.setTextColor(accentColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.timeview);
        if (timeTextView != null) {
            timeTextView.setTextColor(accentColor);
        }

        ImageView skipImageView = (ImageView) findViewById(R.id.nextbutton);
        if (skipImageView != null) {
            skipImageView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int overrideAccentColor) {
        // A colour of -1 means no toolbar swatch; the accent is still reapplied with the given
        // override.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout promptContainer
                    = (LinearLayout) findViewById(R.id.prompt_container);
            if (promptContainer != null) {
                promptContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(overrideAccentColor);
    }

    /**
     * Background pass that brings cache entries in line with files on storage and with playback,
     * and returns whether any entry changed so onPostExecute can redraw the list. Its activity
     * field must be set before execute, since doInBackground reads the playlist and services
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio234631 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist playlist = activity.playlist;
            boolean changedFlag = false;

            if (playlist != null && activity.cacheService != null) {
                boolean playing;
                int trackIndex, trackCount;
                String filename;
                AudioItem currentTrack, audioItem;
                // dataConnected holds whether external storage is mounted; cacheOnMobile holds
                // ConnectivityHelper.canDownload().
                boolean dataConnected =
                                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()),
                        cacheOnMobile = ConnectivityHelper.canDownload();

                if (activity.audioService != null) {
                    playing = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When the service isn't playing this playlist, a placeholder item stands in
                    // for the current track.
                    currentTrack = playing
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    trackCount = activity.playlist.size();
                    changedFlag = false;
                    for (trackIndex = 0;
                         trackIndex < trackCount && !isCancelled();
                         trackIndex++) {
                        audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            filename = audioItem.uri;
                            boolean mediaMatch
                                    = audioItem.isSameAs(currentTrack);
                            // A downloaded flag is cleared when storage is unmounted or the file
                            // is gone. A DOWNLOADED state without the flag becomes flagged if the
                            // file exists and NONE if it doesn't.
                            if (activity.cacheService.isTracked(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.downloaded) {
                                    // An entry stays marked cached only while storage is mounted
                                    // and its file exists.
                                    boolean stillValid = dataConnected
                                            && activity.cacheFileExists(cacheItem.fileName);
                                    if (!stillValid) {
                                        activity.cacheService.setDownloaded(filename, false);
                                        changedFlag = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean stillValid = dataConnected
                                                && activity.cacheFileExists(cacheItem.fileName);
                                        if (stillValid) {
                                            activity.cacheService.setDownloaded(filename,
                                                    true);
                                        } else {
                                            activity.cacheService.setItemStatus(filename,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changedFlag = true;
                                    }
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued items start downloading when downloads are allowed; items
                                // still marked PLAYING or STREAMING that are no longer current
                                // become STOPPED.
                                if (cacheOnMobile &&
                                        (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (cacheItemState == CacheItem.CacheState.PLAYING
                                        ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !mediaMatch) {
                                        // The item was playing but is no longer.
                                        activity.cacheService.setItemStatus(filename,
                                                CacheItem.CacheState.STOPPED);
                                        changedFlag = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the loop
                            // moves on without marking a change.
                            if (playing && mediaMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(filename,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(filename,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(filename,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changedFlag = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file-existence checks run, so playback states are
                    // left untouched.
                    changedFlag = false;
                    trackCount = activity.playlist.size();
                    for (trackIndex = 0;
                         trackIndex < trackCount && !isCancelled();
                         trackIndex++) {
                        audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            filename = audioItem.uri;
                            if (activity.cacheService.isTracked(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.downloaded) {
                                    boolean stillValid = dataConnected
                                            && activity.cacheFileExists(cacheItem.fileName);
                                    if (!stillValid) {
                                        activity.cacheService.setDownloaded(filename, false);
                                        changedFlag = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean stillValid = dataConnected
                                                && activity.cacheFileExists(cacheItem.fileName);
                                        if (stillValid) {
                                            activity.cacheService.setDownloaded(filename,
                                                    true);
                                        } else {
                                            activity.cacheService.setItemStatus(filename,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changedFlag = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheHelper = activity.cacheService;
                }
            }
            return new Boolean(changedFlag);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object binBoxedResult) {
            boolean changes = ((Boolean) binBoxedResult).booleanValue();
            // The list is redrawn only when an entry changed and the task wasn't cancelled.
            if (!isCancelled()) {
                if (changes) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter
                                = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone has been set.
            } else if ("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action)) {
                // The service was unable to set the ringtone.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this playlist.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new track's text, shows pause, stops the blink and
                    // zeroes progress and clock.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && timeView != null) {
                            blinkHandler.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && timeView != null) {
                            blinkHandler.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the clock blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    case Stopped:
                        // Stopped zeroes progress and clock, shows play and stops the blink. The
                        // status is blanked unless it already shows the "none" placeholder.
                        if (progressBar == null) {
                            progressBar
                                    = (SeekBar) findViewById(
                                    R.id.seek_bar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null && timeView != null) {
                            blinkHandler.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(
                                getString(R.string.now_playing_none))) {
                            setStatusText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change.
                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is formatted the same way as the poller
                // formats it.
                if (progressBar != null) {
                    int seekPosition
                            = intent.getIntExtra(
                            "com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition
                            = intent.getIntExtra(
                            "com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. New text arriving while stopped, when the
                // status isn't the placeholder, blanks the status instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.now_playing_none);
                } else if (audioService != null
                        && audioService
                        .getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(
                        getString(R.string.now_playing_none))
                        ) {
                    nowPlaying = "";
                }
                setStatusText(nowPlaying);
            } else if ("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                String errorMessage
                        = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                // A non-null error message replaces the status text.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updatePlaylist = false;

            if ("com.mivorio.dev241078.app226377.Radio234631.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so the service is compared with the
                // previous list. It is true when the service has no playlist or holds an equal
                // one.
                updatePlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // A freshly loaded list starts with repeat off and the saved play order, is synced
                // with the service's current track, shown, and saved again.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playbackOrder = getPlaylistMode();
                Playlist pl
                        = Radio234631_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.playlistMode = playbackOrder;
                    syncPlaylist(playlist);
                    updatePlaylistView();
                    savePlaylist();
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistActive()
                                && audioService
                                .getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226377.Radio234631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved playlist to load, the resource arrays are expanded instead.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226377.Radio234631.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED, without the save, since the expansion was
                // requested with SAVE_AFTER_EXPANDING; the spinner stops here.
                updatePlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playbackOrder = getPlaylistMode();
                Playlist pl
                        = Radio234631_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.playlistMode = playbackOrder;
                    syncPlaylist(playlist);
                    updatePlaylistView();
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev241078.app226377.Radio234631.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // The playlist has been saved.
            } else if ("com.mivorio.dev241078.app226377.Radio234631.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String extra = intent.getStringExtra(
                        "com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf throws if the status extra names no PlaylistStatus; only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus expandStatus = PlaylistStatus.valueOf(extra);
                    switch (expandStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Clears refreshPending, so a menu built later does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemProgress.stop(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Before the menu exists, the request is recorded in refreshPending and onCreateOptionsMenu
     * starts the spinner.
     */
    private void startRefreshAnimation() {
        boolean wantPending;
        if (refreshMenuItem != null) {
            MenuItemProgress.start(refreshMenuItem);
            wantPending = false;
        } else {
            // Start the animation once the menu item is created.
            wantPending = true;
        }
        refreshPending = wantPending;
    }

    /**
     * Carries the service's current track over to a freshly loaded or expanded playlist. The index
     * is moved only when the service's playlist is another object than the new one but still
     * isSameAs it. If the service's playlist is another list, nothing is moved and the
     * service keeps its own playlist.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentlyPlayingItem
                            = servicePlaylist.getCurrentIndex();
                    // The old index is kept if it still points at the service's current item;
                    // otherwise the item is looked up in the new list, then its URI. Example:
                    // index 4 holds another track, so indexOf(item) runs, and indexOfUri if that
                    // returns -1.
                    if (currentlyPlayingItem == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentlyPlayingItem),
                            audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentlyPlayingItem = newPlaylist.indexOf(
                                    audioItem);
                            if (currentlyPlayingItem == -1) {
                                currentlyPlayingItem = newPlaylist.indexOfUri(
                                        audioItem.uri);
                            }
                        } else {
                            currentlyPlayingItem = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentlyPlayingItem)) {
                        newPlaylist.setCurrentIndex(currentlyPlayingItem);
                    }
                }
                // The player state is copied whenever the service has a playlist, including when
                // it is already the same object.
                newPlaylist.playerState = audioService.getState();
            }
            // When the service had no playlist, it receives the new one too.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

}
