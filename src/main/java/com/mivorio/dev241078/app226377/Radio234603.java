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

/**
 * Serves as its own click listener for the playback buttons and as both listeners of
 * PlaylistAdapter, which is why refreshPlaylistView passes this three times to the adapter
 * constructor; item clicks arrive in onItemClick and long-press menus in onCreateItemContextMenu,
 * whose group ids are read back in onContextItemSelected.
 */
public class Radio234603 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    // -- Static --
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this activity because the field is static;
     * isParentReachable asks it about the "material" key each time.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // parameters passed to the activity
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Intent extras are read in onCreate only when there is no saved state, so recreating the
     * activity after rotation does not trigger auto-play a second time; a missing AutoPlayTrack
     * extra yields -1, meaning no track is requested.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // parameters saved in instance state
    protected static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Keys for the flags written in onSaveInstanceState and read back in onCreate; each key must
     * match on both sides, or the restored value silently falls back to false or null.
     */
    protected static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    protected static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    protected static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // parameters for the SetRingtoneReceiver
    protected static final String ACTION_RINGTONE_SET = "com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET";
    /**
     * Actions the ringtone receiver is registered for in onStart; the outcome of the
     * SetRingtoneService request started from setRingtone is expected under these names.
     */
    protected static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev241078.app226377.SetRingtoneService.ERROR";

    // parameters for the PlaylistManagerReceiver
    protected static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev241078.app226377.Radio234603.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast actions from the playlist manager; PlaylistManagerReceiver checks them in the
     * order LOADED, NOT_LOADED, EXPANDED, then ERROR, and all five are added to its filter in
     * onStart.
     */
    protected static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226377.Radio234603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev241078.app226377.Radio234603.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226377.Radio234603.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String ACTION_MANAGER_ERROR = "com.mivorio.dev241078.app226377.Radio234603.PlaylistManager.broadcast.ERROR";

    /**
     * Keys in this activity's own preferences file: the list index is written by savePlaybackState
     * and read by refreshPlaylistView to scroll back to the same row, while the current track is
     * only written by savePlaybackState.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    // Request codes for the ringtone types; also used for permission requests.
    protected static final int REQ_WRITE_STORAGE = 1;
    /**
     * Codes 1 to 3 double as the ringtone kind, so a permission result can be mapped straight back
     * to a RingtoneManager type in onRequestPermissionsResult.
     */
    protected static final int REQ_NOTIFICATION = 2;
    protected static final int REQ_ALARM = 3;
    /**
     * Kept apart from codes 1 to 3 so onActivityResult can tell a return from the system
     * write-settings screen from a runtime permission result, which reuses 1 to 3.
     */
    protected static final int REQ_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they share numbers with the
     * request codes above but live in a separate id space, so the overlap at 2 has no effect.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // ------ Persistent field stuff
    int defaultColor = -1;
    // ------ End of persistent field stuff

    // Request code for last permission request, used to handle the result.
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this records one ringtone request across dialogs, the
     * settings screen and permission prompts; -1 in either means nothing is pending, and every
     * cancel, denial or completed path resets both to -1.
     */
    private int pendingTrackIndex = -1;

    // -----
    private ImageButton playButton;
    /**
     * The buttons are looked up lazily: onCreate and updatePlaybackButtons call findViewById only
     * while a field is still null, so a view found once is reused.
     */
    private ImageButton pauseButton;
    private ImageButton nextButton;

    /**
     * Protected and read directly by CacheSyncTask, which notifies the adapter after a sync; the
     * layout manager also supplies the first fully visible row for savePlaybackState.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until it is built from resources in onCreate or delivered by the playlist manager; it
     * may later be replaced by the service's own instance when both describe the same list, so
     * screen and service then share one object and one current index.
     */
    private Playlist playlist;

    /**
     * Mirrors the text last passed to setTitleText so it survives rotation through
     * onSaveInstanceState; the Stopped and now-playing handlers compare it with the
     * status_streaming string.
     */
    private String statusText;
    private SeekBar progressBar;
    private TextView timeView;
    private TextView nowPlayingView;

    /**
     * Preset values that hold only until applyThemeColor runs at the end of onCreate, and again
     * whenever onToolbarSwatchReady delivers a color.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Obtained in onCreate; every receiver in this class is registered through it, so only
     * broadcasts sent through the same in-process manager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested stops onStart from calling
     * bindService a second time while a bind is still pending, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioService audioService;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and are checked again in
     * onContextItemSelected, so an action is ignored when its flag is false even if its group id
     * arrives.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShareTrack = true;
    private boolean showShareMenuItem = true;
    /**
     * Chooses the playlist source: true sends loading, expanding and saving through
     * Radio234603_PlaylistManager, false builds the list directly from resource arrays; it is
     * saved across rotation so onCreate keeps it while the manager is busy.
     */
    private boolean playlistExpandable;

    /**
     * Set only by cacheServiceConnection; the context-menu cache actions fall back to sending
     * intents to AudioCacheService whenever it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheCallback lastLoader;
    private boolean retainingInstance;
    /**
     * Cancelled with interruption and dropped in onStop, so a sync never keeps running after the
     * screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    private StreamMode playerMode = StreamMode.STREAM;
    /**
     * When true, the first track is played once both the playlist and the service are available;
     * onCreate forces it to false, and onServiceConnected and refreshPlaylistView clear it after
     * use.
     */
    private boolean pendingAutoPlay;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * refreshMenuItem is null whenever that item was removed or the menu has not been built yet.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to animate the refresh item that arrived before the menu existed;
     * updateActionItem sets it when refreshMenuItem is null, and onCreateOptionsMenu starts the
     * animation and clears it.
     */
    private boolean progressWhenReady;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills its rows, and onSaveInstanceState reads
     * the scroll offset from it while showingTrackInfo is true.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is open and cleared by its OK button and by cancel; a restored
     * true also makes onCreate request a playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    // Title to use for the track info popup.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The track whose info is being loaded, or null.
    AudioItem pendingTrack;
    // The task loading the info for pendingTrack.
    TrackInfoTask pendingTask;
    // This holds the last-used bad html value, if any.
    volatile String lastBadHtml;

    private int toolbarColor;

    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    // Whether the time text is currently shown while blinking.
    private boolean blinkVisible = false;
    /**
     * A Handler made without a looper argument binds to the thread that constructs the activity,
     * so runnables posted from task callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Index requested by the launching intent, or -1; whichever of onServiceConnected and
     * refreshPlaylistView first sees both a playlist and a service consumes it and resets it to
     * -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Receives the bound AudioService; every playback control in this class goes through the
     * instance stored here.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist is reconciled, and a paused playback of this
            // list starts the time-text blink so the pause is visible.
            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two lists: if the service holds a non-empty list that isSameAs ours,
            // the service's instance replaces ours so both share one object and current index; if
            // the service has no list or an empty one, ours is handed over; a different non-empty
            // list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over pendingAutoPlay; both are cleared so
                // the track starts only once, and the early return skips the generic first-track
                // case below.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // code that needs a live link must check serviceBound.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService: on connect it opens the shared cache file first and then
     * merges and deletes the file named after this activity.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234603_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // On disconnect the cache reference is kept but marked unbound, and the remembered
            // loader is dropped.
            cacheBound = false;
            lastLoader = null;
        }
    };

    // Toggles the time text while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                // Each tick applies the current flag and then flips it: starting from false, the
                // first tick hides the text, the second shows it, and so on until stopBlinking
                // forces it visible again.
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text once, then reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report; the text then falls
                    // back to 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities this one may return to, taken from the parent_activities string
        // array.
        return getResources().getStringArray(R.array.parent_activities);
    }

    @Override
    protected boolean isParentReachable() {
        // Answers through the static shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_radio);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Does not call the superclass, so no base handling runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here so that onStart can register receivers through it and onStop can unregister
        // them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.activity_title);

        // The bottom toolbar is inflated from a stub; an inflated id of -1 equals View.NO_ID, so
        // the inflated layout keeps the id it declares, and the stub is hidden if inflation gives
        // nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.bottomToolbarStub);
        if (stub != null) {
            stub.setLayoutResource(R.layout.toolbar_bottom);
            final int inflatedId = -1;
            stub.setInflatedId(inflatedId);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.btn_play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.btn_pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (nextButton == null) {
            nextButton = (ImageButton)findViewById(R.id.btn_next);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that its own size does not depend on adapter
        // content, so item changes do not force a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.audio_list);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info load was in progress before a restart; together with an open info
        // dialog it forces an immediate playlist reload further down.
        boolean needFullRefresh = false;
        // Create defaultColor
        if (defaultColor == -1) {
            // -1 marks the color as not yet computed; the share paths later pass it to
            // ResourceColors.getLabel for the fallback text.
            defaultColor = ResourceColors.getDefaultColor(this);
        }

        // Restores the track-info dialog state and the action flags; the keys must match
        // onSaveInstanceState exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needFullRefresh = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // If we saved status text earlier, restore it.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restored status text is pushed into the now-playing view at once, so the title does
            // not show empty after rotation.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // Only a fresh start reads the launch extras; after a restore autoPlayTrackIndex stays -1.
        Intent intent = getIntent();
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        pendingAutoPlay = false;

        // When the manager is idle the playlist source is decided here; when it is busy loading or
        // expanding, its broadcast delivers the list later, so only the refresh flags are set and,
        // during expansion, the spinner is requested.
        if (!Radio234603_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.playlist_types,
                    R.array.playlist_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean isReturningHere = needFullRefresh ||
                        showingTrackInfo;
                // Max age for the saved playlist: 0 forces a reload when returning to pending or
                // shown track info, otherwise 86,400,000 ms, that is 24 hours, lets a recently
                // saved file be reused.
                long maxAgeMillisecs = (isReturningHere ? 0L : 86400000L);
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // A non-expandable list is built synchronously from four parallel resource arrays,
                // with the same path and settings that expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio234603/radio_playlist_226377_241078_234603";
                Playlist.PlaylistExpander filled = builder.fromResources(this,
                        R.array.playlist_files,
                        R.array.playlist_titles,
                        R.array.playlist_descriptions,
                        R.array.playlist_types);
                filled.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                // playlist is still null here on a first create, so the mode comes from the
                // service when one is set, otherwise SEQUENTIAL.
                filled.playlistMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the flags are recomputed; after a restore the saved values read
            // above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.playlist_types,
                        R.array.playlist_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio234603_PlaylistManager.isExpanding(this)) {
                updateActionItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adBar));

        // The rotation is stored for later comparison; a null display leaves it at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the color from the theme attribute rather than from an
        // image.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad banner is loaded again once the base class signals a delayed ad load.
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adBar));
    }

    @Override
    protected void onToolbarSwatchReady(int btnColor, int accentColor) {
        // -1 means no toolbar color was found and the background is left alone; the accent color
        // is applied either way, so a -1 accent falls back to the theme attribute.
        if (btnColor != -1) {
            toolbarColor = btnColor;
            LinearLayout container = (LinearLayout)findViewById(R.id.bottomToolbarStub);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; with lastBadHtml "a", the
     * value "a" gives false and "b" gives true, and null always gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Fallback repeat mode used when the manager delivers a list and there is no previous playlist
     * to copy the mode from.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Called from the loader callbacks; the pending fields are cleared at once, and the dialog
     * swap is posted to the handler so it runs on the handler's thread, with the scroll offset
     * reset so the new text starts at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackStats info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the text shown by the info dialog. Real stats are used only when info is non-null and
     * not the TrackStats.empty() instance, compared by identity; the title then becomes the item
     * title, two line separators and the song title when one exists, e.g. "Station" + sep + sep +
     * "Song".
     */
    private void fillTrackInfo(AudioItem item, TrackStats info) {
        String shoutcastStr;
        if ((info != null) && (info != TrackStats.empty())) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + sep + sep + info.getSongTitle() : item.title;
            // A non-zero streamStatus selects the approximate wording and zero the exact one; the
            // five stats lines are joined with the platform line separator.
            int resId = (info.streamStatus != 0) ? R.string.stream_stats_approximately : R.string.stream_stats_exactly;
            shoutcastStr = getString(resId) + sep
                    + getString(R.string.stream_stats_duration_fmt,
                            Integer.valueOf(info.bitrate), Integer.valueOf(info.sampleRate)) + sep
                    + getString(R.string.stream_stats_server_raw_fmt, Integer.valueOf(info.currentListeners)) + sep
                    + getString(R.string.stream_stats_server_decoded_fmt, Integer.valueOf(info.peakListeners)) + sep
                    + getString(R.string.stream_stats_server_duration_fmt, Integer.valueOf(info.maxListeners));
        }
        else {
            trackInfoTitle = item.title;
            shoutcastStr = "";
        }
        trackInfoShoutcast = shoutcastStr;
        // Artist, album and year are always cleared, so onPrepareDialog hides those rows for every
        // track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object, then stores the enum name under PLAYLIST_MODE; commit writes synchronously before
     * the toast. Null or empty toast text shows nothing.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastText) {
        if (playlist != null) {
            playlist.playlistMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setPlaylistMode: the service gets the mode through its setter, this playlist
     * through the field, and the name is stored under REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches, which press neither button.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending request before showing the dialog, so onActivityResult can resume it
     * after the system settings screen returns; declining or cancelling clears both values.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_prologue_fmt);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch settings request
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                                startActivityForResult(intent, REQ_MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Android6 support
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check, so writing settings is treated as allowed.
        boolean rval = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            rval = Settings.System.canWrite(this);
        }
        return rval;
    }

    /**
     * The toast is created once with empty text and then reused through setText; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * With -1 the color comes from the m_audioAccentHint theme attribute passed through
     * getContrastColor; if that attribute does not resolve (id 0), themeColor keeps its previous
     * value. The accent blends that attribute with the theme color, the play, pause and next icons
     * are tinted with SRC_IN, and the title and time texts take the theme color.
     */
    private void applyThemeColor(int colorFromImage) {
        if (colorFromImage == -1) {
            int id = ThemeAttributes.resolveAttribute(this, R.attr.m_audioAccentHint);
            if (id != 0) {
                themeColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, id));
            }
        }
        else {
            themeColor = colorFromImage;
        }

        // Find accentColor
        accentColor = themeColor;
        int id = ThemeAttributes.resolveAttribute(this, R.attr.m_audioAccentHint);
        if (id != 0) {
            accentColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, id), themeColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.btn_play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.btn_pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.nowPlayingText);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView progressView = (TextView)findViewById(R.id.time_text);
        if (progressView != null) {
            progressView.setTextColor(themeColor);
        }
        ImageView nextView = (ImageView)findViewById(R.id.btn_next);
        if (nextView != null) {
            nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getEventName() {
        // Lower-cases the type name, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position starts that track.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the playlist position and group ids the action, which onContextItemSelected
     * decodes: 6 properties, 1 ringtone (also needs a phone radio), 2 notification, 3 alarm, 4
     * share. An invalid position produces no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || (!playlist.isValidIndex(position))) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.ctx_item_properties);
        }
        else {
            menu.setHeaderTitle(R.string.ctx_menu_error);
        }
        if (canSetRingtone && hasPhoneService()) {
            menu.add(1, position, 0, R.string.ctx_set_ringtone);
        }
        if (canSetNotification) {
            menu.add(2, position, 0, R.string.ctx_set_notification);
        }
        if (canSetAlarm) {
            menu.add(3, position, 0, R.string.ctx_set_alarm);
        }
        if (canShareTrack) {
            menu.add(4, position, 0, R.string.ctx_item_share);
        }
    }

    /**
     * The share item is forced into the action bar; the refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is started now
     * that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio, menu);
        if (showShareMenuItem) {
            MenuItem menuItem = menu.findItem(R.id.menu_item_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_white_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.menu_item_share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.menu_item_refresh);
            if (progressWhenReady) {
                updateActionItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.menu_item_refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // consumed starts true; entries that are not handled, or that must also reach the
        // superclass, set it false, and the method returns false only when the superclass declines
        // as well.
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.menu_item_adjust_volume:
                Toast.makeText(this, R.string.adjust_volume_tip, Toast.LENGTH_LONG).show();
                break;
            case R.id.menu_item_refresh:
                // The list position and current track are saved before the manager is asked to
                // rebuild the list.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.menu_item_repeat_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    consumed = false;
                }
                break;
            case R.id.menu_item_repeat_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    consumed = false;
                }
                break;
            case R.id.menu_item_repeat_one:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    consumed = false;
                }
                break;
            case R.id.menu_item_share: {
                String shareText = "";
                // With an active service the text is the now-playing title, unless it is empty or
                // the status_streaming placeholder, and for a stream the stream uri is appended
                // after a space; without one it falls back to the current playlist track, and
                // finally to the app label.
                if ((audioService != null) && (audioService.isActive())) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if ((title.length() > 0) && (!title.equals(getString(R.string.status_streaming)))) {
                            shareText = getString(R.string.now_playing_fmt, title);
                        }
                    }
                    AudioItem curItem = audioService.getCurrentItem();
                    if ((curItem != null) && (curItem.isStream())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + curItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildTrackTitle(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.now_playing_fmt,
                            ResourceColors.getLabel(this, defaultColor));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(sendIntent);
                break;
            }
            case R.id.menu_item_sequential:
                // The mode is changed but consumed is false, so the superclass still receives the
                // item.
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.menu_item_shuffle:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                consumed = false;
                break;
            // Next can also arrive as a menu item; it sends the service's next action just like
            // the button in onClick.
            case R.id.btn_next:
                if (audioService != null) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                }
                break;
            default:
                consumed = false;
                break;
        }
        if (!consumed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A fixed file name, so the modes saved here are read back from this named file by any code
     * using the same name, not from the activity's own preferences.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", MODE_PRIVATE);
    }

    /**
     * rval is null on entry, so the order is fixed: the playlist's mode, then the service's, then
     * SEQUENTIAL when neither exists.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode rval = null;
        if (rval == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            rval = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return rval;
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, with -1 (no row fully visible) turned into 0, plus
        // the player state name and current index when a playlist exists; commit is synchronous.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and its playlist isSameAs the one shown here; most
     * service broadcasts and UI refreshes are skipped otherwise.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    private void stopBlinking() {
        // Besides stopping the timer, the time text is forced visible so a blink never leaves it
        // hidden.
        if ((blinkTimer != null) && (timeView != null)) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        // Finds the seek bar again if onStop dropped it, sets it to 0 and shows 0:00.
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.podcast_seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean cacheFileExists(String fileName) {
        // False when no cache service is bound or the name is null or empty; otherwise checks the
        // file at the path the service reports.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Takes over the current track and state from the service's playlist.
    private void adoptServiceState(Playlist newPlaylist) {
        // When the service already has a playlist, the new list takes over the service's current
        // track and player state before being handed over; a different object that is not isSameAs
        // is not handed over at all. The index comes from the service's list when it points at the
        // item actually playing; otherwise the playing item is looked up in the new list by item,
        // then by uri, and applied only if valid.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svc = audioService.getPlaylist();
            if (svc != null) {
                Playlist.prepare();
                if (svc != newPlaylist) {
                    if (!svc.isSameAs(newPlaylist)) {
                        return;
                    }
                    int idx = svc.getCurrentIndex();
                    // Example: the service list reports index 3 while another item plays, so the
                    // new list is searched; if that item sits at 5, index 5 is set.
                    if (idx == -1 || !AudioItem.areSame(svc.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            idx = newPlaylist.indexOf(curItem);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(curItem.uri);
                            }
                        }
                        else {
                            idx = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, which simply hands the new one over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getStreamMode(this);
        // Binding happens at most once per start cycle, and each receiver below is created only
        // while its field is null, so a repeated onStart without onStop registers nothing twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The extra tells the service which player type binds; the same value 3 is written to
            // playerType wherever this class hands the service a playlist.
            Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Set up the broadcast filter
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the receiver.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Set up the broadcast filter
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the receiver.
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Set up the broadcast filter
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_MANAGER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the receiver.
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes at once in case the service is already bound; otherwise onServiceConnected
        // does it.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio234603_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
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
        stopBlinking();
        // Cached views are dropped so setTitleText, setTimeText users and resetProgress look them
        // up again, and the refresh spinner is stopped because the receiver that would stop it on
        // PLAYLIST_EXPANDED is now unregistered.
        nowPlayingView = null;
        progressBar = null;
        stopActionProgress();
    }

    @Override
    protected void onDestroy() {
        // A running track-info load is cancelled and its track forgotten; the service reference is
        // dropped before the superclass runs.
        if (pendingTask != null) {
            // Don't need removeDialog, since we're exiting
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and track are saved on every pause, so they are written before the
        // activity may be stopped or killed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For manager-driven playlists the manager's stored status picks the follow-up: EXPANDED
        // re-runs expansion, SAVED reloads with the 24-hour max age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio234603_PlaylistManager.readStatus(this);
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause sets it back to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending track is stored only while a load is running, and its presence after restore
        // is what sets needFullRefresh in onCreate.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while it is open, so
        // onPrepareDialog can scroll back to it after rotation.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollView);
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

        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here; if the permission is now granted and
        // both pending values are set, the flow continues with the storage permission step,
        // otherwise the pending request is dropped.
        if (requestCode == REQ_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    applyRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code also names the ringtone kind: 1 ringtone, 2 notification, 3 alarm. An
        // empty grantResults array counts as denied. The pending values are cleared only after the
        // track index has been used.
        switch (requestCode) {
            case REQ_WRITE_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void updateActionItem() {
        // Starts the spinner if the item exists; otherwise the wish is stored for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemProgress.start(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopActionProgress() {
        // Clears the stored wish too, so a later menu build does not restart the spinner.
        if (refreshMenuItem != null) {
            MenuItemProgress.stop(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Background pass that reconciles the cache entry of each playlist item with file existence,
     * connectivity and playback state; activity must be set before execute, and the Boolean result
     * tells onPostExecute whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio234603 activity;

        @Override
        protected final Object doInBackground(Object[] objs) {
            Playlist currentPlaylist = activity.playlist;
            boolean update = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Both checks are taken once per run, so every item is judged against the same
                // connectivity.
                boolean haveConn = ConnectivityHelper.isConnected();
                boolean canDownload = ConnectivityHelper.canDownload();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, curItem is AudioItem.empty(), so no
                    // item counts as the current one.
                    AudioItem curItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(curItem);
                            // If this item is in the cache, update its status.
                            if (activity.audioCacheService.isCached(key)) {
                                // Downloaded items lose the flag when offline or when the file is
                                // gone, since cacheFileExists is consulted only with a connection;
                                // items in DOWNLOADED state without the flag get it back when the
                                // file exists, otherwise they drop to NONE.
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    if (!(haveConn && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        update = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (haveConn && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.CacheState curItemStatus = cacheItem.state;
                                // Queued items are downloaded only when downloading is allowed and
                                // the item is a downloadable non-stream; a PLAYING or STREAMING
                                // mark on any item that is not the current track is reset to
                                // STOPPED.
                                if (canDownload && curItemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (((curItemStatus == CacheItem.CacheState.PLAYING) ||
                                        (curItemStatus == CacheItem.CacheState.STREAMING)) &&
                                        ((!isCurrentList) || (!isCurrentItem))) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                            // Reflect the playback state of the current track.
                            if (isCurrentList && isCurrentItem) {
                                // The current track mirrors the service: STREAMING or PLAYING
                                // while playing, PAUSED while paused; a stopped service skips the
                                // item without marking a change.
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(key, newState);
                                update = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run: downloaded items still backed by
                    // a file with a connection, and non-downloaded items outside the DOWNLOADED
                    // state, are skipped; the rest are corrected as above and mark a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            // If this item is in the cache, update its status.
                            if (activity.audioCacheService.isCached(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    if (haveConn && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(key, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (haveConn && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(update);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean rval = (Boolean)result;
            // The adapter is redrawn only when the sync changed something and was not cancelled.
            if (!isCancelled() && rval && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTitleText(String text) {
        // statusText is stored even when the view cannot be found, so the text is still saved in
        // onSaveInstanceState.
        statusText = text;
        if (nowPlayingView == null) {
            nowPlayingView = (TextView)findViewById(R.id.nowPlayingText);
        }
        if (nowPlayingView != null) {
            nowPlayingView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_text);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Builds the share text: the title, then the non-empty album, artist and year in that order,
     * comma separated in parentheses, then the uri for streams, all wrapped by now_playing_fmt.
     * Example: title "Song", empty album, artist "Band", year "1999" gives "Song (Band, 1999)".
     * Without a title the uri alone is used.
     */
    private String buildTrackTitle(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String baseTitle = item.title;
            if ((baseTitle != null) && (baseTitle.length() > 0)) {
                String linkStr = baseTitle;
                String alb = item.album;
                String art = item.artist;
                String year = item.year;
                boolean showAlbum = ((alb != null) && (alb.length() > 0));
                boolean showArtist = ((art != null) && (art.length() > 0));
                boolean showYear = ((year != null) && (year.length() > 0));
                if (showAlbum || showArtist || showYear) {
                    // Append the filled-in fields as "(ALBUM, ARTIST, YEAR)".
                    linkStr = linkStr + " (";
                    if (showAlbum) {
                        linkStr = linkStr + alb;
                        if (showArtist) {
                            linkStr = linkStr + ", " + art;
                            if (showYear) {
                                linkStr = linkStr + ", " + year;
                            }
                        }
                        else {
                            if (showYear) {
                                linkStr = linkStr + ", " + year;
                            }
                        }
                    }
                    else if (showArtist) {
                        linkStr = linkStr + art;
                        if (showYear) {
                            linkStr = linkStr + ", " + year;
                        }
                    }
                    else if (showYear) {
                        linkStr = linkStr + year;
                    }
                    linkStr = linkStr + ")";
                }
                String audioUrl = item.uri;
                if (item.isStream()) {
                    if (linkStr.length() > 0) {
                        linkStr += " ";
                    }
                    linkStr = linkStr + audioUrl;
                }
                trackTitle = linkStr;
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                trackTitle = item.uri;
            }
        }
        // The result is formatted even when trackTitle stayed empty.
        Object[] objs = new Object[1];
        objs[0] = trackTitle;
        trackTitle = getString(R.string.now_playing_fmt, objs);
        return trackTitle;
    }

    /**
     * Play hands this playlist to the service and starts it at the current index, or 0 without a
     * playlist. Stop and previous talk to the service only while it plays this list; otherwise
     * stop shuffles the local list and previous steps the local index back.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.btn_pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case R.id.btn_next:
                if (audioService != null) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case R.id.btn_stop:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.shuffle();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.playlist_empty, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_prev:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    // Example: at index 0 the previous index is -1, which is invalid, so the index
                    // stays at 0 and only the list is redrawn.
                    int previous = playlist.getCurrentIndex() - 1;
                    if (playlist.isValidIndex(previous)) {
                        playlist.setCurrentIndex(previous);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.playlist_empty, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_toggle_sequential_shuffle:
                // The toggle flips between the two modes and names the new one in a toast.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.playlist_order_shuffle_toast));
                }
                else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.playlist_order_sequential_toast));
                }
                break;
            case R.id.btn_toggle_repeat:
                // The cycle starts from the list's current mode, or OFF when there is no list.
                Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any other value
                // leaves the mode unchanged.
                switch (repeat) {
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
                break;
        }
    }

    /**
     * Does nothing unless the service plays this list. The title is rewritten only when
     * nowPlayingView is null, which happens after onStop or playTrack drop it, and the progress
     * loop starts only while playing.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && (isPlayingPlaylist())) {
            if (audioService.isActive()) {
                if (nowPlayingView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (timeView != null)) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    private void updatePlaybackButtons(boolean playing) {
        // Pause is shown only while playing this list; in every other case play is visible and
        // pause is gone, so exactly one of the two shows when both are found.
        boolean showPause = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.btn_play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.btn_pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Applies manager results. For LOADED and EXPANDED the repeat and play modes of the old list
     * carry over to the delivered shared list, which then takes over the service's state; the
     * service gets it only if it had no list or the same list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced, since the comparison must be against the
                // list shown until now.
                boolean isCurrentList = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : getRepeatMode();
                Playlist.PlaylistMode playMode = getPlaylistMode();
                Playlist load = Radio234603_PlaylistManager.getSharedPlaylist();
                if (load != null) {
                    playlist = load;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = playMode;
                    adoptServiceState(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved again at once; the expanded case skips this, and
                    // expandPlaylist sets SAVE_AFTER_EXPANDING on its own request.
                    savePlaylist();
                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) &&
                            (isPlayingPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // Paused playback of the new list restarts the blink that onStop stopped.
                        startBlinking();
                    }
                }
                return;
            }
            if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // A failed load falls back to a full expansion.
                expandPlaylist();
                return;
            }
            if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean isCurrentList = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : getRepeatMode();
                Playlist.PlaylistMode playMode = getPlaylistMode();
                Playlist load = Radio234603_PlaylistManager.getSharedPlaylist();
                if (load != null) {
                    playlist = load;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = playMode;
                    adoptServiceState(playlist);
                    refreshPlaylistView();
                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopActionProgress();
                return;
            }
            if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_MANAGER_ERROR.equals(action)) {
                // Read the status extra to find out what error generated the broadcast.
                String statusStr = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect, stopping the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the UI, but only while the service plays this list, so
     * broadcasts about another list leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts from the service if we are not playing a
            // playlist at the moment.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and a zero time, Stopped resets progress and clears the
                // title unless it is the streaming placeholder, Playing refreshes everything,
                // Paused shows play and starts blinking; the list is redrawn afterwards in every
                // case.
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
                        if ((statusText != null) && (!statusText.equals(getString(R.string.status_streaming)))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position extra defaults to 0; without a seek bar only the time text
                    // moves.
                    int value = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(value);
                    setTimeText(formatTime(value));
                    return;
                }
                int value = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(value));
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the status_streaming placeholder; a real text
                // arriving while the service is stopped is blanked when the current status is a
                // non-null text other than the placeholder.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(getString(R.string.status_streaming)))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.status_streaming);
                }
                setTitleText(text);
                return;
            }
            if (!"com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                // Only ERROR has an effect, showing its message as the title; TRACK_CHANGED is
                // ignored.
                String message = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager is treated as having a phone; otherwise any phone type except
        // NONE counts.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. Streams are refused with a
     * toast; a ringtone needs a phone radio while notification and alarm sounds do not. The work
     * itself goes to SetRingtoneService, which receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.type.isStream()) {
                        String typeStr = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.tip_async_not_allowed_fmt,
                                        typeStr),
                                Toast.LENGTH_LONG).show();
                    }
                    else if ((hasPhoneService()) ||
                            (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this,
                                R.string.tip_ctx_ringtone_requires_phone_service,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.err_file_not_found,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.playlist_empty,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeStr = getRingtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.tip_add_external_storage_fmt, typeStr),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.ringtone_notification;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.ringtone_alarm;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone_ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Stores the request first because the rationale dialog and permission prompt finish
     * asynchronously. Without storage permission it shows a rationale when the system asks for one
     * and otherwise requests at once, passing the code that onRequestPermissionsResult maps back
     * to a type. With permission already granted, the type is applied directly and the pending
     * values cleared.
     */
    private void applyRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                String text = getString(R.string.write_storage_rationale);
                showConfirmDialog(text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // pendingRequestCode is read when OK is pressed, so it must still
                                // hold the code stored at the top of the method.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Radio234603.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {// No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }
        // We already have permission, so apply the ringtone.
        switch (requestCode) {
            case REQ_WRITE_STORAGE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQ_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQ_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The item id is the playlist position and the group id the action; an id of -1 and unknown
     * groups go to the superclass. For each ringtone kind the write-settings permission is checked
     * first, then the storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int idx = item.getItemId();
        if (idx == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQ_WRITE_STORAGE, idx);
                    } else {
                        requestWriteSettings(REQ_WRITE_STORAGE, idx);
                    }
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQ_NOTIFICATION, idx);
                    } else {
                        requestWriteSettings(REQ_NOTIFICATION, idx);
                    }
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQ_ALARM, idx);
                    } else {
                        requestWriteSettings(REQ_ALARM, idx);
                    }
                }
                break;
            case 4:
                if (canShareTrack) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(idx);
                        if (track != null) {
                            String title = buildTrackTitle(track);
                            if (title.length() == 0) {
                                title = getString(R.string.now_playing_fmt,
                                        ResourceColors.getLabel(this, defaultColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", title);
                        }
                        else {
                            Toast.makeText(this, R.string.err_file_not_found,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.playlist_empty,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(idx);
                    if (track != null) {
                        track.type.isStream();
                        // Only the track is stored here; onPrepareDialog for the progress dialog
                        // starts the actual loading.
                        pendingTrack = track;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(idx);
                    if ((track != null) && track.isDownloadable() && !track.type.isStream()) {
                        // A fresh id per call keeps each play PendingIntent distinct from earlier
                        // ones, because PendingIntents that differ only in extras are otherwise
                        // matched and reused.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", idx);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The play intent carries what the service needs to restore this list
                        // later: the playlist id, the manager's action prefix, the title and a
                        // PendingIntent that loads the saved playlist file.
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio234603_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio234603_PlaylistManager.createLoadIntent(this, "Radio234603_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        // Without a PendingIntent the download is not started and a toast says so;
                        // true is returned because the item was handled.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.err_cannot_start_download, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download starts directly, otherwise
                        // through a DOWNLOAD intent carrying the same uri, autoplay flag and play
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri, false, true, autoplayIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(idx);
                    if ((track != null) && track.isDownloadable() && !track.type.isStream()) {
                        // Plain download without autoplay, again direct or through an intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(idx);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(idx);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and next act only when the service plays this list and the index is
                // playable; autoplay is turned off before the action is sent.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(idx)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(idx)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Resets the stored progress of the track to 0, first stopping playback when the
                // service plays this list; the list is redrawn only when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean update = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(idx)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(idx), 0);
                        }
                        update = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(idx), 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(idx);
                    if (track != null) {
                        // Deletes the cached copy directly, or through a DELETE intent when the
                        // cache service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(track.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void playTrack(int trackIndex) {
        // The current index is set on the playlist, but the item comes from the adapter, so
        // nothing plays before refreshPlaylistView has attached one. The title view is dropped
        // afterwards so refreshPlaybackUi writes the new title.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            nowPlayingView = null;

            // If the service is not bound yet, the same play intent is used to bind;
            // onServiceConnected then refreshes the UI, so the method returns early.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void expandPlaylist() {
        // Publishes an initial list, built with the same path and settings as onCreate, as the
        // manager's shared playlist, then asks the manager to fill it from the four resource
        // arrays and save it to Radio234603_playlist.json; the reply arrives as PLAYLIST_EXPANDED
        // or ERROR, and the spinner runs until then.
        Intent service = new Intent("com.mivorio.dev241078.app226377.Radio234603.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio234603_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio234603/radio_playlist_226377_241078_234603";
        builder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio234603_PlaylistManager.setSharedPlaylist(builder.build());
        service.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
        service.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
        service.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        service.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_types);
        service.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234603_playlist.json");

        service.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        updateActionItem();
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the manager to read Radio234603_playlist.json if it is not older than the given
        // age; success arrives as PLAYLIST_LOADED and failure as PLAYLIST_NOT_LOADED, which
        // triggers an expansion.
        Intent service = new Intent("com.mivorio.dev241078.app226377.Radio234603.PlaylistManager.action.LOAD",
                null, this, Radio234603_PlaylistManager.class);
        service.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234603_playlist.json");
        service.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(service);
    }

    private void refreshPlaylistView() {
        // Creates the adapter the first time and afterwards only swaps its playlist, then scrolls
        // to the saved row, or 0 if none was saved.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.list_item_track));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play the requested (or first) track here, if we're not
        // already playing the playlist in question.
        if ((playlist != null) && (audioService != null)) {
            // Auto-play happens only if the service is stopped, or paused on another list, so a
            // list already playing is never restarted. A requested index is consumed even when not
            // played; pendingAutoPlay is checked only when no index was requested.
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private void savePlaylist() {
        // The playlist is placed in the manager's shared slot before the SAVE request is sent,
        // since the intent itself carries only the file name.
        Intent saveIntent = new Intent("com.mivorio.dev241078.app226377.Radio234603.PlaylistManager.action.SAVE",
                null, this, Radio234603_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234603_playlist.json");
        Radio234603_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once per id and reused until removeDialog; TRACK_INFO_DIALOG keeps
        // its inflated view in trackInfoView so onPrepareDialog can fill it each time it is shown,
        // and both ways of closing it clear showingTrackInfo.
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info_dialog, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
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
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.track_info_progress));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and forgets the track;
                // removeDialog makes the next showDialog build a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * TRACK_INFO_DIALOG fills its rows from the trackInfo fields each time it is shown, hiding a
     * row's two headers and text when its value is null or empty. TRACK_INFO_PROGRESS_DIALOG
     * starts loading info for pendingTrack, choosing a stream query, an asset reader or a general
     * loader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.track_header_text);
                    if (titleView != null) {
                        String titleStr = trackInfoTitle;
                        // An empty or null title falls back to the track_info_default_title
                        // string.
                        if ((titleStr == null) || (titleStr.length() == 0)) {
                            titleStr = getString(R.string.track_info_default_title);
                        }
                        titleView.setText(titleStr);
                    }
                    View artistHeader1 = trackInfoView.findViewById(R.id.artist_header1);
                    View artistHeader2 = trackInfoView.findViewById(R.id.artist_header2);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    {
                        String artistStr = trackInfoArtist;
                        if ((artistStr != null) && (artistStr.length() > 0)) {
                            if (artistHeader1 != null) {
                                artistHeader1.setVisibility(View.VISIBLE);
                            }
                            if (artistHeader2 != null) {
                                artistHeader2.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(artistStr);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeader1 != null) {
                                artistHeader1.setVisibility(View.GONE);
                            }
                            if (artistHeader2 != null) {
                                artistHeader2.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }
                    }

                    View albumHeader1 = trackInfoView.findViewById(R.id.album_header1);
                    View albumHeader2 = trackInfoView.findViewById(R.id.album_header2);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    {
                        String albumStr = trackInfoAlbum;
                        if ((albumStr != null) && (albumStr.length() > 0)) {
                            if (albumHeader1 != null) {
                                albumHeader1.setVisibility(View.VISIBLE);
                            }
                            if (albumHeader2 != null) {
                                albumHeader2.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(albumStr);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeader1 != null) {
                                albumHeader1.setVisibility(View.GONE);
                            }
                            if (albumHeader2 != null) {
                                albumHeader2.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }
                    }

                    View yearHeader1 = trackInfoView.findViewById(R.id.year_header1);
                    View yearHeader2 = trackInfoView.findViewById(R.id.year_header2);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    {
                        String yearStr = trackInfoYear;
                        if ((yearStr != null) && (yearStr.length() > 0)) {
                            if (yearHeader1 != null) {
                                yearHeader1.setVisibility(View.VISIBLE);
                            }
                            if (yearHeader2 != null) {
                                yearHeader2.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(yearStr);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeader1 != null) {
                                yearHeader1.setVisibility(View.GONE);
                            }
                            if (yearHeader2 != null) {
                                yearHeader2.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }
                    }

                    View shoutcastHeader1 = trackInfoView.findViewById(R.id.shoutcast_header1);
                    View shoutcastHeader2 = trackInfoView.findViewById(R.id.shoutcast_header2);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    {
                        String shoutcastStr = trackInfoShoutcast;
                        if ((shoutcastStr != null) && (shoutcastStr.length() > 0)) {
                            if (shoutcastHeader1 != null) {
                                shoutcastHeader1.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastHeader2 != null) {
                                shoutcastHeader2.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(shoutcastStr);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeader1 != null) {
                                shoutcastHeader1.setVisibility(View.GONE);
                            }
                            if (shoutcastHeader2 != null) {
                                shoutcastHeader2.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                    }

                    View descriptionHeader1 = trackInfoView.findViewById(R.id.description_header1);
                    View descriptionHeader2 = trackInfoView.findViewById(R.id.description_header2);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    {
                        String descriptionStr = trackInfoDescription;
                        if ((descriptionStr != null) && (descriptionStr.length() > 0)) {
                            if (descriptionHeader1 != null) {
                                descriptionHeader1.setVisibility(View.VISIBLE);
                            }
                            if (descriptionHeader2 != null) {
                                descriptionHeader2.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(descriptionStr);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollView);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text is laid
                                    // out; ScrollView clamps scrollTo to the content height, so
                                    // scrolling earlier could stop short.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (descriptionHeader1 != null) {
                                descriptionHeader1.setVisibility(View.GONE);
                            }
                            if (descriptionHeader2 != null) {
                                descriptionHeader2.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG: {
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // A stream is queried only when its uri differs from lastBadHtml; otherwise
                    // the dialog shows empty stats right away.
                    if (track.type.isStream()) {
                        // Skip the query if the same bad html came back last time.
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackStats stats) {
                                    showTrackInfo(track, stats);
                                }
                            };
                            Downloader downloader = new Downloader(streamCallback);
                            pendingTask = downloader;
                            downloader.execute(new String[]{track.uri});
                        }
                        else {
                            showTrackInfo(track, TrackStats.empty());
                        }
                        break;
                    }
                    pendingTrack = track;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackStats stats) {
                            showTrackInfo(track, stats);
                        }
                    };
                    // Assets are opened relative to the playlist folder when it is set, e.g.
                    // folder "radio" and uri "a.mp3" give "radio/a.mp3"; an IOException clears the
                    // pending state and shows the dialog with empty stats instead.
                    if (track.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            String assetStr = track.uri;
                            String dirStr = (playlist != null) ? playlist.folder : null;
                            String path = ((dirStr != null) && (!"".equals(dirStr))) ? dirStr + "/" + assetStr : assetStr;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        showTrackInfo(track, TrackStats.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Any other track goes through TrackInfoLoader; every loader reports back
                    // through showTrackInfo.
                    TrackInfoLoader loader = new TrackInfoLoader(callback);
                    pendingTask = loader;
                    loader.execute(new String[]{track.uri});
                }
                else if (handler != null) {
                    // Without a pending track there is nothing to load, so the progress dialog is
                    // removed on the next handler turn.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
                break;
            }
        }
    }
}
