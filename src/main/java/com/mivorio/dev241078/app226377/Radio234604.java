/*
 * Activity that shows a radio playlist in a list under a header player with play, stop and skip
 * buttons, a time label and a now-playing line. It binds to AudioService for playback and listens
 * for local broadcasts from that service, from a ringtone service and from
 * Radio234604_PlaylistManager. The playlist is either built directly from string-array resources
 * or, when expandable, loaded or expanded by the playlist manager service, which reports back
 * through broadcasts handled by PlaylistManagerReceiver. Binding and receiver registration happen
 * in onStart and are undone in onStop, and onServiceConnected reconciles the activity's playlist
 * with the service's and runs any pending autoplay. Track info is fetched while PROGRESS_DLG is
 * prepared; background tasks report to TrackInfoCompletionHandler, which fills the fields that
 * TRACK_INFO_DLG shows. Playlist and repeat modes are kept in a named preferences file, and the
 * list scroll position in the activity's own preferences.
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
 * Handles header button clicks itself, and row clicks and row context menus through the
 * PlaylistAdapter callbacks, which is why updateListView passes this activity to the adapter for
 * both listener roles.
 */
public class Radio234604 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener{
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * When true, track 0 is played once both the service and a playlist are present; onCreate
     * forces it to false and every autoplay attempt clears it, so it fires at most once.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * Whether the playlist comes from the manager service rather than straight from resources; it
     * decides whether onStop saves the playlist and whether onRestart reloads it, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; when false, onCreateOptionsMenu removes the
     * item and progressMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Set by syncProgressAction when the progress indicator is wanted before the menu exists, so
     * onCreateOptionsMenu can start it once the refresh item has been found.
     */
    private boolean startProgressWhenReady;
    private MenuItem progressMenuItem;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton skipButton;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView nowPlayingView;
    /**
     * Last text passed to setNowPlayingText, kept even when the view is missing; it is saved
     * across recreation and compared with the select_track_to_play prompt to decide whether a
     * stopped state clears the line.
     */
    private String statusText;
    private boolean showShareAction = true;
    /**
     * Row and request code that are waiting on a permission answer; -1 means nothing is waiting,
     * and every path that ends the wait resets both fields together.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;

    /**
     * Shared checker used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast toast = null;
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String EXTRA_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String EXTRA_LAST_BAD7_HTML = "LastBad7Html";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Name of the preferences file that stores playlist and repeat modes; the list scroll position
     * goes to getPreferences instead.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev241078.app226377.AudioActivity";

    /**
     * Extra keys put on intents for AudioService and AudioCacheService; the play paths always pair
     * EXTRA_TRACK_INDEX with player type 3.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev241078.app226377.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev241078.app226377.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226377.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev241078.app226377.extra.TITLE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev241078.app226377.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev241078.app226377.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT";

    /**
     * Tint for header buttons and text until applyThemeColors replaces it; darkColor starts equal
     * and is later blended with the theme's header color.
     */
    private int primaryColor = 0xdfffffff;
    private int darkColor = 0xdfffffff;
    /**
     * serviceBound turns true only when the connection callback arrives, while
     * serviceBindRequested stops onStart from calling bindService again while a bind is still
     * pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private AudioService audioService;
    /**
     * Connection to AudioService; its callbacks keep the header and the shared playlist object in
     * step with the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder){
            // The binder carries a reference to the service, and the code below still checks
            // audioService for null before use.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            // The header is refreshed first, then blinking restarts when the service is paused on
            // this playlist, because onStop stopped the blinker and left the time visible.
            updatePlayerState();
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState()
                    == AudioService.PlaybackState.Paused)
                if(blinker != null)blinker.start();
            // If the service already holds a non-empty playlist that isSameAs this one, the
            // activity adopts the service's object so index and state match what is playing; if
            // the service holds none, this playlist is handed over. A different non-empty playlist
            // in the service is left untouched.
            if(playlist != null && audioService != null){
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0){
                    if(playlist.isSameAs(servicePlaylist)){
                        playlist = servicePlaylist;
                        // Player type 3 is the value this activity uses on every path that hands a
                        // playlist to the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)adapter.setPlaylist(servicePlaylist);
                    }
                }else{
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit index from the launch intent wins over autoPlayFirst; both flags are
                // cleared afterwards so the autoplay runs only once per creation.
                if(autoPlayTrackIndex >= 0){
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }else if(autoPlayFirst){
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name){
            // Only the flag is cleared; the audioService reference itself is dropped in onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder){
            // Once connected, the cache service opens audio_cache.dat and then receives
            // Radio234604_cache.dat through mergeAndDelete, in that order.
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.openFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio234604_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name){
            cacheBound = false;
            // The cache callback is dropped together with the bound flag.
            cacheCallback = null;
        }
    };

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Flipped on every blinker tick to alternate the time label between visible and invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Flashes the time label while playback is paused; every caller that stops it also sets the
     * label visible so the time is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){
        @Override
        public final void run(){
            if(timeView != null){
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position, writes it to the seek bar and time label, and reschedules itself
     * every 1000 ms only while the service is playing, so it ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable(){
        @Override
        public final void run(){
            // seekBar is looked up only in the Stopped broadcast handling and is cleared in
            // onStop, so until a stop arrives the else branch runs and updates the time label
            // alone.
            if(audioService != null)
                if(seekBar != null){
                    int pos = audioService.getPosition();
                    // A position of -1 is shown as 0:00 rather than formatted.
                    if(pos != -1){
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }else{
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }else{
                    int pos = audioService.getPosition();
                    if(pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");
                    if(audioService.isPlaying())
                        timeView.postDelayed(progressUpdater, 1000L);
                }
        }
    };

    /**
     * Track index requested by the launch intent; -1 means none, and it is cleared after use.
     */
    private int autoPlayTrackIndex = -1;
    private CacheCallback cacheCallback;
    private LocalBroadcastManager broadcastManager;
    /**
     * Supplies the layout that contains the list and the header player stub.
     */
    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_player_activity_with_header_player);
    }

    /**
     * Registered in onStart for the ringtone service's set and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if(!"com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)){
                "com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Extra holding the name of a PlaylistStatus constant on manager error broadcasts.
     */
    private static final String EXTRA_ERROR_STATUS = "com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS";
    /**
     * Receives results from the playlist manager service: a loaded, missing, expanded or saved
     * playlist, or an error status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Computed before the playlist field is replaced: true when the service exists and
                // either holds no playlist or holds one that isSameAs the current one, so the new
                // object should be passed to the service.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The new playlist gets repeat OFF and the playlist mode from getPlaylistMode,
                // which prefers the stored preference.
                Playlist.RepeatMode rmode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode smode = getPlaylistMode();
                // The manager hands the result over through a static getter rather than in the
                // broadcast; a null result leaves everything unchanged.
                Playlist newPlaylist = Radio234604_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null){
                    playlist = newPlaylist;
                    playlist.repeatMode = rmode;
                    playlist.playlistMode = smode;
                    // The service's current track is carried into the new object, the list is
                    // redrawn, and the playlist is saved back through the manager.
                    syncPlaylist(playlist);
                    updateListView();
                    savePlaylist();
                    if(isPlaying){
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Header and blinking are refreshed because the playlist identity may have
                    // changed.
                    updatePlayerState();
                    if(audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused){
                        if(blinker != null){blinker.start();}
                    }
                }
            }else if("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // A failed load falls back to a full expansion, which also starts the refresh
                // progress indicator.
                expandPlaylist();
            }else if("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                // Same handling as a load but without savePlaylist, since the expand request
                // already asks the manager to save after expanding; the progress indicator stops
                // even when no playlist came back.
                boolean isPlaying_2 = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode rmode_2 = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode smode_2 = getPlaylistMode();
                Playlist newPlaylist_2 = Radio234604_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist_2 != null){
                    playlist = newPlaylist_2;
                    playlist.repeatMode = rmode_2;
                    playlist.playlistMode = smode_2;
                    syncPlaylist(playlist);
                    updateListView();
                    if(isPlaying_2){
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopProgressAction();
            }else if("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
            }else if("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.broadcast.ERROR".equals(action)){
                String statusStr = intent.getStringExtra(EXTRA_ERROR_STATUS);
                if(statusStr != null){
                    // valueOf throws IllegalArgumentException if the string is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    // Only ERROR_EXPANDING stops the progress indicator; loading and saving errors
                    // fall into the default case and do nothing.
                    switch(status){
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:break;
                        case ERROR_EXPANDING:
                            stopProgressAction();
                            break;
                    }
                }
            }
        }
    }

    // Unused
    public class AudioCacheServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
        }
    }

    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev241078.app226377.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT";
    /**
     * Applies service broadcasts to the header; everything is ignored while the service is not
     * playing this activity's playlist, so events from another playlist never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist()){
                return;
            }
            if("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)){
                String state = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                switch(AudioService.PlaybackState.valueOf(state)){
                    // Playing: header refreshed, stop button shown, blinking ended with the time
                    // left visible.
                    case Playing:{
                        updatePlayerState();
                        updatePlayButtons(true);
                        if(blinker != null && timeView != null){
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Stopped: seek bar and time go back to zero, and the now-playing line is
                    // cleared unless it currently shows the select-a-track prompt, which stays.
                    case Stopped:{
                        if(seekBar == null){
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if(blinker != null && timeView != null){
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && (!(statusText).equals(getString(R.string.select_track_to_play)))){
                            setNowPlayingText("");
                        }
                        break;
                    }
                    // Preparing: the service's now-playing text is shown and the controls switch
                    // to the active state before playback actually starts.
                    case Preparing:{
                        if(audioService != null){
                            setNowPlayingText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if(blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Paused: the time label starts blinking until the next state change stops it.
                    case Paused:{
                        updatePlayButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:break;
                }
                // Rows are redrawn after every state change so they reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }else if("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)){
                if(seekBar != null){
                    // A missing position extra counts as 0 and is shown as 0:00.
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }else{
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }else if("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // An empty or missing text becomes the prompt. Otherwise, when the service is
                // stopped and the current line is not the prompt, the line is cleared; for
                // example, stopped with status "Song A" and new text "Song B" ends as an empty
                // line.
                if(text == null||text.length() == 0){
                    text = getString(R.string.select_track_to_play);
                }else if(audioService != null){
                    if(audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null) && (!(statusText).equals(getString(R.string.select_track_to_play)))){
                        text = "";
                    }
                }
                setNowPlayingText(text);
            }else if("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)){
                // The error message replaces the now-playing line; a missing message leaves it as
                // it was.
                String msg = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if(msg != null){
                    setNowPlayingText(msg);
                }
            }
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getActivityName(){
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Track info dialog state; onCreate restores it and onSaveInstanceState stores it, so the
     * dialog's contents survive recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info is being fetched and the task fetching it; completion, cancellation, failure
     * and onDestroy clear them.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask pendingTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Uri of the last stream whose status callback fired; an info request for that same uri skips
     * the download and shows empty stats. Declared volatile so a write from another thread is
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    @Override
    public void onCreate(Bundle state){
        // True when an info fetch was running at save time, which makes the playlist load below
        // use a maximum age of 0.
        boolean hadTrackInfo = false;
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.title_audio_player);

        // The header stub is inflated with player_header; with NO_ID as the inflated id, the
        // inflated view keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.audio_player_header);
        if(stub != null){
            stub.setLayoutResource(R.layout.player_header);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null){
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once with this activity as listener; updatePlayButtons looks them
        // up again if they are still null.
        if(playButton == null){
            playButton = (ImageButton)findViewById(R.id.play_button);
        }
        if(playButton != null){
            playButton.setOnClickListener(this);
        }
        if(stopButton == null){
            stopButton = (ImageButton)findViewById(R.id.stop_button);
        }
        if(stopButton != null){
            stopButton.setOnClickListener(this);
        }
        if(skipButton == null){
            skipButton = (ImageButton)findViewById(R.id.skip_button);
        }
        if(skipButton != null){
            skipButton.setOnClickListener(this);
        }

        recyclerView=(RecyclerView)findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);

        layoutManager=new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent color as unset, so the resource default is used.
        if(accentColor==-1)accentColor=ResourceColors.getDefaultColor(this);

        // Restores the fields written in onSaveInstanceState; the restored status text is shown
        // straight away.
        if(state != null){
            showingTrackInfo = state.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = state.getString(EXTRA_LAST_BAD7_HTML);
            pendingAudioItem = (AudioItem)state.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if(pendingAudioItem != null) hadTrackInfo = true;
            trackInfoTitle = state.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(EXTRA_TRACK_INFO_DESC);
            trackInfoScrollY = state.getInt(EXTRA_TRACK_INFO_SCROLLY, 0);
            statusText = state.getString(EXTRA_STATUS_TEXT);
            if(statusText != null) setNowPlayingText(statusText);
            startProgressWhenReady = state.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = state.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = state.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }
        // Launch extras are read only on a fresh start, so autoplay is not repeated after
        // recreation.
        Intent intent = getIntent();
        if(intent != null && state == null){
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Cleared here, so only an explicit index from the intent can trigger autoplay.
        autoPlayFirst = false;
        // When the manager is idle: an expandable playlist is requested from the manager with a
        // maximum age of 0 if track info is involved, otherwise 1000*60*60*24 = 86,400,000 ms, one
        // day; a non-expandable one is built here from four resource arrays and shown at once.
        if(!Radio234604_PlaylistManager.isLoadingOrExpanding(this)){
            playlistExpandable = Playlist.isExpandable(this, R.array.radio_234604_typecodes, R.array.radio_234604_tracks);
            if(playlistExpandable){
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || hadTrackInfo) ? 0 : 1000*60*60*24);
            }else{
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio234604/radio_playlist_226377_241078_234604";
                builder = builder.fromResources(this, R.array.radio_234604_tracks,
                        R.array.radio_234604_titles,
                        R.array.radio_234604_descriptions,
                        R.array.radio_234604_typecodes);
                builder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                builder.playlistMode = playlistMode;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                builder.repeatMode = repeatMode;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateListView();
            }
        }else{
            // When the manager is busy, the flags are recomputed only on a fresh start (restored
            // values are kept), and the progress indicator starts if an expansion is running; the
            // playlist arrives later through a broadcast.
            if(state == null){
                needRefreshAction = Playlist.isExpandable(this, R.array.radio_234604_typecodes, R.array.radio_234604_tracks);
                playlistExpandable = needRefreshAction;
            }
            if(Radio234604_PlaylistManager.isExpanding(this)){
                syncProgressAction();
            }
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout)findViewById(R.id.ad_container);
        AdBannerHelper.loadBanner(this, container);

        // Rotation is stored in displayRotation, which stays -1 when no display is returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null){
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the foreground color from the theme.
        applyThemeColors(-1);
    }

    /**
     * Rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    protected String getActivityTitleForAnalytics(){
        return this.getString(R.string.title_audio_player);
    }

    protected String getActivityTypeForAnalytics(){
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.parent_class_names);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    protected boolean isParentReachable(){
        return themeHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled(){
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission; when
     * permission now holds and a request is waiting, it continues with the storage permission
     * step, otherwise the waiting request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == 50){
            if(canWriteSettings()){
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }else{
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Dispatches header and transport button clicks; every branch that needs the service does
     * nothing while it is unbound.
     */
    public void onClick(View view){
        if(view != null){
            int id = view.getId();
            if(id == R.id.play_button){
                // Play gives this playlist to the service and starts its play action at the
                // playlist's current index, or 0 when there is no playlist.
                if(audioService != null){
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIt = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIt.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    startIt.putExtra(EXTRA_PLAYER_TYPE, 3);
                    startService(startIt);
                    getActivityName();
                    getActivityTitleForAnalytics();
                }
            }else if(id == R.id.stop_button){
                if(audioService != null){
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }else if(id == R.id.skip_button){
                if(audioService != null){
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }else if(id == R.id.previous_button){
                if(isPlayingCurrentPlaylist()){
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }else if(playlist != null){
                    int prevIndex = playlist.getCurrentIndex() - 1;
                    if(playlist.isValidIndex(prevIndex)) playlist.setCurrentIndex(prevIndex);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }else{
                    Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                }
            }else if(id == R.id.next_button){
                if(isPlayingCurrentPlaylist()){
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }else if(playlist != null){
                    int nextIndex = playlist.getCurrentIndex() + 1;
                    if(playlist.isValidIndex(nextIndex)) playlist.setCurrentIndex(nextIndex);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }else{
                    Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                }
            }else if(id == R.id.shuffle_button){
                if(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL){
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.shuffle_on));
                }else{
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.shuffle_off));
                }
            }else if(id == R.id.repeat_button){
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or repeat
                // mode counts as OFF.
                Playlist.RepeatMode rmode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(rmode){
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Cancels a running track-info task and drops the service reference before the activity goes
     * away.
     */
    protected void onDestroy()
    {
        if (this.pendingTask != null)
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingAudioItem = null;

        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Loads the banner into the same container used in onCreate.
     */
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout container = (LinearLayout)findViewById(R.id.ad_container);
        AdBannerHelper.loadBanner(this, container);
    }

    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Context menu group ids: the group picks the action and the item id carries the row position,
     * so the ids only need to be distinct from each other and from the ringtone and share groups.
     */
    private static final int DOWNLOAD_AND_PLAY_ID = 11;
    private static final int DOWNLOAD_ID = 12;
    private static final int CANCEL_DOWNLOAD_ID = 13;
    private static final int PLAY_TRACK_ID = 14;
    private static final int PLAY_TRACK_ALT_ID = 15;
    private static final int STOP_TRACK_ID = 16;
    private static final int SKIP_TRACK_ID = 17;
    private static final int REMOVE_TRACK_ID = 18;
    private static final int DELETE_CACHED_ID = 19;
    private static final int INFO_PLAYLIST_ID = 6;

    /**
     * Fills or starts the work for a managed dialog each time it is shown.
     */
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        switch(id){
            // Fills the info view from the stored fields; each of the five fields is hidden
            // together with its label and divider when empty, and the headline falls back to the
            // loading text when there is no title.
            case TRACK_INFO_DLG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.dialog_headline_text);
                    if(tv != null){
                        tv.setText(((trackInfoTitle!=null) && (trackInfoTitle.length()>0)) ? trackInfoTitle : getString(R.string.loading));
                    }
                    View labelView = trackInfoView.findViewById(R.id.text_field_1_label_artist);
                    View dividerView = trackInfoView.findViewById(R.id.text_field_1_divider_artist);
                    TextView valueView = (TextView)trackInfoView.findViewById(R.id.text_field_1_value_artist);
                    if(trackInfoArtist!=null && trackInfoArtist.length()>0){
                        if(labelView != null) labelView.setVisibility(View.VISIBLE);
                        if(dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if(valueView != null){
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }else{
                        if(labelView != null)labelView.setVisibility(View.GONE);
                        if(dividerView != null)dividerView.setVisibility(View.GONE);
                        if(valueView != null)valueView.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.text_field_2_label_album);
                    dividerView = trackInfoView.findViewById(R.id.text_field_2_divider_album);
                    valueView = (TextView)trackInfoView.findViewById(R.id.text_field_2_value_album);
                    if(trackInfoAlbum!=null && trackInfoAlbum.length()>0){
                        if(labelView != null) labelView.setVisibility(View.VISIBLE);
                        if(dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if(valueView != null){
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }else{
                        if(labelView != null)labelView.setVisibility(View.GONE);
                        if(dividerView != null)dividerView.setVisibility(View.GONE);
                        if(valueView != null)valueView.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.text_field_3_label_year);
                    dividerView = trackInfoView.findViewById(R.id.text_field_3_divider_year);
                    valueView = (TextView)trackInfoView.findViewById(R.id.text_field_3_value_year);
                    if(trackInfoYear != null && trackInfoYear.length() > 0){
                        if(labelView != null) labelView.setVisibility(View.VISIBLE);
                        if(dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if(valueView != null){
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }else{
                        if(labelView != null) labelView.setVisibility(View.GONE);
                        if(dividerView != null) dividerView.setVisibility(View.GONE);
                        if(valueView != null) valueView.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.text_field_4_label_shoutcast);
                    dividerView = trackInfoView.findViewById(R.id.text_field_4_divider_shoutcast);
                    valueView = (TextView)trackInfoView.findViewById(R.id.text_field_4_value_shoutcast);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
                        if(labelView != null) labelView.setVisibility(View.VISIBLE);
                        if(dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if(valueView != null){
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }else{
                        if(labelView != null) labelView.setVisibility(View.GONE);
                        if(dividerView != null) dividerView.setVisibility(View.GONE);
                        if(valueView != null) valueView.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.scroll_content_label);
                    dividerView = trackInfoView.findViewById(R.id.scroll_content_divider);
                    valueView = (TextView)trackInfoView.findViewById(R.id.scroll_content_value);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0){
                        if(labelView != null) labelView.setVisibility(View.VISIBLE);
                        if(dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if(valueView != null){
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);
                            // Posted so the restored scroll offset is applied after the view has
                            // been laid out with the new text.
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scroll_content_scroller);
                            if(sv != null){
                                sv.post(new Runnable(){
                                    public void run(){
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }else{
                        if(labelView != null) labelView.setVisibility(View.GONE);
                        if(dividerView != null) dividerView.setVisibility(View.GONE);
                        if(valueView != null) valueView.setVisibility(View.GONE);
                    }
                    break;
                }
                break;
            }
            // Starts the info fetch for pendingAudioItem: streams go through a Downloader on the
            // uri unless it matches lastBadHtml, in which case empty stats are shown at once;
            // assets go through AssetTrackInfoTask; anything else through TrackInfoLoader.
            case PROGRESS_DLG: {
                final AudioItem item = pendingAudioItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        if (differsFromLastHtml(item.uri)) {
                            pendingAudioItem = item;
                            Downloader task = new Downloader(new TrackInfoCompletionHandler(item));
                            pendingTask = task;
                            task.execute(new String[]
                                    {item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackStats.empty());
                        return;
                    }
                    pendingAudioItem = item;
                    TrackInfoCompletionHandler completionHandler = new TrackInfoCompletionHandler(item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask asInfoTask = new AssetTrackInfoTask(completionHandler);
                        pendingTask = asInfoTask;
                        try
                        {
                            String path = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed, so folder "radio" and uri
                            // "a.mp3" give "radio/a.mp3".
                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            asInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException ioe)
                        {
                            // An asset that cannot be opened clears the pending state, then the
                            // progress dialog is removed and a toast names the uri, posted through
                            // the handler.
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(PROGRESS_DLG);
                                        Toast.makeText(Radio234604.this, getString(R.string.error_not_our_audio_file,
                                                new Object[] { item.uri }), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        return;
                    }
                    TrackInfoLoader infoTask = new TrackInfoLoader(completionHandler);
                    pendingTask = infoTask;
                    infoTask.execute(new String[] {
                            item.uri});
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(PROGRESS_DLG);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if(position < 0) return;
        playTrack(position);
        String name = getActivityName();
        String title = this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position){
        String title;
        if(playlist != null && playlist.isValidIndex(position)){
            AudioItem item = playlist.getItem(position);
            if(item != null){
                title = item.title;
                menu.setHeaderTitle(title);
                menu.add(INFO_PLAYLIST_ID, position, 0, R.string.track_info_menu);
            }else{
                menu.setHeaderTitle(R.string.untitled_track);
            }
            if(ringtoneMenuEnabled && isPhoneSupported()){
                menu.add(RINGTONE_RINGTONIZE_ID, position, 0, R.string.set_ringtone);}
            if(notificationMenuEnabled){
                menu.add(NOTIFICATION_RINGTONIZE_ID, position, 0, R.string.set_notification);}
            if(alarmMenuEnabled){
                menu.add(ALARM_RINGTONIZE_ID, position, 0, R.string.set_alarm);}
            if(shareMenuEnabled){
                menu.add(SHARE_ACTION_ID, position, 0, R.string.share_track);}
        }
    }

    /**
     * Records that the activity is being retained across a configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance(){
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private static final int RINGTONE_RINGTONIZE_ID = 1;
    private static final int NOTIFICATION_RINGTONIZE_ID = 2;
    private static final int ALARM_RINGTONIZE_ID = 3;
    private static final int SHARE_ACTION_ID = 4;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;

    /**
     * Decodes context menu choices: the item id is the row position and the group id selects the
     * action.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent startIt = null;
        int position = item.getItemId();
        // An item id of -1 carries no row, so the choice goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean eventLogged = false;
        int group = item.getGroupId();
        switch (group){
            // Shows the progress dialog, whose preparation starts the fetch for the stored item.
            case INFO_PLAYLIST_ID: {
                if(playlist != null){
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null){
                        audioItem.type.isStream();
                        pendingAudioItem = audioItem;
                        showDialog(PROGRESS_DLG);
                    }
                }
                return true;
            }
            // Ringtone, notification and alarm entries use request codes 1, 2 and 3; without
            // write-settings permission the user is first sent to the settings screen, and the
            // request continues from onActivityResult.
            case RINGTONE_RINGTONIZE_ID: {
                if(ringtoneMenuEnabled){
                    if(canWriteSettings()){
                        handleStoragePermission(1, position);
                    }else{
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }
            case NOTIFICATION_RINGTONIZE_ID: {
                if(notificationMenuEnabled){
                    if(canWriteSettings()){
                        handleStoragePermission(2, position);
                    }else{
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }
            case ALARM_RINGTONIZE_ID: {
                if(alarmMenuEnabled){
                    if(canWriteSettings()){
                        handleStoragePermission(3, position);
                    }else{
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }
            // Shares a text line for the row; an empty text falls back to the share text built
            // from the accent color's label.
            case SHARE_ACTION_ID: {
                if(shareMenuEnabled){
                    if(playlist != null){
                        AudioItem shareItem = playlist.getItem(position);
                        if(shareItem != null){
                            String trackText = formatTrackText(shareItem);
                            if(trackText.length() == 0){
                                trackText = getString(R.string.share_track_text,
                                        ResourceColors.getLabel(this, accentColor));
                            }
                            startIt = new Intent(Intent.ACTION_SEND);
                            startIt.setType("text/plain");
                            startIt.putExtra(Intent.EXTRA_TEXT, trackText);
                        }else{
                            Toast.makeText(this, R.string.unknown_track, Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(startIt != null){
                        startActivity(startIt);
                        return true;
                    }
                }
                break;
            }
            // Only downloadable, non-stream items qualify. A play intent for AudioService carries
            // index, player type, playlist id, manager prefix, title and a pending intent that
            // reloads the saved playlist; it is wrapped in a PendingIntent with a fresh request
            // code from IdGenerator so each download gets its own.
            case DOWNLOAD_AND_PLAY_ID: {
                if(playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isStream()) break;
                int uniqueID = IdGenerator.next();
                Playlist itemPlaylist = playlist;
                String itemTitle = audioItem.title;
                Intent playIt = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
                playIt.putExtra(EXTRA_TRACK_INDEX, position);
                playIt.putExtra(EXTRA_PLAYER_TYPE, 3);
                if(itemPlaylist != null){
                    playIt.putExtra(EXTRA_PLAYLIST_ID, itemPlaylist.id);
                }
                playIt.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio234604_PlaylistManager.getActionPrefix());
                if((itemTitle != null) && (!itemTitle.isEmpty())){
                    playIt.putExtra(EXTRA_TITLE, itemTitle);
                }
                Intent loadPIntent = Radio234604_PlaylistManager.createLoadIntent(this, "Radio234604_playlist.json");
                playIt.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadPIntent, 0));
                PendingIntent completionIntent = PendingIntent.getService(this, uniqueID,
                        playIt, 0);
                // The bound cache service starts the download directly; otherwise the cache
                // service is started with a download action carrying the uri, the autoplay flag
                // and the completion intent.
                if(completionIntent != null){
                    if(cacheService != null){
                        cacheService.startDownload(audioItem.uri, false, true,
                                completionIntent);
                    }else{
                        startIt = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                        startIt.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        startIt.putExtra(EXTRA_AUTOPLAY, true);
                        startIt.putExtra(EXTRA_AUTOPLAY_INTENT, completionIntent);
                        startService(startIt);
                    }
                }else{
                    Toast.makeText(this, R.string.ringtone_not_set, Toast.LENGTH_LONG).show();
                    return true;
                }
                getActivityName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Download without autoplay, again only for downloadable non-stream items, through the
            // bound service or a started download action.
            case DOWNLOAD_ID: {
                if(playlist != null){
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()){
                        if(cacheService != null){
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        startIt = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        startIt.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        startIt.putExtra(EXTRA_AUTOPLAY, false);
                        startService(startIt);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the choice falls through.
            case CANCEL_DOWNLOAD_ID: {
                if(playlist != null && cacheService != null){
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null){
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case PLAY_TRACK_ID:
            case PLAY_TRACK_ALT_ID: {
                playTrack(position);
                getActivityName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Stop and skip act only when the service holds this playlist and the row is playable;
            // stop sends the pause action and skip sends the stop action.
            case STOP_TRACK_ID: {
                if(audioService != null && playlist != null){
                    boolean isQueue = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position);
                    if(isQueue){
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startIt = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIt);
                        return true;
                    }
                }
                break;
            }
            case SKIP_TRACK_ID: {
                if(audioService != null && playlist != null){
                    boolean isQueue = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position);
                    if(isQueue){
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startIt = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIt);
                        return true;
                    }
                }
                break;
            }
            // Stops playback when the service holds this playlist and the row is playable, resets
            // the row's cached progress to 0 in either case, and redraws the list.
            case REMOVE_TRACK_ID: {
                if(audioService != null && playlist != null){
                    boolean isQueue = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position);
                    if(isQueue){
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if(cacheService != null){
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        eventLogged = true;
                    }else if(cacheService != null){
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        eventLogged = true;
                    }
                    if(eventLogged){
                        RecyclerView.Adapter adaptor = recyclerView.getAdapter();
                        if(adaptor != null){
                            adaptor.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Removes the row's cached file through the bound cache service or a started delete
            // action.
            case DELETE_CACHED_ID: {
                if(playlist != null){
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null){
                        if(cacheService != null){
                            cacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }
                        startIt = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        startIt.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        startService(startIt);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Actions that broke out without acting still report the choice as handled.
        return true;
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts; for example title "Song",
     * artist "A", year "1999" gives "Song (A, 1999)". Streams add a space and the uri, an item
     * without a title uses its uri alone, and the result is wrapped in the share_track_text
     * string.
     */
    private String formatTrackText(AudioItem item){
        String trackText = "";
        if(item != null){
            String title = item.title;
            if(title != null && title.length()>0){
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length()>0);
                boolean hasAlbum = (album != null) && (album.length()>0);
                boolean hasYear = (year != null) && (year.length()>0);
                if(hasArtist || hasAlbum || hasYear){
                    title += " (";
                    if(hasArtist){
                        title += artist;
                        if(hasAlbum){
                            title += ", " + album;
                        }
                        if(hasYear){
                            title = title + ", " + year;
                        }
                    }else if(hasAlbum){
                        title += album;
                        if(hasYear){
                            title = title + ", " + year;
                        }
                    }else if(hasYear){
                        title += year;
                    }
                    title += ")";
                }
                if(item.isStream()){
                    if(title.length()>0){
                        title += " ";
                    }
                    title += item.uri;
                }
                trackText = title;
            }else{
                if((item.uri != null) && (item.uri.length()>0)){
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.share_track_text, trackText);
    }

    /**
     * Keeps the share item as a toolbar action, or removes it when sharing is off.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.player_audio_options, menu);
        if (this.showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share_action);
            if (item != null)
            {
                item.setShowAsAction(2);
                if (item != null)
                {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.abc_ic_menu_share_mtrl_alpha);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share_action);
        }
        // The refresh item is kept only when the playlist can be refreshed; a progress start that
        // was wanted before the menu existed runs now.
        if (needRefreshAction){
            progressMenuItem=menu.findItem(R.id.refresh_action);
            if(startProgressWhenReady) {syncProgressAction();}
        }else{
            progressMenuItem=null;
            menu.removeItem(R.id.refresh_action);
        }
        return super.onCreateOptionsMenu(inflater,menu,false);
    }

    /**
     * Handles toolbar and overflow choices; mode changes leave handled false so the superclass
     * also sees them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.PlaylistMode mode;
        Playlist.RepeatMode rmode;
        boolean handled = false;
        switch(item.getItemId()){
            case R.id.about_action: {
                Toast.makeText(this, R.string.about_text, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll position and playback state before asking the manager to rebuild
            // the playlist.
            case R.id.refresh_action: {
                savePlaybackState();
                expandPlaylist();
                String name = getActivityName();
                String title = this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.sequential_action:
                mode = Playlist.PlaylistMode.SEQUENTIAL;
                this.setPlaylistMode(mode, null);
                handled = false;
                break;
            case R.id.shuffle_action:
                mode = Playlist.PlaylistMode.SHUFFLE;
                this.setPlaylistMode(mode, null);
                handled = false;
                break;
            case R.id.repeat_off_action:
                if(playlist != null){
                    rmode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(rmode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_one_action:
                if(playlist != null){
                    rmode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(rmode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_all_action:
                if(playlist != null){
                    rmode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(rmode, null);
                    handled = true;
                }
                break;
            // While the service is active, the share text is its now-playing text (unless it is
            // the prompt) plus a stream's uri; otherwise it describes the playlist's current item;
            // an empty result falls back to the accent color's label text.
            case R.id.share_action: {
                String trackText = "";
                if(audioService != null && audioService.isActive()){
                    String title = audioService.getNowPlayingText();
                    if((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.select_track_to_play)))){
                        trackText = getString(R.string.share_track_text, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if((current != null) && (current.isStream())){
                        if(trackText.length() > 0){
                            trackText += " ";
                        }
                        trackText += current.uri;
                    }
                }else if(playlist != null && playlist.getCurrentIndex() != -1){
                    trackText = formatTrackText(playlist.getCurrentItem());
                }
                if(trackText.length() == 0){
                    trackText = getString(R.string.share_track_text,
                            ResourceColors.getLabel(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                this.startActivity(shareIntent);
                handled = true;
            }break;
            case R.id.skip_button: {
                if(audioService != null){
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        // Anything not handled here goes to the superclass.
        if(!handled){
            if(super.onOptionsItemSelected(item))
                handled = true;
            else handled=false;
        }
        return handled;
    }

    /**
     * Saves the scroll position and playback state whenever the screen leaves the foreground.
     */
    protected void onPause(){
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    public boolean onPrepareOptionsMenu(Menu menu){
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Codes 1, 2 and 3 map to ringtone types 1, 2 and 4 when the first grant result is 0, which is
     * PERMISSION_GRANTED; the waiting request is cleared after any answer.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    startRingtoneSet(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    startRingtoneSet(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    startRingtoneSet(this.pendingTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist the banner helper is reset and the manager status decides:
     * EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other status does
     * nothing.
     */
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio234604_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000L;

                loadPlaylist(maxAge);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle state){
        super.onRestoreInstanceState(state);
    }

    protected void onResume(){
        super.onResume();
    }

    /**
     * Stores the track info fields and flags that onCreate reads back; the scroll offset is read
     * from the live view only while the dialog is showing.
     */
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        if(pendingAudioItem != null){
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingAudioItem);
        }
        outState.putString(EXTRA_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo){
            if(trackInfoView != null){
                View targetView = trackInfoView.findViewById(R.id.scroll_content_scroller);
                if(targetView != null){
                    trackInfoScrollY = targetView.getScrollY();
                    outState.putInt(EXTRA_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Read from the podcast preferences each time the activity starts.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * Binds to the service at most once per start and registers each of the three receivers only
     * if it is not already registered, then refreshes the header in case the service is already
     * bound.
     */
    protected void onStart(){
        super.onStart();
        streamMode = PodcastPreferences.getStreamMode(this);
        if(!serviceBound && !serviceBindRequested){
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        if(audioReceiver == null){
            filter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null){
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if(ringtoneReceiver == null){
            filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null){
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null){
            filter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null){
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerState();
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
     * everything onStart set up. Clearing nowPlayingView makes the next updatePlayerState write
     * the now-playing text again.
     */
    protected void onStop(){
        super.onStop();
        if(playlistExpandable){
            if(!Radio234604_PlaylistManager.isSavingOrExpanding(this)){
                savePlaylist();
            }
        }
        if(cacheTask != null){
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(serviceBound){
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(audioReceiver != null){
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null){
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null){
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blinking restarts from onServiceConnected.
        if(blinker != null && timeView != null){
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
        nowPlayingView = null;
        seekBar = null;
        stopProgressAction();
    }

    /**
     * Ids of the two managed dialogs.
     */
    private static final int TRACK_INFO_DLG = 2;
    private static final int PROGRESS_DLG = 3;
    protected Dialog onCreateDialog(int id){
        Dialog dialog = null;
        switch(id){
            // The info view is inflated once and kept in trackInfoView for onPrepareDialog; OK and
            // cancel both clear showingTrackInfo so the state is not restored later.
            case TRACK_INFO_DLG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.dialog_text_fields_1_2_3_4_plus_text, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.trackinfo).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which){
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                            public void onCancel(DialogInterface dialog){
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            // Cancelling cancels the task, clears the pending item and removes the dialog so it is
            // rebuilt next time.
            case PROGRESS_DLG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    public void onCancel(DialogInterface dialog){
                        if(pendingTask != null){
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(PROGRESS_DLG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * A background color of -1 means none was found, so only the foreground colors are applied.
     */
    protected void onToolbarSwatchReady(int bgColor, int fgColor){
        if(bgColor!=-1){
            toolbarColor=bgColor;
            LinearLayout layout=(LinearLayout)findViewById(R.id.audio_player_header);
            if(layout != null){
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }

    private int toolbarColor;
    /**
     * -1 until onCreate sets a resource default.
     */
    int accentColor = -1;
    /**
     * With -1 the foreground is the contrast color of the theme's header color; the dark color
     * blends the header color with the foreground. Both are applied as tints to the header buttons
     * and text, and a theme without a header color keeps the previous values.
     */
    private void applyThemeColors(int fgColor)
    {
        if (fgColor == -1)
        {
            int themeId = ThemeAttributes.resolveAttribute(this, R.attr.headerColor);
            if (themeId != 0)
            {
                themeId = ThemeAttributes.getColor(this, themeId);
                int fg = ThemeAttributes.getContrastColor(themeId);
                this.primaryColor = fg;
            }
        }
        else
        {
            this.primaryColor = fgColor;
        }
        this.darkColor = this.primaryColor;
        int themeId = ThemeAttributes.resolveAttribute(this, R.attr.headerColor);
        if (themeId != 0)
        {
            themeId = ThemeAttributes.getColor(this, themeId);
            int dk = ThemeAttributes.blendColor(themeId, this.primaryColor);
            this.darkColor = dk;
        }
        ImageView playView = (ImageView)findViewById(R.id.play_button);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop_button);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView msgView = (TextView)findViewById(R.id.message);
        if (msgView != null) {
            msgView.setTextColor(this.primaryColor);
        }
        TextView timeView = (TextView)findViewById(R.id.current_time);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }
        ImageView nextView = (ImageView)findViewById(R.id.skip_button);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    protected void onUserLeaveHint(){
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age; the outcome
     * arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge){
        Intent startIt = new Intent("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.action.LOAD", null, this, Radio234604_PlaylistManager.class);
        startIt.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234604_playlist.json");
        startIt.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIt);
    }

    /**
     * Treats a missing TelephonyManager as supported; otherwise any phone type except NONE counts.
     */
    private boolean isPhoneSupported(){
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null){
            int type = tm.getPhoneType();
            return type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Stores the text even when the view cannot be found, so it can be saved and restored.
     */
    private void setNowPlayingText(String text){
        statusText = text;
        if(nowPlayingView == null){
            nowPlayingView = (TextView)findViewById(R.id.message);
        }
        if(nowPlayingView != null) nowPlayingView.setText(text);
    }

    /**
     * Looks the label up lazily because onStop does not clear it and it may be missing before the
     * header is inflated.
     */
    private void setTimeText(String text){
        if(timeView == null){
            timeView = (TextView)findViewById(R.id.current_time);
        }
        if(timeView != null) timeView.setText(text);
    }

    /**
     * Stores the waiting request, then shows a rationale dialog or requests the storage permission
     * directly; the answer arrives in onRequestPermissionsResult. When permission is already held,
     * request codes 1, 2 and 3 map to ringtone types 1, 2 and 4 straight away.
     */
    private void handleStoragePermission(int requestCode, final int trackIndex){
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                showConfirmDialog(getString(R.string.storage_permission_confirm),
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which){
                                switch(which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio234604.this,
                                                new String[]
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener(){
                            public void onCancel(DialogInterface dialog){
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }else{
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }else{
            switch(requestCode){
                case RINGTONE_RINGTONIZE_ID:
                    startRingtoneSet(trackIndex, 1);
                    break;
                case NOTIFICATION_RINGTONIZE_ID:
                    startRingtoneSet(trackIndex, 2);
                    break;
                case ALARM_RINGTONIZE_ID:
                    startRingtoneSet(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets the current index even without a service, then starts the play action when both the
     * adapter's item and the service exist; clearing nowPlayingView makes updatePlayerState
     * rewrite the text, and an unbound service is bound with the same intent.
     */
    private void playTrack(int trackIndex){
        if(playlist != null){
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if(item != null && audioService != null){
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIt = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIt.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(startIt);
            nowPlayingView = null;
            if(!serviceBound){
                serviceBindRequested = true;
                bindService(startIt, audioConnection, Context.BIND_AUTO_CREATE);
            }else{
                updatePlayerState();
            }
        }
    }

    /**
     * Starts the indicator when the menu item exists; otherwise it remembers to start it in
     * onCreateOptionsMenu.
     */
    private void syncProgressAction(){
        boolean startLater;
        if(progressMenuItem != null){
            MenuItemProgress.start(progressMenuItem);
            startLater = false;
        }else{
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    private void stopProgressAction(){
        if(progressMenuItem != null){
            MenuItemProgress.stop(progressMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A skeleton playlist with path and modes is handed to the manager through the static setter
     * before the service is started, together with the four resource array ids, the file name and
     * a request to save after expanding; the progress indicator then starts.
     */
    private void expandPlaylist(){

        Intent startIt = new Intent("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio234604_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio234604/radio_playlist_226377_241078_234604";
        builder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        Playlist.PlaylistMode mode = getPlaylistMode();
        builder.playlistMode = mode;

        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Playlist playlist = builder.build();
        Radio234604_PlaylistManager.setCurrentPlaylist(playlist);
        startIt.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio_234604_tracks);
        startIt.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_234604_titles);
        startIt.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_234604_descriptions);
        startIt.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_234604_typecodes);
        startIt.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234604_playlist.json");
        startIt.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIt);
        syncProgressAction();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls to the saved listIndex, and
     * runs a pending autoplay only when the service is stopped or paused on another playlist.
     */
    private void updateListView(){
        if(recyclerView == null) return;
        if(recyclerView.getAdapter() == null){
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.file_row_no_image));
        }else{
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) adapter.setPlaylist(playlist);
        }
        int firstVisibleIndex = 0;
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if(settings != null){
            firstVisibleIndex = settings.getInt("listIndex", 0);
            if(layoutManager != null){
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
        if(playlist != null && audioService != null){
            if(autoPlayTrackIndex >= 0){
                boolean isQueue = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || ((audioService.isPaused()) && !isQueue)){
                    playTrack(autoPlayTrackIndex);
                }
                // The explicit index is consumed even when playback was not started, so it never
                // fires later.
                autoPlayTrackIndex = -1;
            }else if(autoPlayFirst){
                boolean isQueue = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || ((audioService.isPaused()) && !isQueue)){
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A stored preference wins, then the playlist's own mode, then the service's, then SEQUENTIAL;
     * valueOf throws if the stored string is not a mode name.
     */
    private Playlist.PlaylistMode getPlaylistMode(){
        Playlist.PlaylistMode mode = null;
        SharedPreferences pref = getSettingsPreferences();
        String storedMode = (pref != null) ? pref.getString(PLAYLIST_MODE, null) : null;
        if(storedMode != null){
            mode = Playlist.PlaylistMode.valueOf(storedMode);
        }
        if(mode == null){
            if(playlist != null){
                return playlist.playlistMode;
            }
            if(audioService != null){
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, along with
     * the playlist's player state and current index.
     */
    private void savePlaybackState(){
        if(layoutManager != null){
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) firstVisible = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null){
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null){
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null){
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }
    }

    /**
     * True only when the bound service holds a playlist that isSameAs this activity's.
     */
    private boolean isPlayingCurrentPlaylist(){
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    // Brings a newly loaded playlist in line with what the service is playing and hands it to the service.
    private void syncPlaylist(Playlist newPlaylist){
        if(audioService != null && newPlaylist != null){
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null){
                Playlist.prepare();
                // The service holds another object than the new playlist. Carry the service's
                // current track into the new playlist, but only when both are the same playlist.
                if(servicePlaylist != newPlaylist){
                    if(!servicePlaylist.isSameAs(newPlaylist)){
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise that item is looked up in the new playlist, first as an item
                    // and then by uri, and -1 results leave the new index unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())){
                        AudioItem track = audioService.getCurrentItem();
                        if(track != null){
                            trackIndex = newPlaylist.indexOf(track);
                            if(trackIndex == -1){
                                trackIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        }else{
                            trackIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
                }
                // The service's playback state is copied even when both references are the same
                // object.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist passes to the manager through the static setter before the save action is
     * started.
     */
    private void savePlaylist(){
        Intent startIt = new Intent("com.mivorio.dev241078.app226377.Radio234604.PlaylistManager.action.SAVE", null, this, Radio234604_PlaylistManager.class);
        startIt.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234604_playlist.json");
        Radio234604_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIt);
    }

    /**
     * Runs only for this playlist: an active service fills the text, time and progress updater, an
     * inactive one shows 0:00, and the buttons follow isPlaying.
     */
    private void updatePlayerState(){
        if(audioService != null && isPlayingCurrentPlaylist()){
            if(audioService.isActive()){
                if(nowPlayingView == null){
                    setNowPlayingText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if(audioService.isPlaying() && timeView != null){
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }else{
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Play and stop are shown alternately; the active state counts only when the service plays
     * this playlist.
     */
    private void updatePlayButtons(boolean active){
        boolean multiActive = active && isPlayingCurrentPlaylist();
        if(playButton == null){
            playButton = (ImageButton)findViewById(R.id.play_button);
        }
        if(playButton != null){
            if(multiActive){
                playButton.setVisibility(View.GONE);
            }else{
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(stopButton == null){
            stopButton = (ImageButton)findViewById(R.id.stop_button);
        }
        if(stopButton != null){
            if(multiActive){
                stopButton.setVisibility(View.VISIBLE);
            }else{
                stopButton.setVisibility(View.GONE);
            }
        }
    }

    private SharedPreferences getSettingsPreferences(){
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, stores it under REPEAT_MODE, and shows a
     * non-empty toast text.
     */
    private void setRepeatMode(Playlist.RepeatMode repmode, String toastText){
        if(audioService != null){
            audioService.setRepeatMode(repmode);
        }
        if(playlist != null){
            playlist.repeatMode = repmode;
        }
        SharedPreferences pref = getSettingsPreferences();
        if(pref != null){
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null){
                editor.putString(REPEAT_MODE, repmode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0){
            showToast(toastText);
        }
    }

    /**
     * Applies the mode to this playlist and the service's playlist, which may be different
     * objects, then stores it under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.PlaylistMode smode, String toastText){
        if(playlist != null){
            playlist.playlistMode = smode;
        }
        Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if(activePlaylist != null){
            activePlaylist.playlistMode = smode;
        }
        SharedPreferences pref = getSettingsPreferences();
        if(pref != null){
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null){
                editor.putString(PLAYLIST_MODE, smode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0){
            showToast(toastText);
        }
    }

    /**
     * Clears the pending fetch and posts the result to the UI thread; non-empty stats add the song
     * title after a blank line and build the stream data block, otherwise the block is empty.
     * Artist, album and year are always blanked before the dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackStats stats){
        pendingTask = null;
        pendingAudioItem = null;
        if(handler != null){
            handler.post(new Runnable(){
                public void run(){
                    removeDialog(PROGRESS_DLG);
                    if((stats!=null) && (stats !=TrackStats.empty())){
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = (stats.getSongTitle().length() > 0) ? (item.title + separator + separator + stats.getSongTitle()) : item.title;
                        // A non-zero stream status selects the extended stream data heading.
                        String shout = getString(stats.streamStatus != 0 ? R.string.stream_data_extended : R.string.stream_data);
                        shout = shout + separator + getString(R.string.bitrate_display, new Object[]
                                {Integer.valueOf(stats.bitrate), Integer.valueOf(stats.sampleRate)});
                        shout = shout + separator + getString(R.string.error_count_display, new Object[]
                                {Integer.valueOf(stats.currentListeners)});
                        shout = shout + separator + getString(R.string.stream_count_display, new Object[]
                                {Integer.valueOf(stats.peakListeners)});
                        shout = shout + separator + getString(R.string.stream_length_display, new Object[]
                                {Integer.valueOf(stats.maxListeners)});
                        trackInfoShoutcast = shout;
                    }else{
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    showingTrackInfo = true;
                    trackInfoScrollY = 0;
                    showDialog(TRACK_INFO_DLG);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null url or for the uri stored in lastBadHtml.
     */
    private boolean differsFromLastHtml(String url){
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Checks that the bound cache service maps the name to a path that exists on disk; empty names
     * count as unavailable.
     */
    private boolean isCachedFileAvailable(String fileName){
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Requires mounted external storage and a valid non-stream track; phone ringtones (type 1)
     * also need telephony, while other types go to SetRingtoneService with the item, folder and
     * type.
     */
    private void startRingtoneSet(int trackIndex, int ringtoneType){
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            if(playlist != null){
                AudioItem trackItem = null;
                if(playlist.isValidIndex(trackIndex)){
                    trackItem = playlist.getItem(trackIndex);
                }
                if(trackItem != null){
                    if(trackItem.type.isStream()){
                        Toast.makeText(this, getString(R.string.cannot_ringtonize_url_track, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }else{
                        boolean phoneSupported = isPhoneSupported();
                        if(!phoneSupported && ringtoneType == 1){
                            Toast.makeText(this, R.string.phone_ringtones_not_supported,
                                    Toast.LENGTH_LONG).show();
                        }else{
                            Intent startIt = new Intent(this, SetRingtoneService.class);
                            startIt.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", trackItem);
                            startIt.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            startIt.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(startIt);
                        }
                    }
                }else{
                    Toast.makeText(this, R.string.unknown_track, Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(this, getString(R.string.cannot_ringtonize_unmounted_card, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType){
        int messageId = 0;
        switch(ringtoneType){
            case 1:
                messageId = R.string.ringtone_type_ringtone;
                break;
            case 2:
                messageId = R.string.ringtone_type_notification;
                break;
            case 4:
                messageId = R.string.ringtone_type_alarm;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageId);
    }

    /**
     * On API level 23 and above the system setting decides; earlier versions always report true.
     */
    private boolean canWriteSettings(){
        if(Build.VERSION.SDK_INT >= 23){
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the waiting request and, on OK, opens the write-settings screen for this package with
     * request 50; declining or cancelling clears the waiting request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex){
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_confirm),
                new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                switch(which){
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent tempIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        tempIntent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                        Radio234604.this.startActivityForResult(tempIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String confirmMessage,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener){
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(confirmMessage)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create();
        dialog.show();
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text){
        if(text != null && text.length() > 0){
            if(toast == null){
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null){
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the file on disk and the service state in
     * the background, returning whether any record changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio234604 activity;

        protected final void onCancelled(){
        }

        protected final void onPostExecute(Object result){
            Boolean cacheStatusChanged = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and a record changed.
            if(!isCancelled() && cacheStatusChanged && activity.recyclerView != null){
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }

        protected final Object doInBackground(Object[] params){
            Playlist currentPlaylist = activity.playlist;
            boolean cacheStatusChanged = false;
            if(currentPlaylist != null && activity.cacheService != null){
                // storageReady comes from isWifi and networkReady from isConnected; a cached file
                // counts as present only when storageReady is also true.
                boolean storageReady = ConnectivityHelper.isWifi();
                boolean networkReady = ConnectivityHelper.isConnected();
                if(activity.audioService != null){
                    boolean isCurrentPlayable = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem curr = isCurrentPlayable ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // Checks isCancelled on each row so a cancel from onStop ends the loop early.
                    for(int i = 0; i < trackCount && !isCancelled(); i++){
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) continue;
                        String fromUri = item.uri;
                        boolean isCurrent = item.isSameAs(curr);
                        if(activity.cacheService.isTracked(fromUri)){
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            // A downloaded record without a usable file loses its flag, and a
                            // DOWNLOADED state without the flag gets the flag or falls back to
                            // NONE.
                            if(cacheItem.downloaded){
                                if(!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))){
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    cacheStatusChanged = true;
                                }
                            }else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)){
                                    activity.cacheService.setDownloaded(fromUri, true);
                                }else{
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                cacheStatusChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED items start downloading once connected; PLAYING or STREAMING
                            // records for anything but the service's current item become STOPPED.
                            if(networkReady && cacheState == CacheItem.CacheState.QUEUED){
                                if(item.isDownloadable() && !item.type.isStream()){
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlayable || !isCurrent)){
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                cacheStatusChanged = true;
                            }
                        }
                        // The service's current item is marked STREAMING, PLAYING or PAUSED from
                        // the live service state.
                        if(isCurrentPlayable && isCurrent){
                            if(activity.audioService.isPlaying()){
                                if(activity.audioService.isStreaming()){
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                }else{
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                cacheStatusChanged = true;
                            }else if(activity.audioService.isPaused()){
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                cacheStatusChanged = true;
                            }
                        }
                    }
                }else{
                    // Without a service only the downloaded-flag reconciliation runs.
                    int trackCount = activity.playlist.size();
                    for(int i = 0; i < trackCount && !isCancelled(); i++){
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) continue;
                        String fromUri = item.uri;
                        if(activity.cacheService.isTracked(fromUri)){
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            if(cacheItem.downloaded){
                                if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)){
                                    continue;
                                }
                                activity.cacheService.setDownloaded(fromUri, false);
                            }else{
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED){
                                    continue;
                                }
                                if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)){
                                    activity.cacheService.setDownloaded(fromUri, true);
                                }else{
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheStatusChanged = true;
                        }
                    }
                }
            }else if(activity.playlist != null){
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(cacheStatusChanged);
        }
    }

    /**
     * Receives results from Downloader, AssetTrackInfoTask and TrackInfoLoader for one item.
     */
    public class TrackInfoCompletionHandler implements Downloader.DownloadListener{
        AudioItem item;
        public TrackInfoCompletionHandler(AudioItem item){
            this.item=item;
        }

        /**
         * For streams, the uri is remembered so the next info request for it skips the download.
         */
        public void onStatus(String html, int status){
            if(item.type.isStream()){
                lastBadHtml=item.uri;
            }
        }

        /**
         * Clears the pending fetch before either showing the info or the toast.
         */
        public void onTrackStats(TrackStats stats){
            pendingTask=null;
            pendingAudioItem=null;
            // A file or asset that could not be read shows only a toast.
            if(stats==TrackStats.empty() && !item.type.isStream()){
                final Handler handler=Radio234604.this.handler;
                if(handler !=null){
                    handler.post(new Runnable(){
                        public void run(){
                            removeDialog(PROGRESS_DLG);
                            Toast.makeText(Radio234604.this, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
            showTrackInfo(item, stats);
        }

    }
}
