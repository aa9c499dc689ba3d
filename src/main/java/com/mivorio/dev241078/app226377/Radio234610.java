/*
 * Shows a radio station list and drives its playback through a bound AudioService, keeping the
 * controls, the time display and the now-playing line in step with the service's local broadcasts.
 * The list is either built from resource arrays or obtained from the Radio234610_PlaylistManager
 * service. That service hands finished playlists over through its static loaded-playlist slot and
 * announces them by broadcasts, which replace the playlist field and update the audio service.
 * onStart binds and registers the receivers, and onStop saves, unbinds, unregisters and halts the
 * timers. Per-track menus open an info dialog filled by background tasks, set ringtones through
 * permission prompts, share a title, or manage cache downloads.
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
 * Besides being the activity, it handles the player buttons' clicks. It also serves as both the
 * item-click listener and the context-menu listener for the PlaylistAdapter that
 * refreshPlaylistView builds with this instance as its arguments.
 */
public class Radio234610 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * savePlaylistState writes the list position, player state and current track index into this
     * activity's own preferences from getPreferences. refreshPlaylistView reads the list position
     * back to scroll there, defaulting to 0.
     */
    private static final String PREFS_LISTINDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    /**
     * Playlist and repeat modes are stored as enum names in the shared preferences file named by
     * GLOBAL_PREFS_NAME, reached through getAppPreferences. getPlaylistMode turns the stored name
     * back into a constant with valueOf.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String GLOBAL_PREFS_NAME = "com.mivorio.dev241078.app226377.AudioActivity";

    /**
     * Bundle keys under which onSaveInstanceState stores the track info dialog state, the
     * now-playing text and the refresh-menu flags, and from which onCreate restores them after
     * recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The file name goes with every load, expand and save request to the playlist manager, so all
     * three work on the same cached file. The id becomes the path of each playlist this activity
     * builds, in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_FILENAME = "Radio234610_playlist.json";
    private static final String PLAYLIST_ID = "Radio234610/radio_playlist_226377_241078_234610";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. It is the maximum age of a cached playlist
     * file when loading it, except in onCreate while a track info dialog is being restored, where
     * 0 is passed.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * Ids for the managed dialogs: showDialog and removeDialog take them, onCreateDialog builds a
     * dialog once per id, and onPrepareDialog refills it before each showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * Assigned to audioService.playerType, and sent as the PLAYER_TYPE extra, whenever this
     * activity hands its playlist or a play request to the service.
     */
    private static final int PLAYER_TYPE = 3;
    /**
     * Request code for the system write-settings screen opened by showWriteSettingsDialog;
     * onActivityResult matches it to resume a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Each code names both the permission request and the ringtone kind to set once storage access
     * is granted. setRingtoneWithPermission and onRequestPermissionsResult map 1, 2 and 3 to
     * RingtoneManager's ringtone, notification and alarm types.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Context menu group ids. Every item is added with the track index as its item id, so
     * onContextItemSelected switches on the group to pick the action and uses the item id to find
     * the track.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_REPLAY = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    private StreamMode playerMode = StreamMode.STREAM;

    /**
     * The pending ringtone request while the user passes through the settings and permission
     * dialogs; -1 in both means nothing is pending. Every outcome of those dialogs (granted,
     * refused or cancelled) resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    private CacheCallback pendingCallback;

    /**
     * Set and cleared by cacheServiceConnection. audioCacheService is only read after null checks,
     * and several callers fall back to starting AudioCacheService with an intent when it is
     * absent.
     */
    private boolean cacheServiceBound;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * These receivers and playlistManagerReceiver are created and registered in onStart only while
     * null, then unregistered and nulled in onStop. Each start/stop pair therefore registers them
     * exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Placeholders until applyColorScheme runs at the end of onCreate and again from
     * onToolbarSwatchReady. themeColor tints the player controls; resolvedColor holds it blended
     * with the theme background.
     */
    private int themeColor = -536870913;
    private int resolvedColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound is true only between onServiceConnected and either onStop's unbind or a
     * disconnect. serviceBindRequested stays true from the bindService call until onStop, so
     * onStart does not issue a second bind while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean retainingConfig;

    /**
     * Created in onCreate. playTrack, onClick, the receivers and CacheSyncTask dereference
     * recyclerView without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Gates for the per-track context menu entries and the share action button. With the values
     * set here, onCreateItemContextMenu adds no ringtone, notification or alarm entries, and
     * onContextItemSelected ignores those groups.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private MenuItem refreshMenuItem;
    /**
     * playlistExpandable tells whether the list is built by the playlist manager rather than
     * directly from resources; it decides whether onStop saves the playlist and onRestart reloads
     * it. startProgressWhenReady records a refresh spinner requested before the options menu
     * existed. needRefreshAction decides whether the refresh item stays in the menu. All three
     * survive recreation through the bundle.
     */
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Request to play the first track once both the playlist and the service are available. It is
     * consumed by onServiceConnected or refreshPlaylistView, and onCreate resets it to false.
     */
    private boolean startPlaybackPending;
    // Track info dialog
    private View trackInfoView;
    /**
     * The track whose info is being fetched for the loading dialog. It is saved in the bundle
     * while non-null, and onPrepareDialog reads it to start the matching task.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task. It is cancelled with interruption when the loading dialog is
     * cancelled and in onDestroy, and showTrackInfo nulls it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL compared in hasNewHtml: when an item's uri equals it, the loading dialog shows
     * empty stats instead of downloading. It is carried across recreation in the bundle.
     */
    volatile String lastBadHtml;
    /**
     * showingTrackInfo is true from showTrackInfo until the info dialog's OK button or cancel. The
     * strings below are the dialog's content, kept in fields so onSaveInstanceState can store them
     * and onPrepareDialog can rebuild the dialog after recreation. trackInfoScrollY is the
     * description's scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A single Toast reused by showToast, so messages do not create a new toast per call.
     */
    private Toast toast = null;

    /**
     * The activity's copy of the list. After onServiceConnected adopts the service's playlist it
     * can be the very object the service plays. It is replaced whenever the playlist manager
     * broadcasts a loaded or expanded list.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView timeView;
    private TextView nowPlayingView;
    /**
     * The last text put in the now-playing view. It is kept in the bundle, and the receiver
     * compares it with the loading placeholder before clearing the line on stop.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate fills it from ResourceColors; the share actions pass it to
     * ResourceColors.getLabel for their fallback text.
     */
    private int defaultColor = -1;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Each tick applies the current blinkVisible value to the time view and then flips it. The
     * time therefore alternates between shown and hidden while playback of this list is paused;
     * stopBlinking ends this and leaves the view visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeView != null)
            {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // XOR with true flips the flag; for example false becomes true, so the next tick
                // shows the view.
                blinkVisible ^= true;
            }
        }
    });

    /**
     * Read and written only by blinkTask's runnable; starting at false means the first tick hides
     * the time.
     */
    private boolean blinkVisible = false;

    /**
     * Bound to the thread that constructs the activity, which is Android's main thread, so work
     * posted on it from task callbacks can touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Set in onServiceConnected and dropped in onDestroy. Nearly every use checks it for null
     * first, because binding completes asynchronously.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. Whichever of onServiceConnected and refreshPlaylistView first finds both
     * playlist and service acts on it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Cancelled and cleared in onStop. Its radio field must be assigned before execute, because
     * doInBackground reads through it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Bridges the asynchronous bind. Once the service is available, it refreshes the controls,
     * settles which playlist object both sides use, and runs any playback request that was waiting
     * for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; get() can yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerState();

            // A paused session of this same list is shown by blinking the time, the same way the
            // Paused broadcast does.
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // If the service holds a non-empty playlist equal to ours, the service's object is
            // adopted, since it carries the service's current index and state. If the service has
            // no playlist, ours is handed over. A different non-empty service playlist is left
            // alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Get up-to-date playlist from service
                        playlist = servicePlaylist;
                        // Sets the service's player type and turns off its autoplay flag, the same
                        // pair of steps taken before every hand-over in this class.
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }

                // The index from the launching intent takes precedence over a pending start of
                // track 0. Both are cleared, so a later reconnect after onStop and onStart does
                // not replay the track.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Opens the shared cache file, and only then merges and deletes this activity's own cache
     * file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Open the cache file
            audioCacheService.openFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Radio234610_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // Any callback waiting on the cache service is dropped with the connection.
            pendingCallback = null;
        }
    };

    /**
     * Polls the service once a second while it plays, moving the seek bar and the time text. It
     * reposts itself on the seek bar if there is one, else on the time view, and stops reposting
     * once isPlaying is false. A position of -1 means the service has none and shows as 0:00.
     * refreshPlayerState removes runs queued on the time view before posting, and onStop removes
     * them from both views.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Without a service there is nothing to poll, and returning here also ends the chain.
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    setTimeText(formatTime(seekPosition));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one track from its title, plus the non-empty album, artist and year in
     * parentheses, comma-separated in that order. A stream also gets its uri. The result passes
     * through the share_title_humorous format. For example, title "Song", no album, artist "Band"
     * and year "1999" give "Song (Band, 1999)". An item without a title yields its uri alone or an
     * empty string, and a null item an empty string, each still formatted.
     */
    private String buildTrackTitle(AudioItem item)
    {
        String trackTitle = "";

        if (item != null)
        {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean existAlbum = album != null && album.length() > 0;
                boolean existArtist = artist != null && artist.length() > 0;
                boolean existYear = year != null && year.length() > 0;
                boolean existInfo = existAlbum || existArtist || existYear;

                if (existInfo)
                {
                    trackTitle += " (";
                    if (existAlbum)
                    {
                        trackTitle += album;
                        if (existArtist)
                        {
                            trackTitle += ", " + artist;
                        }
                        if (existYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (existArtist)
                    {
                        trackTitle += artist;
                        if (existYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (existYear)
                    {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                // Streams get their uri appended after a space, so a stream titled "Jazz" with no
                // other details gives "Jazz " followed by the uri.
                if (item.isStream())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            else
            {
                trackTitle = "";
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.share_title_humorous, trackTitle);
    }

    /**
     * The storage step of the ringtone flow, reached once system settings are writable. The
     * request is remembered first so the asynchronous paths below can finish it. Without storage
     * permission, it either explains and then asks on OK, or asks straight away;
     * onRequestPermissionsResult then completes the request. With permission already held, it sets
     * the ringtone at once. An unknown request code does nothing but still clears the pending
     * state.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Android asks for a rationale typically after an earlier refusal; the dialog explains
            // the need before the system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.ringtone_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field, set to requestCode above, as the
                                        // request code, so the result reaches the matching case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio234610.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // With permission already held, the request code is mapped to its RingtoneManager type
        // here instead of in onRequestPermissionsResult.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, subject to maxAge. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second makes
     * PlaylistManagerReceiver expand the list from resources instead.
     */
    private void loadPlaylistCached(long maxAge)
    {
        Intent serviceIntent = new Intent("com.mivorio.dev241078.app226377.Radio234610.PlaylistManager.action.LOAD", null,
                this, Radio234610_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Display track stats to user.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackStats trackStats)
    {
        // Called from the info tasks' listeners. Clearing the task and item first means cancelling
        // the loading dialog no longer touches a finished task, and the bundle no longer records a
        // fetch in progress. The dialog work is posted to mainHandler so it runs on the main
        // thread.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The loading dialog is removed, not just dismissed, so its next showing runs
                    // onCreateDialog and onPrepareDialog afresh. The scroll offset is reset so a
                    // new track's description starts at the top.
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    setTrackInfo(audioItem, trackStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * <p>Sets the playlist mode to sequential or shuffle, and displays a message to the user that
     * the playlist mode has been changed.</p>
     *
     * @param mode      Constant for the playlist mode
     * @param message   Message to display to the user using a Toast.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message)
    {
        // The activity's playlist and the service's may be different objects, so both get the
        // mode. The value is also committed synchronously to the shared preferences, where
        // getPlaylistMode looks first. A null or empty message, as the options menu passes, shows
        // no toast.
        if (playlist != null)
        {
            playlist.playlistMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode, except the service is told through setRepeatMode rather than
     * by writing to its playlist. PlaylistManagerReceiver still resets the activity playlist's
     * repeat mode to OFF whenever a list is loaded or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields from the item and its optional stats. trackStats is compared by
     * reference with what TrackStats.empty() returns; any other non-null stats add the song title
     * under the item title and fill the five-line stats section. Artist, album and year are always
     * cleared, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem audioItem, TrackStats trackStats)
    {
        String shoutcast;
        if (trackStats != null && trackStats != TrackStats.empty())
        {
            String sep = System.getProperty("line.separator");
            if (trackStats.getSongTitle().length() > 0)
            {
                // Two separators leave one blank line: title "Station" and song "Tune" give
                // "Station", an empty line, then "Tune".
                trackInfoTitle = audioItem.title + sep + sep + trackStats.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }

            // A non-zero streamStatus selects the available text. Each of the five lines is a
            // string resource formatted with one or two fields of the stats.
            shoutcast = getString(trackStats.streamStatus != 0 ? R.string.track_stats_available : R.string.track_stats_unavailable) + sep
                    + getString(R.string.track_stats_downloaded, trackStats.currentListeners, trackStats.uniqueListeners) + sep
                    + getString(R.string.track_stats_viewed, trackStats.peakListeners) + sep
                    + getString(R.string.track_stats_maxdelay, trackStats.maxListeners) + sep
                    + getString(R.string.track_stats_time, trackStats.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. cancelListener
     * covers dismissal by back or by touching outside, where neither button fires.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible at a time. Pause shows only while playing and while
     * the service holds this list, so playback of another list still shows the play button here.
     * Both views are looked up lazily when not cached yet.
     */
    private void updatePlayerButtons(boolean isPlaying)
    {
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.imageButton_playerPlayButton);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.imageButton_playerPauseButton);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null
                && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null url other than lastBadHtml; while lastBadHtml is null, every non-null
     * url counts as new.
     */
    private boolean hasNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int ms)
    {
        return TimeFormatter.format(ms);
    }

    /**
     * Show a dialog asking the user for permission to modify system settings.
     * @param requestCode   {@code PERMISSION_REQUEST_<type>} identifier of request
     * @param trackIndex    Index of current track
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex)
    {
        // The settings step of the ringtone flow, used when settings are not writable. The request
        // is remembered, and OK opens the system screen that lets this package modify settings.
        // The answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS, which moves on to
        // setRingtoneWithPermission if access was granted. Cancel or back clears the request.
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.ringtone_write_settings_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track and
     * playback state when it already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service already holds the loaded playlist itself, nothing is carried
                // over.
                if (servicePlaylist != loadedPlaylist)
                {
                    // A service playlist whose content differs is kept by returning before
                    // setPlaylist, so a load never replaces another list the service is playing.
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }

                    // Make sure the same track is at the current index
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service
                    // reports as current. Otherwise that item is looked up in the loaded list with
                    // indexOf, then by uri. For example, if the service's index is -1 and the
                    // loaded list holds the current item's uri at index 5, index 5 is used.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                // Fall back to matching by url
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the loaded list's own current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex))
                    {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Runs even when both are the same object, so the loaded list always reports the
                // service's playback state.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or an equal one; a null service playlist
            // skips all the carrying over above.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is created on the first call and then given
     * new text and shown for each message.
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
     * -1 means no color was supplied, so the contrast color of the theme's alphaBackground is
     * used; if that attribute cannot be resolved, themeColor keeps its previous value.
     * resolvedColor blends themeColor over the same background. SRC_IN tinting replaces each
     * icon's color while keeping its shape.
     */
    private void applyColorScheme(int color)
    {
        if (color == -1)
        {
            int backgroundResId = ThemeAttributes.resolveAttribute(this, R.attr.alphaBackground);
            if (backgroundResId != 0)
            {
                color = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, backgroundResId));
                themeColor = color;
            }
        }
        else
        {
            themeColor = color;
        }

        resolvedColor = themeColor;
        int backgroundResId = ThemeAttributes.resolveAttribute(this, R.attr.alphaBackground);
        if (backgroundResId != 0)
        {
            resolvedColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, backgroundResId), themeColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.imageButton_playerPlayButton);
        if (playImage != null)
        {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.imageButton_playerPauseButton);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlaying = (TextView)findViewById(R.id.textView_nowPlaying);
        if (nowPlaying != null)
        {
            nowPlaying.setTextColor(themeColor);
        }

        TextView timeText = (TextView)findViewById(R.id.textView_playerTime);
        if (timeText != null)
        {
            timeText.setTextColor(themeColor);
        }

        ImageView stopImage = (ImageView)findViewById(R.id.imageButton_playerStopButton);
        if (stopImage != null)
        {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index holds an
     * item, and the item is not a stream. For the ringtone type only, it also checks that the
     * device has a phone. Each failed check shows its own long toast. The actual work goes to
     * SetRingtoneService, which receives the item, the playlist folder and the type.
     */
    private void setRingtone(int trackItemId, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackItemId))
                {
                    audioItem = playlist.getItem(trackItemId);
                }
                else
                {
                    audioItem = null;
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isStream())
                    {
                        // getRingtoneTypeName throws for an unknown type, but every caller here
                        // passes one of the three RingtoneManager types.
                        Toast.makeText(this, getString(R.string.ringtone_error_loading,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneFeature() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.ringtone_error_no_phone, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.audio_status_notloaded, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.playbackNotInit, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.ringtone_error_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * onStop does not clear timeView, so after the first lookup the view stays cached across
     * restarts.
     */
    private void setTimeText(String text)
    {
        if (timeView == null)
        {
            timeView = (TextView)findViewById(R.id.textView_playerTime);
        }
        if (timeView != null)
        {
            timeView.setText(text);
        }
    }

    /**
     * Send play intent to audio service to start playing track indicated at current index.
     * @param index     Index of track
     */
    private void playTrack(int index)
    {
        // The current index moves even when nothing can be played. Playback needs an adapter item
        // at the index and a connected service; the playlist is then handed over and a play intent
        // with the index goes out through startService. nowPlayingView is cleared because
        // refreshPlayerState fetches the now-playing text only while that view is null, so the new
        // title gets loaded.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
            startService(startIntent);

            nowPlayingView = null;

            // If the service is not bound yet, binding starts here and onServiceConnected does the
            // refresh instead.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerState();
        }
    }

    /**
     * statusText keeps the text even when the view is missing, so it can be saved in the bundle
     * and compared by the receiver.
     */
    private void setNowPlayingText(String text)
    {
        statusText = text;

        if (nowPlayingView == null)
        {
            nowPlayingView = (TextView)findViewById(R.id.textView_nowPlaying);
        }
        if (nowPlayingView != null)
        {
            nowPlayingView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.audio_ringtone_type_alarm;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.audio_ringtone_type_ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.audio_ringtone_type_notification;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expand the playlist and add tracks to adapter.
     */
    private void expandPlaylist()
    {
        // Builds a playlist with this activity's path, build type, saved playlist mode, repeat OFF
        // and owner class. It puts that playlist in the manager's static slot before the EXPAND
        // request starts. The request names the four resource arrays to expand from and asks the
        // manager to save afterwards. The result returns as a PLAYLIST_EXPANDED broadcast, and the
        // refresh spinner runs until then or until an expanding error.
        Intent serviceIntent = new Intent("com.mivorio.dev241078.app226377.Radio234610.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio234610_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_ID;
        builder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio234610_PlaylistManager.setLoadedPlaylist(builder.build());

        serviceIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio_files);
        serviceIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_titles);
        serviceIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_descriptions);
        serviceIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_track_types);
        serviceIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        updateRefreshProgress();
    }

    /**
     * Refresh the contents of the list with the latest contents.
     */
    private void refreshPlaylistView()
    {
        // Puts the current playlist into the adapter, creating the adapter on the first call. It
        // then restores the saved scroll position and handles any pending autoplay.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.simple_audio_list_item_2));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Restore position from previous session
            int listIndex = prefs.getInt(PREFS_LISTINDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending autoplay runs only when the service is stopped, or is paused on a different
        // list. It therefore never interrupts playback in progress or a paused session of this
        // same list. The requests are cleared either way; with none pending, the method returns
        // early.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean playlistsAreEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsAreEqual))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (startPlaybackPending)
            {
                boolean playlistsAreEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsAreEqual))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            startPlaybackPending = false;
        }
    }

    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences(GLOBAL_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.PlaylistMode getPlaylistMode()
    {
        // The saved preference wins. Without one, the activity's playlist and then the service
        // supply the mode, and SEQUENTIAL is the last default. valueOf throws
        // IllegalArgumentException if the stored name is not a PlaylistMode constant.
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getAppPreferences();
        String savedMode = prefs != null ? prefs.getString(PREFS_PLAYLIST_MODE, null) : null;
        if (savedMode != null)
        {
            playlistMode = Playlist.PlaylistMode.valueOf(savedMode);
        }
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                return playlist.playlistMode;
            }
            if (audioService != null)
            {
                return audioService.getPlaylistMode();
            }
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    private void savePlaylistState()
    {
        // Saves the first fully visible row, or 0 when no row is fully visible, so
        // refreshPlaylistView can scroll back to it. Nothing is saved before onCreate has made the
        // layout manager.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(PREFS_LISTINDEX, listIndex);

                    if (playlist != null)
                    {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // The gate for most playback UI: true only with a connected service, a loaded list, and a
        // service playlist that isSameAs this one, whether or not anything is actually playing.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    // Stops blinking the time text and leaves it visible
    private void stopBlinking()
    {
        // Does nothing while the time view has not been looked up yet.
        if (blinkTask != null && timeView != null)
        {
            blinkTask.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For Android v6.0+, checks whether system settings may be modified. Lower versions always
     * allow it.
     *
     * @return True if the system settings can be modified, otherwise false
     */
    private boolean canWriteSystemSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneFeature()
    {
        // A missing TelephonyManager is treated as a phone. Only a reported PHONE_TYPE_NONE hides
        // the ringtone entry and blocks setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Replace the refresh icon with a progress indicator, or remember to do so once the menu exists
    private void updateRefreshProgress()
    {
        // The deferred flag is replayed by onCreateOptionsMenu and saved in the bundle, so a
        // spinner requested in onCreate appears once the menu is built.
        boolean startWhenReady;
        if (refreshMenuItem != null)
        {
            MenuItemProgress.start(refreshMenuItem);
            startWhenReady = false;
        }
        else
        {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void resetSeekBar()
    {
        // onStop clears seekBar, so it is looked up again here.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekBar_playerSeekBar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void hideRefreshProgress()
    {
        // Also clears the deferred flag, so a menu built later does not start a spinner for
        // finished work.
        if (refreshMenuItem != null)
        {
            MenuItemProgress.stop(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void refreshPlayerState()
    {
        // Only touches the controls while the service holds this list. When the service is active,
        // it shows the position and, while playing, restarts the once-a-second updater;
        // removeCallbacks first drops any run queued on the time view so two chains do not run
        // together. The now-playing text is fetched only when nowPlayingView is null, as before
        // first use and after onStop or playTrack.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                if (nowPlayingView == null)
                {
                    setNowPlayingText(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                if (audioService.isPlaying() && timeView != null)
                {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayerButtons(audioService.isPlaying());
        }
    }

    private void savePlaylistFile()
    {
        // Places the current playlist in the manager's static slot and asks the manager to save it
        // under PLAYLIST_FILENAME. PLAYLIST_SAVED broadcasts are not acted on here.
        Intent serviceIntent = new Intent("com.mivorio.dev241078.app226377.Radio234610.PlaylistManager.action.SAVE", null,
                this, Radio234610_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio234610_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    // Starts blinking the time text
    private void startBlinking()
    {
        if (blinkTask != null)
        {
            blinkTask.start();
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Create a context menu for the selected track.
     * @param menu  Menu to add items to
     * @param index Index of the track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // An invalid index leaves the menu empty. The track info entry needs an item; the other
        // entries depend only on their flags, and the ringtone entry also on hasPhoneFeature.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_menuitem_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_contextmenu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneFeature())
            {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.ringtone_menuitem_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.ringtone_menuitem_notification);
            }
            if (alarmMenuEnabled)
            {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.ringtone_menuitem_alarm);
            }
            if (shareMenuEnabled)
            {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_menuitem_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.title_activity18);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The navigation stack used by the base activity comes from a resource array.
        return getResources().getStringArray(R.array.nav_stack_definition);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if access is now granted, a remembered request
        // moves on to the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSystemSettings())
            {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                // User didn't complete the settings dialog workflow
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Play hands this playlist to the service and starts it at the current index, or at 0
        // without a playlist. Pause and stop only send their actions. Next and previous go to the
        // service while it holds this list; otherwise they only move the list's current index
        // within bounds and redraw the list, without starting playback. Shuffle toggles the
        // playlist mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.imageButton_playerPlayButton:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                        Intent playIntent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX",
                                playlist != null ?  playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", PLAYER_TYPE);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.imageButton_playerPauseButton:
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.imageButton_playerStopButton:
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.imageButton_playerNextButton:
                    if (isPlayingThisPlaylist())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(nextIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // For example, current index 4 in a five-track list gives 5, which is
                            // invalid, so the index stays 4. An unset index of -1 gives 0.
                            int nextIndex = playlist.getCurrentIndex() + 1;
                            if (playlist.isValidIndex(nextIndex))
                            {
                                playlist.setCurrentIndex(nextIndex);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(Radio234610.this, R.string.playbackNotInit, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                case R.id.imageButton_playerPrevButton:
                    if (isPlayingThisPlaylist())
                    {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(prevIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Moving back from index 0 gives -1, which is rejected, so the index
                            // stays at 0.
                            int prevIndex = playlist.getCurrentIndex() - 1;
                            if (playlist.isValidIndex(prevIndex))
                            {
                                playlist.setCurrentIndex(prevIndex);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(Radio234610.this, R.string.playbackNotInit, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                case R.id.imageButton_playerShuffleButton:
                    // getPlaylistMode reads the saved preference first, so the toggle follows the
                    // last choice even before a playlist is loaded.
                    if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                                getString(R.string.playlist_mode_change_shuffle));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                                getString(R.string.playlist_mode_change_sequential));
                    }
                    break;
                case R.id.imageButton_playerRepeatButton:
                    // Change Repeat mode
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Without a playlist the cycle starts from OFF, so the first press selects
                    // ONE_TRACK.
                    switch (mode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeat_mode_change_one));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeat_mode_change_all));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_mode_change_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set by onCreateItemContextMenu. Recognised groups that
        // break out of the switch still reach return true below, so the event counts as handled
        // even when nothing was done. Only unknown groups and id -1 go to the base class.
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != MENU_GROUP_TRACK_INFO)
            {
                AudioItem audioItem;
                Intent intent = null;
                switch (groupId)
                {
                    case MENU_GROUP_RINGTONE:
                        // Ringtone, notification and alarm share one pattern. With writable
                        // settings, the storage permission step runs at once; otherwise the
                        // settings dialog comes first and carries the request through
                        // onActivityResult.
                        if (ringtoneMenuEnabled)
                        {
                            if (canWriteSystemSettings())
                            {
                                setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                            }
                            else
                            {
                                showWriteSettingsDialog(PERMISSION_REQUEST_RINGTONE, itemId);
                            }
                            return true;
                        }
                        break;
                    case MENU_GROUP_NOTIFICATION:
                        if (notificationMenuEnabled)
                        {
                            if (canWriteSystemSettings())
                            {
                                setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                            }
                            else
                            {
                                showWriteSettingsDialog(PERMISSION_REQUEST_NOTIFICATION, itemId);
                            }
                            return true;
                        }
                        break;
                    case MENU_GROUP_ALARM:
                        if (alarmMenuEnabled)
                        {
                            if (canWriteSystemSettings())
                            {
                                setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, itemId);
                            }
                            else
                            {
                                showWriteSettingsDialog(PERMISSION_REQUEST_ALARM, itemId);
                            }
                            return true;
                        }
                        break;
                    case MENU_GROUP_SHARE:
                        if (shareMenuEnabled)
                        {
                            // The share text comes from buildTrackTitle and falls back to a label
                            // for defaultColor when the title is empty. The intent goes to any app
                            // that accepts plain text.
                            if (playlist != null)
                            {
                                audioItem = playlist.getItem(itemId);
                                if (audioItem != null)
                                {
                                    String trackTitle = buildTrackTitle(audioItem);
                                    String subject = trackTitle.length() == 0
                                            ? getString(R.string.share_title_humorous, ResourceColors.getLabel(Radio234610.this, defaultColor))
                                            : trackTitle;

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, subject);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.audio_status_notloaded, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.playbackNotInit, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null)
                            {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    case MENU_GROUP_DOWNLOAD_AND_PLAY:
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(itemId);
                            // Only downloadable, non-stream items are fetched.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                            {
                                // Every PendingIntent gets a fresh request code from IdGenerator.
                                // PendingIntents that differ only in their extras would otherwise
                                // match the same one and share the first one's extras.
                                int pendingRequestCode = IdGenerator.next();
                                Playlist playlistRef = playlist;
                                String title = audioItem.title;

                                // This play intent is not started now. Wrapped in a PendingIntent,
                                // it becomes the download request's autoplay intent, carrying the
                                // track index, player type, playlist id, the manager's action
                                // prefix, an optional title, and a nested PendingIntent that loads
                                // the playlist file.
                                Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", PLAYER_TYPE);
                                if (playlistRef != null)
                                {
                                    playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", playlistRef.id);
                                }

                                playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio234610_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
                                }

                                // PendingIntent to load a playlist if necessary
                                Intent loadIntent = Radio234610_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(
                                        this, pendingRequestCode, playIntent, 0);

                                if (pendingIntent != null)
                                {
                                    // A bound cache service is called directly. Otherwise
                                    // AudioCacheService is started with a DOWNLOAD intent carrying
                                    // the uri, autoplay on, and the same PendingIntent.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                // Reaching here means getService returned null; the event still
                                // counts as handled.
                                Toast.makeText(this, R.string.audio_error_creating_intent, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    case MENU_GROUP_DOWNLOAD:
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                            {
                                // Plain download: a direct call when the cache service is bound,
                                // else a DOWNLOAD intent with autoplay off.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(audioItem.uri);
                                    return true;
                                }
                                intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    case MENU_GROUP_CANCEL:
                        // Cancelling needs a bound cache service; there is no intent fallback.
                        if (playlist != null && audioCacheService != null)
                        {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    case MENU_GROUP_REPLAY:
                    // Replay and play both start the track through playTrack.
                    case MENU_GROUP_PLAY:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    case MENU_GROUP_PAUSE:
                        // Pause and stop act only when the service holds this list and the index
                        // is playable. They set the player type and autoplay as before playing,
                        // then send their action through startService.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId))
                        {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        break;
                    case MENU_GROUP_STOP:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId))
                        {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        break;
                    case MENU_GROUP_RESTART:
                        // If the service plays this list and the index is playable, playback
                        // stops, and with a bound cache service the track's stored progress is
                        // reset to 0. For another list, only the progress is reset, which needs
                        // the cache service. The list is redrawn when either happened.
                        if (audioService != null && playlist != null)
                        {
                            boolean shouldResetAdapter = false;

                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId))
                            {
                                audioService.playerType = PLAYER_TYPE;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                }
                                shouldResetAdapter = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                shouldResetAdapter = true;
                            }

                            if (shouldResetAdapter)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_DELETE:
                        if (playlist != null)
                        {
                            // Delete removes the uri from the cache directly when the cache
                            // service is bound, else through a DELETE intent to AudioCacheService.
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteFromCache(audioItem.uri);
                                    return true;
                                }
                                intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (playlist != null)
            {
                // Track info: the item is stored and the loading dialog shown; onPrepareDialog for
                // that dialog starts the task that fetches the info.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isStream();
                    gettingTrackInfoItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_LOADING);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Initializes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // After the base setup, this method inflates and wires the player controls, prepares the
        // list view, restores saved state, and chooses the playlist source before applying colors.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.title_activity18);

        ViewStub stub = (ViewStub) findViewById(R.id.playerLayout);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.simple_audio_player);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own layout file.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.imageButton_playerPlayButton);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.imageButton_playerPauseButton);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.imageButton_playerStopButton);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.audio_list);
        recyclerView.setHasFixedSize(true);
        // Use a linear layout
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
        {
            defaultColor = ResourceColors.getDefaultColor(this);
        }

        boolean restoringTrackInfo;
        // A saved open info dialog, or an unfinished info fetch, marks the restore as
        // restoringTrackInfo, which changes the playlist load below.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setNowPlayingText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent startIntent = getIntent();
        // Autoplay is read only on a fresh start, so recreation after a rotation does not start
        // the track again.
        if (startIntent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
        }

        startPlaybackPending = false;

        // If the manager is not busy, an expandable list is loaded from its cached file, and a
        // fixed list is built synchronously from the four resource arrays. If the manager is
        // already loading, its broadcast will deliver the list. In that case the flags are only
        // recomputed on a fresh start, because a recreated activity took them from the bundle.
        if (!Radio234610_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio_track_types, R.array.radio_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The cache age limit is one day, or 0 when a track info dialog is showing or
                // being restored; for example, after a rotation with the info dialog open, maxAge
                // is 0L.
                loadPlaylistCached(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY_MILLIS : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.radio_files, R.array.radio_titles,
                        R.array.radio_descriptions, R.array.radio_track_types);
                resourceBuilder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.radio_track_types, R.array.radio_files);
            }

            // A running expansion shows the refresh spinner, deferred until the menu exists.
            if (Radio234610_PlaylistManager.isExpanding(this))
            {
                updateRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.ll_adBanner));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColorScheme to derive the color from the theme until the toolbar swatch
        // supplies one.
        applyColorScheme(-1);
    }

    /**
     * Create the dialogs for track info.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds each managed dialog once; its contents are filled in onPrepareDialog.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.trackInfo)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // Track info dialog closed
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Track info dialog closed
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_TRACK_INFO_LOADING:
            {
                // Allow user to cancel the track info request
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.audioTrackInfoInProgress));
                loadingDialog.setIndeterminate(true);
                // Cancelling the loading dialog interrupts a running task, forgets the item, and
                // removes the dialog so the next showing builds a fresh one.
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                return loadingDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // When showShareAction is set, the share item is pinned to the action bar with its icon.
        // The refresh item stays only while needRefreshAction holds. Keeping a reference to it
        // lets updateRefreshProgress swap in the spinner, and a request made before the menu
        // existed is replayed now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_radio_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.radio_share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.radio_share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.menu_refresh);
            if (startProgressWhenReady)
            {
                updateRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.menu_refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.ll_adBanner));
    }

    @Override
    protected void onDestroy()
    {
        // The running task is cancelled and the service reference dropped; unbinding is done in
        // onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        // Items that set handled to false fall through to the base class, whose answer is
        // returned. The playlist mode items change the mode and still report unhandled.
        switch (item.getItemId())
        {
            case R.id.radio_info:
                Toast.makeText(this, R.string.radio_info_message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.menu_refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it once the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.radio_repeat_all:
                // The repeat items are ignored without a playlist.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.radio_repeat_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.radio_repeat_1:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.radio_share:
            {
                String trackTitle = "";
                // While the service is active, the live now-playing text is shared, unless it is
                // the loading placeholder, followed by a stream's uri. Otherwise the playlist's
                // current item is described. An empty result falls back to a label for
                // defaultColor.
                if (audioService != null && audioService.isActive())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.web_status_loading)))
                    {
                        trackTitle = getString(R.string.share_title_humorous, currentTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream())
                    {
                        if (trackTitle.length() > 0)
                        {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackTitle = buildTrackTitle(playlist.getCurrentItem());
                }

                String text = trackTitle.length() == 0
                        ? getString(R.string.share_title_humorous, ResourceColors.getLabel(this, defaultColor))
                        : trackTitle;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.radio_sequential:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.radio_shuffle_mode:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.imageButton_playerStopButton:
                // Sends the service's stop action whenever a service is connected.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is saved on every pause, not only when leaving the screen.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before each showing of a managed dialog. It fills the info dialog from the saved
        // fields, and for the loading dialog it starts the task that matches the track kind.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Skipped unless the info is meant to be shown and the dialog view exists.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                TextView titleView = (TextView)trackInfoView.findViewById(R.id.trackInfoTitle);

                if (titleView != null)
                {
                    // An empty title falls back to the no-info text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.audioNoTrackInfo));
                }

                //
                // Artist
                //

                View artistHeader = trackInfoView.findViewById(R.id.trackInfoDeviderArtist);
                View artistDivider = trackInfoView.findViewById(R.id.trackInfoDividerArtist);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.trackInfoArtist);
                // Artist, album, year, shoutcast and description repeat one pattern: header,
                // divider and text are all shown together when the text is non-empty and all
                // hidden otherwise. Any view missing from the dialog layout is skipped.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
                    if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeader != null) artistHeader.setVisibility(View.GONE);
                    if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                //
                // Album
                //

                View albumHeader = trackInfoView.findViewById(R.id.trackInfoDeviderAlbum);
                View albumDivider = trackInfoView.findViewById(R.id.trackInfoDividerAlbum);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.trackInfoAlbum);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
                    if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeader != null) albumHeader.setVisibility(View.GONE);
                    if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                //
                // Year
                //

                View yearHeader = trackInfoView.findViewById(R.id.trackInfoDeviderYear);
                View yearDivider = trackInfoView.findViewById(R.id.trackInfoDividerYear);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.trackInfoYear);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
                    if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeader != null) yearHeader.setVisibility(View.GONE);
                    if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                //
                // Shoutcast
                //

                View shoutcastHeader = trackInfoView.findViewById(R.id.trackInfoDeviderShoutcast);
                View shoutcastDivider = trackInfoView.findViewById(R.id.trackInfoDividerShoutcast);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.trackInfoShoutcast);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }

                //
                // Description
                //

                View descHeader = trackInfoView.findViewById(R.id.trackInfoDeviderDesc);
                View descDivider = trackInfoView.findViewById(R.id.trackInfoDividerDesc);
                TextView descView = (TextView)trackInfoView.findViewById(R.id.trackInfoDesc);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descHeader != null) descHeader.setVisibility(View.VISIBLE);
                    if (descDivider != null) descDivider.setVisibility(View.VISIBLE);
                    if (descView != null)
                    {
                        descView.setText(trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.trackInfoScrollView);
                        // The scroll is posted to the scroll view's queue so it runs after the
                        // newly filled text has been laid out. trackInfoScrollY comes from the
                        // bundle after recreation and is 0 after a new fetch.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable(){
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descHeader != null) descHeader.setVisibility(View.GONE);
                    if (descDivider != null) descDivider.setVisibility(View.GONE);
                    if (descView != null)
                    {
                        descView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_LOADING:
            {
                // A missing item closes the loading dialog; the removal is posted rather than done
                // while the dialog is being prepared.
                final AudioItem trackItem = gettingTrackInfoItem;
                if (trackItem == null)
                {
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_TRACK_INFO_LOADING);
                            }
                        });
                    }
                    break;
                }

                // Streams are fetched with Downloader unless the uri equals lastBadHtml, in which
                // case empty stats are shown immediately.
                if (trackItem.type.isStream())
                {
                    if (hasNewHtml(trackItem.uri))
                    {
                        gettingTrackInfoItem = trackItem;
                        TrackInfoTask.Listener htmlListener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackStats trackStats)
                            {
                                showTrackInfo(trackItem, trackStats);
                            }
                        };
                        Downloader downloader = new Downloader(htmlListener);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{trackItem.uri});
                        break;
                    }
                    showTrackInfo(trackItem, TrackStats.empty());
                    break;
                }

                gettingTrackInfoItem = trackItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(TrackStats trackStats)
                    {
                        showTrackInfo(trackItem, trackStats);
                    }
                };
                // Asset tracks are read through an AssetFileDescriptor. Folder "radio" and uri
                // "song.mp3" give "radio/song.mp3", while a null or empty folder uses the uri
                // alone. If the asset cannot be opened, empty stats are posted so the loading
                // dialog still gives way to the info dialog.
                if (trackItem.isAsset())
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String url = trackItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(trackItem, TrackStats.empty());
                                }
                            });
                        }
                    }
                    break;
                }

                // Any other track goes to TrackInfoLoader with its uri.
                TrackInfoLoader loader = new TrackInfoLoader(listener);
                trackInfoTask = loader;
                loader.execute(new String[]{trackItem.uri});
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A grant sets the ringtone kind named by the request code for the remembered track. A
        // refusal or an empty result array does nothing visible, and unknown codes go to the base
        // class. The pending request is cleared in every case.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only for a manager-built list: an EXPANDED status expands again, a SAVED status reloads
        // the file with the one-day limit, and any other status leaves the list as it is.
        if (playlistExpandable)
        {
            AdBannerHelper.reset();

            PlaylistStatus status = Radio234610_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistCached(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Called when the activity is about to be destroyed because of a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save instance data.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The fetched item is saved only while a fetch is running, so onCreate can reopen the
        // loading dialog. The scroll offset is read from the live dialog only while it is showing;
        // otherwise no offset is written, and onCreate reads 0.
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.trackInfoScrollView);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESC, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);

        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The stream mode preference is read again on each start.
        playerMode = PodcastPreferences.getStreamMode(this);

        // Binds only when neither bound nor already binding. BIND_AUTO_CREATE creates the service
        // if needed, and the intent names the START action and this player type.
        if (!serviceBound && !serviceBindRequested)
        {
            // Bind to the audio service
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers are registered with LocalBroadcastManager, so they only receive
        // broadcasts sent within this app's process.
        if (audioServiceReceiver == null)
        {
            // Register for audio service status updates
            IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Register for set ringtone status updates
            IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            localIntentFilter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, localIntentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter.addAction("com.mivorio.dev241078.app226377.Radio234610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter.addAction("com.mivorio.dev241078.app226377.Radio234610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter.addAction("com.mivorio.dev241078.app226377.Radio234610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter.addAction("com.mivorio.dev241078.app226377.Radio234610.PlaylistManager.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, localIntentFilter);
            }
        }

        // Brings the controls up to date from the service if it is still bound from before.
        refreshPlayerState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A manager-built list is saved unless a save is already running. Then the service is
        // unbound, the receivers unregistered, and blinking and progress polling stopped. The
        // cached now-playing and seek bar views are dropped so they are looked up again, and the
        // refresh spinner is hidden.
        if (playlistExpandable && !Radio234610_PlaylistManager.isSaving(this))
        {
            savePlaylistFile();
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
        stopBlinking();
        if (timeView != null)
        {
            timeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }

        nowPlayingView = null;

        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A color of -1 leaves the player background alone. The text color goes to
        // applyColorScheme, which treats -1 as a request for the theme-derived color.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.playerLayout);
            if (playerLayout != null)
            {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorScheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.activity_radio);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Ringtone results are not reported by this activity
        }
    }

    /**
     * Turns playlist manager broadcasts into UI and service updates. LOADED and EXPANDED adopt the
     * playlist from the manager's static slot, NOT_LOADED falls back to expanding from resources,
     * and an ERROR with ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean sameAudioServicePlaylist = false;
            // Whether the service had no list or played ours must be decided before the playlist
            // field is replaced, because isSameAs compares against the old list.
            if ("com.mivorio.dev241078.app226377.Radio234610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)))
                {
                    sameAudioServicePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio234610_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    // Every loaded list starts with repeat OFF and takes the saved playlist mode.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // syncServicePlaylist leaves the service on another list if that list differs.
                    // When the service had none or an equal list, the block below also forces it
                    // onto the new object.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded list is written back to its file right away.
                    savePlaylistFile();

                    if (sameAudioServicePlaylist)
                    {
                        // Reset audio service to use loaded playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    // Refreshing after the swap updates the controls, and a paused session of this
                    // list resumes its blinking.
                    refreshPlayerState();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev241078.app226377.Radio234610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev241078.app226377.Radio234610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)))
                {
                    sameAudioServicePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio234610_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);

                    // The expand request already asked the manager to save, so only the view and
                    // the service are updated before the spinner is hidden.
                    refreshPlaylistView();

                    if (sameAudioServicePlaylist)
                    {
                        // Reset audio service to use loaded playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // The condition reduces to the action being ERROR; PLAYLIST_SAVED needs no handling.
            if (!"com.mivorio.dev241078.app226377.Radio234610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226377.Radio234610.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this activity's list.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                // valueOf needs the STATE extra to name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    case Preparing:
                        // Preparing shows the service's text and the pause button, stops any
                        // blinking, and resets the time to 0:00.
                        if (audioService != null)
                        {
                            setNowPlayingText(audioService.getNowPlayingText());
                        }
                        updatePlayerButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the time and buttons and clears the now-playing line,
                        // unless the line shows the loading placeholder.
                        resetSeekBar();
                        updatePlayerButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.web_status_loading)))
                        {
                            setNowPlayingText("");
                        }
                        break;
                    case Playing:
                        // Playing goes through refreshPlayerState, which restarts the progress
                        // polling.
                        refreshPlayerState();
                        updatePlayerButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused brings back the play button and starts the time blinking.
                        updatePlayerButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing; the seek bar is moved
                    // only once it has been looked up.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }
            }
            else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the loading placeholder. A real text is blanked while the
                // service is stopped, unless the line already shows the placeholder, so a stopped
                // player does not show a stale title.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.web_status_loading);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.web_status_loading)))
                    {
                        text = "";
                    }
                }
                setNowPlayingText(text);
            }
            else if (!"com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action reaches this point. A message replaces the now-playing
                // text; a missing message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setNowPlayingText(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the player,
     * off the main thread, and reports whether anything changed. Its radio field must point at the
     * activity before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio234610 radio;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean didWork = false;
            if (radio.playlist != null && radio.audioCacheService != null)
            {
                boolean isOnline = ConnectivityHelper.isWifi();
                boolean isDownloadAllowed = ConnectivityHelper.canDownload();

                if (radio.audioService != null)
                {
                    boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // For a different list the empty item is used, and isCurrent is false anyway
                    // because it also requires isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling in onStop stops it
                    // between tracks.
                    for (int i=0; i<trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrent = isCurrentPlaylist && item.isSameAs(currentItem);

                            if (radio.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);

                                // A record marked downloaded whose file is not found loses the
                                // flag. A record in DOWNLOADED state gains the flag if the file is
                                // found and drops to NONE if it is not.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = isOnline && radio.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists)
                                    {
                                        radio.audioCacheService.setDownloaded(url, false);
                                        didWork = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = isOnline && radio.cachedFileExists(cacheItem.fileName);
                                    if (fileExists)
                                    {
                                        radio.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    didWork = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks are downloaded when ConnectivityHelper allows it.
                                // A track marked PLAYING or STREAMING that the service is not
                                // playing is set to STOPPED.
                                if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isStream())
                                    {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !isCurrent)
                                    {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        didWork = true;
                                    }
                                }
                            }

                            // The current track's record is overwritten from the player: STREAMING
                            // or PLAYING while it plays, PAUSED while it is paused.
                            if (isCurrent)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    radio.audioCacheService.setItemStatus(url,
                                            radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    didWork = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    didWork = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run, as in the branch above.
                    int trackCount = radio.playlist.size();
                    for (int i=0; i<trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;

                            if (radio.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);

                                // Convert saved (persistent) cache items to non-persistent cache items
                                // when the check fails or the file doesn't exist
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = isOnline && radio.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists)
                                    {
                                        radio.audioCacheService.setDownloaded(url, false);
                                        didWork = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = isOnline && radio.cachedFileExists(cacheItem.fileName);
                                    if (fileExists)
                                    {
                                        radio.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    didWork = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(didWork);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean didWork = (Boolean) result;

            // The list is redrawn only when the task was not cancelled and changed at least one
            // record.
            if (!isCancelled() && didWork && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
