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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the player panel buttons and the adapter's item-click
 * and context-menu listener, so taps on rows arrive in onItemClick and row menus are built in
 * onCreateItemContextMenu, with view and menu ids deciding the action.
 */
public class Radio234596 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs: showDialog with one of them leads to onCreateDialog once per id
     * (until removeDialog) and to onPrepareDialog on every show, which is where the content is
     * filled.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_PROGRESS_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_SETTINGS = 50;
    /**
     * Written into audioService.playerType and into the PLAYER_TYPE extra each time this activity
     * hands its playlist to the service.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 3;

    /**
     * The ringtone, notification and alarm group ids also travel as pendingRequestType and as the
     * permission request code, so onRequestPermissionsResult switches on these same constants to
     * pick the ringtone type.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_DETAIL = 6;
    /**
     * These groups carry playback and cache actions that onContextItemSelected dispatches on; the
     * menu item id always carries the playlist row index.
     */
    private static final int CONTEXT_MENU_GROUP_STREAM = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_START_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_NEXT_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_PREVIOUS_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_SYNC_TRACK_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    private static boolean debugLogging = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 until onCreate fills it from ResourceColors.getDefaultColor; used as the label index for
     * the fallback share text.
     */
    int themeIndex = -1;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Metadata task currently running for the progress dialog; the dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a stream's uri in hasNewBadHtml to decide whether to fetch stream info; it is
     * written and read under the "LastBad7Html" key, so both keys must stay equal. Volatile
     * because metadata callbacks may read it off the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * onCreate uses the saved value to keep the playlist load from using the one-day max age.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Content of the track info dialog, written by showTrackInfo, read by onPrepareDialog and
     * stored in the instance state so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; set before showing the progress dialog, read by
     * onPrepareDialog, saved as a parcelable, and cleared once the info is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingTrack;

    /**
     * Set in onRetainCustomNonConfigurationInstance, i.e. while a configuration change is in
     * progress, and reset in each onPause.
     */
    private boolean retained;

    /**
     * Inflated by onCreateDialog; onSaveInstanceState reads the description's scroll offset from
     * it.
     */
    private View trackInfoView;
    /**
     * The ringtone group and row waiting for a permission decision; they must survive the confirm
     * dialog, the system permission prompt and the settings screen. -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * With these three false, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries and onContextItemSelected ignores those groups.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    private CacheSyncTask infoTask;

    /**
     * Display rotation captured when the activity is created.
     */
    private int lastRotation = -1;

    private ImageButton playButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private TextView positionView;
    private TextView nowPlayingView;
    private SeekBar seekBar;

    /**
     * True when the playlist comes through the playlist manager; it selects the load path in
     * onCreate, keeps the refresh action, and makes onStop save and onRestart reload.
     */
    private boolean playlistExpandable;

    /**
     * needRefreshAction keeps the refresh menu item; progressActive means a refresh spinner was
     * asked for before that item existed and must be started once the menu is built.
     */
    private boolean needRefreshAction;
    private boolean progressActive;
    private MenuItem refreshMenuItem;

    /**
     * autoPlayTrack is the launch intent's "AutoPlayTrack" index (-1 for none); autoPlayPending
     * asks for the first track instead. Both are consumed once the playlist and the service are
     * both available.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Last now-playing text, kept even when the view is missing so it can be saved and restored.
     */
    private String statusText;

    /**
     * Default tint until applyThemeColor computes the theme-based colors.
     */
    private int accentColor = 0xdfffffff;
    private int darkAccentColor = 0xdfffffff;

    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    // Indicates that the service is bound.
    private boolean serviceBound = false;

    // Indicates that the service is currently in the process of binding.
    private boolean serviceBinding = false;

    // Interface to the audio service.
    private AudioService audioService;

    /**
     * Set by audioCacheServiceConnection; the context menu uses the bound cache service when
     * present and otherwise sends intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheCallback cacheCallback;

    // Monitors (blink) switch state
    private boolean blinkOn = false;

    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so runnables posted here run on the UI thread; showTrackInfo relies on that.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to AudioService. A connection is where the activity reconciles its playlist with
     * the one the service already holds and starts any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the service;
            // the get() result is checked for null below before use.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            // Refreshing first shows the running track's position and buttons even when the
            // playlist below is not yet loaded.
            refreshPlaybackUi();

            // Resumes the position blink when the service is paused on this playlist, since onStop
            // stopped the blinker.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                // A non-empty service playlist with the same source is adopted so the activity and
                // the service share one object with one current index; a null or empty service
                // playlist gets the activity's playlist; a different non-empty one is left in the
                // service untouched.
                Playlist audioList = audioService.getPlaylist();
                if (audioList != null && audioList.size() != 0)
                {
                    if (playlist.isSameAs(audioList))
                    {
                        playlist = audioList;
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoPlay(false);
                }

                // Player has been started?
                if (autoPlayTrack >= 0)
                {
                    // Start playback of the requested track
                    playTrack(autoPlayTrack);
                    // Clearing both flags after starting the requested track keeps updateAdapter
                    // from starting it again, and the return skips the first-track fallback below.
                    // Both only run when a playlist already exists; otherwise updateAdapter
                    // handles them later.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // Is player ready and playback pending?
                if (autoPlayPending)
                {
                    // Start playback of the first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference stays, so null checks alone do
            // not tell whether the service is still connected.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // On connection the cache service opens the shared cache file and merges in and
            // deletes this screen's own cache file, so records kept under "Radio234596_cache.dat"
            // end up in "audio_cache.dat".
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234596_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Losing the cache service also drops any callback registered with it.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Toggles the visibility of the position text while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips visibility, so the text shows on one tick and hides on the next:
            // blinkOn false hides the text and sets blinkOn true, and the following tick shows it
            // again. positionView is null until setPositionText first looks it up, and ticks
            // before that do nothing.
            if (positionView != null)
            {
                positionView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the position once per second while the service plays, and re-posts itself only while
     * isPlaying is true, so the chain ends after a pause or stop. refreshPlaybackUi starts it, and
     * onStop removes it from both views.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position; the text then shows "0:00" and the
                    // bar receives the -1 as is.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setPositionText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setPositionText("0:00");
                    }

                    // The seek bar, when present, carries the chain; otherwise the position view
                    // does, which needs setPositionText to have found it already.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    setPositionText(TimeFormatter.format(position));
                }
                else
                {
                    setPositionText("0:00");
                }

                if (audioService.isPlaying())
                {
                    positionView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Gets the name of the event used for analytics.
     */
    private static String getEventName()
    {
        // Lowercases the fixed prefix, giving "radio_event"; callers in this class discard the
        // result.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.app234596_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * A color of -1 means no swatch, and the panel keeps its background; the profile color goes to
     * applyThemeColor either way, where -1 again means take the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int profileColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            // Looks the panel up by the stub's id; the null check skips painting when no view with
            // that id is in the hierarchy.
            LinearLayout nowPlayingPanel = (LinearLayout)findViewById(R.id.playerViewPlaceholder);
            if (nowPlayingPanel != null)
            {
                nowPlayingPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(profileColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * theme -1 derives the accent as the contrast color of the theme's playerControlsColor; if
     * that attribute is unset (resource id 0) the previous accentColor is kept. Any other value is
     * used directly as the accent. darkAccentColor is then the blend of the attribute color with
     * the accent, or the accent itself when the attribute is unset.
     */
    private void applyThemeColor(int theme)
    {
        if (theme == -1)
        {
            int base = ThemeAttributes.resolveAttribute(this, R.attr.playerControlsColor);
            if (base != 0)
            {
                accentColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, base));
            }
        }
        else
        {
            accentColor = theme;
        }

        darkAccentColor = accentColor;

        int accentBase = ThemeAttributes.resolveAttribute(this, R.attr.playerControlsColor);
        if (accentBase != 0)
        {
            darkAccentColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, accentBase), accentColor);
        }

        // Tints the play, next and previous icons with SRC_IN, which keeps each icon's shape and
        // replaces its colors, and colors both text views; views missing from the layout are
        // skipped.
        ImageView playButton = (ImageView)findViewById(R.id.playButton);
        if (playButton != null)
        {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.nextButton);
        if (nextButton != null)
        {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlayingView = (TextView)findViewById(R.id.nowPlayingView);
        if (nowPlayingView != null)
        {
            nowPlayingView.setTextColor(accentColor);
        }

        TextView positionView = (TextView)findViewById(R.id.positionView);
        if (positionView != null)
        {
            positionView.setTextColor(accentColor);
        }

        ImageView previousButton = (ImageView)findViewById(R.id.previousButton);
        if (previousButton != null)
        {
            previousButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The base class reads the parent activity names from this string array.
        return getResources().getStringArray(R.array.parent_classes_app234596);
    }

    /* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The ViewStub is replaced by the player panel layout; setInflatedId(-1) keeps the id the
        // layout itself declares, and a null result hides the stub.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.app234596_title);
        ViewStub stub = (ViewStub)findViewById(R.id.playerViewPlaceholder);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.player_panel_layout);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up and registered with this activity as its click listener;
        // onClick tells them apart by view id, and buttons absent from the layout are skipped.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.playButton);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (nextButton == null)
        {
            nextButton = (ImageButton)findViewById(R.id.nextButton);
        }
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        if (previousButton == null)
        {
            previousButton = (ImageButton)findViewById(R.id.previousButton);
        }
        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }

        // The layout must contain the list, since setHasFixedSize is called without a check. Fixed
        // size tells RecyclerView that adapter changes do not change its own size, so it can skip
        // relayout of the list view itself.
        recyclerView = (RecyclerView)findViewById(R.id.listView);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled when still unset, so an already chosen index is kept.
        if (themeIndex == -1)
        {
            themeIndex = ResourceColors.getDefaultColor(this);
        }

        // trackInfoPending is true when the info dialog was open or a fetch was in flight at save
        // time; in that case the playlist load below passes 0 instead of one day as the max age.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            // Keys must match those written in onSaveInstanceState; missing strings read as null
            // and the scroll offset defaults to 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored text is pushed to the view at once, before the service reconnects and
            // reports its own text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setNowPlayingText(statusText);
            }

            // Restored here so that an expandable playlist still being loaded by the manager keeps
            // its refresh action and spinner state.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The launch extra is read only on a fresh start, so recreating the activity after
        // rotation does not start the track again. The notification flag is read and discarded.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not busy, an expandable playlist is requested from it asynchronously
        // and arrives with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; otherwise the
        // playlist is built here from the four resource arrays and shown at once.
        if (!Radio234596_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio_genres_226377_241078_234596, R.array.radio_playlist_files_226377_241078_234596);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Max age is DateUtils.DAY_IN_MILLIS (86,400,000 ms) normally and 0 when the info
                // dialog was open or pending.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio234596/radio_playlist_226377_241078_234596";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.radio_playlist_files_226377_241078_234596,
                        R.array.radio_playlist_titles_226377_241078_234596,
                        R.array.radio_descriptions_226377_241078_234596,
                        R.array.radio_genres_226377_241078_234596);
                // The resource-built playlist uses the current default mode, no repeat, and this
                // class's name as owner.
                resourceBuilder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                resourceBuilder.playlistMode = getDefaultPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        }
        else
        {
            // While the manager is already loading, flags are recomputed only on a fresh start;
            // after recreation they came from the bundle. An expansion in progress asks for the
            // spinner, which is deferred via progressActive because the options menu does not
            // exist yet.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.radio_genres_226377_241078_234596, R.array.radio_playlist_files_226377_241078_234596);
                needRefreshAction = playlistExpandable;
            }

            if (Radio234596_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front, even when
        // nothing plays.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.bannerContainer));

        // getDefaultDisplay can return null, which leaves lastRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Applies the theme-derived colors now that the player panel views exist;
        // onToolbarSwatchReady may recolor them later.
        applyThemeColor(-1);
    }

    @Override
    protected void setContentView()
    {
        // The base class calls this to set its content; it must be the playlist layout, because
        // onCreate expects the list, the stub and the banner container in it.
        setContentView(R.layout.audio_playlist_activity);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Skip call to super
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The banner is loaded again whenever the base class reports a delayed ad load.
        super.onDelayedAdLoad();

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.bannerContainer));
    }

    /**
     * Updates the recycler view to match the current playlist, creating the adapter if needed.
     */
    private void updateAdapter()
    {
        // Without a list there is nothing to bind, and pending auto-play waits for a later call.
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once; later playlists are swapped into it so the list keeps its
        // layout manager and position.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.two_line_menu_item));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore adapter's scroll position.
        SharedPreferences prefs = getPreferences(0);
        // getPreferences(0) is this activity's private preference file; "listIndex" is written by
        // savePlaybackState and defaults to the top row.
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Player has been started?
            if (autoPlayTrack >= 0)
            {
                // The requested track only starts when the service is stopped, or paused on a
                // playlist of another source; a pause on this same playlist is left alone.
                // Example: autoPlayTrack 3 with the service paused on this playlist plays nothing
                // and still resets autoPlayTrack to -1.
                boolean sameSource = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameSource))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            // Is player ready and playback pending?
            else
            {
                // Without a pending auto-play there is nothing to start, and the method returns
                // before clearing any flag.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean sameSource = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameSource))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        // All saved state is read in onCreate, so nothing more is restored here.
        super.onRestoreInstanceState(inState);
    }

    /** Saves the track info dialog and playlist state. */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // The pending track is saved only while a fetch runs, so onCreate can tell a fetch was
        // interrupted.
        if (pendingTrack != null)
        {
            state.putParcelable("GettingTrackInfo", pendingTrack);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it is shown; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.trackDescriptionScrollView);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressActive);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on each pause keeps the list position and player state current even if the
        // process is killed in the background.
        savePlaybackState();
        retained = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the current list position and playback status, so that it can return to it's
     * previous state.
     */
    private void savePlaybackState()
    {
        // Without a layout manager nothing is saved. NO_POSITION comes back when no row is fully
        // visible, such as on an empty list or with a row taller than the screen, and is stored as
        // row 0.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", listIndex);

                    // Player state is stored by enum name along with the current index; commit
                    // writes synchronously and its boolean result is ignored.
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // Private preference file shared by the audio screens for REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Explicit LOAD intent to the playlist manager with the JSON file name and max age; the
        // answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234596.PlaylistManager.action.LOAD", null, this, Radio234596_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234596_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234596.PlaylistManager.action.SAVE", null, this, Radio234596_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234596_playlist.json");
        // The playlist travels through the manager's static field, not the intent, so it has to be
        // set before startService delivers SAVE.
        Radio234596_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Uses the application context for the intent. The seed playlist set below carries only
        // path, build type, modes and owner; the four resource array ids go in the intent for the
        // manager to fill it.
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234596.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio234596_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio234596/radio_playlist_226377_241078_234596";
        builder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        builder.playlistMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio234596_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio_playlist_files_226377_241078_234596);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_playlist_titles_226377_241078_234596);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_descriptions_226377_241078_234596);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_genres_226377_241078_234596);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234596_playlist.json");
        // SAVE_AFTER_EXPANDING lets the manager write the file itself, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist. The spinner started here is
        // stopped by PLAYLIST_EXPANDED or ERROR_EXPANDING.
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void startRefreshProgress()
    {
        // progressActive ends up true only when the menu item is missing, marking the spinner as
        // owed. Example: called from onCreate before the menu exists sets it to true;
        // onCreateOptionsMenu then calls this again with the item present, starting the spinner
        // and setting it to false.
        boolean delayed;
        if (refreshMenuItem != null)
        {
            MenuItemProgress.start(refreshMenuItem);
            delayed = false;
        }
        else
        {
            delayed = true;
        }
        progressActive = delayed;
    }

    private void stopRefreshProgress()
    {
        // Clears the owed spinner too, so a later onCreateOptionsMenu will not restart it.
        if (refreshMenuItem != null)
        {
            MenuItemProgress.stop(refreshMenuItem);
        }
        progressActive = false;
    }

    /** Called when the activity is finally closed */
    @Override
    protected void onDestroy()
    {
        // Cancelling with interruption stops a metadata fetch whose result would otherwise post a
        // dialog for a destroyed activity. The service itself was already unbound in onStop.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /** Create a menu from XML resource. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.optionsmenu, menu);

        // With showShareAction the share item is forced into the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.actionShare);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_dark_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.actionShare);
        }

        // The refresh item is kept only for an expandable playlist; a spinner requested before the
        // menu existed is started now through startRefreshProgress.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.actionRefresh);

            if (progressActive)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.actionRefresh);
        }

        // Hands off to the base class's variant that takes the inflater, with false as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /** Respond to selected options menu item */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items that leave handled false go to the base class, and its result is returned.
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.actionTrackInfo:
                Toast.makeText(this, R.string.audio_track_info_message, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // State is saved first so the list position is kept, then the playlist is re-expanded
            // from resources with the spinner running.
            case R.id.actionRefresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat items only count as handled with a playlist; without one they fall
            // through to the base class.
            case R.id.actionRepeatAll:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.actionRepeatNone:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.actionRepeatOne:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text comes from the service's now-playing text when it is active, plus the
            // stream's uri; otherwise from the playlist's current item; otherwise from the theme
            // label. Example: now-playing "Morning Show" on a stream gives the share message
            // around "Morning Show", then a space and the item's uri.
            case R.id.actionShare:
                String nowPlayingText = "";
                if (audioService != null && audioService.isActive())
                {
                    // Player has a track ready.
                    String nowPlaying = audioService.getNowPlayingText();
                    // The idle status string is not worth sharing and is skipped like an empty
                    // text.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.status_audio_idle)))
                    {
                        nowPlayingText = getString(R.string.app_share_message_with_track, nowPlaying);
                    }

                    // Include the url, if applicable.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0)
                {
                    String audioTheme = ResourceColors.getLabel(this, themeIndex);
                    nowPlayingText = getString(R.string.app_share_message_with_track, audioTheme);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;

            // The mode items change the mode but leave handled false, so the base class also
            // receives them and its result is returned.
            case R.id.actionSequential:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.actionShuffle:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            // The previous action here is sent without any check that the service holds this
            // playlist.
            case R.id.previousButton:
                if (audioService != null)
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                handled = true;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /** Called when the activity is stopped. */
    @Override
    protected void onStop()
    {
        // Saving only when the manager is not already saving avoids two SAVE requests racing on
        // the same file.
        super.onStop();

        if (playlistExpandable && !Radio234596_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Unbinding only when bound; serviceBinding is cleared so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled so onStart registers a fresh one, which keeps
        // exactly one registration per start-stop cycle.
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

        // The blinking and the progress updates restart from onServiceConnected.
        if (blinker != null && positionView != null)
        {
            // The position text is forced visible so it does not stay hidden if the blinker
            // stopped mid-cycle.
            blinker.stop();
            positionView.setVisibility(View.VISIBLE);
        }
        if (positionView != null)
        {
            // The updater chain may be running on either view, so both are cleared.
            positionView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Dropping the cached views makes setNowPlayingText and refreshPlaybackUi look them up
        // again after a restart.
        nowPlayingView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /** Called when the activity is started. */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getStreamMode(this);

        // BIND_AUTO_CREATE creates the service if it is not running; serviceBinding keeps a second
        // onStart from binding twice before the connection callback sets serviceBound.
        if (!serviceBound && !serviceBinding)
        {
            // Try to get player that is already running.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The filters match only broadcasts sent through LocalBroadcastManager within this
        // process, with actions from the audio service.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new Receiver and register it
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter;
            // Ringtone service results; SetRingtoneReceiver only compares the action.
            filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new Receiver and register it
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter;
            // Playlist manager results, all handled by PlaylistManagerReceiver.
            filter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234596.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234596.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234596.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new Receiver and register it
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses whatever service reference remains from an earlier connection; before the first
        // connection it does nothing.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on return: an EXPANDED status asks for a new
        // expansion, a SAVED status reloads with a one-day max age, and other statuses change
        // nothing.
        if (playlistExpandable)
        {
            AdBannerHelper.reset();
            PlaylistStatus listStatus = Radio234596_PlaylistManager.getStatus(this);
            if (listStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (listStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void setNowPlayingText(String text)
    {
        // The text is stored even when the view cannot be found, so the state bundle still carries
        // it.
        statusText = text;
        if (nowPlayingView == null)
        {
            nowPlayingView = (TextView)findViewById(R.id.nowPlayingView);
        }
        if (nowPlayingView != null)
        {
            nowPlayingView.setText(text);
        }
    }

    private void setPositionText(String text)
    {
        // Looked up lazily, since onStop nulls other views and the panel is inflated from a stub.
        if (positionView == null)
        {
            positionView = (TextView)findViewById(R.id.positionView);
        }

        if (positionView != null)
        {
            positionView.setText(text);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Views without a matching id fall through the switch and do nothing.
        if (view == null)
        {
            return;
        }
        switch (view.getId())
        {
            case R.id.playButton:
                if (audioService != null)
                {
                    // Playing hands this activity's playlist to the service first, so the service
                    // plays from this list even if it held another one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Sends the playlist's current index, which can be -1 when no track has been
                    // chosen; 0 is used only when there is no playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.nextButton:
                if (audioService != null)
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                break;

            case R.id.previousButton:
                if (audioService != null)
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                break;

            case R.id.stopButton:
                if (isPlayingThisPlaylist())
                {
                    // isPlayingThisPlaylist has already checked audioService, so it is non-null
                    // here.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                else if (playlist != null)
                {
                    // When the service is not on this playlist, this button shuffles the list in
                    // place and redraws all rows.
                    playlist.shuffle();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.status_audio_list_not_selected,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.playPauseButton:
                if (isPlayingThisPlaylist())
                {
                    Intent playPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playPauseIntent);
                }
                else if (playlist != null)
                {
                    // When the service is not on this playlist, this button switches the list to
                    // manual add mode and redraws all rows.
                    playlist.setAddMode(Playlist.PlaylistAddMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.status_audio_list_not_selected,
                            Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.shuffleButton:
                // The toggle reads the current mode and writes the other, with a toast naming the
                // new state: SHUFFLE becomes SEQUENTIAL with the shuffle-off message, and any
                // other mode becomes SHUFFLE.
                Playlist.PlaylistMode shuffleMode = getDefaultPlaylistMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.shuffle_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.shuffle_off));
                }
                break;

            case R.id.repeatModeButton:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
                // counts as OFF, so the first press sets ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_none));
                        break;
                }
                break;
        }
    }

    private void updatePlaybackButtons(boolean playing)
    {
        // The play and next buttons swap places: play shows unless this playlist is playing, next
        // shows only then. Example: playing true while the service plays another playlist keeps
        // play visible and hides next.
        boolean playingList = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.playButton);
        }
        if (playButton != null)
        {
            if (playingList)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (nextButton == null)
        {
            nextButton = (ImageButton)findViewById(R.id.nextButton);
        }
        if (nextButton != null)
        {
            if (playingList)
            {
                nextButton.setVisibility(View.VISIBLE);
            }
            else
            {
                nextButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaybackUi()
    {
        // Does nothing unless the service plays a playlist of the same source.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                // The text is taken from the service only when the view has not been looked up
                // yet, as after onStop or playTrack cleared it; otherwise broadcasts keep it
                // current.
                if (nowPlayingView == null)
                {
                    setNowPlayingText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setPositionText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && positionView != null)
                {
                    // Removing before posting keeps a single updater chain; without it, each
                    // refresh while playing would add another once-per-second chain.
                    positionView.removeCallbacks(progressUpdater);
                    positionView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setPositionText("0:00");
            }

            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    /**
     * Turns the audio service's local broadcasts into UI changes; every broadcast is dropped
     * unless the service holds a playlist of the same source as this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for any
                // other value or for a missing one.
                String playerStateName = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playerStateName))
                {
                    // Preparing resets the bar and text to zero, shows next, and stops the blink
                    // so the text stays visible while the track loads.
                    case Preparing:
                        if (audioService != null)
                            setNowPlayingText(audioService.getNowPlayingText());
                        updatePlaybackButtons(true);
                        if (blinker != null && positionView != null)
                        {
                            blinker.stop();
                            positionView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setPositionText("0:00");
                        break;

                    case Stopped:
                        // Stopped looks the seek bar up again, since onStop cleared it, before
                        // zeroing it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.playSeekBar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setPositionText("0:00");

                        // Display the play button.
                        updatePlaybackButtons(false);
                        if (blinker != null && positionView != null)
                        {
                            blinker.stop();
                            positionView.setVisibility(View.VISIBLE);
                        }

                        // A non-idle status such as a track title is blanked on stop, while the
                        // idle string is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.status_audio_idle)))
                        {
                            setNowPlayingText("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes the position and restarts the per-second updater, then
                        // stops any pause blink.
                        refreshPlaybackUi();
                        updatePlaybackButtons(true);
                        if (blinker != null && positionView != null)
                        {
                            blinker.stop();
                            positionView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Display the play button.
                        updatePlaybackButtons(false);
                        // Paused starts the blink; onServiceConnected and the playlist-loaded
                        // handler restart it after the activity returns.
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update visual state of list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows so their playing and paused markers follow
                // the service.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The extra defaults to 0 when missing, which shows the formatted zero
                    // position.
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setPositionText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    setPositionText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the idle status. A non-empty text is blanked while the
                // service is stopped and a non-idle status is already shown, e.g. a title arriving
                // after stop.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.status_audio_idle);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null && !statusText.equals(getString(R.string.status_audio_idle)))
                {
                    // Ignore now playing text while the stopped status is shown.
                    text = "";
                }
                setNowPlayingText(text);
            }
            else if ("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action))
            {
                // Error messages replace the now-playing line; a missing message leaves it as it
                // was.
                String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setNowPlayingText(text);
                }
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

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; it compares the action
     * with both names and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each menu item uses the row index as its item id, so onContextItemSelected reads the row
        // back with getItemId; invalid indexes get no menu.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_DETAIL, index, 0, R.string.audio_track_detail);
            }
            else
            {
                menu.setHeaderTitle(R.string.list_title_default);
            }

            // The ringtone entry also needs a device with phone service.
            if (canSetRingtone && hasPhoneService())
            {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_set_as_ringtone);
            }

            if (canSetNotification)
            {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_set_as_notification);
            }

            if (canSetAlarm)
            {
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_set_as_alarm);
            }

            if (canShare)
            {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_action_share);
            }
        }
    }

    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
        // device without telephony, returns false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // -1 is the id of items not added by onCreateItemContextMenu, which go to the base class.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int audioContextMenuGroup = item.getGroupId();
        switch (audioContextMenuGroup)
        {
            // Ringtone, notification and alarm first need the write-settings permission, sending
            // the user to the system screen when it is missing; the storage permission is then
            // checked in setRingtoneWithPermission.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(CONTEXT_MENU_GROUP_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, index);
                    }
                }
                return true;

            // Set as Notification sound
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (canSetNotification)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, index);
                    }
                }
                return true;

            // Set as Alarm sound
            case CONTEXT_MENU_GROUP_ALARM:
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(CONTEXT_MENU_GROUP_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, index);
                    }
                }
                return true;

            // Shares the row's label, falling back to the theme label when it is empty; toasts
            // explain a missing row or playlist.
            case CONTEXT_MENU_GROUP_SHARE:
                if (canShare)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String shareText = buildTrackLabel(audioItem);
                            if (shareText.length() == 0)
                            {
                                String audioTheme = ResourceColors.getLabel(this, themeIndex);
                                shareText = getString(R.string.app_share_message_with_track, audioTheme);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.status_audio_track_not_loaded,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.status_audio_list_not_selected,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                return true;

            // The detail item stores the row as pendingTrack and shows the progress dialog;
            // onPrepareDialog then starts the metadata fetch that ends in the track info dialog.
            case CONTEXT_MENU_GROUP_DETAIL:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        trackItem.type.isStream();
                        pendingTrack = trackItem;
                        showDialog(TRACK_PROGRESS_DIALOG_ID);
                    }
                }
                return true;

            // Only downloadable, non-stream rows can be streamed through the cache, which plays
            // the track once it has started downloading.
            case CONTEXT_MENU_GROUP_STREAM:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                    {
                        // Distinct request codes keep PendingIntents apart: PendingIntent matching
                        // ignores extras, so two taps with the same code would reuse one
                        // PendingIntent with the first tap's track index.
                        int requestId = IdGenerator.next();
                        Playlist streamPlaylist = playlist;
                        String title = audioItem.title;

                        Intent streamIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
                        streamIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
                        streamIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                        if (streamPlaylist != null)
                        {
                            streamIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", streamPlaylist.id);
                        }
                        streamIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234596_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            streamIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
                        }
                        // A PendingIntent that reloads the playlist file travels with the play
                        // intent, along with the manager's action prefix and the playlist id.
                        Intent loadIntent = Radio234596_PlaylistManager.createLoadIntent(this, "Radio234596_playlist.json");
                        streamIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent streamPendingIntent = PendingIntent.getService(this, requestId, streamIntent, 0);
                        if (streamPendingIntent != null)
                        {
                            // The bound cache service is used directly when available; otherwise a
                            // DOWNLOAD intent with AUTOPLAY and the same play PendingIntent
                            // reaches it. The break leads to the analytics calls at the end.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, streamPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", streamPendingIntent);
                                startService(downloadIntent);
                            }
                            break;
                        }

                        // Reached only when no PendingIntent was produced.
                        Toast.makeText(this, R.string.audio_start_streaming_failed, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                    {
                        // Downloads without playback: through the bound cache service, or a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent(
                                "com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_CANCEL:
                // Cancelling only works through a bound cache service; without one the item is
                // consumed silently.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_START_TRACK:
            case CONTEXT_MENU_GROUP_PLAY_TRACK:
                // Both groups play the row; the break leads to the analytics calls at the end.
                playTrack(index);
                break;

            case CONTEXT_MENU_GROUP_NEXT_TRACK:
                // The row index is only checked for being playable; the service then moves from
                // its own current track, not from this row.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index))
                {
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoPlay(false);
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                    return true;
                }
                return true;

            case CONTEXT_MENU_GROUP_PREVIOUS_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index))
                {
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoPlay(false);
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                    return true;
                }
                return true;

            case CONTEXT_MENU_GROUP_SYNC_TRACK_POSITION:
                // When the service plays this playlist, playback stops and the row's cached
                // progress resets to 0; otherwise only the cached progress resets, and only with
                // the cache bound. Rows are redrawn when either happened.
                if (audioService != null && playlist != null)
                {
                    boolean synced = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index))
                    {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        synced = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        synced = true;
                    }
                    if (synced)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Deletes from the cache through the bound service, or with a DELETE
                        // intent to AudioCacheService when it is not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent(
                                "com.mivorio.dev241078.app226377.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the cases that break: streaming with a PendingIntent, and starting or
        // playing a track.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    private Playlist.PlaylistMode getDefaultPlaylistMode()
    {
        // The playlist's own mode wins, then the service's, then SEQUENTIAL; the first check
        // always passes since mode starts as null.
        Playlist.PlaylistMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }
            else
            {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode goes to the service, the playlist and the preference file, so the next screen
        // and the next start see it. mode must be non-null for name().
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        // Menu callers pass null, so only the toolbar buttons show a toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setPlaylistMode(Playlist.PlaylistMode mode, String message)
    {
        // Both the activity's playlist and the service's playlist are updated; after
        // onServiceConnected adopts the service's playlist these can be the same object.
        if (playlist != null)
        {
            playlist.playlistMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void playTrack(int index)
    {
        // The playlist index is preserved for restoring the displayed track later.
        if (playlist != null)
        {
            // The index is stored even when nothing can play yet, so the play button later starts
            // from this row.
            playlist.setCurrentIndex(index);
        }

        // Determine if the track is ready to be played
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter's item decides whether the row exists; recyclerView must already be set.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached view makes refreshPlaybackUi take the new track's text from the
            // service.
            nowPlayingView = null;

            // Make sure the player is bound to the UI.
            if (!serviceBound)
            {
                // When not bound, the same play intent also binds; onServiceConnected then
                // refreshes the UI, so the refresh below is skipped.
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Builds the share label as title, then artist, album and year in parentheses, then the uri
     * for streams; without a title the uri alone is used. Example: title "Morning", no artist,
     * album "Live", year "1999" gives "Morning (Live, 1999)". The result is always wrapped in the
     * share message string, even when the label is empty.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String trackLabel = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String description = item.title;
                // Commas only go between present parts, so a lone year gives "(1999)" and artist
                // plus year gives "(artist, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    description += " (";
                    if (hasArtist)
                    {
                        description += artist;
                        if (hasAlbum)
                        {
                            description += ", " + album;
                        }
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            description += album;
                            if (hasYear)
                            {
                                description += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                }

                if (item.isStream())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += item.uri;
                }

                trackLabel = description;
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    trackLabel = item.uri;
                }
            }
        }

        return getString(R.string.app_share_message_with_track, trackLabel);
    }

    private String getRingtoneTypeName(int type)
    {
        int nameId;
        // Only the three RingtoneManager types have names; any other type throws, and setRingtone
        // only passes those three.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.audio_type_ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.audio_type_notification;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.audio_type_alarm;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row, a non-stream track,
     * and phone service for the ringtone type; each failure toasts and returns.
     */
    private void setRingtone(int index, int type)
    {
        // Make sure external storage looks good before continuing
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                    getString(R.string.audio_cannot_write_ringtone, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Get the current track
        AudioItem audioItem = null;
        // An invalid index leaves audioItem null and ends in the track-not-loaded toast below;
        // only a missing playlist toasts the list message.
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                audioItem = playlist.getItem(index);
            }
        }
        else
        {
            Toast.makeText(this,
                    R.string.status_audio_list_not_selected,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem == null)
        {
            Toast.makeText(this,
                    R.string.status_audio_track_not_loaded,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Can't use this track?
        if (audioItem.type.isStream())
        {
            Toast.makeText(this,
                    getString(R.string.audio_ringtone_track_blocked, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without phone service; only the ringtone type
        // needs it.
        boolean deviceIsPhone = hasPhoneService();
        if (!deviceIsPhone && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this,
                    R.string.audio_no_phone_service,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Start the SetRingtoneService
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        // Hands item, folder and type to SetRingtoneService; playlist is non-null here because of
        // the earlier return.
        serviceIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", audioItem);
        serviceIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
    }

    private void setRingtoneWithPermission(int type, int index)
    {
        // The request is stored before any prompt so the permission result and dialog callbacks
        // know which sound and row to set. type is a context menu group id, which is also used as
        // the permission request code.
        pendingRequestType = type;
        pendingTrackIndex = index;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears when the user denied before; OK requests the
            // permission, and cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showConfirmDialog(getString(R.string.action_allow_storage_message),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio234596.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(Radio234596.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
            }
            return;
        }

        // With the storage permission granted, the group id maps to the RingtoneManager type;
        // unknown groups do nothing. The pending request is then cleared.
        switch (type)
        {
            case CONTEXT_MENU_GROUP_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Before API 23 this counts as granted; from API 23 Settings.System.canWrite reports
        // whether the user allowed it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private void requestWriteSettingsPermission(int type, int index)
    {
        // The request stays pending through the system screen; onActivityResult picks it up with
        // REQUEST_CODE_SETTINGS.
        pendingRequestType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.action_allow_settings_message),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the write-settings screen for this app's
                                // package name.
                                settingsIntent.setData(Uri.parse("package:" + "com.mivorio.dev241078.app226377"));
                                Radio234596.this.startActivityForResult(settingsIntent, REQUEST_CODE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument.
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog d = b.create();
        d.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the settings screen, a granted permission re-enters setRingtoneWithPermission,
        // which next checks the storage permission. Example: alarm chosen on row 4 stores type 3
        // and index 4, and the return leads to setRingtone(4, TYPE_ALARM).
        if (requestCode == REQUEST_CODE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Uses the row stored before the request; the pending state is cleared below
                    // for every request code.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.audio_track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Closing the dialog clears the flag, so a saved state no longer
                                // reopens it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case TRACK_PROGRESS_DIALOG_ID:
                ProgressDialog streamingDialog = new ProgressDialog(this);
                streamingDialog.setMessage(getString(R.string.status_audio_track_checking));
                streamingDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next showDialog creates
                // it afresh; when no task is running the cancel changes nothing.
                streamingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel the task.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(TRACK_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return streamingDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every show, including when the activity restores its managed
        // dialogs, so it refills everything from the fields.
        if (id == TRACK_INFO_DIALOG_ID)
        {
            // Without the flag or the inflated view the dialog shows as last filled.
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }

            TextView titleView = (TextView)trackInfoView.findViewById(R.id.trackInfoTitle);
            if (titleView != null)
            {
                String title = trackInfoTitle;
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.audio_track_title_unknown);
                }
                titleView.setText(title);
            }

            View artistLayout = trackInfoView.findViewById(R.id.trackInfoArtistLayout);
            View artistSpace = trackInfoView.findViewById(R.id.trackInfoArtistSpace);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.trackInfoArtist);
            // Each optional field shows its layout, spacer and text together or hides all three.
            // Example: an empty artist sets all three artist views to GONE.
            boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;

            if (hasArtist)
            {
                if (artistLayout != null)
                    artistLayout.setVisibility(View.VISIBLE);

                if (artistSpace != null)
                    artistSpace.setVisibility(View.VISIBLE);

                if (artistView != null)
                {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistLayout != null)
                    artistLayout.setVisibility(View.GONE);

                if (artistSpace != null)
                    artistSpace.setVisibility(View.GONE);

                if (artistView != null)
                    artistView.setVisibility(View.GONE);
            }

            View albumLayout = trackInfoView.findViewById(R.id.trackInfoAlbumLayout);
            View albumSpace = trackInfoView.findViewById(R.id.trackInfoAlbumSpace);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.trackInfoAlbum);
            boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

            if (hasAlbum)
            {
                if (albumLayout != null)
                    albumLayout.setVisibility(View.VISIBLE);

                if (albumSpace != null)
                    albumSpace.setVisibility(View.VISIBLE);

                if (albumView != null)
                {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumLayout != null)
                    albumLayout.setVisibility(View.GONE);

                if (albumSpace != null)
                    albumSpace.setVisibility(View.GONE);

                if (albumView != null)
                    albumView.setVisibility(View.GONE);
            }

            View yearLayout = trackInfoView.findViewById(R.id.trackInfoYearLayout);
            View yearSpace = trackInfoView.findViewById(R.id.trackInfoYearSpace);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.trackInfoYear);
            boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;

            if (hasYear)
            {
                if (yearLayout != null)
                    yearLayout.setVisibility(View.VISIBLE);

                if (yearSpace != null)
                    yearSpace.setVisibility(View.VISIBLE);

                if (yearView != null)
                {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearLayout != null)
                    yearLayout.setVisibility(View.GONE);

                if (yearSpace != null)
                    yearSpace.setVisibility(View.GONE);

                if (yearView != null)
                    yearView.setVisibility(View.GONE);
            }

            View shoutcastLayout = trackInfoView.findViewById(R.id.trackInfoShoutcastLayout);
            View shoutcastSpace = trackInfoView.findViewById(R.id.trackInfoShoutcastSpace);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.trackInfoShoutcast);
            boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

            if (hasShoutcast)
            {
                if (shoutcastLayout != null)
                    shoutcastLayout.setVisibility(View.VISIBLE);

                if (shoutcastSpace != null)
                    shoutcastSpace.setVisibility(View.VISIBLE);

                if (shoutcastView != null)
                {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastLayout != null)
                    shoutcastLayout.setVisibility(View.GONE);

                if (shoutcastSpace != null)
                    shoutcastSpace.setVisibility(View.GONE);

                if (shoutcastView != null)
                    shoutcastView.setVisibility(View.GONE);
            }

            View descriptionLayout = trackInfoView.findViewById(R.id.trackInfoDescriptionLayout);
            View descriptionSpace = trackInfoView.findViewById(R.id.trackInfoDescriptionSpace);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.trackInfoDescription);
            boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;

            if (hasDescription)
            {
                if (descriptionLayout != null)
                    descriptionLayout.setVisibility(View.VISIBLE);

                if (descriptionSpace != null)
                    descriptionSpace.setVisibility(View.VISIBLE);

                if (descriptionView != null)
                {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    final ScrollView descriptionScrollView = (ScrollView)trackInfoView.findViewById(R.id.trackDescriptionScrollView);
                    if (descriptionScrollView != null)
                    {
                        // Posting defers the scroll until after layout, when the description text
                        // has its height and scrollTo can reach the saved offset.
                        descriptionScrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                descriptionScrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionLayout != null)
                    descriptionLayout.setVisibility(View.GONE);

                if (descriptionSpace != null)
                    descriptionSpace.setVisibility(View.GONE);

                if (descriptionView != null)
                    descriptionView.setVisibility(View.GONE);
            }
        }
        else if (id == TRACK_PROGRESS_DIALOG_ID)
        {
            // Verify that there's a pending track
            final AudioItem audioItem = pendingTrack;
            // Without a pending track the progress dialog is removed on a later message, after the
            // current show has finished.
            if (audioItem == null)
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(TRACK_PROGRESS_DIALOG_ID);
                        }
                    });
                }
                return;
            }

            // Can't use this track?
            if (audioItem.type.isStream())
            {
                // Don't fetch any new info for the same track.
                if (hasNewBadHtml(audioItem.uri))
                {
                    // A stream fetches with Downloader only when its uri differs from lastBadHtml;
                    // otherwise the dialog opens at once with empty stats.
                    pendingTrack = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(TrackStats stats)
                        {
                            showTrackInfo(audioItem, stats);
                        }
                    };
                    Downloader task = new Downloader(listener);
                    currentTask = task;
                    task.execute(new String[] {audioItem.uri});
                    return;
                }

                // Display the dialog immediately.
                showTrackInfo(audioItem, TrackStats.empty());
                return;
            }

            pendingTrack = audioItem;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
            {
                @Override
                public void onTrackInfo(TrackStats stats)
                {
                    showTrackInfo(audioItem, stats);
                }
            };

            // Is the track local?
            if (audioItem.isAsset())
            {
                // Asset tracks are read from an AssetFileDescriptor, with the playlist folder as
                // path prefix when set. Example: folder "radio" and uri "a.mp3" open
                // "radio/a.mp3".
                AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                currentTask = task;
                try
                {
                    String uri = audioItem.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    if (folder != null && !"".equals(folder))
                    {
                        uri = folder + "/" + uri;
                    }
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                }
                catch (IOException e)
                {
                    // When the asset cannot be opened, the dialog is still shown with empty stats,
                    // posted so it happens after the current prepare.
                    e.printStackTrace();
                    currentTask = null;
                    pendingTrack = null;
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                showTrackInfo(audioItem, TrackStats.empty());
                            }
                        });
                    }
                }
                return;
            }

            // Other tracks are fetched by uri with TrackInfoLoader.
            TrackInfoLoader task = new TrackInfoLoader(listener);
            currentTask = task;
            task.execute(new String[] { audioItem.uri });
        }
    }

    private boolean hasNewBadHtml(String uri)
    {
        // True for any non-null uri other than lastBadHtml; a null uri gives false. Example:
        // lastBadHtml null and uri "x" gives true.
        return uri != null && !uri.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem audioItem, final TrackStats stats)
    {
        // Task and pending track are cleared at once; the dialog work is posted to the UI thread
        // because listeners may call this from a background thread.
        currentTask = null;
        pendingTrack = null;

        // Provide feedback once the metadata have been read.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dismiss the feedback dialog.
                    removeDialog(TRACK_PROGRESS_DIALOG_ID);

                    // Stats that are null or equal (==) to TrackStats.empty() show only the item
                    // title and an empty stream section.
                    if (stats == null || stats == TrackStats.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // With a song title the dialog title becomes the station title, a blank
                        // line, then the song title.
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = stats.getSongTitle().length() > 0
                                ? (audioItem.title + newLine + newLine + stats.getSongTitle())
                                : audioItem.title;
                        int genreId = stats.maxListeners;

                        // The stream section has five lines: stream or no stream by streamStatus
                        // 0, bit and sample rate, listeners, peak listeners, and a genre line
                        // filled from maxListeners.
                        trackInfoShoutcast = getString(stats.streamStatus == 0 ? R.string.audio_no_stream : R.string.audio_stream) + newLine +
                                getString(R.string.audio_bit_rate, stats.bitrate, stats.sampleRate) + newLine +
                                getString(R.string.audio_listeners, stats.currentListeners) + newLine +
                                getString(R.string.audio_peak_listeners, stats.peakListeners) + newLine +
                                getString(R.string.audio_genre, genreId);
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Ensure the scroll position begins at top of the description.
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    private void showToast(String text)
    {
        // Empty messages are skipped. One Toast is reused, so a quick new message replaces the
        // shown text instead of queueing.
        if (text == null || text.length() == 0)
        {
            return;
        }

        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Background pass that reconciles each playlist row's cache record with the files on disk and
     * with the service's playback state, then redraws the list if any record changed. All fields
     * are read through activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio234596 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                // cachePresent below requires cacheReadAllowed as well as the file, so when isWifi
                // is false every record marked downloaded is set back to not downloaded.
                boolean cacheReadAllowed = ConnectivityHelper.isWifi();
                boolean cacheWriteAllowed = ConnectivityHelper.canDownload();
                if(activity.audioService != null) {
                    // The current item is taken from the service only when it plays this
                    // playlist's source; currentTrackSelected is acted on only together with
                    // inSharedPlaylist.
                    boolean inSharedPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    if(inSharedPlaylist)
                        currentAudioItem = activity.audioService.getCurrentItem();
                    else
                        currentAudioItem = AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // Stops between rows once cancel is requested.
                    for(int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem == null)
                            continue;
                        String cacheURIString = audioItem.uri;
                        boolean currentTrackSelected = audioItem.isSameAs(currentAudioItem);
                        boolean cachePresent;
                        if(activity.audioCacheService.isTracked(cacheURIString)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(cacheURIString);
                            if(cacheItem.downloaded) {
                                cachePresent = false;
                                // A downloaded record whose file name is empty or whose file is
                                // gone is flagged not downloaded.
                                if(cacheReadAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())
                                    cachePresent = true;
                                if(!cachePresent) {
                                    activity.audioCacheService.setDownloaded(cacheURIString, false);
                                    needUpdate = true;
                                }
                            } else
                            if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                cachePresent = false;
                                // A DOWNLOADED state without the flag is repaired: flag set when
                                // the file exists, state reset to NONE otherwise; either way the
                                // list needs a redraw.
                                if(cacheReadAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())
                                    cachePresent = true;
                                if(cachePresent)
                                    activity.audioCacheService.setDownloaded(cacheURIString, true);
                                else
                                    activity.audioCacheService.setItemStatus(cacheURIString, CacheItem.CacheState.NONE);
                                needUpdate = true;
                            }
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // QUEUED rows start downloading when downloading is allowed, but only
                            // downloadable non-stream tracks.
                            if(cacheWriteAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if(audioItem.isDownloadable() && !audioItem.type.isStream())
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                            } else
                            if((cacheItemState == CacheItem.CacheState.PLAYING ||
                             cacheItemState == CacheItem.CacheState.STREAMING) && (!inSharedPlaylist || !currentTrackSelected)) {
                                // Rows still marked playing or streaming that are not the
                                // service's current track are set to STOPPED.
                                activity.audioCacheService.setItemStatus(cacheURIString, CacheItem.CacheState.STOPPED);
                                needUpdate = true;
                            }
                        }
                        if(inSharedPlaylist && currentTrackSelected) {
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(cacheURIString, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(cacheURIString, CacheItem.CacheState.PLAYING);
                                needUpdate = true;
                            } else
                            if(activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(cacheURIString, CacheItem.CacheState.PAUSED);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playing states are left as they
                    // are.
                    int playlistSize = activity.playlist.size();
                    for(int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem == null)
                            continue;
                        String cacheURIString = audioItem.uri;
                        if(activity.audioCacheService.isTracked(cacheURIString)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(cacheURIString);
                            if(cacheItem.downloaded) {
                                boolean cachePresent = false;
                                if(cacheReadAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())
                                    cachePresent = true;
                                if(!cachePresent) {
                                    activity.audioCacheService.setDownloaded(cacheURIString, false);
                                    needUpdate = true;
                                }
                            } else
                            if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachePresent = false;
                                if(cacheReadAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())
                                    cachePresent = true;
                                if(cachePresent)
                                    activity.audioCacheService.setDownloaded(cacheURIString, true); else
                                    activity.audioCacheService.setItemStatus(cacheURIString, CacheItem.CacheState.NONE);
                                needUpdate = true;
                            }
                        }
                    }
                }
            }
            // The Boolean reaches onPostExecute, which redraws only when something changed and the
            // task was not cancelled.
            return Boolean.valueOf(needUpdate);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean)result;
            if(!isCancelled() && needUpdate.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the shown one
     * and goes to the service, a missing file triggers an expansion, and expansion errors stop the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.Radio234596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before the swap: the new playlist goes to the service only when the
                // service has none or holds the old playlist's source, so playback of another
                // screen's list is not replaced.
                boolean changesMade = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so the previous playlist's mode carries over;
                // repeat always resets to OFF.
                Playlist.PlaylistMode shuffleMode = getDefaultPlaylistMode();

                // Copy the static playlist from the manager.
                Playlist p = Radio234596_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // Syncing before updateAdapter lets the list show the service's current track
                    // on the new playlist.
                    syncPlaylistWithService(playlist);

                    updateAdapter();

                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();

                    if (changesMade)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }

                    refreshPlaybackUi();

                    // Blink if the playback is already paused.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app226377.Radio234596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A file that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app226377.Radio234596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean changesMade = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode shuffleMode = getDefaultPlaylistMode();

                // Copy the static playlist from the manager.
                Playlist p = Radio234596_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    updateAdapter();

                    if (changesMade)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                }

                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev241078.app226377.Radio234596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app226377.Radio234596.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local shadows the statusText field, so the now-playing text is untouched;
                // the extra must name a PlaylistStatus constant for valueOf.
                String statusText = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    switch (PlaylistStatus.valueOf(statusText))
                    {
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

    /**
     * Hands the new playlist to the service. If the service's playlist has the same source,
     * the track the service is playing is kept as the current track of the new playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // A missing service or playlist leaves everything unchanged.
        if (audioService == null || newPlaylist == null)
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();

            // For the same object only the player state is copied; a different source returns
            // without handing the playlist over.
            if (servicePlaylist != newPlaylist)
            {
                if (!servicePlaylist.isSameAs(newPlaylist))
                {
                    return;
                }

                int loadIndex = servicePlaylist.getCurrentIndex();
                // The service's index is reused when it still points at the service's current
                // item; otherwise the current item is searched in the new playlist, first as an
                // item, then by uri. Example: service index 5 pointing elsewhere, item found at 2,
                // so the new playlist's current index becomes 2. An index not found leaves the
                // current index as it was.
                if (loadIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(loadIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        loadIndex = newPlaylist.indexOf(currentItem);
                        if (loadIndex == -1)
                        {
                            loadIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        loadIndex = -1;
                    }
                }

                if (newPlaylist.isValidIndex(loadIndex))
                {
                    newPlaylist.setCurrentIndex(loadIndex);
                }
            }

            newPlaylist.playerState = audioService.getState();
        }

        // Also reached when the service had no playlist, which then receives this one.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = PLAYER_TYPE_PLAYLIST;
    }

    private boolean isPlayingThisPlaylist()
    {
        // Compares playlist sources with isSameAs rather than identity; false when either the
        // service or the playlist is missing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
}
