/*
 * Shows a fixed radio playlist in a RecyclerView and controls playback through a bound
 * AudioService, sending start intents to the service and following it through local broadcasts.
 * The playlist is either built at once from four resource arrays or requested from
 * Radio234612_PlaylistManager. In that case PlaylistManagerReceiver takes the result from the
 * manager's static holder and passes it to the service through syncPlaylist. onStart binds the
 * service and registers three receivers; onStop saves, unbinds, unregisters and stops timers, so
 * every callback here must cope with audioService being null. Context menu actions lead to
 * ringtone setting behind permission dialogs, sharing, caching and a track info dialog filled by
 * background tasks.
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

/**
 * The activity is its own click listener for the transport buttons wired in onCreate, and its own
 * row-click and row-context-menu listener for the PlaylistAdapter created in refreshPlaylistView.
 */
public class Radio234612 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Copies AudioService broadcasts onto the transport buttons, the seek bar, the time view and
     * the status line. It is registered with LocalBroadcastManager in onStart and unregistered in
     * onStop, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds this activity's own playlist, so
            // playback started from another screen never changes these controls; this also drops
            // everything while the service is unbound.
            if (!isPlaybackActive())
            {
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action))
            {
                String extraState = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(extraState);
                switch (playerState)
                {
                    // A new track is preparing: the now playing text is taken from the service,
                    // the pause layout is shown, any blinking stops and the seek bar and time
                    // start again from zero.
                    case Preparing:
                        if (Radio234612.this.audioService != null)
                        {
                            Radio234612.this.setStatusText(Radio234612.this.audioService.getNowPlayingText());
                        }
                        Radio234612.this.updatePlaybackButtons(true);
                        Radio234612.this.stopBlinking();
                        if (Radio234612.this.seekBar != null)
                        {
                            Radio234612.this.seekBar.setProgress(0);
                        }
                        Radio234612.this.setTimeText("0:00");
                        break;
                    // On stop the status line is cleared, except when it already shows the
                    // no_track text, which is left as it is.
                    case Stopped:
                        Radio234612.this.resetProgress();
                        Radio234612.this.updatePlaybackButtons(false);
                        Radio234612.this.stopBlinking();
                        if ((Radio234612.this.statusText != null) && (!Radio234612.this.statusText.equals(Radio234612.this.getString(R.string.no_track))))
                        {
                            Radio234612.this.setStatusText("");
                        }
                        break;
                    // refreshNowPlaying also restarts the one-second progress updater, so the time
                    // view starts moving again as soon as playback resumes.
                    case Playing:
                        Radio234612.this.refreshNowPlaying();
                        Radio234612.this.updatePlaybackButtons(true);
                        Radio234612.this.stopBlinking();
                        break;
                    // Paused shows the play button and starts the blink timer, which makes the
                    // time view flash until the next state change calls stopBlinking.
                    case Paused:
                        Radio234612.this.updatePlaybackButtons(false);
                        Radio234612.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change rebinds every row, so rows drawn from the playlist pick up the
                // new play state.
                RecyclerView.Adapter rv_adapter = Radio234612.this.recyclerView.getAdapter();
                if (rv_adapter != null)
                {
                    rv_adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action))
            {
                // Without a seek bar only the time text moves; in both branches a missing
                // SEEK_POSITION extra reads as 0.
                if (seekBar != null)
                {
                    int seek_position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek_position);
                    Radio234612.this.setTimeText(TimeFormatter.format(seek_position));
                }
                else
                {
                    int seek_position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    Radio234612.this.setTimeText(TimeFormatter.format(seek_position));
                }
            }
            else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String now_playing_text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. Otherwise, if the player
                // is stopped and the status line shows something other than no_track, the incoming
                // text is replaced by an empty string, matching how the Stopped case clears it.
                if ((now_playing_text == null) || (now_playing_text.length() == 0))
                {
                    now_playing_text = Radio234612.this.getString(R.string.no_track);
                }
                else if (Radio234612.this.audioService != null)
                {
                    if ((Radio234612.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio234612.this.statusText != null) && (!Radio234612.this.statusText.equals(Radio234612.this.getString(R.string.no_track))))
                    {
                        now_playing_text = "";
                    }
                }
                setStatusText(now_playing_text);
            }
            else if ("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action))
            {
                // An ERROR broadcast without a message leaves the status line as it is.
                String error_msg = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if (error_msg != null)
                {
                    Radio234612.this.setStatusText(error_msg);
                }
            }
        }
    }


    /**
     * Reconciles the cache record of each playlist track with the files on disk and with the
     * player's state, off the main thread. It returns whether any record changed, so onPostExecute
     * redraws the list only when needed. All data is reached through the activity field; onStop
     * cancels the task with cancel(true).
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Radio234612 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set whenever a cache record is rewritten; it becomes the task's result.
            boolean refresh_needed = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // A downloaded flag is only kept while storage_ready is true and the file exists;
                // queued downloads only start while resume_cache is true.
                boolean storage_ready = ConnectivityHelper.isWifi();
                boolean resume_cache = ConnectivityHelper.canDownload();

                if (activity.audioService != null)
                {
                    // When the service is playing another list, item is AudioItem.empty(), so
                    // currentTrack compares each track against that empty item rather than against
                    // a real current track.
                    boolean playerIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem item = playerIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int track_count = activity.playlist.size();
                    // isCancelled is checked before each track, so a cancel from onStop ends the
                    // loop between two tracks rather than in the middle of one.
                    for (int i = 0; (i < track_count) && (!isCancelled()); i++)
                    {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null)
                        {
                            String track_uri = ai.uri;
                            boolean currentTrack = ai.isSameAs(item);
                            if (activity.cacheService.isTracked(track_uri))
                            {
                                CacheItem ci = activity.cacheService.getItem(track_uri);
                                // Check for cache directory changes.
                                if (ci.downloaded)
                                {
                                    // A record marked downloaded loses the flag when its file is
                                    // gone or when storage_ready is false; the list is then
                                    // redrawn.
                                    if (!((storage_ready) && activity.cacheFileExists(ci.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(track_uri, false);
                                        refresh_needed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if ((storage_ready) && activity.cacheFileExists(ci.fileName))
                                    {
                                        activity.cacheService.setDownloaded(track_uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(track_uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh_needed = true;
                                }

                                // Manage (re)downloads
                                CacheItem.CacheState state = ci.state;
                                // A QUEUED track starts downloading only when resume_cache allows
                                // it and the item is downloadable and not a stream.
                                if ((resume_cache) && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (ai.isDownloadable() && (!ai.type.isStream()))
                                    {
                                        activity.cacheService.downloadFile(ai.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A record still marked PLAYING or STREAMING is reset to
                                    // STOPPED when the service is not playing this list or is on
                                    // another track, so at most the real current track keeps a
                                    // play state.
                                    if ((!playerIsCurrent) || (!currentTrack))
                                    {
                                        activity.cacheService.setItemStatus(track_uri, CacheItem.CacheState.STOPPED);
                                        refresh_needed = true;
                                    }
                                }
                            }
                            // The current track's record is overwritten with STREAMING, PLAYING or
                            // PAUSED from the service. This runs whether or not the cache tracked
                            // the uri before, so the play state is written even for tracks with no
                            // earlier record.
                            if ((playerIsCurrent) && (currentTrack))
                            {
                                // This track is currently playing.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(track_uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(track_uri, CacheItem.CacheState.PLAYING);
                                    }
                                    refresh_needed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(track_uri, CacheItem.CacheState.PAUSED);
                                    refresh_needed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file checks run; play states are left as
                    // they are because there is nothing to compare them with.
                    int track_count = activity.playlist.size();
                    for (int i = 0; (i < track_count) && (!isCancelled()); i++)
                    {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null)
                        {
                            String track_uri = ai.uri;
                            if (activity.cacheService.isTracked(track_uri))
                            {
                                CacheItem ci = activity.cacheService.getItem(track_uri);
                                if (ci.downloaded)
                                {
                                    if (!((storage_ready) && activity.cacheFileExists(ci.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(track_uri, false);
                                        refresh_needed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if ((storage_ready) && activity.cacheFileExists(ci.fileName))
                                    {
                                        activity.cacheService.setDownloaded(track_uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(track_uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh_needed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The AsyncTask is used without type arguments, so the flag is returned boxed as an
            // Object and cast back in onPostExecute.
            return new Boolean(refresh_needed);
        }

        @Override
        protected final void onCancelled()
        {
            // Nothing needs to be done here.
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refresh_needed = (Boolean)result;

            // Nothing is redrawn for a cancelled task or when no record changed.
            if ((!isCancelled()) && (refresh_needed) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }


    /**
     * Handles replies from Radio234612_PlaylistManager. The playlist itself is not in the intent;
     * it is read from the manager's static holder through getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.Radio234612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playlists_equal = false;
                // playlists_equal is worked out against the old list before this.playlist is
                // replaced. The service is given the new list only if it had none or held the old
                // one, so playback of another list is not disturbed.
                if ((Radio234612.this.audioService != null)
                        && ((Radio234612.this.audioService.getPlaylist() == null) || (Radio234612.this.audioService.getPlaylist().isSameAs(Radio234612.this.playlist))))
                {
                    playlists_equal = true;
                }
                // Repeat is forced OFF on the new list, while the order comes from
                // getPlaylistMode, which still reads the old playlist's mode because the field has
                // not been replaced yet.
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playback_order = Radio234612.this.getPlaylistMode();
                Playlist playlist = Radio234612_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    Radio234612.this.playlist = playlist;
                    Radio234612.this.playlist.repeatMode = repeat_mode;
                    Radio234612.this.playlist.playlistMode = playback_order;
                    // syncPlaylist copies the service's current index and state onto the new list.
                    // If the service holds a different list, syncPlaylist returns early and only
                    // the playlists_equal branch below can still hand the list over.
                    Radio234612.this.syncPlaylist(Radio234612.this.playlist);

                    Radio234612.this.refreshPlaylistView();
                    // A loaded list is written back through the manager. The expanded branch below
                    // skips this because expandPlaylist already asks for SAVE_AFTER_EXPANDING.
                    Radio234612.this.savePlaylist();
                    if (playlists_equal)
                    {
                        Radio234612.this.audioService.setPlaylist(Radio234612.this.playlist);
                        Radio234612.this.audioService.playerType = 3;
                    }

                    Radio234612.this.refreshNowPlaying();
                    // After the list is replaced, a paused player on this list starts the blink
                    // again, as onServiceConnected does.
                    if ((Radio234612.this.audioService != null) && (Radio234612.this.isPlaybackActive()) && (Radio234612.this.audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        Radio234612.this.startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev241078.app226377.Radio234612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list: a fresh one is built by expandPlaylist, which this
                // receiver later sees as PLAYLIST_EXPANDED or as an ERROR.
                Radio234612.this.expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app226377.Radio234612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlists_equal = false;
                if ((Radio234612.this.audioService != null)
                        && ((Radio234612.this.audioService.getPlaylist() == null) || (Radio234612.this.audioService.getPlaylist().isSameAs(Radio234612.this.playlist))))
                {
                    playlists_equal = true;
                }
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playback_order = Radio234612.this.getPlaylistMode();
                Playlist playlist = Radio234612_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    Radio234612.this.playlist = playlist;
                    Radio234612.this.playlist.repeatMode = repeat_mode;
                    Radio234612.this.playlist.playlistMode = playback_order;
                    Radio234612.this.syncPlaylist(Radio234612.this.playlist);

                    Radio234612.this.refreshPlaylistView();
                    if (playlists_equal)
                    {
                        Radio234612.this.audioService.setPlaylist(Radio234612.this.playlist);
                        Radio234612.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist was delivered, so a failed hand-over
                // does not leave it running.
                Radio234612.this.stopRefreshSpinner();

            }
            else if ("com.mivorio.dev241078.app226377.Radio234612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app226377.Radio234612.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlist_status = PlaylistStatus.valueOf(status);
                    switch (playlist_status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        // Only the expansion error stops the spinner, since expandPlaylist is what
                        // starts it.
                        case ERROR_EXPANDING:
                        {
                            Radio234612.this.stopRefreshSpinner();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }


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
     * Ids for the managed dialogs made in onCreateDialog and filled in onPrepareDialog;
     * DIALOG_PROGRESS runs while track info is fetched and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private static boolean enabled = true;
    /**
     * Static, so all instances share one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text passed to setStatusText. It is kept even when the status view is missing, compared
     * with no_track by the receiver and saved in onSaveInstanceState.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheRefreshTask cacheTask;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View mTrackInfoView;
    /**
     * Scroll offset of the description scroller, saved while the dialog shows and applied again by
     * onPrepareDialog after a recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are set by fillTrackInfo, shown by onPrepareDialog and carried across
     * recreation through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch is running; it is saved as
     * GettingTrackInfo and makes onCreate load the playlist with max age 0.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a stream uri by isNewBadHtml to decide whether the stream is fetched again;
     * restored from the bundle.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a list that must be expanded by the manager service
     * rather than built in onCreate; it controls loading, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are present; onCreate
     * sets it false.
     */
    private boolean pendingPlaylistSync;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spin request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; for expandable lists it is set true in
     * onCreate.
     */
    private boolean refreshActionNeeded;
    boolean showingTrackInfo;
    /**
     * The list shown in the adapter. It can be replaced by the manager's result or by the
     * service's own instance in onServiceConnected, after which both sides share one object.
     */
    private Playlist playlist;
    private CacheCallback pendingLoad;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    /**
     * -1 means not yet resolved; onCreate replaces it with ResourceColors.getDefaultColor, used
     * for the fallback share label.
     */
    int defaultColor = -1;
    /**
     * A ringtone request waiting on a dialog, a permission answer or the write-settings screen:
     * rtType 1 to 3 and the track row. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * One Toast is reused by showToast, so quick mode changes replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding marks a bind request in flight so onStart and playTrack don't bind twice;
     * both flags are cleared in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Visibility the next blink tick applies; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler() binds to the looper of the thread that builds the activity, the main thread, so
     * runnables posted from fetch callbacks touch dialogs on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track row from the AutoPlayTrack extra, or -1. It is used once, by refreshPlaylistView or
     * onServiceConnected, whichever finds both playlist and service first, and then reset to -1.
     */
    private int autoPlayIndex = -1;

    /** Audio service references */
    private AudioService audioService;
    /**
     * Receives the AudioService binder; connection and disconnection only change the reference and
     * the bound flag, the service keeps its own list and state.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder and the service read from serviceRef; the checks
            // below allow for a null result.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Radio234612.this.serviceBound = true;
            Radio234612.this.refreshNowPlaying();
            // A paused player on this list restarts the blink, which onStop stopped.
            if ((audioService != null) && (isPlaybackActive()) && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                Radio234612.this.startBlinking();
            }
            if ((Radio234612.this.playlist != null) && (audioService != null))
            {
                Playlist ts_playlist = audioService.getPlaylist();
                if ((ts_playlist == null) || (ts_playlist.size() == 0))
                {
                    // The service has nothing to play. Give it the current list.
                    audioService.setPlaylist(Radio234612.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Sync playlist positions.
                    if (Radio234612.this.playlist.isSameAs(ts_playlist))
                    {
                        // The activity adopts the service's instance of an equal list, so later
                        // index changes on either side are seen by both and the adapter shows the
                        // service's current row.
                        Radio234612.this.playlist = ts_playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio234612.this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(ts_playlist);
                        }
                    }
                }
                // If we have an autoplay track index, try to play it.
                if (autoPlayIndex >= 0)
                {
                    // An auto-play row takes priority over a pending sync; both are cleared so a
                    // later reconnect doesn't start playback again.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingPlaylistSync = false;
                    return;
                }
                if (pendingPlaylistSync)
                {
                    // A pending sync starts from the first track.
                    playTrack(0);
                    pendingPlaylistSync = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // audioService keeps its old reference here; only onDestroy sets it to null.
            Radio234612.this.serviceBound = false;
        }
    };

    /** Download manager references */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService; its reference serves CacheRefreshTask and the cache actions
     * in the context menu, which otherwise fall back to start intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            Radio234612.this.cacheService = ((AudioCacheService)((ServiceBinder)service).serviceRef.get());
            Radio234612.this.cacheBound = true;

            Radio234612.this.cacheService.openFile("audio_cache.dat");
            Radio234612.this.cacheService.mergeAndDelete("Radio234612_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Radio234612.this.cacheBound = false;
            Radio234612.this.pendingLoad = null;
        }
    };

    // Blinks the time view while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies blinkVisible and then flips it, so ticks alternate visible and
            // invisible; stopBlinking forces the view visible again.
            if (Radio234612.this.timeView != null)
            {
                if (Radio234612.this.blinkVisible)
                {
                    Radio234612.this.timeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Radio234612.this.timeView.setVisibility(View.INVISIBLE);
                }
                Radio234612.this.blinkVisible = !Radio234612.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service position about once a second while it is playing and reposts itself; it
     * stops reposting once the service is no longer playing, and onStop removes pending posts from
     * both views.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Radio234612.this.audioService == null)
            {
                return;
            }
            if (Radio234612.this.seekBar != null)
            {
                int seek_position = Radio234612.this.audioService.getPosition();
                // A position of -1 still goes to the seek bar unchanged, but the time text shows
                // 0:00.
                if (seek_position != -1)
                {
                    Radio234612.this.seekBar.setProgress(seek_position);
                    Radio234612.this.setTimeText(TimeFormatter.format(seek_position));
                }
                else
                {
                    Radio234612.this.seekBar.setProgress(seek_position);
                    Radio234612.this.setTimeText("0:00");
                }
                if (Radio234612.this.audioService.isPlaying()) {
                    // The repost goes to the seek bar when there is one, otherwise to the time
                    // view; onStop removes the runnable from both, so either choice is cancelled.
                    Radio234612.this.seekBar.postDelayed(Radio234612.this.progressUpdater, 1000L);
                }
            }
            else
            {
                int seek_position = Radio234612.this.audioService.getPosition();
                if (seek_position != -1)
                {
                    Radio234612.this.setTimeText(TimeFormatter.format(seek_position));
                }
                else
                {
                    Radio234612.this.setTimeText("0:00");
                }
                if (Radio234612.this.audioService.isPlaying()) {
                    timeView.postDelayed(Radio234612.this.progressUpdater, 1000L);
                }
            }
        }
    };


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio234612_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * "Radio".toLowerCase() is "radio", so this returns "radio_event".
     */
    private static String getEventPrefix()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.Radio234612_parents);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Asks the shared static checker whether the "material" parent can be reached from this
     * activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called when an item has been clicked
     *
     * @param position
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored, so a click that resolves to no row never changes the
        // list index.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }


    /**
     * The row position is stored as the menu item id and the group id selects the action, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.context_track_info);
            }
            else
            {
                // A null item gets an untitled header and no track info entry, but the other
                // entries are still added.
                menu.setHeaderTitle(R.string.context_header_untitled);
            }
            // A ringtone entry needs a phone as well as its flag; notification and alarm entries
            // only need their flags.
            if (ringtoneEnabled && hasPhone())
            {
                menu.add(1, position, 0, R.string.context_set_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.context_set_notification);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.context_set_alarm);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.context_share_track);
            }
        }
    }


    /**
     * Ask for confirmation of the specified action.
     *
     * @param message	Message displayed to the user.
     * @param okListener	Called if the user clicks the OK or Cancel button.
     * @param cancelListener	Called if the user presses back or clicks outside the dialog.
     */
    private void showConfirmDialog(String message,
            android.content.DialogInterface.OnClickListener okListener, android.content.DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share okListener, which tells them apart by the which argument; back or an
        // outside tap goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * The time view is looked up on first use and cached; if the layout has no time_view the call
     * does nothing.
     */
    private void setTimeText(String text)
    {
        if (this.timeView == null)
        {
            this.timeView = ((TextView)findViewById(R.id.time_view));
        }
        if (this.timeView != null)
        {
            this.timeView.setText(text);
        }
    }

    /**
     * statusText is stored first so the text survives even when the view is missing; onStop and
     * playTrack set statusView to null so it is looked up again.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (this.statusView == null)
        {
            this.statusView = ((TextView)findViewById(R.id.status_view));
        }
        if (this.statusView != null)
        {
            this.statusView.setText(text);
        }
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so this is true; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }


    /**
     * Stores the request, then asks the user to open the system write-settings screen. Returning
     * from it lands in onActivityResult with code 50, which resumes the request; declining or
     * cancelling the dialog clears it.
     */
    private void showWriteSettingsDialog(int rtType, int trackIndex)
    {
        pendingRequestCode = rtType;
        pendingTrackIndex = trackIndex;

        android.content.DialogInterface.OnClickListener okListener = new android.content.DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case android.content.DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri opens the settings entry for this app.
                    intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                    startActivityForResult(intent, 50);
                    break;
                }
                case android.content.DialogInterface.BUTTON_NEGATIVE:
                default:
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
                }
            }
        };

        android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.set_ringtone_error_write_settings), okListener, cancelListener);
    }


    /**
     * Second step of the ringtone chain: it needs WRITE_EXTERNAL_STORAGE. rtType (1 ringtone, 2
     * notification, 3 alarm) doubles as the permission request code, so onRequestPermissionsResult
     * maps the code back to a RingtoneManager type. Example: rtType 2 without the permission
     * requests it with code 2, and a grant leads to setRingtone(pendingTrackIndex,
     * TYPE_NOTIFICATION).
     */
    private void setRingtoneWithPermission(int rtType, int trackIndex)
    {
        pendingRequestCode = rtType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the request only goes out after
            // the user presses OK, using the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                android.content.DialogInterface.OnClickListener okListener = new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case android.content.DialogInterface.BUTTON_POSITIVE:
                        {
                            ActivityCompat.requestPermissions(Radio234612.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        }
                        case android.content.DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        }
                    }
                };

                android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.set_ringtone_error_external_storage), okListener, cancelListener);
            }
            else
            {
                // No rationale needed: the request goes straight out; the pending fields stay set
                // for the result callback.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, rtType);
            }
        }
        else
        {
            // The permission is already held: the 1 to 3 code is mapped to its RingtoneManager
            // type, the ringtone is set at once and the pending request is cleared; unknown codes
            // only clear it.
            switch (rtType)
            {
            case 1:
            {
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                break;
            }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * rtType here is a RingtoneManager constant, unlike the 1 to 3 codes above. The checks run in
     * order: storage mounted, playlist present, row valid, item not a stream, and a phone present
     * for TYPE_RINGTONE, each failure showing a toast. On success the item, the playlist folder
     * and the type go to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int rtType)
    {
        String extState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extState))
        {
            String rt_type = ringtoneTypeName(rtType);
            String errorMessage = getString(R.string.set_ringtone_error_no_external_storage, rt_type);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
        else
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) { item = playlist.getItem(trackIndex); }

                if (item != null)
                {
                    // ringtoneTypeName is only reached with RingtoneManager types here, so it
                    // doesn't throw.
                    if (item.type.isStream() == true)
                    {
                        String rt_type = ringtoneTypeName(rtType);
                        String errorMessage = getString(R.string.set_ringtone_error_shoutcast, rt_type);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Check for a phone before setting a ringtone.
                    else if (!hasPhone() && (rtType == RingtoneManager.TYPE_RINGTONE))
                    {
                        int errorResId = R.string.set_ringtone_error_no_telephony;
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        // Starts the service to set the ringtone.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", rtType);
                        startService(intent);
                    }
                }
                else
                {
                    int errorResId = R.string.error_no_track;
                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                int errorResId = R.string.error_no_playlist;
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone()
    {
        boolean hasPhone = true;

        final TelephonyManager telManager;
        telManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if ((telManager != null) && (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
        {
            hasPhone = false;
        }

        return hasPhone;
    }


    /**
     * Only the three RingtoneManager type constants are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int rtType)
    {
        int resId;

        switch (rtType)
        {
        case RingtoneManager.TYPE_NOTIFICATION:
        {
            resId = R.string.notification_label;
            break;
        }
        case RingtoneManager.TYPE_ALARM:
        {
            resId = R.string.alarm_label;
            break;
        }
        case RingtoneManager.TYPE_RINGTONE:
        {
            resId = R.string.ringtone_label;
            break;
        }
        default:
        {
            throw new IllegalArgumentException("Invalid type: " + rtType);
        }
        }

        return getString(resId);
    }

    /**
     * Puts a base playlist (asset folder, AUTOMATIC build, current order, repeat OFF, owner class)
     * in the manager's static holder before starting it, and passes the four resource arrays by
     * id. PlaylistManagerReceiver stops the spinner started here on PLAYLIST_EXPANDED or on an
     * ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        // The intent targets the manager with the application context, unlike loadPlaylist and
        // savePlaylist, which use the activity.
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234612.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234612_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The folder containing the assets.
        expander.path = "Radio234612/radio_playlist_226377_241078_234612";

        expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio234612_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234612_files);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234612_titles);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234612_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234612_types);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234612_playlist.json");
        // SAVE_AFTER_EXPANDING requests a save to Radio234612_playlist.json after expansion, which
        // is why the expanded branch of the receiver doesn't call savePlaylist.
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }


    private void loadPlaylist(long maxAge)
    {
        // Asks the manager for the saved file; PlaylistManagerReceiver handles PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED by calling expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234612.PlaylistManager.action.LOAD", null, this,
                Radio234612_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234612_playlist.json");
        // The extra name gives maxAge in milliseconds; onCreate passes 0 while track info is
        // showing or being fetched, otherwise 24 * 60 * 60 * 1000 = 86,400,000.
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    /**
     * Save the playlist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234612.PlaylistManager.action.SAVE", null, this,
                Radio234612_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234612_playlist.json");

        // The list to save is put in the manager's static holder before the service starts, as
        // expandPlaylist does with its base list.
        Radio234612_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }


    private void savePlaybackPosition()
    {
        // Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition
        // gives -1, in this activity's private preferences, which refreshPlaylistView reads to
        // scroll back. With a playlist it also stores the player state name and the current index;
        // commit writes synchronously.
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
                    editor.putInt("listIndex", listIndex);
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


    /**
     * Check whether the audio service is playing this activity's playlist.
     *
     * @return	Whether the playlist is playing.
     */
    private boolean isPlaybackActive()
    {
        // False while unbound or before any playlist exists; every receiver and refresh path
        // checks this before touching the controls.
        boolean isActive = false;

        if (audioService != null)
        {
            if (playlist != null)
            {
                isActive = playlist.isSameAs(audioService.getPlaylist());
            }
        }

        return isActive;
    }


    /**
     * Refresh the now playing fields.
     *
     */
    private void refreshNowPlaying()
    {
        // Does nothing unless the service holds this list.
        if ((audioService != null) && isPlaybackActive())
        {
            // Set status text
            if (audioService.isActive())
            {
                // The status text is only fetched from the service while statusView is null;
                // playTrack and onStop null it so the next refresh picks up the current text.
                if (statusView == null)
                {
                    setStatusText(audioService.getNowPlayingText());
                }
                int seek_position = audioService.getPosition();
                if (seek_position != -1)
                {
                    Radio234612.this.setTimeText(TimeFormatter.format(seek_position));
                }
                else
                {
                    Radio234612.this.setTimeText("0:00");
                }
                // Start the playback progress timer.
                if (audioService.isPlaying())
                {
                    if(Radio234612.this.timeView != null)
                    {
                        // Removing before posting keeps a single pending progress update, so
                        // repeated refreshes don't stack timers.
                        timeView.removeCallbacks(Radio234612.this.progressUpdater);
                        timeView.postDelayed(Radio234612.this.progressUpdater, 1000L);
                    }
                }
            }
            else
            {
                Radio234612.this.setTimeText("0:00");
            }
            // Buttons follow isPlaying even when the service is not active.
            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the playback buttons.
     *
     * @param isPlaying	Whether the player is playing
     */
    private void updatePlaybackButtons(boolean isPlaying)
    {
        // While this list is playing, play_button is hidden and previous_button shown; in every
        // other case the reverse. Passing true has no effect unless isPlaybackActive also holds.
        // Either button may be missing from the layout.
        boolean showPlayButton = (isPlaying && isPlaybackActive()) ? false : true;

        if (playButton == null)
        {
            playButton = (ImageButton)this.findViewById(R.id.play_button);
        }
        if (playButton != null)
        {
            if (showPlayButton == false)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (previousButton == null)
        {
            previousButton = (ImageButton)this.findViewById(R.id.previous_button);
        }
        if (previousButton != null)
        {
            if (showPlayButton == false)
            {
                previousButton.setVisibility(View.VISIBLE);
            }
            else
            {
                previousButton.setVisibility(View.GONE);
            }
        }
    }


    private void stopBlinking()
    {
        // timeView is forced visible so a stop in the middle of a blink doesn't leave it hidden;
        // when timeView was never looked up the timer is left running.
        if ((blinkTimer != null) && (timeView != null))
        {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }


    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }


    private void resetProgress()
    {
        // The seek bar is looked up on first use; onStop nulls it so it is looked up again after a
        // restart.
        if (seekBar == null)
        {
            seekBar = ((SeekBar)findViewById(R.id.seek_bar));
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }


    private boolean cacheFileExists(String fileName)
    {
        // False for no cache service or an empty name; otherwise the path comes from
        // cacheService.getFilePath and is checked on disk.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getFilePath(fileName)).exists();
    }


    /**
     * Hands the new playlist to the audio service, keeping its current track.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        // Does nothing before binding or for a null list; when the service holds no list, the new
        // one is handed over as is.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist ts_playlist = audioService.getPlaylist();
            if (ts_playlist != null)
            {
                Playlist.prepare();
                // When the service already holds the new list itself, it keeps its current index
                // untouched.
                if (ts_playlist != newPlaylist)
                {
                    // A list that is not the same as the service's leaves the service untouched,
                    // so another playlist keeps playing.
                    if (!ts_playlist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise that item is searched in the new list, by equality first and
                    // then by uri. Example: service index -1 with current item X found at row 3 of
                    // the new list gives the new list index 3.
                    int new_index = ts_playlist.getCurrentIndex();
                    if ((new_index == -1) || (!AudioItem.areSame(ts_playlist.getItem(new_index), audioService.getCurrentItem())))
                    {
                        AudioItem old_item = audioService.getCurrentItem();
                        if (old_item != null)
                        {
                            new_index = newPlaylist.indexOf(old_item);
                            if (new_index == -1)
                            {
                                new_index = newPlaylist.indexOfUri(old_item.uri);
                            }
                        }
                        else
                        {
                            new_index = -1;
                        }
                    }
                    // An index that is invalid for the new list, such as -1, leaves the new list's
                    // own index as it was.
                    if (newPlaylist.isValidIndex(new_index))
                    {
                        newPlaylist.setCurrentIndex(new_index);
                    }
                }
                // The player state is copied even when the service already holds this exact
                // instance.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    private void startRefreshSpinner()
    {
        // Before the options menu exists the request is remembered in refreshSpinning and replayed
        // by onCreateOptionsMenu; once the item exists the spinner starts directly and the flag is
        // cleared.
        if (refreshMenuItem != null)
        {
            MenuItemProgress.start(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }


    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemProgress.stop(refreshMenuItem);
        }
        // Cleared even without a menu item, so a stop before the menu exists cancels a remembered
        // start.
        refreshSpinning = false;
    }


    private void setPlaylistMode(Playlist.PlaylistMode newMode, String modeString)
    {
        // The order is applied to both the activity's list and the service's list, which may be
        // the same object, saved under PLAYLIST_MODE in the named preferences from getPrefs, and
        // announced only when modeString is non-empty; menu paths pass null and stay silent.
        if (playlist != null)
        {
            playlist.playlistMode = newMode;
        }
        Playlist tsPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (tsPlaylist != null)
        {
            tsPlaylist.playlistMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((modeString != null) && (modeString.length() > 0))
        {
            showToast(modeString);
        }
    }


    private void setRepeatMode(Playlist.RepeatMode newMode, String modeString)
    {
        // The service gets the mode through setRepeatMode rather than through its list, then the
        // mode is stored under REPEAT_MODE; a toast only appears for a non-empty modeString.
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((modeString != null) && (modeString.length() > 0))
        {
            showToast(modeString);
        }
    }


    /**
     * Check whether the URI differs from the last one that returned bad HTML.
     *
     * @param uri	The URI of the playlist item.
     */
    private boolean isNewBadHtml(String uri)
    {
        // A null uri counts as not new; when this returns false, onPrepareDialog shows empty stats
        // for the stream instead of downloading.
        boolean bad7html = false;

        if ((uri != null) && (!uri.equals(lastBadHtml)))
        {
            bad7html = true;
        }

        return bad7html;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 comes from the write-settings screen opened by showWriteSettingsDialog. The
        // grant is read from canWriteSettings, not from resultCode; when granted, the stored
        // request goes on to the storage permission step, otherwise it is cleared.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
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
        if (view != null)
        {
            int id = view.getId();
            // Play always hands the activity's list to the service first, then starts the play
            // action at the list's current index, or 0 without a list, with PLAYER_TYPE 3, the
            // same value written to the playerType field.
            if (id == R.id.play_button)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Track the playback start.
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.previous_button)
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.next_button)
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.pause_button)
            {
                // When this list is not playing, pause moves the list's current index back by one
                // without playing, if the result is valid; stop below moves it forward. Example:
                // index 0 gives -1, which is invalid, so nothing moves.
                if (this.isPlaybackActive())
                {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null)
                {
                    int previousIndex = playlist.getCurrentIndex() - 1;
                    if (playlist.isValidIndex(previousIndex))
                    {
                        playlist.setCurrentIndex(previousIndex);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    int errorResId = R.string.error_no_playlist;
                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.stop_button)
            {
                if (this.isPlaybackActive())
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null)
                {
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
                    int errorResId = R.string.error_no_playlist;
                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.shuffle_button)
            {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than
                // SEQUENTIAL, including null, switches to SEQUENTIAL.
                Playlist.PlaylistMode playbackOrder = getPlaylistMode();
                if (playbackOrder == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.shuffle_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.shuffle_off));
                }
            }
            else if (id == R.id.repeat_button)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing list or a null mode counts as
                // OFF.
                Playlist.RepeatMode playlistRepeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (playlistRepeatMode)
                {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_track_mode));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_tracks_mode));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_no_repeat_mode));
                    break;
                }
                default:
                {
                    break;
                }
                }
            }
        }
    }


    /**
     * Returns the playlist mode.
     *
     * @return	The playlist playback order.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        // Priority: the activity's list, then the service, then SEQUENTIAL. The local starts null,
        // so the outer check always passes; a list whose mode is null returns null.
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


    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the row position set in onCreateItemContextMenu and the group id selects
        // the action. Handled groups return true even when their feature flag is off or nothing
        // happens, so the event never reaches the superclass; an id of -1 or an unknown group goes
        // to super.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
            case 1:
            {
                // Set ringtone
                if (ringtoneEnabled)
                {
                    // Without write-settings access the user is sent to the settings screen first
                    // and onActivityResult continues the chain; the same pattern repeats for
                    // groups 2 and 3.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    else
                    {
                        showWriteSettingsDialog(1, trackIndex);
                    }
                }
                return true;
            }
            case 2:
            {
                // Set notification
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, trackIndex);
                    }
                    else
                    {
                        showWriteSettingsDialog(2, trackIndex);
                    }
                }
                return true;
            }
            case 3:
            {
                // Set alarm
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, trackIndex);
                    }
                    else
                    {
                        showWriteSettingsDialog(3, trackIndex);
                    }
                }
                return true;
            }
            case 4:
            {
                // Share
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            // formatTrackTitle passes the title through the track_title format; if
                            // the result is still empty, the label of the default color is used
                            // instead.
                            String atitle = formatTrackTitle(item);
                            if (atitle.length() == 0)
                            {
                                atitle = getString(R.string.track_title, ResourceColors.getLabel(this, this.defaultColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", atitle);
                        }
                        else
                        {
                            int errorResId = R.string.error_no_track;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        int errorResId = R.string.error_no_playlist;
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            }
            case 6:
            {
                // Track info
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // DIALOG_PROGRESS reads it to choose the fetch task.
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            }
            case 11:
            {
                // Download, then play
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (audioItem.type.isStream() == false))
                    {
                        // Download then play: the play intent is wrapped in a PendingIntent that
                        // the cache service fires when the download finishes, either through the
                        // bound service or through a DOWNLOAD start intent. Fresh IdGenerator
                        // request codes keep each PendingIntent separate, since equal request
                        // codes with matching intents would return one shared PendingIntent whose
                        // extras are not replaced.
                        int requestCode = IdGenerator.next();

                        Playlist aplaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                        if (aplaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", aplaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234612_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty()))
                        {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", trackTitle);
                        }

                        // Add the playlist load intent.
                        String playlistFilename = "Radio234612_playlist.json";
                        Intent loadIntent = Radio234612_PlaylistManager.createLoadIntent(this, playlistFilename);
                        // The play intent also carries a PendingIntent that loads
                        // Radio234612_playlist.json through the manager.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                // Start the download service, which starts the PendingIntent once the download completes.
                                Intent serviceIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, Radio234612.this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", playPendingIntent);
                                Radio234612.this.startService(serviceIntent);
                            }

                            // Track the playback start.
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        int errorResId = R.string.error_play;
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            case 12:
            {
                // Save for offline
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    // Save for offline only applies to downloadable items that are not streams;
                    // without a bound cache service a DOWNLOAD start intent with AUTOPLAY false is
                    // used instead.
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (audioItem.type.isStream() == false))
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent serviceIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, Radio234612.this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                        Radio234612.this.startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            }
            case 13:
            {
                // Cancelling a download needs the bound cache service; there is no start-intent
                // fallback here.
                if ((this.playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            {
                // Play
                playTrack(trackIndex);

                // Track the playback start.
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            }
            case 15:
            {
                // Play item
                playTrack(trackIndex);

                // Track the playback start.
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16:
            {
                // Previous
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(trackIndex))
                {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 17:
            {
                // Next
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(trackIndex))
                {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 18:
            {
                // Stop
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean changed = false;
                    // Playback stops only for a playable row of the playing list. With a cache
                    // service the row's cache progress is reset to 0 in either branch, and the
                    // rows are redrawn if anything changed.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(trackIndex))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19:
            {
                // Delete the offline copy
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // The offline copy is deleted through the bound service, or through a
                        // DELETE start intent when unbound.
                        if (cacheService != null)
                        {
                            cacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        Intent serviceIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, Radio234612.this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                        Radio234612.this.startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }
    }


    private void playTrack(int trackIndex)
    {
        // The list index is set before the list goes to the service, even for a row the adapter
        // can't resolve; nothing is started when there is no adapter, no item or no service.
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((audioItem != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // statusView is nulled so the following refreshNowPlaying, here or in
            // onServiceConnected, fetches the new status text.
            statusView = null;

            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                // When not yet bound, the same play intent is used to bind, and onServiceConnected
                // then refreshes the controls.
                bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshNowPlaying();
            }
        }
    }


    private void showToast(String text)
    {
        // Null or empty text is ignored; the single Toast is created on first use and its text
        // replaced afterwards.
        if ((text != null) && (text.length() > 0))
        {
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
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // runs before each showing.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info_dialog, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(mTrackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // Cleared on OK and on cancel, so onSaveInstanceState stops saving the
                            // scroll position.
                            Radio234612.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            Radio234612.this.showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next request builds a new one; with no task running the dialog
                        // only closes.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDlg;
            }
        }
        return super.onCreateDialog(id);
    }


    /**
     * Show the track info dialog.
     *
     * @param item	The track item for this info.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackStats trackStats)
    {
        // The dialog work is posted to mainHandler so it runs on the main thread whichever thread
        // the task listener calls from. The task fields are cleared first, so onSaveInstanceState
        // no longer records a running fetch; inside the post the progress dialog goes, the fields
        // are filled, then showDialog lets onPrepareDialog read them.
        infoTask = null;
        pendingItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, trackStats);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }


    private void fillTrackInfo(AudioItem item, TrackStats trackStats)
    {
        String theShoutcast;
        // The comparison with TrackStats.empty() is by reference, so only that exact object counts
        // as no stats.
        if ((trackStats != null) && (trackStats != TrackStats.empty()))
        {
            String separator = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after one blank line: item "Jazz"
            // and song "Blue" give "Jazz", the line separator twice, then "Blue".
            if (trackStats.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + separator + separator + trackStats.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            StringBuilder stringBuilder = new StringBuilder();
            // A non-zero streamStatus selects bitrate_vbr and zero selects bitrate_cbr. The other
            // lines use sampleRate with uniqueListeners for sample_rate, peakListeners for
            // channel_mode, maxListeners for media_type and bitrate for bitrate, each on its own
            // line.
            stringBuilder.append(getString((trackStats.streamStatus != 0) ? R.string.bitrate_vbr : R.string.bitrate_cbr));
            stringBuilder.append(separator);
            stringBuilder.append(getString(R.string.sample_rate, new Object[] { Integer.valueOf(trackStats.sampleRate), Integer.valueOf(trackStats.uniqueListeners) }));
            stringBuilder.append(separator);
            stringBuilder.append(getString(R.string.channel_mode, new Object[] { Integer.valueOf(trackStats.peakListeners) }));
            stringBuilder.append(separator);
            stringBuilder.append(getString(R.string.media_type, new Object[] { Integer.valueOf(trackStats.maxListeners) }));
            stringBuilder.append(separator);
            stringBuilder.append(getString(R.string.bitrate, new Object[] { Integer.valueOf(trackStats.bitrate) }));
            theShoutcast = stringBuilder.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            theShoutcast = "";
        }
        trackInfoShoutcast = theShoutcast;
        // Artist, album and year are always set to empty strings here, so onPrepareDialog hides
        // those sections after any fill.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio234612_title);

        boolean wasShowingTrackInfo = false;

        // The stub is inflated with audio_prepare; setInflatedId(-1), which is View.NO_ID, leaves
        // the inflated view without an id of its own.
        ViewStub stub = (ViewStub)findViewById(R.id.audio_prepare_stub);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.audio_prepare);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // The three transport buttons are looked up once and wired to onClick.
        if (this.playButton == null)
        {
            this.playButton = ((ImageButton)findViewById(R.id.play_button));
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.previousButton == null)
        {
            this.previousButton = ((ImageButton)findViewById(R.id.previous_button));
        }
        if (this.previousButton != null)
        {
            this.previousButton.setOnClickListener(this);
        }
        if (this.nextButton == null)
        {
            this.nextButton = ((ImageButton)findViewById(R.id.next_button));
        }
        if (this.nextButton != null)
        {
            this.nextButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check, so list_view must exist in the radio layout
        // set by setContentView.
        recyclerView = ((RecyclerView)findViewById(R.id.list_view));
        // setHasFixedSize tells RecyclerView that adapter changes don't change its own size, so
        // item updates skip a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.defaultColor == -1)
        {
            this.defaultColor = ResourceColors.getDefaultColor(this);
        }

        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pendingItem means a fetch was running when the state was saved;
            // wasShowingTrackInfo then makes the playlist load below use max age 0.
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
            {
                wasShowingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored text goes through setStatusText so the status view shows it straight
            // away.
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a recreation doesn't replay the auto-play request.
        if ((intent != null) && (savedInstanceState == null))
        {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingPlaylistSync = false;

        // With the manager idle, an expandable list is loaded from the saved file with max age
        // 86,400,000 ms, or 0 while track info was showing; otherwise the list is built at once
        // from the four resource arrays and shown.
        if (!Radio234612_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio234612_types, R.array.Radio234612_files);
            if (this.playlistExpandable)
            {
                this.refreshActionNeeded = true;
                long interval = (((this.showingTrackInfo) || (wasShowingTrackInfo)) ? 0L : 24 * 60 * 60 * 1000);
                loadPlaylist(interval);
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The folder containing the assets.
                playlistExpander.path = "Radio234612/radio_playlist_226377_241078_234612";

                // Add the files described in the arrays.
                Playlist.PlaylistExpander tracksExpander = playlistExpander.fromResources(this, R.array.Radio234612_files, R.array.Radio234612_titles,
                                        R.array.Radio234612_descriptions, R.array.Radio234612_types);
                tracksExpander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                tracksExpander.playlistMode = this.getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();
                this.playlist = tracksExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy its broadcast delivers the list; only the menu flag is
            // set, on a fresh start, and the spinner resumes if an expansion is running.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio234612_types, R.array.Radio234612_files);
                this.refreshActionNeeded = this.playlistExpandable;
            }
            if (Radio234612_PlaylistManager.isExpanding(this))
            {
                this.startRefreshSpinner();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.fixed_ad_container));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // Set the theme colors.
        applyThemeColors(-1);
    }


    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            // The adapter is created once and later only given the new list, so the RecyclerView
            // keeps its state.
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.list_item_icon);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the most recent position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // Scrolls back to the row stored by savePlaybackPosition, or row 0 when none was
            // stored.
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if ((this.playlist != null) && (this.audioService != null))
            {
                // The auto-play row plays only when the service is stopped, or paused on another
                // list, so a track of this list that is paused isn't restarted; the row is used up
                // either way. A pending sync plays row 0 under the same condition. Without a
                // service both wait for onServiceConnected.
                if (this.autoPlayIndex >= 0)
                {
                    boolean currentTrack = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!currentTrack)))
                    {
                        this.playTrack(this.autoPlayIndex);
                    }
                    this.autoPlayIndex = -1;
                }
                else
                {
                    if (!this.pendingPlaylistSync)
                    {
                        return;
                    }
                    boolean currentTrack = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!currentTrack)))
                    {
                        this.playTrack(0);
                    }
                }
                this.pendingPlaylistSync = false;
            }
        }
    }


    private SharedPreferences getPrefs()
    {
        // Named preferences, unlike getPreferences, which is keyed by this activity class and
        // holds the list position.
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity",
                Context.MODE_PRIVATE);
    }


    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled so its listener doesn't show a dialog on a destroyed activity.
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.Radio234612, menu);

        // Adjust share style if necessary.
        if (shareAsAction)
        {
            final MenuItem shareItem = menu.findItem(R.id.menu_share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_menu_share);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.menu_share);
        }

        // Set the refresh button if necessary.
        if (refreshActionNeeded)
        {
            this.refreshMenuItem = menu.findItem(R.id.menu_refresh);
            if (refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.menu_refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.fixed_ad_container));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int i = item.getItemId();

        // The list position is saved before expanding so refreshPlaylistView can scroll back once
        // the expanded list arrives.
        if (i == R.id.menu_refresh)
        {
            // Save the list position and expand the playlist.
            savePlaybackPosition();
            expandPlaylist();

            getEventPrefix();
            getActivityTitleForAnalytics();

            handled = true;
        }

        else if (i == R.id.menu_repeat_one)
        {
            // Repeat menu items need a playlist; without one they are not handled and fall through
            // to the superclass.
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        }

        else if (i == R.id.menu_repeat_all)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        }

        else if (i == R.id.menu_repeat_off)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        }

        else if (i == R.id.menu_repeat_disabled)
        {
            Toast.makeText(this, R.string.repeat_disabled_message, Toast.LENGTH_LONG).show();
            handled = true;
        }

        else if (i == R.id.menu_shuffle_on)
        {
            Playlist.PlaylistMode playbackOrder = Playlist.PlaylistMode.SEQUENTIAL;
            setPlaylistMode(playbackOrder, null);
        }

        else if (i == R.id.menu_shuffle_off)
        {
            Playlist.PlaylistMode playbackOrder = Playlist.PlaylistMode.SHUFFLE;
            setPlaylistMode(playbackOrder, null);
        }

        else if (i == R.id.next_button)
        {
            if (this.audioService != null)
            {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        else if (i == R.id.menu_share)
        {
            // The share text is, in order of preference: the service's now playing text with the
            // stream uri added for a stream, the current list item's formatted title, then the
            // default color's label. Example: now playing "Morning Show" on a stream item gives
            // the track_title text, a space, then the item uri.
            String shareStr = "";
            if ((this.audioService != null) && (this.audioService.isActive()))
            {
                String nowPlaying = this.audioService.getNowPlayingText();
                if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
                {
                    shareStr = getString(R.string.track_title, new Object[] { nowPlaying });
                }
                AudioItem audioItem = this.audioService.getCurrentItem();
                if ((audioItem != null) && (audioItem.type.isStream()))
                {
                    if (shareStr.length() > 0)
                    {
                        shareStr += " ";
                    }
                    shareStr += audioItem.uri;
                }
            }
            else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
            {
                shareStr = formatTrackTitle(this.playlist.getCurrentItem());
            }
            if (shareStr.length() == 0)
            {
                shareStr = getString(R.string.track_title, ResourceColors.getLabel(this, this.defaultColor));
            }

            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareStr);
            startActivity(intent);
            handled = true;
        }

        // Unhandled items go to the superclass, whose answer is returned.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is saved each time the activity leaves the foreground.
        savePlaybackPosition();

        this.retainedInstance = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each section is shown only when its text is non-empty and hidden otherwise; views
        // missing from the layout are skipped.
        if (id == DIALOG_TRACK_INFO)
        {
            if ((this.showingTrackInfo) && (mTrackInfoView != null))
            {
                TextView titleView = (TextView)mTrackInfoView.findViewById(R.id.infoTitleLabel);
                if (titleView != null)
                {
                    // A null or empty title falls back to no_stats.
                    String title = getString(R.string.no_stats);
                    if (this.trackInfoTitle != null)
                    {
                        if (this.trackInfoTitle.length() > 0)
                        {
                            title = this.trackInfoTitle;
                        }
                    }
                    titleView.setText(title);
                }
                View infoArtistLayout = mTrackInfoView.findViewById(R.id.infoArtistLayout);
                View infoArtistText = mTrackInfoView.findViewById(R.id.infoArtistLayout2);
                TextView infoArtistTitle = (TextView)mTrackInfoView.findViewById(R.id.infoArtistTitle);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if (infoArtistLayout != null)
                    {
                        infoArtistLayout.setVisibility(View.VISIBLE);
                    }
                    if (infoArtistText != null)
                    {
                        infoArtistText.setVisibility(View.VISIBLE);
                    }
                    if (infoArtistTitle != null)
                    {
                        infoArtistTitle.setText(this.trackInfoArtist);
                        infoArtistTitle.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (infoArtistLayout != null)
                    {
                        infoArtistLayout.setVisibility(View.GONE);
                    }
                    if (infoArtistText != null)
                    {
                        infoArtistText.setVisibility(View.GONE);
                    }
                    if (infoArtistTitle != null)
                    {
                        infoArtistTitle.setVisibility(View.GONE);
                    }
                }

                View infoAlbumLayout = mTrackInfoView.findViewById(R.id.infoAlbumLayout);
                View infoAlbumText = mTrackInfoView.findViewById(R.id.infoAlbumLayout2);
                TextView infoAlbumTitle = (TextView)mTrackInfoView.findViewById(R.id.infoAlbumTitle);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if (infoAlbumLayout != null)
                    {
                        infoAlbumLayout.setVisibility(View.VISIBLE);
                    }
                    if (infoAlbumText != null)
                    {
                        infoAlbumText.setVisibility(View.VISIBLE);
                    }
                    if (infoAlbumTitle != null)
                    {
                        infoAlbumTitle.setText(this.trackInfoAlbum);
                        infoAlbumTitle.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (infoAlbumLayout != null)
                    {
                        infoAlbumLayout.setVisibility(View.GONE);
                    }
                    if (infoAlbumText != null)
                    {
                        infoAlbumText.setVisibility(View.GONE);
                    }
                    if (infoAlbumTitle != null)
                    {
                        infoAlbumTitle.setVisibility(View.GONE);
                    }
                }

                View infoYearLayout = mTrackInfoView.findViewById(R.id.infoYearLayout);
                View infoYearText = mTrackInfoView.findViewById(R.id.infoYearLayout2);
                TextView infoYearTitle = (TextView)mTrackInfoView.findViewById(R.id.infoYearTitle);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if (infoYearLayout != null)
                    {
                        infoYearLayout.setVisibility(View.VISIBLE);
                    }
                    if (infoYearText != null)
                    {
                        infoYearText.setVisibility(View.VISIBLE);
                    }
                    if (infoYearTitle != null)
                    {
                        infoYearTitle.setText(this.trackInfoYear);
                        infoYearTitle.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (infoYearLayout != null)
                    {
                        infoYearLayout.setVisibility(View.GONE);
                    }
                    if (infoYearText != null)
                    {
                        infoYearText.setVisibility(View.GONE);
                    }
                    if (infoYearTitle != null)
                    {
                        infoYearTitle.setVisibility(View.GONE);
                    }
                }

                View infoShoutcastLayout = mTrackInfoView.findViewById(R.id.infoShoutcastLayout);
                View infoShoutcastText = mTrackInfoView.findViewById(R.id.infoShoutcastLayout2);
                TextView infoShoutcastTitle = (TextView)mTrackInfoView.findViewById(R.id.infoShoutcastTitle);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if (infoShoutcastLayout != null)
                    {
                        infoShoutcastLayout.setVisibility(View.VISIBLE);
                    }
                    if (infoShoutcastText != null)
                    {
                        infoShoutcastText.setVisibility(View.VISIBLE);
                    }
                    if (infoShoutcastTitle != null)
                    {
                        infoShoutcastTitle.setText(this.trackInfoShoutcast);
                        infoShoutcastTitle.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (infoShoutcastLayout != null)
                    {
                        infoShoutcastLayout.setVisibility(View.GONE);
                    }
                    if (infoShoutcastText != null)
                    {
                        infoShoutcastText.setVisibility(View.GONE);
                    }
                    if (infoShoutcastTitle != null)
                    {
                        infoShoutcastTitle.setVisibility(View.GONE);
                    }
                }

                View infoDescriptionLayout = mTrackInfoView.findViewById(R.id.infoDescriptionLayout);
                View infoDescriptionText = mTrackInfoView.findViewById(R.id.infoDescriptionLayout2);
                TextView infoDescriptionTitle = (TextView)mTrackInfoView.findViewById(R.id.infoDescriptionTitle);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if (infoDescriptionLayout != null)
                    {
                        infoDescriptionLayout.setVisibility(View.VISIBLE);
                    }
                    if (infoDescriptionText != null)
                    {
                        infoDescriptionText.setVisibility(View.VISIBLE);
                    }
                    if (infoDescriptionTitle != null)
                    {
                        infoDescriptionTitle.setText(this.trackInfoDescription);
                        infoDescriptionTitle.setVisibility(View.VISIBLE);

                        // Scroll to the saved Y value.
                        final ScrollView descScroller = (ScrollView)mTrackInfoView.findViewById(R.id.infoDescriptionScroller);
                        if (descScroller != null)
                        {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling before layout would leave the view at the top.
                            descScroller.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    descScroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (infoDescriptionLayout != null)
                    {
                        infoDescriptionLayout.setVisibility(View.GONE);
                    }
                    if (infoDescriptionText != null)
                    {
                        infoDescriptionText.setVisibility(View.GONE);
                    }
                    if (infoDescriptionTitle != null)
                    {
                        infoDescriptionTitle.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == DIALOG_PROGRESS)
        {
            // Chooses the fetch for pendingItem: a stream is downloaded with Downloader if
            // isNewBadHtml allows, otherwise empty stats are shown; an asset is read by
            // AssetTrackInfoTask from an asset file descriptor; anything else goes to
            // TrackInfoLoader by uri. Each task reports through showTrackInfoDialog.
            final AudioItem itemToGet = pendingItem;
            if (itemToGet != null)
            {
                if (itemToGet.type.isStream())
                {
                    if (isNewBadHtml(itemToGet.uri))
                    {
                        pendingItem = itemToGet;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackStats trackStats)
                            {
                                showTrackInfoDialog(itemToGet, trackStats);
                            }
                        };
                        Downloader downloader = new Downloader(callback);
                        infoTask = downloader;
                        downloader.execute(new String[] { itemToGet.uri });
                        return;
                    }
                    showTrackInfoDialog(itemToGet, TrackStats.empty());
                    return;
                }

                pendingItem = itemToGet;

                TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(TrackStats trackStats)
                    {
                        showTrackInfoDialog(itemToGet, trackStats);
                    }
                };
                if (itemToGet.isAsset())
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    infoTask = assetTask;
                    try
                    {
                        String assetName = itemToGet.uri;
                        String assetFolder = (playlist != null) ? playlist.folder : null;
                        // The asset path is the playlist folder plus the uri: folder "music" and
                        // uri "intro.mp3" give "music/intro.mp3"; a null or empty folder leaves
                        // "intro.mp3".
                        String assetPath = ((assetFolder != null) && (!"".equals(assetFolder))) ? assetFolder + "/" + assetName : assetName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset can't be opened, empty stats are shown instead of leaving
                        // the progress dialog on screen.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfoDialog(itemToGet, TrackStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                TrackInfoLoader loader = new TrackInfoLoader(callback);
                infoTask = loader;
                loader.execute(new String[] { itemToGet.uri });
                return;
            }
            // With no item to fetch, the progress dialog is removed in a post, after the current
            // showing finishes.
            if (mainHandler != null)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }


    private String formatTrackTitle(AudioItem audioItem)
    {
        // Builds title (artist, album, year) from the parts present, then adds the uri for
        // streams. Examples: "Intro" with artist "Artist" and album "Album" gives "Intro (Artist,
        // Album)"; album only gives "Intro (Album)". With no title the uri is used alone, and with
        // neither the text is empty. The result always goes through the track_title format.
        String atitle = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String artistFromTag = audioItem.artist;
                String albumFromTag = audioItem.album;
                String yearFromTag = audioItem.year;

                boolean haveArtist = ((artistFromTag != null) && (artistFromTag.length() > 0));
                boolean haveAlbum = ((albumFromTag != null) && (albumFromTag.length() > 0));
                boolean haveYear = ((yearFromTag != null) && (yearFromTag.length() > 0));
                if (haveArtist || haveAlbum || haveYear)
                {
                    String tagged = title + " (";
                    if (haveArtist)
                    {
                        tagged += artistFromTag;
                        if (haveAlbum)
                        {
                            tagged += ", " + albumFromTag;
                        }
                        if (haveYear)
                        {
                            tagged += ", " + yearFromTag;
                        }
                    }
                    else if (haveAlbum)
                    {
                        tagged += albumFromTag;
                        if (haveYear)
                        {
                            tagged += ", " + yearFromTag;
                        }
                    }
                    else
                    {
                        tagged += yearFromTag;
                    }
                    title = tagged + ")";
                }

                if (audioItem.type.isStream())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                atitle = title;
            }
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
            {
                atitle = audioItem.uri;
            }
        }

        return getString(R.string.track_title, atitle);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the rtType codes from setRingtoneWithPermission, mapped back to
        // RingtoneManager types. Empty grantResults, as for an interrupted request, count as a
        // denial.
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset the pending request whatever the result.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed: an EXPANDED status from the manager expands again,
        // SAVED reloads the file with a 24 hour max age, and other states do nothing.
        if (this.playlistExpandable)
        {
            AdBannerHelper.reset();

            PlaylistStatus serviceStatus = Radio234612_PlaylistManager.getStatus(this);
            if (serviceStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (serviceStatus == PlaylistStatus.SAVED)
            {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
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


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keys match the reads in onCreate; a running fetch is stored as its item so the next
        // creation knows about it.
        if (this.pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The description scroll position is saved only while the info dialog is shown.
        if ((this.showingTrackInfo) && (mTrackInfoView != null))
        {
            View descriptionView = mTrackInfoView.findViewById(R.id.infoDescriptionScroller);
            if (descriptionView != null)
            {
                this.trackInfoScrollY = descriptionView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is in progress; onPause sets it false again.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // The stream mode is read again on each start, so preference changes made elsewhere apply
        // on return.
        this.streamMode = PodcastPreferences.getStreamMode(this);

        // Binds only when neither bound nor binding; the bind intent carries PLAYER_TYPE 3, the
        // same value written to playerType elsewhere.
        if ((!this.serviceBound) && (!this.serviceBinding))
        {
            // Connect to the AudioService.
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered only when null; onStop unregisters and nulls them, so each
        // start registers each once.
        if (this.audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            // Broadcasts without any category still match this filter, because only the categories
            // an intent carries must appear in the filter.
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                this.broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev241078.app226377.Radio234612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.Radio234612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.Radio234612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.Radio234612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.Radio234612.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the service connects this does nothing; onServiceConnected repeats the refresh.
        refreshNowPlaying();
    }


    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on each stop unless the manager is already saving or
        // expanding.
        if ((this.playlistExpandable) && (!Radio234612_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        // cancel(true) also makes isCancelled true inside the task loop, ending the reconciliation
        // between tracks.
        if (cacheTask != null)
        {
            // Terminate the cache refresh task.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect player.
        if (this.serviceBound)
        {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }

        // The blinking and the progress updates restart from onServiceConnected.
        stopBlinking();
        if (this.timeView != null)
        {
            this.timeView.removeCallbacks(progressUpdater);
        }
        if (this.seekBar != null)
        {
            this.seekBar.removeCallbacks(progressUpdater);
        }

        // Cached view references are dropped so setStatusText, resetProgress and refreshNowPlaying
        // look them up again after a restart.
        this.statusView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    protected void setContentView()
    {
        // The radio layout must provide list_view, which onCreate uses without a check, and may
        // provide the transport buttons, status, time and seek bar views.
        setContentView(R.layout.radio);
    }


    @Override
    protected void onToolbarSwatchReady(int color, int primary)
    {
        // -1 means no swatch color, so the prepare area keeps its background; the primary color is
        // applied in both cases.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout prepareLayout = (LinearLayout)findViewById(R.id.audio_prepare_stub);
            if (prepareLayout != null)
            {
                prepareLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primary);
    }


    private void applyThemeColors(int theme)
    {
        // -1 means resolve from the theme: the theme attribute's color is turned into a contrast
        // color. When the attribute is not set (0) themeColor keeps its earlier value.
        if (theme == -1)
        {
            int theme_id = ThemeAttributes.resolveAttribute(this, R.attr.theme);
            if (theme_id != 0)
            {
                int theme_light = ThemeAttributes.getColor(this, theme_id);
                theme = ThemeAttributes.getContrastColor(theme_light);
                themeColor = theme;
            }
        }
        else
        {
            themeColor = theme;
        }
        accentColor = themeColor;
        // accentColor is themeColor blended with the theme attribute's color, or equals themeColor
        // when the attribute is not set.
        int theme_id = ThemeAttributes.resolveAttribute(this, R.attr.theme);
        if (theme_id != 0)
        {
            int theme_colored = ThemeAttributes.getColor(this, theme_id);
            accentColor = ThemeAttributes.blendColor(theme_colored, themeColor);
        }

        // The transport icons are tinted with SRC_IN, which keeps their shape and replaces their
        // color; the status and time text get the same color.
        ImageView playView = (ImageView)findViewById(R.id.play_button);
        if (playView != null)
        {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        playView = (ImageView)findViewById(R.id.previous_button);
        if (playView != null)
        {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.status_view);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_view);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        playView = (ImageView)findViewById(R.id.next_button);
        if (playView != null)
        {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
