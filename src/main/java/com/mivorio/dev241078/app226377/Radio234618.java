/*
 * Drives one radio station's screen: a track list in a RecyclerView, a player bar with play, pause
 * and stop buttons, and a per-track context menu for info, sharing, ringtones and caching. The
 * playlist is built straight from resource arrays, or loaded, expanded and saved by
 * Radio234618_PlaylistManager, whose results come back as local broadcasts. Playback runs in a
 * bound AudioService that holds the same Playlist object, and isPlayingThisPlaylist gates UI
 * updates so events about another playlist are ignored. onCreate starts the playlist work, onStart
 * binds and registers receivers, onServiceConnected reconciles playlists and runs pending
 * auto-play, and onStop saves, unbinds and unregisters.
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
 * Acts as its own click listener for the player and mode buttons, and as the PlaylistAdapter's
 * item-click and context-menu listener. A tapped row therefore lands in playTrack, and a long
 * press lands in onCreateItemContextMenu and then onContextItemSelected.
 */
public class Radio234618 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so one instance serves every instance of this screen; isParentReachable asks it
     * whether the "material" parent can be reached from here.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Set only from onToolbarSwatchReady, and only when the swatch background is not -1.
     */
    private int toolbarColor;

    /**
     * Last text passed to setNowPlayingText, kept even while the view is missing. It is saved and
     * restored under StatusText, and compared with the status_idle string to decide whether a
     * Stopped event or a late now-playing text should blank the label.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null, because clicks, broadcasts and the playlist receiver can run before the connection
     * arrives.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;

    /**
     * Tracks the cache-service connection; onServiceDisconnected clears it with playlistCallback.
     */
    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Background reconciliation of cache records; onStop cancels it so it stops walking the
     * playlist once the screen is hidden.
     */
    private Radio234618.CacheSyncTask cacheTask;

    /**
     * Inflated once when dialog 2 is first created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View infoDialogView;

    /**
     * Vertical scroll of the info dialog, restored by a post in onPrepareDialog. showTrackInfo
     * resets it to 0 so each new track's info opens at the top.
     */
    int infoScrollY;

    /**
     * infoTitle through infoDescription are the strings the info dialog shows. Each one that is
     * null or empty hides its label, divider and text in onPrepareDialog, and all of them survive
     * recreation through the instance-state bundle.
     */
    String infoTitle;

    String infoAlbum;

    String infoArtist;

    String infoYear;

    /**
     * Multi-line stream statistics built by fillTrackInfo, or an empty string when no statistics
     * came back.
     */
    String infoShoutcast;

    String infoDescription;

    /**
     * Track whose info is being fetched while the progress dialog 3 is up. It is stored as a
     * parcelable so a recreated activity can restart the fetch, and showTrackInfo or a cancel
     * clears it.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels it
     * with interruption allowed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the stream whose statistics fetch last returned null. hasNewHtml reports false for
     * it, so asking again for that stream shows the dialog at once without another fetch. Saved
     * under the LastBad7Html key.
     */
    volatile String lastHtml;

    /**
     * Decides how the playlist is obtained. When true it goes through the playlist manager (load,
     * expand and save on stop); when false it is built directly from the resource arrays in
     * onCreate.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 starts once both the playlist and the service exist; onServiceConnected
     * and refreshPlaylistView clear it after acting.
     */
    private boolean autoPlayPending;

    private boolean configChanging;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item whose progress animation startProgress and stopProgress drive. It is null
     * before the menu is created and when the refresh item was removed.
     */
    private MenuItem progressMenuItem;

    /**
     * Remembers a startProgress call made before the menu existed, so onCreateOptionsMenu can
     * start the animation once the item appears; saved across recreation.
     */
    private boolean progressRequested;

    /**
     * Keeps the refresh item in the options menu; it is only set for expandable playlists.
     */
    private boolean refreshAction;

    /**
     * True while the info dialog is meant to be visible. Its OK and cancel handlers clear it, and
     * onCreate uses it to shorten the playlist load age when the dialog is being restored.
     */
    boolean showingInfo;

    private Playlist playlist;

    private CacheCallback playlistCallback;

    private SeekBar seekBar;

    private TextView timeView;

    private TextView nowPlayingView;

    private ImageButton playButton;

    private ImageButton skipButton;

    private ImageButton stopButton;

    /**
     * -1 means not yet chosen; onCreate replaces it with the resource default. It supplies the
     * station label used as fallback share text.
     */
    int accentColor = -1;

    /**
     * Context-menu kind (1, 2 or 3) of a pending ringtone request, held across the permission
     * dialog or the system settings round trip; -1 means nothing is pending.
     */
    private int requestCode = -1; // Stashed value

    /**
     * Playlist index of the track a pending ringtone request applies to; it is always reset to -1
     * together with requestCode.
     */
    private int requestType = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private StreamMode playerMode = StreamMode.STREAM;

    /**
     * A single reused Toast, so rapid mode changes replace the visible message instead of queuing
     * several.
     */
    private Toast toast = null;

    /**
     * This starting colour stays until applyThemeColor resolves a theme accent or receives a
     * toolbar swatch colour.
     */
    private int iconColor = -536870913;

    private int textColor = -536870913;

    /**
     * Set as soon as bindService is called, so onStart and playTrack do not bind a second time
     * while the connection is still pending; onStop resets it after unbinding.
     */
    private boolean bindRequested = false;

    private boolean serviceBound = false;

    /**
     * The four flags below gate which context-menu entries are added and which selections are
     * acted on. Nothing in this class changes them after initialisation, so only sharing is
     * enabled.
     */
    private boolean ringtoneMenu = false;

    private boolean alarmMenu = false;

    private boolean notificationMenu = false;

    private boolean shareMenu = true;

    /**
     * When false, onCreateOptionsMenu removes the share item entirely.
     */
    private boolean showShareAction = true;

    /**
     * Phase of the pause blink; the blinker runnable flips it on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted from fetch listeners run on the thread that
     * built the activity.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * whichever of onServiceConnected or refreshPlaylistView finds both the playlist and the
     * service present.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService, used by onStart and playTrack. On connect it refreshes the
     * controls and then makes the service and this screen share one Playlist object.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read through serviceRef; the
            // later null checks cover get() returning null.
            Radio234618.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio234618.this.serviceBound = true;
            Radio234618.this.updatePlaybackUi();
            // A service already paused on this playlist resumes the time blink, since no Paused
            // broadcast will arrive for that earlier state.
            if(Radio234618.this.audioService != null && Radio234618.this.isPlayingThisPlaylist() && Radio234618.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio234618.this.startBlinking();
            }

            // Reconciles playlists. If the service holds a non-empty playlist that isSameAs this
            // one, this screen adopts the service's instance, keeping its current index and state,
            // and points the adapter at it. If the service has none or an empty one, it receives
            // this playlist. A different station's playlist is left untouched.
            if(Radio234618.this.playlist != null && Radio234618.this.audioService != null) {
                Playlist servicePlaylist = Radio234618.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Radio234618.this.playlist.isSameAs(servicePlaylist)) {
                        Radio234618.this.playlist = servicePlaylist;
                        Radio234618.this.audioService.playerType = 3;
                        Radio234618.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio234618.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio234618.this.audioService.setPlaylist(Radio234618.this.playlist);
                    Radio234618.this.audioService.playerType = 3;
                    Radio234618.this.audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack wins over autoPlayPending; the return skips the second
                // branch, and both markers are cleared so the track starts only once.
                if(Radio234618.this.autoPlayTrack >= 0) {
                    Radio234618.this.playTrack(Radio234618.this.autoPlayTrack);
                    Radio234618.this.autoPlayTrack = -1;
                    Radio234618.this.autoPlayPending = false;
                    return;
                }

                if(Radio234618.this.autoPlayPending) {
                    Radio234618.this.playTrack(0);
                    Radio234618.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio234618.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; it is not bound in this class, so it acts only if something
     * else binds it with this connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio234618.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio234618.this.cacheBound = true;
            // The shared cache file is opened before the station-specific file name is passed to
            // mergeAndDelete.
            Radio234618.this.audioCacheService.openFile("audio_cache.dat");
            Radio234618.this.audioCacheService.mergeAndDelete("Radio234618_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio234618.this.cacheBound = false;
            // The playlist callback is dropped along with the connection.
            Radio234618.this.playlistCallback = null;
        }
    };

    // Toggles the time text on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Radio234618.this.timeView != null) {
                // blinkVisible starts false, so the first tick hides the time and sets it true;
                // the second tick shows it again, and so on.
                if(Radio234618.this.blinkVisible) {
                    Radio234618.this.timeView.setVisibility(View.VISIBLE);
                } else {
                    Radio234618.this.timeView.setVisibility(View.INVISIBLE);
                }

                Radio234618.this.blinkVisible = !Radio234618.this.blinkVisible;
            }
        }
    });

    /**
     * Refreshes the position display and re-posts itself 1000 ms later on the same view while the
     * service reports isPlaying; once playback stops it simply does not re-post. onStop removes it
     * from both the time view and the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Radio234618.this.audioService != null) {
                if(Radio234618.this.seekBar != null) {
                    int position = Radio234618.this.audioService.getPosition();
                    // A position of -1 means the service has none, and the label falls back to
                    // "0:00".
                    if(position != -1) {
                        Radio234618.this.seekBar.setProgress(position);
                        Radio234618.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio234618.this.seekBar.setProgress(position);
                        Radio234618.this.setTimeText("0:00");
                    }

                    if(Radio234618.this.audioService.isPlaying()) {
                        Radio234618.this.seekBar.postDelayed(Radio234618.this.progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time text is updated, and the next run is posted on
                // the time view instead.
                int position = Radio234618.this.audioService.getPosition();
                if(position != -1) {
                    Radio234618.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio234618.this.setTimeText("0:00");
                }

                if(Radio234618.this.audioService.isPlaying()) {
                    Radio234618.this.timeView.postDelayed(Radio234618.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receives the service's local broadcasts, registered in onStart. Every event is dropped
     * unless the service is playing this screen's playlist, so another station's playback never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio234618.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState name, because Enum.valueOf
                // throws for any other string and for null.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops any blink and zeroes the position.
                    case Preparing:
                        if(Radio234618.this.audioService != null) {
                            Radio234618.this.setNowPlayingText(Radio234618.this.audioService.getNowPlayingText());
                        }

                        Radio234618.this.updateControls(true);
                        Radio234618.this.stopBlinking();
                        if(Radio234618.this.seekBar != null) {
                            Radio234618.this.seekBar.setProgress(0);
                        }

                        Radio234618.this.setTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and controls. The label is blanked only when it
                    // currently shows something other than the idle string; for example, an error
                    // message is cleared but "idle" stays.
                    case Stopped:
                        Radio234618.this.resetSeekBar();
                        Radio234618.this.updateControls(false);
                        Radio234618.this.stopBlinking();
                        if(Radio234618.this.statusText != null && !Radio234618.this.statusText.equals(Radio234618.this.getString(R.string.status_idle))) {
                            Radio234618.this.setNowPlayingText("");
                        }
                        break;
                    // Playing restarts the position updates through updatePlaybackUi.
                    case Playing:
                        Radio234618.this.updatePlaybackUi();
                        Radio234618.this.updateControls(true);
                        Radio234618.this.stopBlinking();
                        break;
                    // Paused shows the play button again and starts blinking the time.
                    case Paused:
                        Radio234618.this.updateControls(false);
                        Radio234618.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the list can reflect the current track's
                // state.
                RecyclerView.Adapter adapter = Radio234618.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // A seek report moves the bar when it exists and always rewrites the time text; a
            // missing extra reads as 0.
            if("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                if(Radio234618.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    Radio234618.this.seekBar.setProgress(position);
                    Radio234618.this.setTimeText(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                Radio234618.this.setTimeText(TimeFormatter.format(position));
                return;
            }

            // An empty or null text becomes the idle string. A non-empty text arriving while the
            // service is Stopped and the label shows something other than idle is replaced by "",
            // so a late title does not reappear after a stop.
            if("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                if(text != null && text.length() != 0) {
                    if(Radio234618.this.audioService != null && Radio234618.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio234618.this.statusText != null
                            && !Radio234618.this.statusText.equals(Radio234618.this.getString(R.string.status_idle))) {
                        text = "";
                    }
                } else {
                    text = Radio234618.this.getString(R.string.status_idle);
                }

                Radio234618.this.setNowPlayingText(text);
                return;
            }

            // Only ERROR reaches the body, which shows the message when one is attached;
            // TRACK_CHANGED and any other action have no effect here.
            if(!"com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if(message != null) {
                    Radio234618.this.setNowPlayingText(message);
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
     * Handles results from Radio234618_PlaylistManager for loads, expansions, saves and errors.
     * Loaded and expanded playlists become this screen's playlist and are handed to the service
     * when it is idle or already on this playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev241078.app226377.Radio234618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean useServicePlaylist = false;
            // useServicePlaylist is decided before this.playlist is replaced, so isSameAs compares
            // the service's playlist with the previous one held here.
            if(loaded) {
                if(Radio234618.this.audioService != null
                        && (Radio234618.this.audioService.getPlaylist() == null || Radio234618.this.audioService.getPlaylist().isSameAs(Radio234618.this.playlist))) {
                    useServicePlaylist = true;
                }

                // A freshly loaded playlist always starts with repeat OFF and takes its order mode
                // from the stored preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = Radio234618.this.getPlaylistMode();
                // The manager passes the loaded playlist through its static last-playlist slot,
                // not through the intent; if that slot is null nothing changes.
                Playlist loadedPlaylist = Radio234618_PlaylistManager.getLastPlaylist();
                if(loadedPlaylist != null) {
                    Radio234618.this.playlist = loadedPlaylist;
                    Radio234618.this.playlist.repeatMode = repeatMode;
                    Radio234618.this.playlist.playlistMode = playlistMode;
                    Radio234618.this.syncServicePlaylist(Radio234618.this.playlist);
                    Radio234618.this.refreshPlaylistView();
                    // The loaded playlist is written straight back through the manager.
                    Radio234618.this.savePlaylist();
                    if(useServicePlaylist) {
                        Radio234618.this.audioService.setPlaylist(Radio234618.this.playlist);
                        Radio234618.this.audioService.playerType = 3;
                    }

                    Radio234618.this.updatePlaybackUi();
                    if(Radio234618.this.audioService != null && Radio234618.this.isPlayingThisPlaylist()
                            && Radio234618.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio234618.this.startBlinking();
                    }
                }
                return;
            }

            // When nothing could be loaded, the playlist is rebuilt from the resource arrays.
            if("com.mivorio.dev241078.app226377.Radio234618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio234618.this.expandPlaylist();
                return;
            }

            // Same adoption as a load, except nothing is saved here, because the expand request
            // already asked the manager to save afterwards. The refresh animation stops even when
            // no playlist came back.
            if("com.mivorio.dev241078.app226377.Radio234618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Radio234618.this.audioService != null
                        && (Radio234618.this.audioService.getPlaylist() == null || Radio234618.this.audioService.getPlaylist().isSameAs(Radio234618.this.playlist))) {
                    useServicePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = Radio234618.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio234618_PlaylistManager.getLastPlaylist();
                if(expandedPlaylist != null) {
                    Radio234618.this.playlist = expandedPlaylist;
                    Radio234618.this.playlist.repeatMode = repeatMode;
                    Radio234618.this.playlist.playlistMode = playlistMode;
                    Radio234618.this.syncServicePlaylist(Radio234618.this.playlist);
                    Radio234618.this.refreshPlaylistView();
                    if(useServicePlaylist) {
                        Radio234618.this.audioService.setPlaylist(Radio234618.this.playlist);
                        Radio234618.this.audioService.playerType = 3;
                    }
                }

                Radio234618.this.stopProgress();
                return;
            }

            // Only ERROR reaches the switch, and only ERROR_EXPANDING stops the refresh animation;
            // load and save errors, unknown statuses and a missing status extra change nothing.
            if(!"com.mivorio.dev241078.app226377.Radio234618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226377.Radio234618.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if(statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio234618.this.stopProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's record of each playlist track with the files on disk and with
     * what the service is playing. It returns true when any record changed, so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio234618 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean resultValue = (Boolean) result;
            // A cancelled task or an unchanged result leaves the list alone.
            if(!this.isCancelled() && resultValue.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean resultValue = false;
            if(currentPlaylist != null && activity.audioCacheService != null) {
                // A downloaded mark is kept only while on Wi-Fi and while the cached file exists;
                // canQueue decides whether queued downloads may start now.
                boolean isWifi = ConnectivityHelper.isWifi();
                boolean canQueue = ConnectivityHelper.canDownload();
                if(activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is what each row is
                    // compared against, instead of a real track.
                    AudioItem playingTrack = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    // The loop also checks isCancelled, so onStop can end a long pass early.
                    for(int i = 0; i < len && !this.isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if(playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isPlayingTrack = playlistItem.isSameAs(playingTrack);
                            if(activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: an item marked downloaded while not on Wi-Fi loses the
                                // mark. An item in state DOWNLOADED without the flag is promoted
                                // to downloaded when on Wi-Fi with its file present, and is reset
                                // to NONE otherwise.
                                if(cacheItem.downloaded) {
                                    if(!(isWifi && activity.isCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        resultValue = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(isWifi && activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    resultValue = true;
                                }

                                // queuedState is read from the record fetched earlier in this
                                // pass. Queued downloadable non-stream tracks start downloading,
                                // and a PLAYING or STREAMING mark left on a track that is not the
                                // one now playing becomes STOPPED.
                                CacheItem.CacheState queuedState = cacheItem.state;
                                if(canQueue && queuedState == CacheItem.CacheState.QUEUED) {
                                    if(playlistItem.isDownloadable() && !playlistItem.type.isStream()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if((queuedState == CacheItem.CacheState.PLAYING || queuedState == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isPlayingTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    resultValue = true;
                                }
                            }

                            // The current track of this playlist gets STREAMING, PLAYING or PAUSED
                            // from the service's state; when it is neither playing nor paused it
                            // is skipped.
                            if(playingPlaylist && isPlayingTrack) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState playState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, playState);
                                resultValue = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; the continue statements
                    // skip records that need no change, so resultValue stays false for them.
                    int len = activity.playlist.size();
                    for(int i = 0; i < len && !this.isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if(playlistItem != null) {
                            String uri = playlistItem.uri;
                            if(activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    if(isWifi && activity.isCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(isWifi && activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                resultValue = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The Boolean is boxed because this AsyncTask is declared without type parameters.
            return new Boolean(resultValue);
        }
    }

    /**
     * Builds share text. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)", and a stream then gets " " plus its uri. Without a title only the uri is used, and a
     * null item gives "". The result is always wrapped in the share_now_playing format.
     */
    private String buildTrackText(AudioItem item) {
        String items = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                items = title;
                if(hasArtist || hasAlbum || hasYear) {
                    items = title + " (";
                    if(hasArtist) {
                        items = items + artist;
                        if(hasAlbum) {
                            items = items + ", " + album;
                        }
                        if(hasYear) {
                            items = items + ", " + year;
                        }
                    } else if(hasAlbum) {
                        items = items + album;
                        if(hasYear) {
                            items = items + ", " + year;
                        }
                    } else if(hasYear) {
                        items = items + year;
                    }

                    items = items + ")";
                }

                if(item.isStream()) {
                    if(items.length() > 0) {
                        items = items + " ";
                    }

                    items = items + item.uri;
                }
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    items = item.uri;
                }
            }
        }

        String shareText = this.getString(R.string.share_now_playing, new Object[]{items});
        return shareText;
    }

    /**
     * Stores the request, then ensures storage permission. If the permission is granted it applies
     * the ringtone at once, mapping menu kind 1 to ringtone type 1, 2 to 2 and 3 to 4. Otherwise
     * it asks, with or without a rationale dialog, and onRequestPermissionsResult finishes the job
     * using the stored index.
     */
    private void requestRingtoneWithPermission(int menuType, int offset) {
        this.requestCode = menuType;
        this.requestType = offset;
        // A non-zero result means the permission is not granted.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.storage_permission_rationale), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative button and -1 the positive one. Only OK continues to
                        // the system prompt, using the stored kind as request code; cancel, back
                        // and any other button drop the stored request.
                        switch(which) {
                            case -2:
                                Radio234618.this.requestCode = -1;
                                Radio234618.this.requestType = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio234618.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio234618.this.requestCode);
                                return;
                            default:
                                Radio234618.this.requestCode = -1;
                                Radio234618.this.requestType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio234618.this.requestCode = -1;
                        Radio234618.this.requestType = -1;
                    }
                });
            } else {
                // The menu kind doubles as the request code, so onRequestPermissionsResult can
                // tell which ringtone type was asked for.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, menuType);
            }
        } else {
            switch(menuType) {
                case 1:
                    this.setRingtone(offset, 1);
                    break;
                case 2:
                    this.setRingtone(offset, 2);
                    break;
                case 3:
                    this.setRingtone(offset, 4);
                    break;
                default:
                    break;
            }

            // The request is finished, so the stored kind and index are cleared.
            this.requestCode = -1;
            this.requestType = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist with the given age limit; the
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 86,400,000 ms,
     * which is 24 hours, or 0 while the info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234618.PlaylistManager.action.LOAD", (Uri)null, this, Radio234618_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234618_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called by the fetch listeners. Clearing trackInfoTask and pendingItem first means a save or
     * cancel from here on will not restart the fetch. The posted work then removes the progress
     * dialog so it is rebuilt and re-prepared next time, fills the info fields, resets the scroll
     * and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackStats stats) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio234618.this.removeDialog(3);
                    Radio234618.this.fillTrackInfo(item, stats);
                    Radio234618.this.infoScrollY = 0;
                    Radio234618.this.showingInfo = true;
                    Radio234618.this.showDialog(2);
                    Radio234618.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the order mode to this screen's playlist and to the service's playlist, which may be
     * the same object, then persists it under PLAYLIST_MODE for getPlaylistMode. A null or empty
     * message shows no toast, which is what the options menu passes.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
        if(this.playlist != null) {
            this.playlist.playlistMode = playlistMode;
        }

        Playlist audioPlaylist = null;
        if(this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }

        if(audioPlaylist != null) {
            audioPlaylist.playlistMode = playlistMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Repeat mode reaches the service through setRepeatMode and the local playlist through its
     * field, and is stored under REPEAT_MODE. The playlist receiver and expandPlaylist set OFF on
     * every new playlist regardless of this stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Builds the dialog text for a track. With statistics, the title gains a blank line and the
     * current song title, and the details list online or offline status, current and unique
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * blanked, so those rows stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackStats stats) {
        String details;
        // The empty statistics object is recognised by identity with TrackStats.empty(), which is
        // what the error paths pass.
        if(stats != null && stats != TrackStats.empty()) {
            String separator = System.getProperty("line.separator");
            this.infoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;
            details = new StringBuilder().append(this.getString(stats.streamStatus != 0 ? R.string.stream_online : R.string.stream_offline)).append(separator)
                    .append(this.getString(R.string.stream_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(separator).append(this.getString(R.string.stream_peak_listeners, Integer.valueOf(stats.peakListeners))).append(separator)
                    .append(this.getString(R.string.stream_max_listeners, Integer.valueOf(stats.maxListeners))).append(separator)
                    .append(this.getString(R.string.stream_bitrate, Integer.valueOf(stats.bitrate))).toString();
        } else {
            this.infoTitle = item.title;
            details = "";
        }
        this.infoShoutcast = details;
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = item.description;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value; back or an
     * outside touch reach the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the button found under R.id.pauseButton only when playback is running on this
     * playlist, and the play button otherwise. Both views are looked up lazily because they live
     * in the stub-inflated player bar.
     */
    private void updateControls(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.playButton);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.skipButton == null) {
            this.skipButton = (ImageButton)this.findViewById(R.id.pauseButton);
        }

        if(this.skipButton != null) {
            if(showPause) {
                this.skipButton.setVisibility(View.VISIBLE);
                return;
            }

            this.skipButton.setVisibility(View.GONE);
        }
    }

    /**
     * False while the cache service is unbound or the name is null or empty; otherwise the name is
     * resolved to a full path by the cache service and checked on disk.
     */
    private boolean isCached(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    // True unless the uri equals the one remembered in lastHtml.
    private boolean hasNewHtml(String uri) {
        // A null uri also returns false, so onPrepareDialog treats it like a stream already known
        // to have no statistics.
        return uri != null && !uri.equals(this.lastHtml);
    }

    /**
     * Explains, then opens the system write-settings screen for this package with request code 50;
     * onActivityResult picks the stored request back up. Cancel or back drop the stored request.
     */
    private void requestWriteSettings(int menuType, int offset) {
        this.requestCode = menuType;
        this.requestType = offset;
        this.showConfirmDialog(this.getString(R.string.write_settings_rationale), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Radio234618.this.requestCode = -1;
                        Radio234618.this.requestType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                        Radio234618.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio234618.this.requestCode = -1;
                        Radio234618.this.requestType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio234618.this.requestCode = -1;
                Radio234618.this.requestType = -1;
            }
        });
    }

    /**
     * Hands a new playlist to the service without losing its place. If the service holds a
     * different object that isSameAs the new one, its current index is carried over. If that index
     * no longer points at the service's current item, the item is searched for by identity and
     * then by uri. A service playing an unrelated playlist is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(servicePlaylist != this.playlist) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index 3 holds a different item than the one playing,
                    // so the playing item is looked up in the new playlist, and an index of -1
                    // after both searches leaves the current index unchanged.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied over even when the service already holds this very
                // object.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text is ignored; otherwise the one shared toast is retargeted and shown.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * -1 asks for a colour derived from the theme's station accent: the contrast colour of that
     * accent. If the attribute is missing, iconColor keeps its previous value. The chosen colour
     * tints the play, pause and stop icons and both text labels. onCreate passes -1 and
     * onToolbarSwatchReady passes the swatch's text colour.
     */
    private void applyThemeColor(int color) {
        if(color == -1) {
            int resId = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
            if(resId != 0) {
                color = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, resId));
                this.iconColor = color;
            }
        } else {
            this.iconColor = color;
        }

        this.textColor = this.iconColor;
        int resId = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
        if(resId != 0) {
            // textColor is a blend of the theme accent and the icon colour when the accent
            // attribute resolves.
            this.textColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, resId), this.iconColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.playButton);
        if(playView != null) {
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView skipView = (ImageView)this.findViewById(R.id.pauseButton);
        if(skipView != null) {
            skipView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlaying = (TextView)this.findViewById(R.id.nowPlayingText);
        if(nowPlaying != null) {
            nowPlaying.setTextColor(this.iconColor);
        }

        TextView time = (TextView)this.findViewById(R.id.positionText);
        if(time != null) {
            time.setTextColor(this.iconColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.skipButton);
        if(stopView != null) {
            stopView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, a
     * non-stream track and, for ringtone type 1 only, a telephony-capable device. The first
     * failure shows a long toast. Otherwise SetRingtoneService receives the track, the playlist
     * folder and the type.
     */
    private void setRingtone(int index, int type) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item;
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if(item != null) {
                    if(item.type.isStream()) {
                        Toast.makeText(this, this.getString(R.string.ringtone_stream_refused, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!this.isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.ringtone_needs_phone, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.ringtone_needs_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The time label is looked up lazily, since onStop drops some cached views and the layout
     * comes from a stub.
     */
    private void setTimeText(String text) {
        if(this.timeView == null) {
            this.timeView = (TextView)this.findViewById(R.id.positionText);
        }

        if(this.timeView != null) {
            this.timeView.setText(text);
        }
    }

    /**
     * Sets the current index even when nothing is played, then starts the service with that index
     * only if the adapter has a row there and the service exists. Clearing nowPlayingView makes
     * updatePlaybackUi fetch the service's text again. If the connection dropped, it rebinds with
     * the same intent and leaves the UI update to onServiceConnected.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.nowPlayingView = null;
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, 1);
                return;
            }

            this.updatePlaybackUi();
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives in saved state even when
     * the view is not found.
     */
    private void setNowPlayingText(String text) {
        this.statusText = text;
        if(this.nowPlayingView == null) {
            this.nowPlayingView = (TextView)this.findViewById(R.id.nowPlayingText);
        }

        if(this.nowPlayingView != null) {
            this.nowPlayingView.setText(text);
        }
    }

    /**
     * Maps ringtone types to display names: 1 to ringtone, 2 to notification and 4 to alarm; any
     * other value, for example 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if(type != 4) {
            switch(type) {
                case 1:
                    resId = R.string.ringtone_kind_ringtone;
                    break;
                case 2:
                    resId = R.string.ringtone_kind_notification;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.ringtone_kind_alarm;
        }

        return this.getString(resId);
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the manager. An expander built without
     * resources provides the path and modes and is parked as the manager's last playlist, while
     * the intent carries the four resource array ids from which the manager builds the tracks, and
     * asks for a save afterwards. The refresh animation runs until the EXPANDED or ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234618.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio234618_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio234618/radio_playlist_226377_241078_234618";
        expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        expander.playlistMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio234618_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio234618_track_files);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio234618_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio234618_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio234618_track_types);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234618_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startProgress();
    }

    /**
     * Creates the adapter on first use and swaps the playlist afterwards, then scrolls to the row
     * saved by savePlaybackState. Auto-play runs only when the service is stopped, or paused on a
     * different playlist; because && binds tighter, that reads stopped || (paused && !same). A
     * service currently playing suppresses it, but the request is still consumed.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.radio234618_playlist_row));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(0);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no pending request nothing else happens, and autoPlayPending keeps its
                // false value.
                if(!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named private preferences file holding the order and repeat modes, separate from
     * getPreferences(0), which holds list position and track.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, and Enum.valueOf throws if it names no PlaylistMode. Without a stored
     * name, the order comes from this playlist, then from the service, and finally defaults to
     * SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences prefs = this.getPrefs();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.PlaylistMode mode = modeName != null ? Playlist.PlaylistMode.valueOf(modeName) : null;
        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.playlistMode;
            }
            if(this.audioService != null) {
                return this.audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is, which is reported as -1), plus the
     * playlist's player state and current index. Nothing is written until the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate used across this class: the service and this screen must both have a playlist, and
     * the two must be isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Needs the time view so it can be left visible; if the view was never found, the blinker is
     * not stopped here.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.timeView != null) {
            this.blinker.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 there is no WRITE_SETTINGS grant to check, so writing is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Phone type 0 means no telephony; a missing TelephonyManager counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean isPhoneCapable = true;
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        if(manager != null) {
            isPhoneCapable = manager.getPhoneType() != 0;
        }

        return isPhoneCapable;
    }

    /**
     * Without the menu item yet, the request is remembered for onCreateOptionsMenu.
     */
    private void startProgress() {
        if(this.progressMenuItem != null) {
            MenuItemProgress.start(this.progressMenuItem);
            this.progressRequested = false;
        } else {
            this.progressRequested = true;
        }
    }

    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekBar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * The remembered request is cleared whether or not the item exists.
     */
    private void stopProgress() {
        if(this.progressMenuItem != null) {
            MenuItemProgress.stop(this.progressMenuItem);
        }

        this.progressRequested = false;
    }

    /**
     * Acts only for this playlist. An active service sets the text (only when the view is not
     * cached yet), the current position and the once-per-second updater; an inactive one just
     * shows "0:00". The buttons then follow isPlaying.
     */
    private void updatePlaybackUi() {
        if(this.audioService != null && this.isPlayingThisPlaylist()) {
            if(this.audioService.isActive()) {
                if(this.nowPlayingView == null) {
                    this.setNowPlayingText(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if(this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updateControls(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234618.PlaylistManager.action.SAVE", (Uri)null, this, Radio234618_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234618_playlist.json");
        // The SAVE intent carries only the file name; the playlist itself goes through the
        // manager's static slot, which must be set before the service starts.
        Radio234618_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if(this.blinker != null) {
            this.blinker.start();
        }
    }

    @Override
    public final void onItemClick(int adapterPosition) {
        // Negative positions, such as a row already removed from the adapter, are ignored.
        if(adapterPosition < 0) {
            return;
        }

        this.playTrack(adapterPosition);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        if(this.playlist != null && this.playlist.isValidIndex(adapterPosition)) {
            AudioItem item = this.playlist.getItem(adapterPosition);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, adapterPosition, 0, R.string.context_track_info);
            } else {
                menu.setHeaderTitle(R.string.context_header_untitled);
            }

            // The ringtone entry also needs a telephony-capable device.
            if(this.ringtoneMenu && this.isPhoneCapable()) {
                menu.add(1, adapterPosition, 0, R.string.context_set_ringtone);
            }

            if(this.alarmMenu) {
                menu.add(2, adapterPosition, 0, R.string.context_set_notification);
            }

            if(this.notificationMenu) {
                menu.add(3, adapterPosition, 0, R.string.context_set_alarm);
            }

            if(this.shareMenu) {
                menu.add(4, adapterPosition, 0, R.string.context_share_track);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.radio234618_title);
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
        String[] classNameArray = this.getResources().getStringArray(R.array.station_parent_classes);
        return classNameArray;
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen. If writing is now allowed, the
        // stored request continues with the storage permission step; otherwise it is dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.requestCode != -1 && this.requestType != -1) {
                    this.requestRingtoneWithPermission(this.requestCode, this.requestType);
                }
            } else {
                this.requestCode = -1;
                this.requestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the current index, or at 0 without
     * a playlist. The pause and stop buttons send the matching service actions. Previous and next
     * either delegate to the service or only move the local selection. Shuffle toggles the order,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            Intent intent = null;
            int i = view.getId();
            if(i == R.id.playButton) {
                if(this.audioService == null) {
                    return;
                }

                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            } else if(i == R.id.pauseButton) {
                if(this.audioService == null) {
                    return;
                }

                intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                this.startService(intent);
            } else if(i == R.id.skipButton) {
                if(this.audioService == null) {
                    return;
                }

                intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                this.startService(intent);
            } else if(i == R.id.previous_button) {
                // Without playback on this playlist the selection moves but nothing plays.
                // Example: current index 0 gives -1, which is invalid, so the selection stays and
                // the list just redraws.
                if(this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    int previousIndex = this.playlist.getCurrentIndex() - 1;
                    if(this.playlist.isValidIndex(previousIndex)) {
                        this.playlist.setCurrentIndex(previousIndex);
                    }
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(i == R.id.next_button) {
                if(this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    int nextIndex = this.playlist.getCurrentIndex() + 1;
                    if(this.playlist.isValidIndex(nextIndex)) {
                        this.playlist.setCurrentIndex(nextIndex);
                    }
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(i == R.id.shuffleModeButton) {
                if(this.getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.order_shuffle_toast));
                } else {
                    this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.order_sequential_toast));
                }
            } else if (i == R.id.repeatModeButton) {
                // A missing playlist or repeat mode is treated as OFF, so the first press sets
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    default:
                        break;
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeat_one_toast));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeat_all_toast));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_off_toast));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Opening the progress dialog triggers onPrepareDialog, which starts the fetch for
        // pendingItem.
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if(audioItem != null) {
                    audioItem.type.isStream();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        Intent shareIntent = null;
        switch(groupId) {
            case 1:
                if(this.ringtoneMenu) {
                    if(this.canWriteSettings()) {
                        this.requestRingtoneWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettings(1, itemId);
                    }

                    return true;
                }
                return true;
            case 2:
                if(this.alarmMenu) {
                    if(this.canWriteSettings()) {
                        this.requestRingtoneWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettings(2, itemId);
                    }

                    return true;
                }
                return true;
            case 3:
                if(this.notificationMenu) {
                    if(this.canWriteSettings()) {
                        this.requestRingtoneWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettings(3, itemId);
                    }

                    return true;
                }
                return true;
            case 4:
                if(this.shareMenu) {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if(audioItem != null) {
                            String text = this.buildTrackText(audioItem);
                            // Because buildTrackText wraps even an empty body in the format
                            // string, the fallback station label is used only when that format
                            // yields an empty string.
                            String shareText = text.length() == 0 ? this.getString(R.string.share_now_playing, ResourceColors.getLabel(this, this.accentColor)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            case 11:
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next(),
                        // since the system shares PendingIntents that match in request code and
                        // intent.
                        int playRequestCode = IdGenerator.next();
                        Playlist plist = this.playlist;
                        String title = audioItem.title;
                        // The play intent carries the index, the player type, the playlist id, the
                        // manager prefix, the title and a PendingIntent that reloads the saved
                        // playlist, so the service can play the track after the download even
                        // without this screen.
                        Intent audioIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", (Uri)null, this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", itemId);
                        audioIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                        if(plist != null) {
                            audioIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", plist.id);
                        }

                        audioIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234618_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio234618_PlaylistManager.buildLoadIntent(this, "Radio234618_playlist.json");
                        audioIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, audioIntent, 0);
                        if(playPendingIntent != null) {
                            // Download and then play: handled through the bound cache service when
                            // it is available, or otherwise through a DOWNLOAD intent with the
                            // auto-play PendingIntent attached.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadPlayIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadPlayIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                                downloadPlayIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                                downloadPlayIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadPlayIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_cannot_cache_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                if(this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(itemId);
                    if(cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isStream()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(cacheItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", cacheItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the service is on this playlist and the index is
                // playable; the selection is consumed either way.
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent skipIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(skipIntent);
                    return true;
                }
                return true;
            case 17:
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                    return true;
                }
                return true;
            case 18:
                // Resets the stored progress of the track to 0, first stopping playback when this
                // track's playlist is the one playing. The list redraws only when something was
                // changed.
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null) {
                        // Deletion goes through the bound cache service, or through a DELETE
                        // intent when it is unbound.
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.radio234618_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.toolbarBannerStub);
        if(stub != null) {
            stub.setLayoutResource(R.layout.station_player_bar);
            // -1 is View.NO_ID, so the inflated bar keeps the id from its own layout.
            stub.setInflatedId(-1);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.playButton);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.skipButton == null) {
            this.skipButton = (ImageButton)this.findViewById(R.id.pauseButton);
        }

        if(this.skipButton != null) {
            this.skipButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.skipButton);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recyclerView);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.accentColor == -1) {
            this.accentColor = ResourceColors.getDefaultColor(this);
        }

        boolean restoringInfo;
        if(savedInstanceState != null) {
            // restoringInfo becomes true when the dialog was showing or a fetch was pending.
            restoringInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingInfo = restoringInfo;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                restoringInfo = true;
            }

            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setNowPlayingText(this.statusText);
            }

            this.progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringInfo = false;
        }

        Intent intent = this.getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreating the activity after rotation does
        // not start the track again.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The first track does not auto-play when the activity is created.
        this.autoPlayPending = false;
        // If the manager is already busy, its result will arrive by broadcast; this only restores
        // the refresh flags on a fresh launch and shows the animation while expanding.
        if(!Radio234618_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.radio234618_track_types, R.array.radio234618_track_files);
            if(this.playlistExpandable) {
                this.refreshAction = true;
                // 86,400,000 ms is 24 hours; 0 is passed while the info dialog is being restored.
                this.loadPlaylist(!this.showingInfo && !restoringInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio234618/radio_playlist_226377_241078_234618";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.radio234618_track_files, R.array.radio234618_track_titles, R.array.radio234618_track_descriptions, R.array.radio234618_track_types);
                resourceExpander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                resourceExpander.playlistMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.radio234618_track_types, R.array.radio234618_track_files);
                this.refreshAction = this.playlistExpandable;
            }

            if(Radio234618_PlaylistManager.isExpanding(this)) {
                this.startProgress();
            }
        }

        // 3 is the music stream, so the hardware volume keys control playback volume.
        this.setVolumeControlStream(3);
        AdBannerHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.main_linear_layout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        this.applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch(id) {
            case 2:
                this.infoDialogView = LayoutInflater.from(this).inflate(R.layout.station_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.infoDialogView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio234618.this.showingInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio234618.this.showingInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.track_info_loading));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, and removeDialog forces it to be
                // rebuilt and prepared afresh next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Radio234618.this.trackInfoTask != null) {
                            Radio234618.this.trackInfoTask.cancel(true);
                            Radio234618.this.trackInfoTask = null;
                            Radio234618.this.pendingItem = null;
                            Radio234618.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.station_options, menu);
        MenuItem shareItem;
        if(this.showShareAction) {
            shareItem = menu.findItem(R.id.menu_item_share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_station);
                }
            }
        } else {
            menu.removeItem(R.id.menu_item_share);
        }

        if(this.refreshAction) {
            this.progressMenuItem = menu.findItem(R.id.menu_item_refresh);
            if(this.progressRequested) {
                this.startProgress();
            }
        } else {
            this.progressMenuItem = null;
            menu.removeItem(R.id.menu_item_refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.main_linear_layout));
    }

    @Override
    protected void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean doStuff = false;
        Playlist.PlaylistMode playlistMode;
        Playlist.RepeatMode repeatMode;
        String text;
        Intent intent;
        int itemId = item.getItemId();
        switch(itemId) {
            case R.id.menu_item_party_mode:
                Toast.makeText(this, R.string.help_message, Toast.LENGTH_LONG).show();
                doStuff = true;
                break;
            case R.id.menu_item_refresh:
                // List position and track are saved before the rebuild replaces the playlist.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                doStuff = true;
                break;
            case R.id.menu_item_repeat_all_tracks:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    doStuff = true;
                }
                break;
            case R.id.menu_item_repeat_off:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    doStuff = true;
                }
                break;
            case R.id.menu_item_repeat_one_track:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    doStuff = true;
                }
                break;
            case R.id.menu_item_share:
                text = "";
                if(this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.status_idle))) {
                        text = this.getString(R.string.share_now_playing, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isStream()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildTrackText(this.playlist.getCurrentItem());
                }

                String shareText = text;
                if(text.length() == 0) {
                    shareText = this.getString(R.string.share_now_playing, new Object[]{ResourceColors.getLabel(this, this.accentColor)});
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                doStuff = true;
                break;
            case R.id.menu_item_play_in_sequential_order:
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                this.setPlaylistMode(playlistMode, null);
                break;
            case R.id.menu_item_play_in_custom_order:
                playlistMode = Playlist.PlaylistMode.SHUFFLE;
                this.setPlaylistMode(playlistMode, null);
                break;
            // The stop button's id in the options menu stops the service.
            case R.id.skipButton:
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                doStuff = true;
                break;
            default:
                break;
        }

        if(!doStuff && !super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingInfo && this.infoDialogView != null) {
                View viewGroup = this.infoDialogView;
                TextView title = (TextView)viewGroup.findViewById(R.id.playerTitle);
                if(title != null) {
                    String titleText;
                    if(this.infoTitle != null && this.infoTitle.length() > 0) {
                        titleText = this.infoTitle;
                    } else {
                        titleText = this.getString(R.string.track_info_untitled);
                    }

                    title.setText(titleText);
                }

                View artistLabel = viewGroup.findViewById(R.id.artist_divider_top);
                View artistDivider = viewGroup.findViewById(R.id.artist_divider_bottom);
                TextView artist = (TextView)viewGroup.findViewById(R.id.artistText);
                if(this.infoArtist != null && this.infoArtist.length() > 0) {
                    if(artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }

                    if(artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }

                    if(artist != null) {
                        artist.setText(this.infoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }

                    if(artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }

                    if(artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumLabel = viewGroup.findViewById(R.id.album_divider_top);
                View albumDivider = viewGroup.findViewById(R.id.album_divider_bottom);
                TextView album = (TextView)viewGroup.findViewById(R.id.albumText);
                if(this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if(albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }

                    if(albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }

                    if(album != null) {
                        album.setText(this.infoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }

                    if(albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }

                    if(album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearLabel = viewGroup.findViewById(R.id.year_divider_top);
                View yearDivider = viewGroup.findViewById(R.id.year_divider_bottom);
                TextView year = (TextView)viewGroup.findViewById(R.id.yearText);
                if(this.infoYear != null && this.infoYear.length() > 0) {
                    if(yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }

                    if(yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }

                    if(year != null) {
                        year.setText(this.infoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }

                    if(yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }

                    if(year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = viewGroup.findViewById(R.id.shoutcast_divider_top);
                View shoutcastDivider = viewGroup.findViewById(R.id.shoutcast_divider_bottom);
                TextView shoutcast = (TextView)viewGroup.findViewById(R.id.shoutcastText);
                if(this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if(shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }

                    if(shoutcast != null) {
                        shoutcast.setText(this.infoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }

                    if(shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }

                    if(shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = viewGroup.findViewById(R.id.description_divider_top);
                View descriptionDivider = viewGroup.findViewById(R.id.description_divider_bottom);
                TextView description = (TextView)viewGroup.findViewById(R.id.descriptionText);
                if(this.infoDescription != null && this.infoDescription.length() > 0) {
                    if(descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }

                    if(descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }

                    if(description != null) {
                        description.setText(this.infoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; scrolling earlier would have no room to move.
                        final ScrollView scrollView = (ScrollView)viewGroup.findViewById(R.id.trackInfoScroll);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio234618.this.infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }

                    if(descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }

                    if(description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            final AudioItem item = this.pendingItem;
            if(item != null) {
                // Streams fetch live statistics through Downloader, unless this uri is the one
                // remembered in lastHtml as returning none, in which case the dialog opens with
                // empty statistics.
                if(item.type.isStream()) {
                    if(this.hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackStats stats) {
                                // A null result remembers the uri, so a later request for the same
                                // stream skips the fetch.
                                if(stats == null) {
                                    Radio234618.this.lastHtml = item.uri;
                                    Radio234618.this.showTrackInfo(item, TrackStats.empty());
                                    return;
                                }
                                Radio234618.this.showTrackInfo(item, stats);
                            }
                        };
                        Downloader task = new Downloader(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, TrackStats.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(TrackStats stats) {
                        Radio234618.this.showTrackInfo(item, stats);
                    }
                };
                // Asset tracks are read through a file descriptor from the app's assets, while any
                // other track goes to TrackInfoLoader by uri.
                if(item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty
                        // folder opens the uri as is.
                        String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio234618.this.showTrackInfo(item, TrackStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                TrackInfoLoader loader = new TrackInfoLoader(listener);
                this.trackInfoTask = loader;
                loader.execute(new String[]{item.uri});
                return;
            }

            // Without a pending track, for example after a restore, the progress dialog is removed
            // instead of left spinning.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio234618.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean doMenu = super.onPrepareOptionsMenu(menu);
        return doMenu;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.requestType, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.requestType, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.requestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.requestCode = -1;
        this.requestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio234618_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Marks a configuration change in progress; onPause clears the flag again.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingInfo);
        if(this.showingInfo && this.infoDialogView != null) {
            View scrollView = this.infoDialogView.findViewById(R.id.trackInfoScroll);
            if(scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRequested);
        outState.putBoolean("NeedRefreshAction", this.refreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getStreamMode(this);
        Intent intent;
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if(this.audioReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234618.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio234618_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The blinking and the progress updates restart from onStart and onServiceConnected.
        this.stopBlinking();
        if(this.timeView != null) {
            this.timeView.removeCallbacks(this.progressUpdater);
        }
        if(this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }

        this.nowPlayingView = null;
        this.seekBar = null;
        this.stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if(bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.toolbarBannerStub);
            if(layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.station_screen);
    }
}
