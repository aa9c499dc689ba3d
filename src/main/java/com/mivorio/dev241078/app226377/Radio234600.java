/*
 * Drives a radio playlist screen: it shows a Playlist in a RecyclerView, binds AudioService to
 * play it and AudioCacheService to cache tracks, and follows both through local broadcasts. The
 * playlist is either built at once from resource arrays or, when the resources need expansion,
 * obtained from Radio234600_PlaylistManager through LOAD, EXPAND and SAVE intents whose results
 * return as broadcasts. onStart binds the audio service and registers the receivers, and onStop
 * unbinds, unregisters and saves. Ringtone actions pass through a write-settings screen and a
 * runtime permission before SetRingtoneService starts, and track details come from background
 * tasks whose results are posted back through a Handler.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.ContextCompat;
import unnamed.IdGenerator;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.MenuItemProgress;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ResourceColors;
import unnamed.ServiceBinder;
import unnamed.Downloader;
import unnamed.StreamMode;
import unnamed.ThemeAttributes;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;
import unnamed.TrackStats;

/**
 * The activity is its own click listener for the transport buttons and is handed to
 * PlaylistAdapter in updatePlaylistView as both the item-click and the context-menu listener, so
 * row taps arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Radio234600 extends MivorioActivity
    implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed-dialog ids: showDialog and removeDialog use them, and onCreateDialog and
     * onPrepareDialog switch on them to build and fill the details dialog and the "getting info"
     * progress dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the write-settings screen started in showWriteSettingsDialog;
     * onActivityResult matches it to resume the pending ringtone request.
     */
    private static final int REQUEST_PERMISSION_SET_SYSTEM_SETTINGS = 50;

    private int toolbarColor;
    /**
     * -1 marks "not yet resolved"; onCreate fills it from ResourceColors, and the share paths turn
     * it into a colour label when no track text is available.
     */
    int defaultColor = -1;

    /**
     * The list the adapter shows. It is replaced by the manager's playlist on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and by the service's own instance in onServiceConnected when the two hold
     * the same tracks, so both then act on one object.
     */
    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop so its doInBackground loop, which checks isCancelled on
     * every item, stops early.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
     * method checks it for null first, because it is absent until the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Tracks whether cacheConnection is connected; set and cleared only by that connection's
     * callbacks.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    private String statusText;
    /**
     * True when the track resources must be expanded through the playlist manager. It decides
     * whether onCreate loads or builds the list directly, whether onStop saves and whether
     * onRestart reloads, and it survives recreation through the bundle.
     */
    private boolean playlistExpandable;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next updatePlaylistView or service connection starts track 0; each of those
     * clears it once it has acted on it.
     */
    private boolean playFirstPending;

    /**
     * Ringtone request carried across the confirmation dialogs, the settings screen and the
     * permission callback; -1 in either field means nothing is pending. Every path that ends the
     * chain resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode streamingMode = StreamMode.STREAM;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the details text, saved with the instance state and restored by a post in
     * onPrepareDialog so it applies after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, written to the bundle in
     * onSaveInstanceState and read back in onCreate, so a rotated details dialog shows the same
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; non-null between the "details" menu choice and the
     * task result, and saved as "GettingTrackInfo" so onCreate can tell that a fetch was
     * interrupted.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream uri in isNewBadHtml; a stream whose uri equals it gets empty stats
     * instead of a new download. Read and written from the bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the details dialog should show; onPrepareDialog fills the view only when it is
     * set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    private TextView nowPlayingView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton skipButton;
    private SeekBar progressBar;
    private TextView elapsedTimeView;
    private Toast toast = null;
    /**
     * Starting value kept when applyThemeColors is passed -1 and the accent attribute does not
     * resolve.
     */
    private int themeColor = -536870913;
    private int themeColorVariant = -536870913;
    /**
     * serviceBindRequested stops onStart from issuing a second bindService while a first is still
     * pending; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private static boolean enabled = true;
    /**
     * These flags gate which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts; with the starting values only the details and share entries
     * appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkOn = false;
    /**
     * The refresh menu item found in onCreateOptionsMenu; null until the menu exists, in which
     * case refreshActionProgress only records progressStartPending.
     */
    private MenuItem progressMenuItem;
    /**
     * refreshActionPending keeps the refresh item in the menu; progressStartPending asks
     * onCreateOptionsMenu to start its spinner once the item exists. Both are saved in the bundle.
     */
    private boolean refreshActionPending;
    private boolean progressStartPending;
    /**
     * Created during construction, so its posts run on the main thread; task listeners that may
     * call back elsewhere use it to touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra; -1 means none. It takes precedence over
     * playFirstPending and is cleared after the first attempt to use it.
     */
    private int autoPlayTrackIndex = -1;
    private CacheCallback queuedRequest;
    /**
     * Set while the framework retains a custom instance for a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    /**
     * On connect the activity refreshes its UI, then reconciles playlists: an equal playlist in
     * the service replaces the activity's own, an empty service receives the activity's playlist,
     * and a service holding a different non-empty list is left as it is. Pending auto-play is then
     * carried out.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds only a reference to the service; its get may yield null, which the
            // checks below guard before any use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Matches the Paused branch of AudioServiceReceiver, so returning to a paused station
            // resumes the blinking time display.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceTrackList = audioService.getPlaylist();
                if (serviceTrackList != null && serviceTrackList.size() != 0)
                {
                    // Adopting the service's instance makes the adapter and the service share one
                    // current index and player state, so row highlighting follows playback.
                    if (playlist.isSameAs(serviceTrackList))
                    {
                        playlist = serviceTrackList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceTrackList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An intent-requested track wins over playFirstPending; both are cleared so a
                // later reconnect does not restart playback.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                    return;
                }

                if (playFirstPending)
                {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service opens its main data file and then merges this screen's own
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234600_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // A request queued for the cache service is dropped once the connection is lost, since
            // it could not be delivered.
            cacheBound = false;
            queuedRequest = null;
        }
    };

    // toggles the elapsed time text on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The elapsed-time view is looked up lazily by setElapsedText, so the tick does
            // nothing until that view has been found.
            if (elapsedTimeView != null)
            {
                if (blinkOn)
                {
                    elapsedTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    elapsedTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying means successive ticks alternate visible and invisible,
                // producing the blink while paused.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so pausing or stopping
     * ends the chain. It prefers the seek bar as the posting view and falls back to the
     * elapsed-time view when no seek bar has been found.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no known position; the label then reads "0:00"
                    // instead of a formatted time.
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setElapsedText(formatPosition(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setElapsedText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    setElapsedText(formatPosition(position));
                }
                else
                {
                    setElapsedText("0:00");
                }

                if (audioService.isPlaying())
                {
                    elapsedTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The receivers registered in onStart use broadcastManager, so it has to exist before the
        // first onStart.
        setToolbarTitle(R.string.title_activity_audio_cache_demo_paged);

        // The stub is replaced by the control panel layout; the inflated panel is given no id, and
        // the stub is hidden only when inflation yields nothing.
        ViewStub infoViewStub = (ViewStub) findViewById(R.id.audio_info_view_stub);
        if (infoViewStub != null)
        {
            infoViewStub.setLayoutResource(R.layout.audio_control_panel);
            int viewStubId = -1;
            infoViewStub.setInflatedId(viewStubId);
            View infoView = infoViewStub.inflate();
            if (infoView == null)
            {
                infoViewStub.setVisibility(View.GONE);
            }
        }

        // Each transport button is looked up only if not already cached and registered with this
        // activity, so onClick can dispatch on the view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.button_play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.button_pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (skipButton == null)
        {
            skipButton = (ImageButton) findViewById(R.id.button_next);
        }

        if (skipButton != null)
        {
            skipButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recyclerview_playlist);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Radio234600.this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved once; a later onCreate on the same instance keeps the existing value.
        if (defaultColor == -1)
        {
            defaultColor = ResourceColors.getDefaultColor(this);
        }

        boolean overrideExpanded = false;
        boolean restoredShowingTrackInfo = false;
        // Restores the details dialog text, its scroll, the interrupted fetch, the status line and
        // the refresh-menu flags saved by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An interrupted details fetch is recorded so the playlist load below can be requested
            // with a zero maximum age.
            if (pendingTrack != null)
            {
                overrideExpanded = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The status line is stored by setNowPlayingText as well as shown, so it survives a
            // second recreation even before the service reconnects.
            if (statusText != null)
            {
                setNowPlayingText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // requested auto-play.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is already loading, no new load is started; the playlist arrives
        // through the PLAYLIST_LOADED broadcast instead.
        boolean isRecreating = Radio234600_PlaylistManager.isLoading(this);
        if (!isRecreating)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio234600_track_types, R.array.radio234600_track_files);
            if (playlistExpandable)
            {
                refreshActionPending = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed to the manager as
                // MAX_AGE_MILLISECS; 0 is sent instead when the activity was restored showing or
                // fetching track details.
                long maxAge = 86400000L; //24h
                if (restoredShowingTrackInfo || overrideExpanded)
                {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // Non-expandable lists are built at once from the four resource arrays, with
                // repeat off and the mode from getPlaylistMode, and shown without any manager
                // round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio234600/radio_playlist_226377_241078_234600";
                builder = builder.fromResources(this, R.array.radio234600_track_files, R.array.radio234600_track_titles, R.array.radio234600_track_descriptions, R.array.radio234600_track_types);
                builder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        }
        else
        {
            // On a fresh start during a running load the expandability is recomputed; after
            // recreation the value restored from the bundle is kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.radio234600_track_types, R.array.radio234600_track_files);
                refreshActionPending = playlistExpandable;
            }

            // The spinner is requested while an expansion is running; if the menu does not exist
            // yet, onCreateOptionsMenu starts it later.
            if (Radio234600_PlaylistManager.isExpanding(this))
            {
                refreshActionProgress();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_view));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the foreground from the theme's accent attribute
        // instead of a toolbar swatch.
        int foregroundColor = -1;
        applyThemeColors(foregroundColor);

    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the details task and dropping pendingTrack keeps the task's result from
        // trying to show a dialog for a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Starts the refresh spinner when the menu item exists; otherwise the request stays in
     * progressStartPending until onCreateOptionsMenu finds the item.
     */
    private void refreshActionProgress()
    {
        progressStartPending = true;
        if (progressMenuItem != null)
        {
            MenuItemProgress.start(progressMenuItem);
            progressStartPending = false;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a spinner deferred earlier does not
     * start after the work has finished.
     */
    private void stopActionProgress()
    {
        if (progressMenuItem != null)
        {
            MenuItemProgress.stop(progressMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Updates the status line, elapsed time, progress chain and buttons only while the service
     * holds this activity's playlist, so another station's state never shows here.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.isActive())
            {
                // The text is re-read from the service only after nowPlayingView has been dropped,
                // which playTrackAt and onStop do; setNowPlayingText then looks the view up again
                // and caches it.
                if (nowPlayingView == null)
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    setNowPlayingText(nowPlayingText);
                }

                int position = audioService.getPosition();
                String positionStr = "0:00";
                // Example: a known position goes through TimeFormatter, while -1 keeps the "0:00"
                // default.
                if (position != -1)
                {
                    positionStr = TimeFormatter.format(position);
                }

                setElapsedText(positionStr);
                if (audioService.isPlaying())
                {
                    if (elapsedTimeView != null)
                    {
                        // Removing before posting keeps repeated refreshes from stacking several
                        // one-second chains on the same view.
                        elapsedTimeView.removeCallbacks(progressUpdater);
                        elapsedTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setElapsedText("0:00");
            }

            updateTransportButtons(audioService.isPlaying());
        }
    }

    /**
     * Shares a plain-text line about what is playing: from the service when it is active, else
     * from the playlist's current item, else a fallback built from the default colour's label.
     */
    private void onActionShare()
    {
        String trackTitle = "";
        String errorText;
        if (audioService != null && audioService.isActive())
        {
            String title = audioService.getNowPlayingText();
            // The maximizing label is a placeholder status, not a track title, so it is left out
            // of the share text.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.label_maximizing)))
            {
                trackTitle = getString(R.string.share_now_playing, title);
            }

            // Streams also share their uri; for example title "News" on a stream gives the
            // now-playing sentence for "News", a space, then the stream uri.
            AudioItem currentAudioItem = audioService.getCurrentItem();
            if (currentAudioItem != null && currentAudioItem.isStream())
            {
                if (trackTitle.length() > 0)
                {
                    trackTitle = trackTitle + " ";
                }

                trackTitle = trackTitle + currentAudioItem.uri;
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            trackTitle = formatTrackTitle(playlist.getCurrentItem());
        }
        errorText = trackTitle;

        // A null or empty result falls back to the now-playing sentence built around the label
        // ResourceColors returns for defaultColor.
        if (errorText == null || errorText.length() == 0)
        {
            int foregroundColor = defaultColor;
            String colorName = ResourceColors.getLabel(this, foregroundColor);
            errorText = getString(R.string.share_now_playing, colorName);
        }

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, errorText);
        startActivity(sharingIntent);
    }

    /**
     * Builds "title (album, artist, year)" using only the non-empty parts, appends the uri for
     * streams, uses the uri alone when there is no title, and wraps the result in the
     * share_now_playing string. Example: title "Song", album "Live", artist "Band" gives "Song
     * (Live, Band)" inside that string.
     */
    private String formatTrackTitle(AudioItem track)
    {
        String trackTitle = "";
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays without "()".
                boolean hasTextDetails = hasAlbum || hasArtist || hasYear;
                String titleText = title;
                if (hasTextDetails)
                {
                    titleText = title + " (";

                    if (hasAlbum)
                    {
                        titleText = titleText + album;
                        if (hasArtist)
                        {
                            titleText = titleText + ", " + artist;
                        }

                        if (hasYear)
                        {
                            titleText = titleText + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        titleText = titleText + artist;
                        if (hasYear)
                        {
                            titleText = titleText + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        titleText = titleText + year;
                    }

                    titleText = titleText + ")";
                }

                trackTitle = titleText;
                if (track.isStream())
                {
                    trackTitle = titleText.length() > 0 ? titleText + " " : titleText;
                    trackTitle = trackTitle + track.uri;
                }
            }
            else
            {
                // Untitled items fall back to their uri; with neither, an empty string is wrapped.
                String uri = track.uri;
                if (uri != null && uri.length() > 0)
                {
                    trackTitle = track.uri;
                }
            }
        }

        String playlistTrack = getString(R.string.share_now_playing, trackTitle);
        return playlistTrack;
    }

    /**
     * Asks the manager service to load the saved JSON playlist; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.action.LOAD", null,
                this, Radio234600_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234600_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Called by the task listeners with the fetched stats. The task references are cleared at
     * once, and the dialog work is posted to uiHandler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem track, final TrackStats stats)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next fetch
                    // creates it afresh through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(track, stats);
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog because onPrepareDialog fills the details
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * The empty-stats instance is compared by reference, so only real stream statistics add the
     * song title and the listener block. Artist, album and year are reset to "" so those sections
     * are hidden.
     */
    private void fillTrackInfo(AudioItem track, TrackStats stats)
    {
        String shoutcastText;
        if (stats != null && stats != TrackStats.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // Example: track "Radio One" with song "Tune" gives "Radio One", a blank line, then
            // "Tune"; an empty song title leaves just "Radio One".
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? track.title + lineSeparator + lineSeparator + stats.getSongTitle()
                    : track.title;
            // The statistics block is five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(stats.streamStatus != 0 ? R.string.stream_online : R.string.stream_offline)).append(lineSeparator)
                    .append(getString(R.string.stream_listeners, Integer.valueOf(stats.currentListeners),
                            Integer.valueOf(stats.uniqueListeners)))
                    .append(lineSeparator).append(getString(R.string.stream_peak_listeners, Integer.valueOf(stats.peakListeners)))
                    .append(lineSeparator).append(getString(R.string.stream_max_listeners, Integer.valueOf(stats.maxListeners)))
                    .append(lineSeparator).append(getString(R.string.stream_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise the name is
     * resolved to a full path by the service and checked on disk.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private static String formatPosition(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place. If the
     * service holds a different instance with the same tracks, its current item is located in the
     * new list and the player state copied; a different list makes the method return without
     * touching the service.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist serviceTrackList = audioService.getPlaylist();
            if (serviceTrackList != null)
            {
                Playlist.prepare();
                if (serviceTrackList != loadedPlaylist)
                {
                    if (!serviceTrackList.isSameAs(loadedPlaylist))
                    {
                        return;
                    }

                    int trackIndex = serviceTrackList.getCurrentIndex();
                    // The service's index is trusted only if it still points at its current item;
                    // otherwise the item is searched by equality and then by uri. Example: the
                    // index says 3 but the current item sits at 5 in the new list, so 5 is used.
                    if (trackIndex == -1
                            || !AudioItem.areSame(serviceTrackList.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            trackIndex = loadedPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1)
                            {
                                trackIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the loaded playlist's own current
                    // index as it was.
                    if (loadedPlaylist.isValidIndex(trackIndex))
                    {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused so a quick series of messages replaces the text instead of queueing
     * several toasts; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the tint for the transport buttons and texts. -1 means derive it as the contrast colour
     * of the theme's accent attribute; themeColorVariant is then the accent blended with that
     * tint, or the tint itself if the attribute does not resolve.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int attrRes = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
            if (attrRes != 0)
            {
                color = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, attrRes));
                themeColor = color;
            }
        }
        else
        {
            themeColor = color;
        }

        themeColorVariant = themeColor;
        int attrRes = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
        if (attrRes != 0)
        {
            themeColorVariant = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, attrRes), themeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.button_play);
        if (playImage != null)
        {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.button_pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlayingText = (TextView) findViewById(R.id.nowPlayingText);
        if (nowPlayingText != null)
        {
            nowPlayingText.setTextColor(themeColor);
        }

        TextView elapsedText = (TextView) findViewById(R.id.positionText);
        if (elapsedText != null)
        {
            elapsedText.setTextColor(themeColor);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.button_next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a stream and, for type 1, the device has telephony; each failure shows
     * a toast and stops. type must be 1, 2 or 4, as getRingtoneTypeName requires.
     */
    private void startSetRingtoneService(int position, int type)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem;
                // An invalid index, including -1 from a cleared pending position, yields the
                // "track not found" toast.
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                else
                {
                    audioItem = null;
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isStream())
                    {
                        Toast.makeText(this, getString(R.string.ringtone_stream_refused, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == 1)
                    {
                        Toast.makeText(this, R.string.ringtone_needs_phone, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.msg_error_null_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.ringtone_needs_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view reference is cached on first successful lookup; until the layout provides it, the
     * text is silently dropped.
     */
    private void setElapsedText(String text)
    {
        if (elapsedTimeView == null)
        {
            elapsedTimeView = (TextView) findViewById(R.id.positionText);
        }

        if (elapsedTimeView != null)
        {
            elapsedTimeView.setText(text);
        }
    }

    /**
     * Makes index current, then starts playback only if the adapter has that item and the service
     * is bound. When the binding has been lost, the same play intent is used to bind again, and
     * the UI refresh waits for onServiceConnected.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached view makes refreshPlaybackUi re-read the now-playing text for
            // the new track.
            nowPlayingView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * statusText is stored even when the view is missing, because onSaveInstanceState and the
     * Stopped handling read it.
     */
    private void setNowPlayingText(String text)
    {
        statusText = text;
        if (nowPlayingView == null)
        {
            nowPlayingView = (TextView) findViewById(R.id.nowPlayingText);
        }

        if (nowPlayingView != null)
        {
            nowPlayingView.setText(text);
        }
    }

    /**
     * Maps the service's ringtone kinds 1, 2 and 4 to labels; menu type 3 reaches here as 4
     * through requestStoragePermission, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case 1:
                resId = R.string.ringtone_kind_ringtone;
                break;
            case 2:
                resId = R.string.ringtone_kind_notification;
                break;
            case 4:
                resId = R.string.ringtone_kind_alarm;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers an empty shell playlist with the manager as its current playlist, then asks it to
     * expand the four resource arrays into it and save the result; completion comes back as
     * PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void startPlaylistExpand()
    {
        Intent expandIntent = new Intent("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio234600_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio234600/radio_playlist_226377_241078_234600";
        builder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio234600_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio234600_track_files);
        expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio234600_track_titles);
        expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio234600_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio234600_track_types);
        expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234600_playlist.json");
        expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        refreshActionProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaybackState and handles pending auto-play once the service is available.
     */
    private void updatePlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }

        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.radio234600_playlist_row));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // "listIndex" is written by savePlaybackState; 0 shows the top when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: playback starts when the service is stopped, or paused
                // on a different playlist. Example: the service playing another station starts
                // nothing, yet the requested index is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Returning here leaves playFirstPending set, so a later call can still act on it.
                if (!playFirstPending)
                {
                    return;
                }

                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                {
                    playTrackAt(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Shared file for repeat and playlist-mode settings, written by setRepeatMode and
     * setPlaylistMode.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of lookup: saved preference, then the activity's playlist, then the service, then
     * SEQUENTIAL. A stored name that is not a PlaylistMode constant makes valueOf throw.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.PlaylistMode mode = modeName != null ? Playlist.PlaylistMode.valueOf(modeName) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.playlistMode;
            }

            if (audioService != null)
            {
                return audioService.getPlaylistMode();
            }

            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index; commit writes synchronously before onPause returns.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
            {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes, such as a row that is no longer bound, are ignored.
        if (index < 0)
        {
            return;
        }

        playTrackAt(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Each entry uses its action code as the menu group and the row position as the item id, with
     * order 0; onContextItemSelected decodes them the same way. An invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        int groupId = 0;
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                int title = R.string.label_details;
                menu.add(6, position, groupId, title);
            }
            else
            {
                int nullHeaderTitleRes = R.string.context_header_untitled;
                menu.setHeaderTitle(nullHeaderTitleRes);
            }

            // The ringtone entry also requires telephony, the same condition
            // startSetRingtoneService enforces for type 1.
            if (ringtoneAllowed && hasTelephony())
            {
                int title = R.string.label_menu_set_ringtone;
                menu.add(1, position, groupId, title);
            }

            if (alarmAllowed)
            {
                int title = R.string.label_menu_set_alarm;
                menu.add(2, position, groupId, title);
            }

            if (notificationAllowed)
            {
                int title = R.string.label_menu_set_notification;
                menu.add(3, position, groupId, title);
            }

            if (shareAllowed)
            {
                int share = R.string.label_share;
                menu.add(4, position, groupId, share);
            }
        }
    }

    /**
     * Group ids are the action codes from onCreateItemContextMenu and other menus, and the item id
     * is the row position. Most paths return true, including those that break out of the switch;
     * the default case and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1)
        {
            int groupId = item.getGroupId();
            if (groupId == 6)
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        boolean isLocked = audioItem.type.isStream();
                        // Only pendingTrack is set here; the fetch itself starts in
                        // onPrepareDialog when the progress dialog is shown.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return true;
            }

            switch (groupId)
            {
                case 1:
                {
                    if (ringtoneAllowed)
                    {
                        int type = 1;
                        // Ringtone, alarm and notification all need system-settings write access
                        // first; without it the settings dialog runs and onActivityResult
                        // continues to the storage permission step.
                        if (!canWriteSettings())
                        {
                            showWriteSettingsDialog(type, index);
                        }
                        else
                        {
                            requestStoragePermission(type, index);
                        }

                        return true;
                    }
                    break;
                }

                case 2:
                {
                    if (alarmAllowed)
                    {
                        int type = 2;
                        if (!canWriteSettings())
                        {
                            showWriteSettingsDialog(type, index);
                        }
                        else
                        {
                            requestStoragePermission(type, index);
                        }

                        return true;
                    }
                    break;
                }

                case 3:
                {
                    if (notificationAllowed)
                    {
                        int type = 3;
                        if (!canWriteSettings())
                        {
                            showWriteSettingsDialog(type, index);
                        }
                        else
                        {
                            requestStoragePermission(type, index);
                        }

                        return true;
                    }
                    break;
                }

                case 4:
                {
                    Intent sharingIntent = null;

                    // The share intent is sent only when the item exists; missing items or
                    // playlist show a toast, and the break still ends in a true return.
                    if (shareAllowed)
                    {
                        String shareText;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String useTrackTitle = formatTrackTitle(audioItem);
                                if (useTrackTitle.length() == 0)
                                {
                                    int foregroundColor = defaultColor;
                                    String colorName = ResourceColors.getLabel(this, foregroundColor);
                                    useTrackTitle = getString(R.string.share_now_playing, colorName);
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, useTrackTitle);
                                shareText = useTrackTitle;
                            }
                            else
                            {
                                shareText = getString(R.string.error_track_not_found);
                                Toast.makeText(this, shareText, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            int useTrackTitle = R.string.msg_error_null_playlist;
                            shareText = getString(useTrackTitle);
                            Toast.makeText(this, shareText, Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null)
                        {
                            startActivity(sharingIntent);
                            return true;
                        }
                    }
                    break;
                }

                // Download-then-play: builds a play PendingIntent for this track, carrying the
                // playlist id, the manager key prefix, the title and a nested PendingIntent that
                // reloads the playlist JSON, then hands it to the cache service as the autoplay
                // action. Streams are not downloaded.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            boolean isLocked = audioItem.type.isStream();
                            if (!isLocked)
                            {
                                // Separate request codes from IdGenerator keep the play and load
                                // PendingIntents from matching each other or earlier ones, since
                                // PendingIntent reuses an existing one for an equal intent with
                                // the same code.
                                int requestCode = IdGenerator.next();
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;

                                Intent itemIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY",
                                        null, this, AudioService.class);
                                itemIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
                                int playerType = 3;
                                itemIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", playerType);

                                if (playlist != null)
                                {
                                    String playlistId = playlist.id;
                                    itemIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", playlistId);
                                }

                                String playlistManagerPrefix = Radio234600_PlaylistManager.getKeyPrefix();
                                itemIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX",
                                        playlistManagerPrefix);
                                if (title != null && !title.isEmpty())
                                {
                                    itemIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
                                }

                                Intent playlistLoadIntent = Radio234600_PlaylistManager.newLoadIntent(this,
                                        "Radio234600_playlist.json");
                                int reqCode = IdGenerator.next();

                                int flags = 0;
                                PendingIntent loadIntent = PendingIntent.getService(this, reqCode, playlistLoadIntent, flags);
                                itemIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                                        loadIntent);
                                flags = 0;
                                PendingIntent playIntent = PendingIntent.getService(this, requestCode, itemIntent, flags);
                                if (playIntent != null)
                                {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes out as a DOWNLOAD intent that starts the
                                    // service.
                                    if (audioCacheService != null)
                                    {
                                        boolean alwaysStream = false;
                                        boolean autoPlay = true;
                                        audioCacheService.startDownload(audioItem.uri, alwaysStream, autoPlay, playIntent);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent(
                                                "com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI",
                                                audioItem.uri);

                                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT",
                                                playIntent);
                                        startService(downloadIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    String msg = getString(R.string.msg_error_cannot_create_pending_intent);
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                }

                                return true;
                            }
                        }
                    }
                    return true;
                }

                // Download only, without autoplay; like the group above it skips streams and items
                // that are not downloadable.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            boolean isLocked = audioItem.type.isStream();
                            if (!isLocked)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }

                                return true;
                            }
                        }
                    }
                    return true;
                }

                case 13:
                {
                    // Cancelling needs the bound service; without it the action is accepted but
                    // does nothing.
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
                }

                // Removes the item from the cache through the bound service, or through a DELETE
                // intent when it is not bound.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                    return true;
                }

                case 14:
                case 15:
                {
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                // Pause and next apply only when the service holds this playlist and the row is
                // playable, so they cannot disturb another station.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index);
                        if (isCurrent)
                        {
                            int playerType = 3;
                            audioService.playerType = playerType;
                            boolean autoPlay = false;
                            audioService.setAutoPlay(autoPlay);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    return true;
                }

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index);
                        if (isCurrent)
                        {
                            int playerType = 3;
                            audioService.playerType = playerType;
                            boolean autoPlay = false;
                            audioService.setAutoPlay(autoPlay);
                            Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass());
                            startService(nextIntent);
                            return true;
                        }
                    }
                    return true;
                }

                // Resets the stored cache progress of the row to 0, stopping playback first when
                // that row belongs to the playing playlist, then redraws the rows.
                case 18:
                {
                    boolean updated = false;
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index);
                        if (isCurrent)
                        {
                            int playerType = 3;
                            audioService.playerType = playerType;
                            boolean autoPlay = false;
                            audioService.setAutoPlay(autoPlay);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                String uri = playlist.getUri(index);
                                int position = 0;
                                audioCacheService.setProgress2(uri, position);
                            }
                            updated = true;
                        }
                        else if (audioCacheService != null)
                        {
                            String uri = playlist.getUri(index);
                            int position = 0;
                            audioCacheService.setProgress2(uri, position);
                            updated = true;
                        }

                        if (updated)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise only a phone type of NONE
     * reports no telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the request, then either asks for storage permission or, if already granted, starts
     * the service at once. The menu type is also the permission request code, so
     * onRequestPermissionsResult can tell which action to resume.
     */
    private void requestStoragePermission(int type, int position)
    {
        pendingRingtoneType = type;
        pendingTrackPosition = position;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int granted = ContextCompat.checkSelfPermission(this, permission);
        if (granted != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the permission is requested only after the user confirms;
            // negative, other buttons and cancel clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                String message = getString(R.string.msg_error_ringtone_permission);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId)
                    {
                        switch (buttonId)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                                ActivityCompat.requestPermissions(Radio234600.this, permissions,
                                                                  pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                };

                showConfirmDialog(message, okListener, cancelListener);
            }
            else
            {
                String[] permissions = {permission};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        }
        else
        {
            // Menu types 1 and 2 pass through unchanged and 3 becomes 4, the kind
            // getRingtoneTypeName and the service expect for notifications.
            switch (type)
            {
                case 1:
                    startSetRingtoneService(position, 1);
                    break;
                case 2:
                    startSetRingtoneService(position, 2);
                    break;
                case 3:
                    startSetRingtoneService(position, 4);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }


    /**
     * Request codes 1 to 3 are the menu types; a grant starts the service with the same 1→1, 2→2,
     * 3→4 mapping. The pending fields are cleared afterwards in every case, including denial and
     * other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, yay! Do the
                    // ringtone setting task you need to do.
                    startSetRingtoneService(pendingTrackPosition, 1);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackPosition, 2);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackPosition, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * The same listener receives both buttons and tells them apart by the button id; back or an
     * outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String msg, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }


    /**
     * Before API 23 no runtime grant exists for system settings, so access counts as given.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Keeps type and position for onActivityResult, then offers the system screen that grants
     * write-settings access to this package; declining clears the request.
     */
    private void showWriteSettingsDialog(final int type, final int position)
    {
        pendingRingtoneType = type;
        pendingTrackPosition = position;

        String msg = getString(R.string.msg_error_write_settings_permission);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        Intent intent = new Intent(action);
                        Uri uri = Uri.parse("package:com.mivorio.dev241078.app226377");
                        intent.setData(uri);

                        startActivityForResult(intent, REQUEST_PERMISSION_SET_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        };

        showConfirmDialog(msg, okListener, cancelListener);
    }

    /**
     * The result code is not used; write access is checked again instead, and the chain continues
     * to the storage permission only if a complete request is still pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_SET_SYSTEM_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (pendingRingtoneType != -1 && pendingTrackPosition != -1)
                    {
                        requestStoragePermission(pendingRingtoneType, pendingTrackPosition);
                    }
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        boolean isPlayingCurrent = audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return isPlayingCurrent;
    }

    /**
     * Shows pause and hides play only when the service is playing this activity's playlist;
     * playback of another station leaves play visible.
     */
    private void updateTransportButtons(boolean isPlaying)
    {
        int visibility;
        boolean playingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.button_play);
        }

        if (playButton != null)
        {
            visibility = playingCurrentPlaylist ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.button_pause);
        }

        if (pauseButton != null)
        {
            int pauseVisibility = playingCurrentPlaylist ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * Drops every broadcast unless the service holds this activity's playlist, then updates status
     * text, buttons, progress and blinking by action and playback state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action))
                {
                    String playbackStateStr = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; a missing or unknown
                    // name makes valueOf throw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
                    String str;
                    switch (playbackState)
                    {
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                str = audioService.getNowPlayingText();
                                setNowPlayingText(str);
                            }

                            updateTransportButtons(true);
                            if (blinker != null && elapsedTimeView != null)
                            {
                                blinker.stop();
                                elapsedTimeView.setVisibility(View.VISIBLE);
                            }

                            if (progressBar != null)
                            {
                                progressBar.setProgress(0);
                            }

                            setElapsedText("0:00");
                            break;
                        }

                        case Stopped:
                        {
                            int progress = 0;
                            if (progressBar == null)
                            {
                                progressBar = (SeekBar) findViewById(R.id.seekbar_current);
                            }

                            if (progressBar != null)
                            {
                                progressBar.setProgress(progress);
                            }

                            setElapsedText("0:00");
                            updateTransportButtons(false);
                            if (blinker != null && elapsedTimeView != null)
                            {
                                blinker.stop();
                                elapsedTimeView.setVisibility(View.VISIBLE);
                            }

                            // The status is cleared on stop unless it is the maximizing label,
                            // which stays until new text arrives.
                            if (statusText != null && !statusText.equals(getString(R.string.label_maximizing)))
                            {
                                str = "";
                                setNowPlayingText(str);
                            }
                            break;
                        }

                        case Playing:
                        {
                            refreshPlaybackUi();
                            updateTransportButtons(true);
                            if (blinker != null && elapsedTimeView != null)
                            {
                                blinker.stop();
                                elapsedTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        case Paused:
                        {
                            updateTransportButtons(false);
                            if (blinker != null)
                            {
                                blinker.start();
                            }

                            break;
                        }
                    }

                    // Rows are redrawn after each state change so the playing or paused row shows
                    // its new state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (progressBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(position);

                        String positionStr = formatPosition(position);
                        setElapsedText(positionStr);
                    }
                    else
                    {
                        int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                        String positionStr = formatPosition(position);
                        setElapsedText(positionStr);
                    }
                }
                else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String str = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                    // Empty text is replaced by the maximizing label; real text arriving while the
                    // service is stopped blanks the line instead, unless the line currently shows
                    // the label.
                    if (str == null || str.length() == 0)
                    {
                        str = getString(R.string.label_maximizing);
                    }
                    else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.label_maximizing)))
                        {
                            str = "";
                        }
                    }

                    setNowPlayingText(str);
                }
                else if ("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setNowPlayingText(errorMessage);
                    }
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
     * Listens for the set and error results of SetRingtoneService; both recognised actions are
     * consumed without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Reacts to the manager's results: a loaded or expanded list becomes this activity's playlist
     * and is synced to the service, NOT_LOADED starts an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playingExpandedTrackList = false;
                if (audioService != null)
                {
                    Playlist serviceTrackList = audioService.getPlaylist();
                    // The check runs against the old playlist before it is replaced, so a service
                    // that was following this screen, or had no list, receives the new one below.
                    if (serviceTrackList == null || serviceTrackList.isSameAs(playlist))
                    {
                        playingExpandedTrackList = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio234600_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // Syncing comes before updatePlaylistView so auto-play there sees the service
                    // already holding the loaded list and its current index.
                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    // Saving makes the manager's current playlist this object and writes it back
                    // to the JSON file.
                    savePlaylist();

                    if (playingExpandedTrackList)
                    {
                        audioService.setPlaylist(playlist);
                        int playerType = 3;
                        audioService.playerType = playerType;
                    }

                    refreshPlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingExpandedTrackList = false;
                if (audioService != null)
                {
                    Playlist serviceTrackList = audioService.getPlaylist();
                    if (serviceTrackList == null || serviceTrackList.isSameAs(playlist))
                    {
                        playingExpandedTrackList = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio234600_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    if (playingExpandedTrackList)
                    {
                        audioService.setPlaylist(playlist);
                        int playerType = 3;
                        audioService.playerType = playerType;
                    }
                }

                stopActionProgress();
            }
            else if ("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopActionProgress();
                            break;

                        case ERROR_SAVING:
                            // ignore
                            break;

                        case ERROR_LOADING:
                            // ignore
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the clicked view's id. Play hands the playlist to the service and plays its
     * current index, or 0 without a playlist; the mode and repeat buttons cycle SEQUENTIAL↔SHUFFLE
     * and OFF→ONE_TRACK→ALL_TRACKS→OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.button_play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    int playerType = 3;
                    audioService.playerType = playerType;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", playerType);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.button_pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.button_next)
            {
                if (audioService != null)
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
            }
            else if (viewId == R.id.button_activity_a)
            {
                // When this playlist is playing the button skips to the next track; otherwise it
                // shuffles the list in place and redraws it.
                if (isPlayingCurrentPlaylist())
                {
                    Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(skipIntent);
                }
                else if (playlist != null)
                {
                    playlist.shuffle();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String msg = getString(R.string.msg_error_null_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.button_activity_b)
            {
                // When this playlist is playing the button stops the service; otherwise it
                // switches the playlist to manual add mode.
                if (isPlayingCurrentPlaylist())
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                else if (playlist != null)
                {
                    playlist.setAddMode(Playlist.PlaylistAddMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String msg = getString(R.string.msg_error_null_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }

            else if (viewId == R.id.button_mode)
            {
                Playlist.PlaylistMode mode = getPlaylistMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    String message = getString(R.string.playlist_mode_shuffled);
                    mode = Playlist.PlaylistMode.SHUFFLE;
                    setPlaylistMode(mode, message);
                }
                else
                {
                    String message = getString(R.string.playlist_mode_sequential);
                    mode = Playlist.PlaylistMode.SEQUENTIAL;
                    setPlaylistMode(mode, message);
                }
            }
            else if (viewId == R.id.button_repeat)
            {
                String message;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null)
                {
                    repeatMode = playlist.repeatMode;
                }
                switch (repeatMode)
                {
                    case OFF:
                        message = getString(R.string.repeat_mode_repeat_one);
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, message);
                        break;

                    case ONE_TRACK:
                        message = getString(R.string.repeat_mode_repeat_all);
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, message);
                        break;

                    case ALL_TRACKS:
                        message = getString(R.string.repeat_mode_repeat_off);
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, message);
                        break;
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, saves it as "REPEAT_MODE" and shows
     * the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The mode is set on both the activity's and the service's playlist objects, which may be the
     * same instance, and saved as "PLAYLIST_MODE" for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = mode;
        }

        Playlist serviceTrackList = null;
        if (audioService != null)
        {
            serviceTrackList = audioService.getPlaylist();
        }

        if (serviceTrackList != null)
        {
            serviceTrackList.playlistMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The manager saves whatever is its current playlist, so this activity's list is set there
     * before the SAVE intent starts.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.action.SAVE", null,
                this, Radio234600_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234600_playlist.json");
        Playlist serviceTrackList = playlist;
        Radio234600_PlaylistManager.setCurrentPlaylist(serviceTrackList);
        startService(saveIntent);
    }

    /**
     * Each dialog is built once per id until removeDialog; cancelling the progress dialog cancels
     * the running task and removes the dialog, so the next request starts a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dlg;
            }

            case DIALOG_TRACK_INFO:
            {
                int resId = R.layout.track_info;
                trackInfoView = LayoutInflater.from(Radio234600.this).inflate(resId, null);
                AlertDialog dlg = new AlertDialog.Builder(Radio234600.this)
                                                .setTitle(R.string.track_info_title)
                                                .setView(trackInfoView)
                                                .setPositiveButton(android.R.string.ok,
                                                        new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which)
                                                            {
                                                                showingTrackInfo = false;
                                                            }
                                                        }
                                                )
                                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                                {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog)
                                                    {
                                                        showingTrackInfo = false;
                                                    }
                                                }).create();

                return dlg;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs before every showing. For the details dialog each section is shown only when its text
     * is non-empty. For the progress dialog it starts the fetch suited to the pending track, or
     * removes the dialog when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.playerTitle);
                if (titleView != null)
                {
                    // An empty or missing title falls back to the "untitled" string instead of a
                    // blank header.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_info_untitled));
                }

                View artistLabel = trackInfoView.findViewById(R.id.artist_divider_top);
                View artistDivider = trackInfoView.findViewById(R.id.artist_divider_bottom);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artistText);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistLabel != null)
                    {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null)
                    {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistLabel != null)
                    {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistDivider != null)
                    {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_divider_top);
                View albumDivider = trackInfoView.findViewById(R.id.album_divider_bottom);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.albumText);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumLabel != null)
                    {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null)
                    {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumLabel != null)
                    {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumDivider != null)
                    {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_divider_top);
                View yearDivider = trackInfoView.findViewById(R.id.year_divider_bottom);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.yearText);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearLabel != null)
                    {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null)
                    {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearLabel != null)
                    {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearDivider != null)
                    {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_divider_top);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_divider_bottom);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcastText);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastLabel != null)
                    {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null)
                    {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastLabel != null)
                    {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null)
                    {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_divider_top);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_divider_bottom);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.descriptionText);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionLabel != null)
                    {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null)
                    {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.track_info_scroll_area);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it applies after the newly set text has been
                            // laid out; scrolling earlier would be clamped to the old height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionLabel != null)
                    {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null)
                    {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem track = pendingTrack;
            if (track != null)
            {
                // Streams are queried with Downloader only when isNewBadHtml accepts the uri; a
                // null uri or one equal to lastBadHtml shows empty stats at once.
                if (track.type.isStream())
                {
                    if (isNewBadHtml(track.uri))
                    {
                        pendingTrack = track;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackStats stats)
                            {
                                showTrackInfo(track, stats);
                            }
                        };
                        Downloader streamTask = new Downloader(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }

                    showTrackInfo(track, TrackStats.empty());
                    return;
                }

                pendingTrack = track;
                TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(TrackStats stats)
                    {
                        showTrackInfo(track, stats);
                    }
                };
                // Asset tracks are read through an AssetFileDescriptor, other tracks through
                // TrackInfoLoader with their uri.
                if (track.isAsset())
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String fileName = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the dialog is still shown, filled from
                        // the track alone without stats.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(track, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                TrackInfoLoader loader = new TrackInfoLoader(fileListener);
                trackInfoTask = loader;
                loader.execute(new String[]{track.uri});
                return;
            }

            // Reached after recreation with no pending track; the leftover progress dialog is
            // removed on the next main-thread turn.
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Pins the share item to the action bar with the white icon, or removes it. The refresh item
     * is kept only while refreshActionPending is set, and a spinner start deferred by
     * refreshActionProgress runs here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.option_share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int icon = R.drawable.ic_menu_share_white;
                    shareMenuItem.setIcon(icon);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.option_share);
        }

        if (refreshActionPending)
        {
            int menuItemId = R.id.option_refresh;
            progressMenuItem = menu.findItem(menuItemId);

            if (progressStartPending)
            {
                refreshActionProgress();
            }
        }
        else
        {
            progressMenuItem = null;
            menu.removeItem(R.id.option_refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items not marked handled, including the two playlist-mode entries, are also passed to the
     * base class, whose answer is returned; the repeat entries count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handledAppBarClick = false;
        int itemId = item.getItemId();
        Playlist.PlaylistMode mode;
        Playlist.RepeatMode repeatMode;
        switch (itemId)
        {
            case R.id.option_force_close:
            {
                Toast.makeText(this, R.string.force_close_performed, Toast.LENGTH_LONG).show();
                handledAppBarClick = true;
                break;
            }

            case R.id.option_refresh:
            {
                // The list position is saved before the expansion so updatePlaylistView can scroll
                // back to it when PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handledAppBarClick = true;
                break;
            }

            case R.id.option_playlist_repeat_all:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handledAppBarClick = true;
                }
                break;
            }

            case R.id.option_playlist_repeat_off:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handledAppBarClick = true;
                }
                break;
            }

            case R.id.option_playlist_repeat_one:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handledAppBarClick = true;
                }
                break;
            }

            case R.id.option_share:
            {
                onActionShare();
                handledAppBarClick = true;
                break;
            }

            case R.id.option_playlist_sequential:
            {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.option_playlist_shuffle:
            {
                mode = Playlist.PlaylistMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.button_next:
            {
                if (audioService != null)
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                handledAppBarClick = true;
                break;
            }
        }

        if (!handledAppBarClick)
        {
            boolean handled = super.onOptionsItemSelected(item);
            if (handled)
            {
                return true;
            }
            else
            {
                return false;
            }
        }


        return true;
    }

    /**
     * Binds AudioService with a START intent unless bound or already binding, registers the three
     * receivers if not yet registered, and refreshes the playback UI from whatever state is known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamingMode = PodcastPreferences.getStreamMode(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this,
                    AudioService.class);
            int playerType = 3;
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", playerType);

            int flags = Context.BIND_AUTO_CREATE;
            bindService(intent, audioConnection, flags);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234600.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds the service and unregisters all receivers. It then stops the blinking and progress
     * chains and drops cached views so the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio234600_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinking and the progress updates restart from onServiceConnected.
        if (blinker != null && elapsedTimeView != null)
        {
            blinker.stop();
            elapsedTimeView.setVisibility(View.VISIBLE);
        }
        if (elapsedTimeView != null)
        {
            elapsedTimeView.removeCallbacks(progressUpdater);
        }
        if (progressBar != null)
        {
            progressBar.removeCallbacks(progressUpdater);
        }

        nowPlayingView = null;
        progressBar = null;
        stopActionProgress();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and player state are written on every pause so updatePlaylistView can
        // restore the scroll later.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * When coming back to an expandable playlist, the manager's status decides: EXPANDED reruns
     * the expansion and SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        PlaylistStatus playlistStatus;

        if (playlistExpandable)
        {
            AdBannerHelper.reset();
            playlistStatus = Radio234600_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000L; // 24h
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        final Object customInstance = super.onRetainCustomNonConfigurationInstance();
        return customInstance;
    }


    /**
     * False for a null uri or one equal to lastBadHtml, true otherwise.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean isNew = true;
        if (html == null || html.equals(lastBadHtml))
        {
            isNew = false;
        }

        return isNew;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys here must match those read in onCreate; the details scroll is taken from the live view
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.track_info_scroll_area);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.activity_audio_cache_demo_paged);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Parent reachability is delegated to the static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.title_activity_audio_cache_demo_paged);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_view));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * -1 means no background swatch, leaving the panel colour untouched; the foreground is passed
     * to applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout transportPanel = (LinearLayout) findViewById(R.id.audio_info_view_stub);
            if (transportPanel != null)
            {
                transportPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.audio_cache_demo_parents);
    }

    // brings the cache state of every playlist item in line with the files on disk and the player
    final class PlaylistCacheTask extends AsyncTask
    {
        Radio234600 activity;

        /**
         * Runs off the main thread. activity must be set before execute. Each tracked item's
         * downloaded flag is checked against the file on disk, queued downloads start when
         * connected, and the cache state of the playing track is set from the service. Returns
         * whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist tracks = activity.playlist;
            boolean changed = false;
            if (tracks != null && activity.audioCacheService != null)
            {
                // The disk checks below are combined with the isWifi result, so while it is false
                // every downloaded item is marked not downloaded.
                boolean storageAvailable = ConnectivityHelper.isWifi();
                boolean connected = ConnectivityHelper.isConnected();
                if (activity.audioService != null)
                {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: an item marked downloaded whose file is missing is set
                                // to not downloaded; an item in DOWNLOADED state without the flag
                                // gets the flag if its file exists, else its state becomes NONE.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (connected && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isStream())
                                    {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isCurrent && isCurrentTrack)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state and does not count as a change.
                                    if (!activity.audioService.isPaused())
                                    {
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
                }
                else
                {
                    // Without a bound audio service only the downloaded-flag checks run; play
                    // states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Rows are redrawn only for a completed, uncancelled pass that changed something and
            // while the list view exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
