/*
 * Runs a station screen that lists a playlist in a RecyclerView, drives playback through a bound
 * AudioService and cached downloads through a bound AudioCacheService, and mirrors playback state
 * in a transport bar. The playlist is either built at once from resource arrays or obtained by
 * sending LOAD, EXPAND and SAVE intents to Radio234640_PlaylistManager, whose results come back as
 * local broadcasts handled by PlaylistManagerReceiver. The audio service connection callback and
 * those broadcasts reconcile the activity's playlist with the service's, and isPlaybackActive
 * decides whether service state is shown on screen. Context and options menu actions lead to
 * ringtone setting through write-settings and storage permission steps, sharing, background
 * track-info lookups shown in managed dialogs 2 and 3, and cache operations. onStart binds the
 * audio service and registers receivers; onStop unbinds, unregisters and saves an expandable
 * playlist.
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
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener, so user input on this screen arrives through onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio234640 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker helper;

    /**
     * Starts at -1 and onCreate replaces it with ResourceColors.getDefaultColor; it is later
     * passed to ResourceColors.getLabel to build fallback share text when a track yields no text.
     */
    int themeId;
    private View trackInfoView;
    /**
     * Text shown by the track-info dialog (id 2). onPrepareDialog hides the matching row and its
     * dividers for each empty or null value. All six strings go into the saved bundle and are read
     * back in onCreate, so an open dialog keeps its content when the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while the progress dialog (id 3) is up. It is saved
     * as GettingTrackInfo, and a restored non-null value makes onCreate treat track info as still
     * loading.
     */
    AudioItem pendingItem;
    /**
     * Background lookup started by onPrepareDialog for dialog 3; cancelled from the progress
     * dialog's cancel listener and from onDestroy, and cleared by showTrackInfo when a result is
     * delivered.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a stream item's uri by hasNewHtml; when they are equal the stream lookup is
     * skipped and empty stats are shown. Kept across recreation under the LastBad7Html key.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand;
     * then the playlist is loaded from its JSON file, saved in onStop and reloaded or re-expanded
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available; consumed and
     * cleared by the service connection callback or by refreshPlaylistView, whichever finds both
     * present.
     */
    private boolean autoStartPending;
    /**
     * Set when the activity hands over state for a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text given to setTitleText, kept even when the title view is absent so it can be saved
     * and restored; the state receiver compares it with the idle status string before blanking the
     * title.
     */
    private String statusText;
    /**
     * Remembers that the refresh spinner should start once the options menu exists.
     * updateRefreshMenuItem sets it while refreshMenuItem is still null, onCreateOptionsMenu
     * starts the spinner when it finds it set, and hideRefreshProgress clears it.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The activity's playlist. When the service already holds an equal, non-empty playlist, the
     * connection callback replaces this with the service's instance so activity, adapter and
     * service share one object.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache service binding; on disconnect the queued cache callback is dropped as
     * well.
     */
    private boolean cacheServiceBound;
    private CacheCallback pendingCacheTask;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView statusView;
    /**
     * Views are looked up on first use and cached. nextButton holds the view with id pauseButton,
     * which updateTransportButtons shows in place of playButton while this playlist is playing;
     * stopButton holds the skipButton view.
     */
    private ImageButton playButton;
    private ImageButton nextButton;
    private ImageButton stopButton;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private StreamMode streamMode;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; its loops check isCancelled, so a running pass ends early
     * after the activity stops.
     */
    private PlaylistSyncTask syncTask;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the toast already
     * created instead of making another one.
     */
    private Toast toast;
    /**
     * Tint for the transport buttons and the now-playing and position texts; accentColor is the
     * theme accent blended with it. Both keep the constructor default until applyThemeColor sets
     * them.
     */
    private int nowPlayingColor;
    private int accentColor;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * serviceBindRequested marks a bindService call whose connection has not arrived yet, so
     * onStart does not bind a second time; onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Capability flags that gate context-menu entries; the three setting flags start false, so
     * those entries stay hidden, while sharing starts enabled.
     */
    private boolean canSetAlarm;
    private boolean canSetNotification;
    private boolean canSetRingtone;
    private boolean canShareTrack;
    /**
     * When true the share item is pinned to the action bar, otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareAction;
    private boolean textBlinkVisible;
    /**
     * Created during construction, so it posts to the thread that built the activity; track-info
     * callbacks use it to show and remove dialogs.
     */
    private final Handler mainHandler;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation;
    private int toolbarColor;
    private MenuItem refreshMenuItem;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state; -1 means none. Consumed once, by the connection callback or by
     * refreshPlaylistView.
     */
    private int autoPlayTrack;

    /**
     * showingTrackInfo is true from showTrackInfo until the dialog's OK or cancel;
     * trackInfoScrollY is the description scroll offset captured on save and reapplied when the
     * dialog is prepared.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Action waiting on permissions: 1 ringtone, 2 notification, 3 alarm, -1 none, plus the track
     * index it applies to. The type also serves as the permission request code, and the flow's end
     * points reset both values to -1.
     */
    private int pendingPermissionType;
    private int pendingTrackIndex;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Each tick toggles the position text's visibility, making it blink while paused; stopBlinking
     * halts it and leaves the text visible.
     */
    private BlinkTimer blinkRunnable;
    /**
     * Updates the seek bar and time text from the service, then reposts itself after 1000 ms only
     * while the service reports playing, so polling ends by itself after a pause or stop.
     */
    private Runnable progressRunnable;

    static {
        Radio234640.helper = new MivorioActivity.ParentChecker();
    }

    /**
     * Sets the -1 sentinels and defaults and builds the service connections and timers up front,
     * because onStart binds with audioConnection and the receivers may start blinkRunnable before
     * any other setup.
     */
    public Radio234640() {
        super();
        this.themeId = -1;
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
        this.streamMode = StreamMode.STREAM;
        this.toast = null;
        this.nowPlayingColor = 0xDFFFFFFF;
        this.accentColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.canSetAlarm = false;
        this.canSetNotification = false;
        this.canSetRingtone = false;
        this.canShareTrack = true;
        this.showShareAction = true;
        this.textBlinkVisible = false;
        this.mainHandler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The service instance comes from the ServiceBinder's serviceRef; the null checks
                // below cover a null result.
                Radio234640.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio234640.this.serviceBound = true;
                // Refreshes the bar first, then restarts the blink if the service is already
                // paused on this playlist.
                Radio234640.this.updatePlaybackUi();
                if (Radio234640.this.audioService != null && Radio234640.this.isPlaybackActive() && Radio234640.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio234640.this.startBlinking();
                }
                // Reconciles playlists: when the service holds a non-empty playlist equal to ours,
                // the activity and adapter adopt the service's instance; when it holds none or an
                // empty one, ours is pushed to it. A non-empty but different service playlist is
                // left alone and the activity keeps its own.
                if (Radio234640.this.playlist != null && Radio234640.this.audioService != null) {
                    final Playlist servicePlaylist = Radio234640.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio234640.this.playlist.isSameAs(servicePlaylist)) {
                            Radio234640.this.playlist = servicePlaylist;
                            Radio234640.this.audioService.playerType = 3;
                            Radio234640.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio234640.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Radio234640.this.audioService.setPlaylist(Radio234640.this.playlist);
                        Radio234640.this.audioService.playerType = 3;
                        Radio234640.this.audioService.setAutoPlay(false);
                    }
                    // An explicit track from the intent wins over autoStartPending, and both are
                    // cleared so playback starts only once. For example AutoPlayTrack 2 plays
                    // index 2 and resets autoPlayTrack to -1.
                    if (Radio234640.this.autoPlayTrack >= 0) {
                        Radio234640.this.playTrack(Radio234640.this.autoPlayTrack);
                        Radio234640.this.autoPlayTrack = -1;
                        Radio234640.this.autoStartPending = false;
                    }
                    else if (Radio234640.this.autoStartPending) {
                        Radio234640.this.playTrack(0);
                        Radio234640.this.autoStartPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                Radio234640.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder cacheService) {
                // Opens the shared cache file first, then passes this station's own cache file
                // name to mergeAndDelete.
                Radio234640.this.audioCacheService = (AudioCacheService) ((ServiceBinder) cacheService).serviceRef.get();
                Radio234640.this.cacheServiceBound = true;
                Radio234640.this.audioCacheService.openFile("audio_cache.dat");
                Radio234640.this.audioCacheService.mergeAndDelete("Radio234640_cache.dat");
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                Radio234640.this.cacheServiceBound = false;
                Radio234640.this.pendingCacheTask = null;
            }
        };
        // Each tick applies the flag and then flips it: with the flag false the text goes
        // invisible and the flag becomes true, so the next tick shows it again, giving an on-off
        // blink.
        this.blinkRunnable = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio234640.this.statusView != null) {
                    Radio234640.this.statusView.setVisibility(Radio234640.this.textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Radio234640.this.textBlinkVisible = !Radio234640.this.textBlinkVisible;
                }
            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                // A position of -1 means the service has none, and the text then reads 0:00.
                // Without a seek bar the repost goes through statusView instead.
                if (Radio234640.this.audioService != null) {
                    if (Radio234640.this.seekBar != null) {
                        final int position = Radio234640.this.audioService.getPosition();
                        if (position != -1) {
                            Radio234640.this.seekBar.setProgress(position);
                            Radio234640.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio234640.this.seekBar.setProgress(position);
                            Radio234640.this.setTimeText("0:00");
                        }
                        if (Radio234640.this.audioService.isPlaying()) {
                            Radio234640.this.seekBar.postDelayed(Radio234640.this.progressRunnable, 1000L);
                        }
                    }
                    else {
                        final int position = Radio234640.this.audioService.getPosition();
                        if (position != -1) {
                            Radio234640.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio234640.this.setTimeText("0:00");
                        }
                        if (Radio234640.this.audioService.isPlaying()) {
                            Radio234640.this.statusView.postDelayed(Radio234640.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text as the title followed by artist, album and year in parentheses, leaving
     * out empty parts. Title Intro, artist A and album B with no year give Intro (A, B); only an
     * album gives Intro (B); none gives just Intro. A stream also gets its uri appended after a
     * space. An item without a title falls back to its uri, a null item to an empty string, and
     * the result is always wrapped in the share_now_playing string.
     */
    private String formatTrackTitle(final AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            final String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = trackTitle + " (";
                    if (hasArtist) {
                        String withArtist = text + artist;
                        if (hasAlbum) {
                            withArtist = withArtist + ", " + album;
                        }
                        if (hasYear) {
                            withArtist = withArtist + ", " + year;
                        }
                        text = withArtist;
                    }
                    else if (hasAlbum) {
                        String withAlbum = text + album;
                        if (hasYear) {
                            withAlbum = withAlbum + ", " + year;
                        }
                        text = withAlbum;
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                else {
                    title = trackTitle;
                }
                if (audioItem.isStream()) {
                    String prefix = title;
                    if (title.length() > 0) {
                        prefix = title + " ";
                    }
                    title = prefix + audioItem.uri;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.share_now_playing, title);
    }

    /**
     * Stores the pending action first so the dialog callbacks and onRequestPermissionsResult can
     * read it later. If storage writing is already granted, the ringtone is set at once and the
     * pending pair cleared; otherwise the permission is requested, after a confirm dialog when
     * Android asks for a rationale, with the permission type as request code.
     */
    private void requestStoragePermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // A non-zero result means not PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, permission) != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                this.showConfirmDialog(this.getString(R.string.storage_permission_rationale), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; showConfirmDialog wires the
                            // same listener to Cancel, so any other button drops the pending
                            // action.
                            case -1: {
                                ActivityCompat.requestPermissions(Radio234640.this, new String[] { permission }, Radio234640.this.pendingPermissionType);
                                break;
                            }
                            default: {
                                Radio234640.this.pendingPermissionType = -1;
                                Radio234640.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio234640.this.pendingPermissionType = -1;
                        Radio234640.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { permission }, pendingPermissionType);
            }
        }
        else {
            // Maps the pending type to a RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm. Any other value does nothing but still clears the pending pair.
            switch (pendingPermissionType) {
                case 1: {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this station's JSON file, passing maxAge in
     * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.action.LOAD", null, this, Radio234640_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234640_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Completion path for each track-info lookup. The task and pending item are cleared at once so
     * a state save no longer records a lookup in progress, and the dialog work is posted to
     * mainHandler. showingTrackInfo must be set before showDialog(2), because onPrepareDialog
     * fills the view only while it is true.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackStats stats) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing rather than dismissing the progress dialog makes the next
                    // showDialog(3) build a fresh one through onCreateDialog.
                    Radio234640.this.removeDialog(3);
                    Radio234640.this.fillTrackInfo(audioItem, stats);
                    Radio234640.this.trackInfoScrollY = 0;
                    Radio234640.this.showingTrackInfo = true;
                    Radio234640.this.showDialog(2);
                    Radio234640.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * With real stats, compared by reference with TrackStats.empty(), a non-empty song title is
     * added after a blank line, so item Station and song Live Set give Station, two line
     * separators, then Live Set; the stats text gets five lines: online state, listeners, peak,
     * maximum and bitrate. Without stats only the item title is kept and the stats text is empty.
     * Artist, album and year are always blanked, so the dialog hides those rows, and the
     * description comes from the item.
     */
    private void fillTrackInfo(final AudioItem audioItem, final TrackStats stats) {
        String statsText;
        if (stats != null && stats != TrackStats.empty()) {
            final String property = System.getProperty("line.separator");
            this.trackInfoTitle = stats.getSongTitle().length() > 0 ? audioItem.title + property + property + stats.getSongTitle() : audioItem.title;
            statsText = new StringBuilder().append(this.getString(stats.streamStatus != 0 ? R.string.stream_online : R.string.stream_offline)).append(property)
                    .append(this.getString(R.string.stream_listeners, stats.currentListeners, stats.uniqueListeners))
                    .append(property).append(this.getString(R.string.stream_peak_listeners, stats.peakListeners)).append(property)
                    .append(this.getString(R.string.stream_max_listeners, stats.maxListeners)).append(property)
                    .append(this.getString(R.string.stream_bitrate, stats.bitrate)).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            statsText = "";
        }
        this.trackInfoShoutcast = statsText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Writes the mode to both the activity's playlist and the service's, which can be separate
     * objects, and persists its name as PLAYLIST_MODE with a synchronous commit so getPlaylistMode
     * reads it back. A null or empty message shows no toast, as on the options-menu path.
     */
    private void setPlaylistMode(final Playlist.PlaylistMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.playlistMode = mode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: the service receives it through
     * setRepeatMode, the activity's playlist directly, and the prefs store it as REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, so callers switch on the button value; a cancel such
     * as back reaches onCancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause view is shown and play hidden only when playing is true and this playlist is the
     * service's; in every other case play is shown and pause hidden, so at most one of the two is
     * visible.
     */
    private void updateTransportButtons(final boolean playing) {
        final boolean showNext = playing && this.isPlaybackActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.playButton);
        }
        if (this.playButton != null) {
            if (showNext) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.nextButton == null) {
            this.nextButton = (ImageButton) this.findViewById(R.id.pauseButton);
        }
        if (this.nextButton != null) {
            if (showNext) {
                this.nextButton.setVisibility(View.VISIBLE);
            }
            else {
                this.nextButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise asks the
     * service for the full path and checks that the file exists on disk.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBad7Html; a null uri gives false.
     */
    private boolean hasNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBad7Html);
    }

    /**
     * First step for ringtone actions when the app may not yet write system settings. OK opens the
     * system MANAGE_WRITE_SETTINGS screen for this package with request code 50, and
     * onActivityResult continues into requestStoragePermission with the stored pending pair;
     * Cancel or back clears it.
     */
    private void requestWriteSettings(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_rationale), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                        Radio234640.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Radio234640.this.pendingPermissionType = -1;
                        Radio234640.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio234640.this.pendingPermissionType = -1;
                Radio234640.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Installs a freshly loaded or expanded playlist in the service while keeping the current
     * track. If the service holds a different object, it must be equal by isSameAs or the method
     * returns without touching the service. The index comes from the service's playlist when it
     * still points at the service's current item, otherwise from a search of the new playlist by
     * item, then by uri, and is applied only if valid. The service's player state is copied over
     * before setPlaylist.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (current != this.playlist) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Example: index 4 of the service's playlist no longer holds the playing item,
                    // and indexOf finds that item at 2 in the new list, so 2 becomes current if
                    // isValidIndex accepts it. With no current item the index is -1 and nothing is
                    // applied.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text and creates the toast on first use.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * An argument of -1 derives the colour: the theme's stationAccentColor is resolved and its
     * contrast colour becomes nowPlayingColor, and if the attribute does not resolve the previous
     * colour is kept. Any other value is used as given. accentColor then blends the resolved
     * accent with nowPlayingColor, or equals it when there is no accent, and play, pause, skip and
     * the two text views are tinted with nowPlayingColor.
     */
    private void applyThemeColor(int n) {
        if (n == -1) {
            n = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
            if (n != 0) {
                n = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, n));
                this.nowPlayingColor = n;
            }
        }
        else {
            this.nowPlayingColor = n;
        }
        this.accentColor = this.nowPlayingColor;
        n = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
        if (n != 0) {
            this.accentColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, n), this.nowPlayingColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.playButton);
        if (imageView != null) {
            imageView.setColorFilter(this.nowPlayingColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pauseButton);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.nowPlayingColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.nowPlayingText);
        if (textView != null) {
            textView.setTextColor(this.nowPlayingColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.positionText);
        if (textView2 != null) {
            textView2.setTextColor(this.nowPlayingColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.skipButton);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.nowPlayingColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-stream item, and
     * a phone when the type is a ringtone; each failure shows a long toast. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the ringtone type.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, this.getString(R.string.ringtone_stream_refused, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.ringtone_needs_phone, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.ringtone_needs_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusView is the positionText view, looked up on first use.
     */
    private void setTimeText(final String text) {
        if (this.statusView == null) {
            this.statusView = (TextView) this.findViewById(R.id.positionText);
        }
        if (this.statusView != null) {
            this.statusView.setText(text);
        }
    }

    /**
     * Marks the index current in the activity's playlist, then proceeds only if the adapter yields
     * an item and the service is connected. The play request goes out through startService with
     * the track index. titleView is dropped so updatePlaybackUi, which sets the title only when
     * that view is null, rereads the now-playing text; when not bound, binding is requested and
     * the connection callback refreshes the bar.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioConnection, 1);
            }
            else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found.
     */
    private void setTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.nowPlayingText);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their labels; any other type, such
     * as 0, throws IllegalArgumentException after the switch.
     */
    private String getRingtoneTypeName(final int type) {
        int nameRes = 0;
        int invalid = 0;
        Label_0069: {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE: {
                    nameRes = R.string.ringtone_kind_ringtone;
                    invalid = 0;
                    break Label_0069;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    nameRes = R.string.ringtone_kind_notification;
                    invalid = 0;
                    break Label_0069;
                }
                case RingtoneManager.TYPE_ALARM: {
                    nameRes = R.string.ringtone_kind_alarm;
                    invalid = 0;
                    break Label_0069;
                }
                default: {
                    invalid = 1;
                    nameRes = 0;
                    break Label_0069;
                }
            }
        }
        if (invalid != 0) {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(nameRes);
    }

    /**
     * Always returns radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist through PlaylistExpander with this station's path, the saved mode, repeat
     * OFF and this class as owner, hands it to the manager as its current playlist, then sends
     * EXPAND with the four resource array ids and the JSON file name, asking it to save
     * afterwards. The refresh spinner starts here and stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio234640_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio234640/radio_playlist_226377_241078_234640";
        expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        expander.playlistMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio234640_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio234640_track_files);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio234640_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio234640_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio234640_track_types);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234640_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshMenuItem();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the listIndex saved by savePlaybackState. With both playlist and service present it
     * consumes a pending auto-play: the track starts only if the service is stopped, or paused on
     * a different playlist, so playback already under way is not interrupted.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.radio234640_playlist_row));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoStartPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoStartPending = false;
        }
    }

    /**
     * App-wide prefs file holding PLAYLIST_MODE and REPEAT_MODE, unlike getPreferences(0), the
     * per-activity file holding listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved mode name wins; valueOf throws IllegalArgumentException for a name matching no
     * constant. Without a saved name the activity playlist's mode is used, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        final String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaylistMode mode = savedMode != null ? Playlist.PlaylistMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playlistMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            }
            else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Runs only once the layout manager exists. When no row is fully visible the -1 result is
     * stored as 0; the player state name and current index are added only when there is a
     * playlist. commit writes synchronously, so the values are stored before onPause returns or
     * the refresh starts.
     */
    private void savePlaybackState() {
        final LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            int firstVisibleItemPosition;
            if ((firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, there is a playlist, and the service's playlist
     * equals it by isSameAs; the receivers and UI updates consult it before reflecting service
     * state.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Visibility is reset because the timer can stop while the text is hidden.
     */
    private void stopBlinking() {
        if (this.blinkRunnable != null && this.statusView != null) {
            this.blinkRunnable.stop();
            this.statusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 there is no write-settings grant to check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A null TelephonyManager counts as having a phone; otherwise PHONE_TYPE_NONE (0) means no
     * phone.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Starts the menu spinner now if the item exists, otherwise defers it through
     * progressWhenReady.
     */
    private void updateRefreshMenuItem() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            MenuItemProgress.start(this.refreshMenuItem);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        this.progressWhenReady = startWhenReady;
    }

    /**
     * Zeroes the seek bar, looking it up again if onStop dropped it, and resets the time text.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekBar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemProgress.stop(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Does nothing unless this playlist is the service's. While the service is active it sets the
     * title only when titleView was dropped, shows the position or 0:00 for -1, and starts the
     * once-a-second poll if playing; the transport buttons then follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlaybackActive()) {
            if (this.audioService.isActive()) {
                if (this.titleView == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.statusView != null) {
                    this.statusView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updateTransportButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands our playlist to the manager as its current playlist before sending SAVE for the
     * station JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.action.SAVE", null, this, Radio234640_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234640_playlist.json");
        Radio234640_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkRunnable != null) {
            this.blinkRunnable.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids the row position, and onContextItemSelected decodes
     * both. The info entry needs a non-null item; the capability flags decide the rest, and the
     * group 1 entry also requires a phone.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.context_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.context_header_untitled);
            }
            if (this.canSetAlarm && this.hasPhone()) {
                contextMenu.add(1, position, 0, R.string.context_set_ringtone);
            }
            if (this.canSetNotification) {
                contextMenu.add(2, position, 0, R.string.context_set_notification);
            }
            if (this.canSetRingtone) {
                contextMenu.add(3, position, 0, R.string.context_set_alarm);
            }
            if (this.canShareTrack) {
                contextMenu.add(4, position, 0, R.string.context_share_track);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.radio234640_title);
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
        return this.getResources().getStringArray(R.array.station_parent_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio234640.helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen: if the grant is now present and an
     * action is pending, the flow moves on to the storage permission step; otherwise the pending
     * action is dropped. super always runs.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on view id. Previous and next go to the service when this playlist is playing
     * there; otherwise they only move the current index when the new one passes isValidIndex and
     * redraw the rows, without starting playback, so an index at either end stays put but the rows
     * still redraw.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.playButton) {
                // Pushes our playlist to the service before asking it to play the current index,
                // or 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    else {
                        index = 0;
                    }
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pauseButton) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.skipButton) {
                if (this.audioService != null) {
                    // The skipButton view sends the service's stop action.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.previous_button) {
                if (this.isPlaybackActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    final int previous = this.playlist.getCurrentIndex() - 1;
                    if (this.playlist.isValidIndex(previous)) {
                        this.playlist.setCurrentIndex(previous);
                    }
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next_button) {
                if (this.isPlaybackActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    final int next = this.playlist.getCurrentIndex() + 1;
                    if (this.playlist.isValidIndex(next)) {
                        this.playlist.setCurrentIndex(next);
                    }
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.shuffleModeButton) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (this.getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.order_shuffle_toast));
                }
                else {
                    this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.order_sequential_toast));
                }
            }
            else if (id == R.id.repeatModeButton) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or a null
                // mode counts as OFF.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeat_one_toast));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeat_all_toast));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_off_toast));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id the playlist position; an item id of -1 goes
     * to super. Group 6 stores the item and shows progress dialog 3, whose onPrepareDialog starts
     * the lookup. Groups 1 to 3 pass the group number on as permission type, going through the
     * write-settings step only when that grant is absent.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (this.canSetAlarm) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.canSetNotification) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.canSetRingtone) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                if (this.canShareTrack) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText;
                            // An empty formatted title falls back to the station label from
                            // ResourceColors.getLabel.
                            if ((shareText = this.formatTrackTitle(item)).length() == 0) {
                                shareText = this.getString(R.string.share_now_playing, ResourceColors.getLabel(this, this.themeId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Download then play: builds a play PendingIntent carrying track index, player type,
            // playlist id, the manager's prefs name, title, and a nested PendingIntent around the
            // manager's load intent. Each gets its own IdGenerator request code, so equal intents
            // are not merged into one PendingIntent. The download goes to the bound cache service
            // or, when unbound, out as a DOWNLOAD intent with AUTOPLAY true and the play
            // PendingIntent attached.
            case 11: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isDownloadable() || item.type.isStream()) {
                    return true;
                }
                final int requestCode = IdGenerator.next();
                final Playlist playlist = this.playlist;
                final String title = item.title;
                final Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", itemId);
                intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                if (playlist != null) {
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", playlist.id);
                }
                intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234640_PlaylistManager.getPrefsName());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
                }
                final Intent loadIntent = Radio234640_PlaylistManager.createLoadIntent(this, "Radio234640_playlist.json");
                intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                final PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
                if (service != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.startDownload(item.uri, false, true, service);
                        break;
                    }
                    final Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", service);
                    this.startService(downloadIntent);
                    break;
                }
                Toast.makeText(this, R.string.error_cannot_cache_track, Toast.LENGTH_LONG).show();
                return true;
            }
            // Download only: through the bound cache service, or a DOWNLOAD intent with AUTOPLAY
            // false when it is unbound.
            case 12: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isDownloadable() || item.type.isStream()) {
                    return true;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(item.uri);
                    return true;
                }
                final Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                return true;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                break;
            }
            // Pause acts only when the service is playing this playlist and the position is
            // playable; otherwise the selection is consumed with no effect.
            case 16: {
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                final boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId);
                if (!isCurrent) {
                    return true;
                }
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(pauseIntent);
                return true;
            }
            // Stop uses the same guard as pause.
            case 17: {
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                final boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId);
                if (!isCurrent) {
                    return true;
                }
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(stopIntent);
                return true;
            }
            // Reset: a current, playable item is stopped first; its cache progress is set to 0
            // whenever the cache service is bound, and the rows redraw when the item was stopped
            // or its progress reset.
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                final boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId);
                boolean reset = false;
                if (isCurrent) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.audioService.stopPlayback();
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                    }
                    reset = true;
                }
                else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                    reset = true;
                }
                if (reset) {
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Removal goes through the bound cache service or, when unbound, a DELETE intent to
            // it.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Reached only from groups 11 (after a download was started), 14 and 15, which leave the
        // switch with break.
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Wires the player bar and list, restores dialog and status state, then obtains the playlist:
     * an expandable one is loaded through the manager unless the manager is already loading, and a
     * plain one is built from resource arrays and shown at once. The RecyclerView and layout
     * manager are set up first because refreshPlaylistView returns early without a RecyclerView.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.radio234640_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.toolbarBannerStub);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.station_player_bar);
            // -1 is View.NO_ID, so the inflated layout's root keeps whatever id it declares.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.playButton);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.nextButton == null) {
            this.nextButton = (ImageButton) this.findViewById(R.id.pauseButton);
        }
        if (this.nextButton != null) {
            this.nextButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.skipButton);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView)).setHasFixedSize(true);
        this.recyclerView.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
        // -1 is the constructor's marker for no theme colour chosen yet.
        if (this.themeId == -1) {
            this.themeId = ResourceColors.getDefaultColor(this);
        }
        // true while a track info dialog is shown or still being loaded
        boolean restoringTrackInfo = false;
        // Restores what onSaveInstanceState wrote; a restored pendingItem means a lookup was under
        // way, so track info counts as being restored too.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBad7Html = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored title text is put back in the bar right away, before the service
            // connects.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // Extras are read only on a fresh launch, without a saved bundle, so recreation does not
        // repeat the auto-play.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoStartPending = false;
        if (!Radio234640_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.radio234640_track_types, R.array.radio234640_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // maxAge is 86400000 ms (24 hours) normally and 0 while a track-info dialog is
                // shown or being restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the saved mode and repeat OFF.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio234640/radio_playlist_226377_241078_234640";
                final Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.radio234640_track_files, R.array.radio234640_track_titles, R.array.radio234640_track_descriptions, R.array.radio234640_track_types);
                loaded.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                loaded.playlistMode = this.getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // While the manager is still loading, no new request is sent; the flags are recomputed
            // only on a fresh launch, and the spinner resumes if the manager is expanding.
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.radio234640_track_types, R.array.radio234640_track_files));
            }
            if (Radio234640_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenuItem();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdBannerHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.main_linear_layout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColor to derive the colour from the theme.
        this.applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track-info dialog; its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and OK or cancel clear showingTrackInfo. Dialog 3
     * is an indeterminate progress dialog whose cancel stops the running task with interruption
     * and removes the dialog so a fresh one is built next time; with no task running the cancel
     * changes nothing.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.station_track_info, null)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio234640.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio234640.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.track_info_loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio234640.this.currentTask != null) {
                            Radio234640.this.currentTask.cancel(true);
                            Radio234640.this.currentTask = null;
                            Radio234640.this.pendingItem = null;
                            Radio234640.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * setShowAsAction(2) is SHOW_AS_ACTION_ALWAYS. The refresh item is kept only when
     * needRefreshAction is set, and a spinner deferred before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.station_options, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.menu_item_share);
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_station);
            }
        }
        else {
            menu.removeItem(R.id.menu_item_share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.menu_item_refresh);
            if (this.progressWhenReady) {
                this.updateRefreshMenuItem();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.menu_item_refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.main_linear_layout));
    }

    /**
     * Cancels a running lookup with interruption and drops the pending item and the service
     * reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text unless it is empty or the idle string,
     * appending the uri for a stream; without an active service it formats the playlist's current
     * item, and empty text falls back to the station label. The two play-order items set the mode
     * but leave handled false so super also sees them; the repeat items count as handled only with
     * a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.menu_item_share: {
                final String empty = "";
                String text;
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = empty;
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.status_idle))) {
                        nowPlaying = this.getString(R.string.share_now_playing, nowPlayingText);
                    }
                    String serviceText = nowPlaying;
                    final AudioItem item = this.audioService.getCurrentItem();
                    if (item != null) {
                        serviceText = nowPlaying;
                        if (item.isStream()) {
                            String prefix;
                            if ((prefix = nowPlaying).length() > 0) {
                                prefix = nowPlaying + " ";
                            }
                            serviceText = prefix + item.uri;
                        }
                    }
                    text = serviceText;
                }
                else {
                    text = empty;
                    if (this.playlist != null) {
                        text = empty;
                        if (this.playlist.getCurrentIndex() != -1) {
                            text = this.formatTrackTitle(this.playlist.getCurrentItem());
                        }
                    }
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.share_now_playing, ResourceColors.getLabel(this, this.themeId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.menu_item_refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.menu_item_play_in_custom_order: {
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.menu_item_play_in_sequential_order: {
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.menu_item_party_mode: {
                Toast.makeText(this, R.string.help_message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.menu_item_repeat_one_track: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.menu_item_repeat_all_tracks: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.menu_item_repeat_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // The skipButton id can also arrive here as a menu item and sends the stop action.
            case R.id.skipButton: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves list position and player state on every pause, then clears configChanging.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * For dialog 2, each optional section (artist, album, year, stats, description) shows its text
     * and both dividers when non-empty and hides all three otherwise, and the title falls back to
     * track_info_untitled. For dialog 3 it starts the lookup chosen by item type, and with no
     * pending item it posts removal of dialog 3.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.playerTitle);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_info_untitled);
                    }
                    textView.setText(text);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_divider_top);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_divider_bottom);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artistText);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_divider_top);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_divider_bottom);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.albumText);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_divider_top);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_divider_bottom);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.yearText);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_divider_top);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_divider_bottom);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcastText);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_divider_top);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_divider_bottom);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.descriptionText);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The description scroll offset is reapplied through post, so it runs
                        // after this prepare call instead of before the text is in place.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.trackInfoScroll);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio234640.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // A stream whose uri differs from lastBad7Html starts a Downloader on that uri;
                // otherwise empty stats are shown at once.
                if (pendingItem.type.isStream()) {
                    if (this.hasNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(final TrackStats stats) {
                                Radio234640.this.showTrackInfo(pendingItem, stats);
                            }
                        };
                        final Downloader downloader = new Downloader(streamListener);
                        this.currentTask = downloader;
                        downloader.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingItem, TrackStats.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(final TrackStats stats) {
                        Radio234640.this.showTrackInfo(pendingItem, stats);
                    }
                };
                // Assets are opened as AssetFileDescriptor from folder/uri: folder songs and uri
                // a.mp3 give songs/a.mp3, and a null or empty folder leaves the uri unchanged. If
                // opening fails, empty stats are shown through a posted runnable.
                if (pendingItem.isAsset()) {
                    final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
                    this.currentTask = assetTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio234640.this.showTrackInfo(pendingItem, TrackStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is passed to TrackInfoLoader by uri.
                final TrackInfoLoader loader = new TrackInfoLoader(fileListener);
                this.currentTask = loader;
                loader.execute(new String[] { pendingItem.uri });
                return;
            }
            // Nothing to look up: removal is posted so it happens after this prepare call returns.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio234640.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the permission types from requestStoragePermission. A grant (result
     * 0) sets the ringtone for the stored track; a denial or an empty result does nothing. Other
     * codes go to super, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * After a stop, an expandable playlist is refreshed from the manager's status: EXPANDED
     * expands again, SAVED loads the file with a 24-hour max age, and other statuses leave the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdBannerHelper.reset();
            final PlaylistStatus status = Radio234640_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. pendingItem is saved only when non-null, and the scroll
     * offset only while the dialog is shown and its scroll view exists, so onCreate otherwise
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View viewById;
        if (this.showingTrackInfo && this.trackInfoView != null) {
            viewById = this.trackInfoView.findViewById(R.id.trackInfoScroll);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds with BIND_AUTO_CREATE (1), a START action and player type 3 unless a binding exists or
     * is already requested. Each of the three local receivers is registered only while its field
     * is null, matching onStop, which unregisters and nulls them, so repeated starts do not
     * register twice. updatePlaybackUi then refreshes the bar, which takes effect only once the
     * service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getStreamMode(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.audioServiceReceiver = new AudioServiceReceiver()) != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            if ((this.ringtoneReceiver = new SetRingtoneReceiver()) != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            if ((this.playlistReceiver = new PlaylistManagerReceiver()) != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
     * unbinds and clears both bind flags so onStart binds again, unregisters all three receivers,
     * drops the cached title and seek bar views so they are looked up again, and stops the refresh
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio234640_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A toolbarColor of -1 leaves the background unchanged; the second value goes to
     * applyThemeColor, where -1 means derive the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int applyThemeColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.toolbarBannerStub);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(applyThemeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the station layout to the base class.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.station_screen);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with files on disk and with
     * the service's playback state, off the main thread. activity must be set before execute,
     * since doInBackground dereferences it without a check; the loops stop early once cancelled.
     * The result says whether anything changed, and onPostExecute then redraws the rows.
     */
    final class PlaylistSyncTask extends AsyncTask
    {
        Radio234640 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // With the first flag false every downloaded record is treated as lacking its
                // file; the second flag allows queued downloads to start.
                final boolean storageAvailable = ConnectivityHelper.isWifi();
                final boolean networkAvailable = ConnectivityHelper.canDownload();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < count && !this.isCancelled(); n++) {
                        final AudioItem item = this.activity.playlist.getItem(n);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record flagged downloaded whose file is absent is unflagged;
                                // one not flagged but in state DOWNLOADED is flagged if the file
                                // exists or reset to NONE if not. Both count as a change.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record starts downloading when the second flag allows
                                // and the item is downloadable and not a stream; a PLAYING or
                                // STREAMING record for anything but the service's current item of
                                // this playlist is set to STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays,
                            // PAUSED while paused, and is left as it is otherwise.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run, and each tracked item
                    // not skipped by a continue counts as changed.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < count && !this.isCancelled(); n++) {
                        final AudioItem item = this.activity.playlist.getItem(n);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Rows redraw only for an uncancelled run that changed something and while the list
            // still exists.
            if (!this.isCancelled() && ((Boolean) result) && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless this playlist is the service's, so playback of another
     * playlist leaves this screen alone. STATE_CHANGED parses the state with valueOf, which throws
     * for a null or unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Radio234640.this.isPlaybackActive()) {
                if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause view and a zero position and takes the title
                        // from the service; Stopped clears the title unless it already reads the
                        // idle text; Playing and Paused swap the buttons, with Paused also
                        // starting the blink. Each parsed state then redraws the rows.
                        case Preparing: {
                            if (Radio234640.this.audioService != null) {
                                Radio234640.this.setTitleText(Radio234640.this.audioService.getNowPlayingText());
                            }
                            Radio234640.this.updateTransportButtons(true);
                            Radio234640.this.stopBlinking();
                            if (Radio234640.this.seekBar != null) {
                                Radio234640.this.seekBar.setProgress(0);
                            }
                            Radio234640.this.setTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            Radio234640.this.resetProgress();
                            Radio234640.this.updateTransportButtons(false);
                            Radio234640.this.stopBlinking();
                            if (Radio234640.this.statusText != null && !Radio234640.this.statusText.equals(Radio234640.this.getString(R.string.status_idle))) {
                                Radio234640.this.setTitleText("");
                            }
                            break;
                        }
                        case Playing: {
                            Radio234640.this.updatePlaybackUi();
                            Radio234640.this.updateTransportButtons(true);
                            Radio234640.this.stopBlinking();
                            break;
                        }
                        case Paused: {
                            Radio234640.this.updateTransportButtons(false);
                            Radio234640.this.startBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    final RecyclerView.Adapter adapter = Radio234640.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                    // SEEK_POSITION defaults to 0 when absent.
                    if (Radio234640.this.seekBar != null) {
                        final int intExtra = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                        Radio234640.this.seekBar.setProgress(intExtra);
                        Radio234640.this.setTimeText(TimeFormatter.format(intExtra));
                    }
                    else {
                        Radio234640.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0)));
                    }
                }
                else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or absent text becomes the idle string; a non-empty one is blanked
                    // while the service is stopped and the title does not already read idle.
                    String stringExtra = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                    if (stringExtra != null && stringExtra.length() != 0) {
                        if (Radio234640.this.audioService != null && Radio234640.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Radio234640.this.statusText != null
                                && !Radio234640.this.statusText.equals(Radio234640.this.getString(R.string.status_idle))) {
                            stringExtra = "";
                        }
                    }
                    else {
                        stringExtra = Radio234640.this.getString(R.string.status_idle);
                    }
                    Radio234640.this.setTitleText(stringExtra);
                }
                else if (!"com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio234640.this.setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist becomes ours with repeat OFF
     * and the saved mode, is synced into the service and shown; PLAYLIST_NOT_LOADED falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before our playlist is replaced: the service is updated when it has no
                // playlist or one equal to the old one.
                final boolean updateService = Radio234640.this.audioService != null && (Radio234640.this.audioService.getPlaylist() == null || Radio234640.this.audioService.getPlaylist().isSameAs(Radio234640.this.playlist));
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                final Playlist.PlaylistMode playlistMode = Radio234640.this.getPlaylistMode();
                final Playlist loaded = Radio234640_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio234640.this.playlist = loaded;
                    Radio234640.this.playlist.repeatMode = off;
                    Radio234640.this.playlist.playlistMode = playlistMode;
                    Radio234640.this.syncServicePlaylist(Radio234640.this.playlist);
                    Radio234640.this.refreshPlaylistView();
                    // After a load the playlist is saved again and the bar refreshed, with the
                    // blink restarted if the service is paused on it.
                    Radio234640.this.savePlaylist();
                    if (updateService) {
                        Radio234640.this.audioService.setPlaylist(Radio234640.this.playlist);
                        Radio234640.this.audioService.playerType = 3;
                    }
                    Radio234640.this.updatePlaybackUi();
                    if (Radio234640.this.audioService != null && Radio234640.this.isPlaybackActive() && Radio234640.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio234640.this.startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio234640.this.expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = Radio234640.this.audioService != null && (Radio234640.this.audioService.getPlaylist() == null || Radio234640.this.audioService.getPlaylist().isSameAs(Radio234640.this.playlist));
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                final Playlist.PlaylistMode playlistMode = Radio234640.this.getPlaylistMode();
                final Playlist expanded = Radio234640_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio234640.this.playlist = expanded;
                    Radio234640.this.playlist.repeatMode = off;
                    Radio234640.this.playlist.playlistMode = playlistMode;
                    Radio234640.this.syncServicePlaylist(Radio234640.this.playlist);
                    Radio234640.this.refreshPlaylistView();
                    if (updateService) {
                        Radio234640.this.audioService.setPlaylist(Radio234640.this.playlist);
                        Radio234640.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager supplied no playlist.
                Radio234640.this.hideRefreshProgress();
            }
            else if ("com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.mivorio.dev241078.app226377.Radio234640.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws for an unknown status name; ERROR_EXPANDING stops the spinner
                    // and the other statuses do nothing.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio234640.this.hideRefreshProgress();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }
}
