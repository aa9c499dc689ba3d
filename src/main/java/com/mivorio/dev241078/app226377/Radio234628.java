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
import unnamed.TrackInfo;
import unnamed.TrackInfoListener;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;
import unnamed.TrackStats;

/**
 * The activity is its own click listener for the player buttons, wired in onCreate, and its own
 * item-click and context-menu listener for the list, passed as three of the PlaylistAdapter
 * constructor arguments in refreshPlaylistView.
 */
public class Radio234628 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
     * first connection, so nearly every method checks it before sending intents or reading state.
     */
    private AudioService audioService = null;

    /**
     * Looked up once in onCreate; playTrack, onClick and the receivers read its adapter without a
     * null check on the view itself, so they rely on onCreate having run.
     */
    protected RecyclerView playlistView = null;
    protected LinearLayoutManager layoutManager = null;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable queries
     * it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The list shown on screen. It can be swapped for the service's own object in
     * onServiceConnected when the two are isSameAs, or for the manager's current playlist when a
     * LOADED or EXPANDED broadcast arrives, so code must not hold on to an old reference.
     */
    private Playlist playlist = null;
    /**
     * Track to start automatically, read from the launching intent's "AutoPlayTrack" extra only on
     * a fresh start; -1 means none. Whichever of onServiceConnected and refreshPlaylistView first
     * runs with both a playlist and a service consumes it and resets it to -1.
     */
    private int pendingAutoPlayIndex = -1;
    /**
     * Together with pendingRequestIndex this carries one ringtone request across the rationale
     * dialog, the system write-settings screen and the permission callback; -1 means nothing is
     * pending, and every exit path of those flows resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * bindRequested keeps onStart and playTrack from issuing a second bind while the first
     * connection callback is still outstanding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu twice: when the entries are added in
     * onCreateItemContextMenu and again when one is chosen in onContextItemSelected.
     */
    private boolean allowRingtoneMenu = false;
    private boolean allowAlarmMenu = false;
    private boolean allowNotificationMenu = false;
    private boolean allowShareMenu = true;
    /**
     * playlistExpandable records whether the resource arrays need the manager to expand them; it
     * decides the load path in onCreate, the reload in onRestart and the save in onStop.
     * needRefreshAction keeps or removes the refresh menu item.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * starts the spinner once refreshMenuItem is found. It is saved in the instance state so a
     * rotation during expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * onCreate clears it; while true, the next service connection or playlist refresh with no
     * pending autoplay index plays track 0.
     */
    private boolean pendingAutoRefresh;
    private boolean retainingInstance;
    /**
     * -1 until onCreate resolves the default colour id; the share actions pass it to
     * ResourceColors.getLabel for their fallback text.
     */
    int themeId = -1;
    private int toolbarColor;

    private SeekBar progressBar;

    private TextView timeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton skipButton;

    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;

    private Toast toast = null;
    private CacheSyncTask cacheTask;
    /**
     * Placeholder values; onCreate calls applyColorScheme(-1) and onToolbarSwatchReady calls it
     * again, and both overwrite these fields.
     */
    private int textColor = -1 ^ 0x20000000;
    private int altTextColor = -1 ^ 0x20000000;
    private CacheCallback cacheListener;
    private AudioCacheService audioCacheService;
    /**
     * The trackInfo fields hold the text shown by dialog 2. They are written on the main thread
     * through handler posts, read in onPrepareDialog, and saved and restored with the instance
     * state so the dialog can be rebuilt after recreation.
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
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, so it is null until that dialog has been
     * created once.
     */
    private View infoView;
    /**
     * The track whose details are being fetched; saved as "GettingTrackInfo" so that after
     * recreation onCreate knows a fetch was running and loads the playlist with a zero maximum
     * age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, if any; cancelling the loading dialog or destroying the activity
     * cancels it with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last stream whose status read reported failure; differsFromLastHtml compares
     * against it. It is written from the downloader listener, and volatile makes that write
     * visible to reads on other threads.
     */
    volatile String lastBadHtml;
    private boolean audioCacheBound;
    private StreamMode streamMode = StreamMode.STREAM;
    private boolean shareEnabled = true;
    private String statusText;
    /**
     * Flipped by every blinkToggle tick; the tick applies the old value before flipping, so the
     * time text alternates between visible and invisible.
     */
    private boolean textBlinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; the info
     * callbacks use it to touch dialogs and fields from background tasks.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private static boolean verboseLogging = true;

    /**
     * Connection to the player service. On connect it first refreshes the bar, then reconciles the
     * two playlists, then honours a pending autoplay request; on disconnect it only clears
     * serviceBound and leaves audioService set.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds an AudioService; the null
            // checks that follow cover a null result from get().
            Radio234628.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio234628.this.serviceBound = true;
            // refreshPlayerUi returns early unless the service's playlist isSameAs this one, so on
            // a first connection to an idle service it changes nothing.
            Radio234628.this.refreshPlayerUi();
            if (Radio234628.this.audioService != null && Radio234628.this.isPlayingPlaylist()
                    && Radio234628.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio234628.this.startBlinking();
            }
            // When the service already has a non-empty list that isSameAs this one, the activity
            // adopts the service's object, so both sides share one current index and player state,
            // and the adapter is pointed at it. A non-empty service list describing another
            // station is left untouched.
            if (Radio234628.this.playlist != null && Radio234628.this.audioService != null) {
                Playlist servicePlaylist = Radio234628.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio234628.this.playlist.isSameAs(servicePlaylist)) {
                        Radio234628.this.playlist = servicePlaylist;
                        Radio234628.this.audioService.playerType = 3;
                        Radio234628.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio234628.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio234628.this.audioService.setPlaylist(Radio234628.this.playlist);
                    Radio234628.this.audioService.playerType = 3;
                    Radio234628.this.audioService.setAutoPlay(false);
                }
                // An explicit autoplay index wins over the auto-refresh flag; both are cleared so
                // the same request cannot fire again from refreshPlaylistView.
                if (Radio234628.this.pendingAutoPlayIndex >= 0) {
                    Radio234628.this.playTrack(Radio234628.this.pendingAutoPlayIndex);
                    Radio234628.this.pendingAutoPlayIndex = -1;
                    Radio234628.this.pendingAutoRefresh = false;
                    return;
                }
                if (Radio234628.this.pendingAutoRefresh) {
                    Radio234628.this.playTrack(0);
                    Radio234628.this.pendingAutoRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio234628.this.serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service. On connect it opens the shared cache file and then
     * calls mergeAndDelete with this station's own cache file name; on disconnect it clears the
     * bound flag and the cache listener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio234628.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio234628.this.audioCacheBound = true;
            Radio234628.this.audioCacheService.openFile("audio_cache.dat");
            Radio234628.this.audioCacheService.mergeAndDelete("Radio234628_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio234628.this.audioCacheBound = false;
            Radio234628.this.cacheListener = null;
        }
    };

    /**
     * Runs while playback is paused: startBlinking starts it from the connection, state and
     * playlist callbacks, and stopBlinking stops it and forces the time text back to visible.
     */
    private BlinkTimer blinkToggle = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Ticks that arrive before the time view has been found do nothing, including leaving
            // textBlinkVisible unchanged.
            if (Radio234628.this.timeView != null) {
                if (Radio234628.this.textBlinkVisible) {
                    Radio234628.this.timeView.setVisibility(View.VISIBLE);
                } else {
                    Radio234628.this.timeView.setVisibility(View.INVISIBLE);
                }
                Radio234628.this.textBlinkVisible = !Radio234628.this.textBlinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling progress loop: each run reads the service position, updates the seek bar
     * and time text, and posts itself again 1000 ms later only while the service reports playing,
     * so pausing or stopping ends the loop after one more run.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            // Without a service there is nothing to read and the loop ends without rescheduling.
            if (Radio234628.this.audioService == null) {
                return;
            }
            // With a seek bar the next run is posted on the seek bar; otherwise it is posted on
            // the time view. onStop removes callbacks from both for that reason.
            if (Radio234628.this.progressBar != null) {
                int position = Radio234628.this.audioService.getPosition();
                // A position of -1 means no position is known; the bar is set to -1 and the text
                // shows "0:00" instead of a formatted time.
                if (position != -1) {
                    Radio234628.this.progressBar.setProgress(position);
                    Radio234628.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio234628.this.progressBar.setProgress(position);
                    Radio234628.this.setTimeText("0:00");
                }
                if (Radio234628.this.audioService.isPlaying()) {
                    Radio234628.this.progressBar.postDelayed(Radio234628.this.progressRunnable, 1000L);
                }
                return;
            }
            int position = Radio234628.this.audioService.getPosition();
            if (position != -1) {
                Radio234628.this.setTimeText(TimeFormatter.format(position));
            } else {
                Radio234628.this.setTimeText("0:00");
            }
            if (Radio234628.this.audioService.isPlaying()) {
                Radio234628.this.timeView.postDelayed(Radio234628.this.progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds the share text for one track. A non-empty title gets a bracketed suffix from
     * whichever of artist, album and year are present: artist "A", album "B", year "1999" gives
     * "Song (A, B, 1999)"; album "B" and year "1999" alone give "Song (B, 1999)"; year alone gives
     * "Song (1999)". Stream items append a space and their uri. With an empty title the uri is
     * used alone, and a null item yields "". The result is always passed through the
     * share_now_playing format.
     */
    private String formatTrackText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // The bracket opens only when at least one of the three parts is present, so a
                    // title with none of them stays bare.
                    String s = title + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            s = s + year;
                        }
                    } else {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    title = s + ")";
                }
                // For streams the uri follows the title so a listener can open the station; the
                // title is non-empty on this path, so the space is always added.
                text = audioItem.isStream() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.share_now_playing, text);
    }

    /**
     * Entry point for setting a track as ringtone once write-settings access is known to be
     * granted. The request is stored first because onRequestPermissionsResult and the dialog
     * handlers read pendingRequestIndex later. Request codes map to ringtone types: 1 to 1, 2 to
     * 2, 3 to 4.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = trackIndex;
        // checkSelfPermission returns 0 when granted, so any other value means storage access
        // still has to be asked for.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The same listener handles both buttons: -1 is the positive button in
                // DialogInterface and asks for the permission with the stored request code; -2 and
                // any other value drop the pending request.
                this.showConfirmDialog(this.getString(R.string.storage_permission_rationale), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            default:
                                Radio234628.this.pendingRequestCode = -1;
                                Radio234628.this.pendingRequestIndex = -1;
                                return;
                            case -2:
                                Radio234628.this.pendingRequestCode = -1;
                                Radio234628.this.pendingRequestIndex = -1;
                                return;
                            case -1:
                                break;
                        }
                        ActivityCompat.requestPermissions(Radio234628.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio234628.this.pendingRequestCode);
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio234628.this.pendingRequestCode = -1;
                        Radio234628.this.pendingRequestIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the system prompt is shown at once; its answer arrives in
            // onRequestPermissionsResult under the same request code with the pending fields still
            // set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: the request code is translated into a ringtone type and applied
        // now. An unknown code does nothing, but the pending fields are still cleared below.
        switch (requestCode) {
            default: {
                break;
            }
            case 1: {
                this.setRingtone(trackIndex, 1);
                break;
            }
            case 2: {
                this.setRingtone(trackIndex, 2);
                break;
            }
            case 3: {
                this.setRingtone(trackIndex, 4);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * Asks the playlist manager to load the JSON playlist file no older than maxAgeMillis; the
     * answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver. onCreate passes 86400000 ms (24 h x 3600 s x 1000 ms) or 0 when
     * track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234628.PlaylistManager.action.LOAD", null, this, Radio234628_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234628_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Final step of a stream info fetch: it clears the task and pending item right away, then on
     * the main thread removes the loading dialog, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackStats trackStats) {
        this.infoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    Radio234628.this.removeDialog(3);
                    // Stats are used only when they are non-null and not the shared empty
                    // instance, which is compared by reference.
                    if (trackStats != null && trackStats != TrackStats.empty()) {
                        String s = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song title; the stream summary lists online or offline status,
                        // current and maximum listeners, peak listeners, unique listeners and
                        // bitrate, one per line.
                        Radio234628.this.trackInfoTitle = trackStats.getSongTitle().length() > 0 ? audioItem.title + s + s + trackStats.getSongTitle() : audioItem.title;
                        Radio234628.this.trackInfoShoutcast = Radio234628.this.getString(trackStats.streamStatus != 0 ? R.string.stream_online : R.string.stream_offline) + s + Radio234628.this.getString(R.string.stream_listeners, new Object[]{trackStats.currentListeners, trackStats.maxListeners}) + s + Radio234628.this.getString(R.string.stream_peak_listeners, new Object[]{trackStats.peakListeners}) + s + Radio234628.this.getString(R.string.stream_max_listeners, new Object[]{trackStats.uniqueListeners}) + s + Radio234628.this.getString(R.string.stream_bitrate, new Object[]{trackStats.bitrate});
                    } else {
                        Radio234628.this.trackInfoTitle = audioItem.title;
                        Radio234628.this.trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year here; the empty strings make
                    // onPrepareDialog hide those sections.
                    Radio234628.this.trackInfoArtist = "";
                    Radio234628.this.trackInfoAlbum = "";
                    Radio234628.this.trackInfoYear = "";
                    Radio234628.this.trackInfoDescription = audioItem.description;
                    Radio234628.this.trackInfoScrollY = 0;
                    Radio234628.this.showingTrackInfo = true;
                    Radio234628.this.showDialog(2);
                    Radio234628.this.differsFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the order to both the activity's playlist and the service's, which may be the same
     * object, and stores it under "PLAYLIST_MODE" in the shared preferences file from getPrefs. A
     * null or empty toast text, as the options menu passes, shows nothing.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.playlistMode = playlistMode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
        }
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except the service is told through setRepeatMode and the
     * value is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons, so callers must branch on the button value they receive;
     * cancelling with back goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(17039370, onClickListener).setNegativeButton(17039360, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown only when playback runs and the service's playlist isSameAs this
     * one; in every other case the play button is shown, so exactly one of the two is visible once
     * both are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.playButton);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pauseButton);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise the service
     * turns the name into a full path and the file system is checked.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that is not the last one whose status read failed; onPrepareDialog
     * uses it to skip a new network read for a stream that just failed.
     */
    private boolean differsFromLastHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. The positive button opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the stored request; every other outcome clears it.
     */
    private void promptWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_rationale), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Radio234628.this.pendingRequestCode = -1;
                        Radio234628.this.pendingRequestIndex = -1;
                        return;
                    }
                    case -2: {
                        Radio234628.this.pendingRequestCode = -1;
                        Radio234628.this.pendingRequestIndex = -1;
                        return;
                    }
                    case -1:
                }
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                Radio234628.this.startActivityForResult(intent, 50);
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio234628.this.pendingRequestCode = -1;
                Radio234628.this.pendingRequestIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist; when the service has
        // no playlist yet, the new one is handed over without index or state changes.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // The index is carried over only when the service's playlist is another object
                // than the new one but describes the same list as the new one. A
                // service playlist that describes another list makes the method return
                // without handing anything over.
                if (current != newPlaylist) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Index repair example: the service's list points at 2 but its current item is
                    // the track at 4 in the new list; index 2 fails the areSame check, the lookup
                    // by item finds 4, and the new list is set to 4. If the item lookup fails, the
                    // uri lookup is tried; with no current item the index becomes -1 and is left
                    // unset.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied even when both references are the same object, so the new
                // list reports the service's current state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, created lazily with empty text, for every message; null or empty messages
     * are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The time view is looked up lazily because onStop drops some cached views and the bar is
     * inflated from a stub.
     */
    private void setTimeText(String time) {
        if (this.timeView == null) {
            this.timeView = (TextView)this.findViewById(R.id.positionText);
        }
        if (this.timeView != null) {
            this.timeView.setText(time);
        }
    }

    /**
     * A color of -1 means none was supplied: the text color becomes the contrast color of the
     * theme's station accent, and stays unchanged if the attribute cannot be resolved.
     * altTextColor starts equal to textColor and is then blended with the accent when that
     * resolves.
     */
    private void applyColorScheme(int color) {
        if (color == -1) {
            int accentAttr = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
            if (accentAttr != 0) {
                this.textColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, accentAttr));
            }
        } else {
            this.textColor = color;
        }
        this.altTextColor = this.textColor;
        int accentAttr = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
        if (accentAttr != 0) {
            this.altTextColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, accentAttr), this.textColor);
        }
        // The play, pause and skip icons are tinted with SRC_IN, so only their shapes keep the
        // text color; the title and time texts get it directly.
        ImageView playImage = (ImageView)this.findViewById(R.id.playButton);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)this.findViewById(R.id.pauseButton);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusTextView = (TextView)this.findViewById(R.id.nowPlayingText);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.textColor);
        }
        TextView timeTextView = (TextView)this.findViewById(R.id.positionText);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.textColor);
        }
        ImageView skipImage = (ImageView)this.findViewById(R.id.skipButton);
        if (skipImage != null) {
            skipImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a stream,
     * and phone support for type 1. Each failure shows its own long toast; success starts
     * SetRingtoneService with the item, the playlist folder and the type, and the outcome comes
     * back as a broadcast.
     */
    private void setRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, this.getString(R.string.ringtone_stream_refused, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1 needs telephony; notification and alarm tones are allowed on
                    // devices without a phone.
                    if (!this.hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.ringtone_needs_phone, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", audioItem);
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
        Toast.makeText(this, this.getString(R.string.ringtone_needs_storage, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * statusText is stored even when the view cannot be found, so onSaveInstanceState still saves
     * the current text and the receivers can compare against it.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.nowPlayingText);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Plays one list entry through the service. The service gets the whole playlist and a PLAY
     * intent carrying the track index, with autoplay off.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            // The current index is set before the playlist is handed to the service, so the
            // service receives it already pointing at track index.
            this.playlist.setCurrentIndex(index);
        }
        // The item is read from the adapter, not the playlist, so an index the adapter does not
        // know plays nothing; playlistView must already be set up.
        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping titleView makes refreshPlayerUi fetch the service's now-playing text,
            // because it sets the title only while titleView is null.
            this.titleView = null;
            // Already bound: only the bar is refreshed. Otherwise the same play intent is used to
            // bind, and onServiceConnected completes the reconciliation.
            if (this.serviceBound) {
                this.refreshPlayerUi();
                return;
            }
            this.bindRequested = true;
            this.bindService(intent, this.audioConnection, 1);
        }
    }

    /**
     * Maps a ringtone type to its display name: 1 ringtone, 2 notification, 4 alarm. Any other
     * value throws IllegalArgumentException, so setRingtone must only receive those three types.
     * The parameter is reused to hold the string resource id.
     */
    private String ringtoneTypeName(int n) {
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                n = R.string.ringtone_kind_ringtone;
                break;
            }
            case 2: {
                n = R.string.ringtone_kind_notification;
                break;
            }
            case 4: {
                n = R.string.ringtone_kind_alarm;
            }
        }
        return this.getString(n);
    }

    /**
     * Always returns "radio_event".
     */
    private static String radioEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the manager. An empty skeleton with this
     * screen's path, current order and repeat off is stored as the manager's current playlist,
     * then the four resource array ids are sent with a save-after-expanding flag. The refresh
     * spinner starts now or as soon as the menu exists; PLAYLIST_EXPANDED or an expanding error
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234628.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio234628_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio234628/radio_playlist_226377_241078_234628";
        playlistExpander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        playlistExpander.playlistMode = this.currentPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio234628_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio234628_track_files);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio234628_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio234628_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio234628_track_types);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234628_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the list
     * position saved by savePlaybackState, defaulting to the top.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.radio234628_playlist_row));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // A pending autoplay index starts only when the service is stopped, or paused on
            // another list; && binds tighter than ||, so pausing this same list does not restart
            // it. Example: service paused on this station at track 3 with index 5 pending, nothing
            // plays and the index is dropped.
            if (this.pendingAutoPlayIndex >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.pendingAutoPlayIndex);
                }
                this.pendingAutoPlayIndex = -1;
            } else {
                // Without an autoplay index, the auto-refresh flag alone decides; when it is false
                // the method returns and the flag is not touched.
                if (!this.pendingAutoRefresh) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.pendingAutoRefresh = false;
        }
    }

    /**
     * A shared preferences file, separate from the activity-private file returned by
     * getPreferences, that holds the playlist order and repeat mode written by setPlaylistMode and
     * setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the order in priority order: the activity's playlist, then the service's order, then
     * SEQUENTIAL when neither exists.
     */
    private Playlist.PlaylistMode currentPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        if (playlistMode == null) {
            if (this.playlist != null) {
                return this.playlist.playlistMode;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaylistMode();
            }
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), under
     * "listIndex", plus the player state and current track when a playlist exists.
     * refreshPlaylistView reads "listIndex" back to restore the scroll position.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }
        int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1) {
            firstVisible = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both exist and the service's playlist isSameAs this one, whatever the player
     * state; the UI updates and the receivers use it to ignore playback of another station.
     */
    private boolean isPlayingPlaylist() {
        if (this.audioService == null || this.playlist == null) {
            return false;
        }
        return this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Needs the time view, because it also forces the text back to visible in case the timer
     * stopped on an invisible tick.
     */
    private void stopBlinking() {
        if (this.blinkToggle != null && this.timeView != null) {
            this.blinkToggle.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkToggle != null) {
            this.blinkToggle.start();
        }
    }

    /**
     * Puts both the seek bar and the time text back to zero, looking up the seek bar if it was
     * dropped.
     */
    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar)this.findViewById(R.id.seekBar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * On API 23 and above, system settings access has to be granted per app; earlier versions are
     * treated as always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone support; otherwise phone type 0, none in
     * TelephonyManager, means the device cannot ring.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Starts the refresh spinner now if the menu item exists; otherwise remembers to start it once
     * onCreateOptionsMenu finds the item.
     */
    private void updateRefreshItem() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            MenuItemProgress.start(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start a spinner for a
     * finished task.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemProgress.stop(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Syncs the player bar with the service when the service holds this playlist. An active
     * service shows its position and, while playing, restarts the progress loop; an inactive one
     * shows "0:00". The play and pause buttons are updated in both cases.
     */
    private void refreshPlayerUi() {
        if (this.audioService == null || !this.isPlayingPlaylist()) {
            return;
        }
        if (this.audioService.isActive()) {
            if (this.titleView == null) {
                this.setTitleText(this.audioService.getNowPlayingText());
            }
            int position = this.audioService.getPosition();
            String time = position != -1 ? TimeFormatter.format(position) : "0:00";
            this.setTimeText(time);
            if (this.audioService.isPlaying() && this.timeView != null) {
                // Removing before posting leaves exactly one pending loop, even when this method
                // runs several times in a row.
                this.timeView.removeCallbacks(this.progressRunnable);
                this.timeView.postDelayed(this.progressRunnable, 1000L);
            }
        } else {
            this.setTimeText("0:00");
        }
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot before the
     * SAVE intent is sent, so the service finds it when it handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234628.PlaylistManager.action.SAVE", null, this, Radio234628_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234628_playlist.json");
        Radio234628_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions from the adapter are ignored; any other position plays that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio234628.radioEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group id selects the action, which is how
     * onContextItemSelected recovers both. Group 6 opens track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share; a null item gets an untitled header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(index);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, index, 0, R.string.context_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.context_header_untitled);
        }
        if (this.allowRingtoneMenu && this.hasPhoneService()) {
            contextMenu.add(1, index, 0, R.string.context_set_ringtone);
        }
        if (this.allowAlarmMenu) {
            contextMenu.add(2, index, 0, R.string.context_set_notification);
        }
        if (this.allowNotificationMenu) {
            contextMenu.add(3, index, 0, R.string.context_set_alarm);
        }
        if (this.allowShareMenu) {
            contextMenu.add(4, index, 0, R.string.context_share_track);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.radio234628_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the system write-settings screen opened by promptWriteSettings.
     * If access is now granted and a request is pending, the storage permission step runs next;
     * otherwise the pending request is dropped. The result is always passed on to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingRequestIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player and list buttons by view id; a null view or an unknown id does
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            default: {
                return;
            }
            case R.id.next_button: {
                // When the service holds this list, next is handled by the service. Otherwise only
                // the local selection moves, and only when the new index is valid, and the list is
                // redrawn; no playback starts.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    int nextIndex = this.playlist.getCurrentIndex() + 1;
                    if (this.playlist.isValidIndex(nextIndex)) {
                        this.playlist.setCurrentIndex(nextIndex);
                    }
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.previous_button: {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    // Example: current index 0 gives -1, which fails isValidIndex, so the
                    // selection stays and only the redraw happens.
                    int previousIndex = this.playlist.getCurrentIndex() - 1;
                    if (this.playlist.isValidIndex(previousIndex)) {
                        this.playlist.setCurrentIndex(previousIndex);
                    }
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // The skip button sends the service's stop action.
            case R.id.skipButton: {
                if (this.audioService == null) return;
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
            }
            // Hands the service this playlist and plays the current index, or 0 when there is no
            // playlist, tagging the intent with player type 3.
            case R.id.playButton: {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio234628.radioEventName();
                    this.getActivityTitleForAnalytics();
                }
                return;
            }
            case R.id.pauseButton: {
                if (this.audioService == null) return;
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            }
            // Toggle: SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL.
            case R.id.shuffleModeButton: {
                if (this.currentPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.order_shuffle_toast));
                    return;
                }
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.order_sequential_toast));
                return;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            case R.id.repeatModeButton: {
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeat_one_toast));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeat_all_toast));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_off_toast));
                        return;
                    }
                    default: {
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Items with id -1 are not track entries and go to super. For track entries the item id is the
     * track index and the group id chooses the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info: the item is remembered and the loading dialog 3 is shown; onPrepareDialog
        // then starts the fetch that later replaces it with dialog 2.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isStream();
                    this.pendingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each ringtone kind first needs write-settings access, then storage permission; a
            // disabled flag falls through to the final return true.
            case 1: {
                if (!this.allowRingtoneMenu) break;
                if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(1, index);
                    return true;
                }
                this.promptWriteSettings(1, index);
                return true;
            }
            case 2: {
                if (!this.allowAlarmMenu) break;
                if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(2, index);
                    return true;
                }
                this.promptWriteSettings(2, index);
                return true;
            }
            case 3: {
                if (!this.allowNotificationMenu) break;
                if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(3, index);
                    return true;
                }
                this.promptWriteSettings(3, index);
                return true;
            }
            // Shares the formatted track text as plain text, or the station label text when it is
            // empty; a missing playlist or item shows a toast and starts nothing.
            case 4: {
                if (!this.allowShareMenu) break;
                Intent shareIntent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        String trackText = this.formatTrackText(audioItem);
                        String shareText = trackText.length() == 0 ? this.getString(R.string.share_now_playing, ResourceColors.getLabel(this, this.themeId)) : trackText;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                    return true;
                }
                break;
            }
            // Download then play: the PLAY intent for this track, playlist id, manager prefix and
            // a pending reload of the JSON playlist are wrapped in a PendingIntent the cache
            // service fires after downloading. The two IdGenerator request codes keep the two
            // PendingIntents distinct. Streams and non-downloadable items are ignored.
            case 11: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isStream()) {
                    return true;
                }
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234628_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
                }
                Intent loadIntent = Radio234628_PlaylistManager.loadIntent(this, "Radio234628_playlist.json");
                playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoplayIntent != null) {
                    // With a bound cache service the download is started directly; otherwise the
                    // DOWNLOAD intent carries the same uri and autoplay PendingIntent.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", autoplayIntent);
                        this.startService(downloadIntent);
                    }
                    Radio234628.radioEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                Toast.makeText(this, R.string.error_cannot_cache_track, Toast.LENGTH_LONG).show();
                return true;
            }
            // Plain download without autoplay, through the bound service when present or a
            // DOWNLOAD intent otherwise; streams and non-downloadable items are ignored.
            case 12: {
                if (this.playlist == null) {
                    return true;
                }
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isStream()) {
                    return true;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(audioItem.uri);
                    return true;
                }
                Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                return true;
            }
            // Cancelling needs a bound cache service; without it the selection is consumed and
            // nothing happens.
            case 13: {
                if (this.playlist == null || this.audioCacheService == null) {
                    return true;
                }
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    this.audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(index);
                Radio234628.radioEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop are sent only when track index is the current track of the playlist the
            // service is holding.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Restart from the beginning. When the service holds this list and the track is
            // playable, playback stops and the saved position resets to 0; otherwise only the
            // saved position is reset, which needs the cache service. The list is redrawn only if
            // something changed.
            case 18: {
                if (this.audioService == null || this.playlist == null) return true;
                boolean changed = false;
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.audioService.stopPlayback();
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                    }
                    changed = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Removes the track's cached file through the bound service, or through a DELETE
            // intent when the service is not bound.
            case 19: {
                if (this.playlist == null) {
                    return true;
                }
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem == null) {
                    return true;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteFromCache(audioItem.uri);
                    return true;
                }
                Intent deleteIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                this.startService(deleteIntent);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Setup order: inflate the player bar into the toolbar stub, wire its buttons, prepare the
     * list, restore saved state, read the autoplay extra, then either start a manager load or
     * build the playlist from resources, and finally set the volume stream, banner, rotation and
     * colours.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringTrackInfo;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.radio234628_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.toolbarBannerStub);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.station_player_bar);
            // -1 is View.NO_ID, so the inflated bar keeps the id from its own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.playButton);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pauseButton);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.skipButton == null) {
            this.skipButton = (ImageButton)this.findViewById(R.id.skipButton);
        }
        if (this.skipButton != null) {
            this.skipButton.setOnClickListener(this);
        }
        // The list must exist in the layout; the following calls dereference it without a check.
        this.playlistView = (RecyclerView)this.findViewById(R.id.recyclerView);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = ResourceColors.getDefaultColor(this);
        }
        // restoringTrackInfo becomes true when the info dialog was showing or a fetch was running,
        // which makes the playlist load below accept any age.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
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
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        // Read only on a fresh start, so a rotation does not replay the autoplay request.
        if (intent != null && bundle == null) {
            this.pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoRefresh = false;
        // When the manager is already loading or expanding, no new request is sent; on a fresh
        // start the flags are recomputed, and a running expansion gets the refresh spinner.
        if (!Radio234628_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.radio234628_track_types, R.array.radio234628_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a normal start loads a cached playlist up to 86400000 ms old; restoring
                // the info dialog passes 0.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable stations build the playlist at once from the four resource arrays
                // with the current order and repeat off, and show it without waiting for a
                // broadcast.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio234628/radio_playlist_226377_241078_234628";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.radio234628_track_files, R.array.radio234628_track_titles, R.array.radio234628_track_descriptions, R.array.radio234628_track_types);
                loadedExpander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                loadedExpander.playlistMode = this.currentPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.radio234628_track_types, R.array.radio234628_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio234628_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
        this.setVolumeControlStream(3);
        AdBannerHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.main_linear_layout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        this.applyColorScheme(-1);
    }

    /**
     * Dialog 3 is an indeterminate loading dialog whose cancel aborts the running info task;
     * dialog 2 shows the details, and leaving it by OK or back clears showingTrackInfo. Other ids
     * go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.track_info_loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // The cleanup runs only when a task exists, so cancelling after the task
                        // has finished leaves the dialog to its normal dismissal.
                        if (Radio234628.this.infoTask != null) {
                            Radio234628.this.infoTask.cancel(true);
                            Radio234628.this.infoTask = null;
                            Radio234628.this.pendingTrackItem = null;
                            Radio234628.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: 
        }
        this.infoView = LayoutInflater.from(this).inflate(R.layout.station_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.infoView).setPositiveButton(17039370, new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                Radio234628.this.showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio234628.this.showingTrackInfo = false;
            }
        }).create();
    }

    /**
     * Pins the share item to the action bar with its icon (2 is SHOW_AS_ACTION_ALWAYS) or removes
     * it, and keeps the refresh item only when needRefreshAction is set, starting a spinner that
     * was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.station_options, menu);
        if (this.shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.menu_item_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_station);
                }
            }
        } else {
            menu.removeItem(R.id.menu_item_share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.menu_item_refresh);
            if (this.startProgressWhenReady) {
                this.updateRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.menu_item_refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.main_linear_layout));
    }

    /**
     * Cancels any info fetch with interruption and drops the service reference so later callbacks
     * see no service.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions; items left with handled false, including the two play-order items after
     * setting the order, are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.menu_item_party_mode: {
                Toast.makeText(this, R.string.help_message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll position and state before expanding, so the rebuilt list can return
            // to the same row.
            case R.id.menu_item_refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Radio234628.radioEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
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
            case R.id.menu_item_repeat_one_track: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text: with an active service, its now-playing text unless it is the idle text,
            // plus the uri for a stream; otherwise the playlist's current track formatted by
            // formatTrackText; and when both are empty, the station label.
            case R.id.menu_item_share: {
                String text = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.status_idle))) {
                        text = this.getString(R.string.share_now_playing, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.formatTrackText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.share_now_playing, ResourceColors.getLabel(this, this.themeId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.menu_item_play_in_sequential_order: {
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.menu_item_play_in_custom_order: {
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.skipButton: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position on every pause; retainingInstance is set again only by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Called before dialogs 2 and 3 are shown; dialog 2 gets its texts and dialog 3 starts the
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo) return;
            // Each section, artist, album, year, stream status and description, is shown with its
            // two dividers only when its text is non-empty; otherwise all three views are hidden.
            if (this.infoView != null) {
                TextView titleText = (TextView)this.infoView.findViewById(R.id.playerTitle);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_info_untitled));
                }
                View artistLabel = this.infoView.findViewById(R.id.artist_divider_top);
                View artistDivider = this.infoView.findViewById(R.id.artist_divider_bottom);
                TextView artistText = (TextView)this.infoView.findViewById(R.id.artistText);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumLabel = this.infoView.findViewById(R.id.album_divider_top);
                View albumDivider = this.infoView.findViewById(R.id.album_divider_bottom);
                TextView albumText = (TextView)this.infoView.findViewById(R.id.albumText);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearLabel = this.infoView.findViewById(R.id.year_divider_top);
                View yearDivider = this.infoView.findViewById(R.id.year_divider_bottom);
                TextView yearText = (TextView)this.infoView.findViewById(R.id.yearText);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastLabel = this.infoView.findViewById(R.id.shoutcast_divider_top);
                View shoutcastDivider = this.infoView.findViewById(R.id.shoutcast_divider_bottom);
                TextView shoutcastText = (TextView)this.infoView.findViewById(R.id.shoutcastText);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionLabel = this.infoView.findViewById(R.id.description_divider_top);
                View descriptionDivider = this.infoView.findViewById(R.id.description_divider_bottom);
                TextView descriptionText = (TextView)this.infoView.findViewById(R.id.descriptionText);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText == null) return;
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
                if (descriptionLabel != null) {
                    descriptionLabel.setVisibility(View.VISIBLE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.infoView.findViewById(R.id.trackInfoScroll);
                    if (scrollView == null) return;
                    // Scrolling is posted so it runs after layout, restoring the offset saved in
                    // onSaveInstanceState.
                    scrollView.post(new Runnable(){

                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Radio234628.this.trackInfoScrollY);
                        }
                    });
                    return;
                }
            }
        } else if (id == 3) {
            // Dialog 3 branch. Streams go to a Downloader unless the uri just failed, in which
            // case empty stats are shown at once. Files use AssetTrackInfoTask for assets and
            // TrackInfoLoader otherwise. With no item the dialog is removed and a toast is shown.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isStream()) {
                    if (this.differsFromLastHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        Downloader.DownloadListener downloaderCallback = new Downloader.DownloadListener() {

                            @Override
                            public final void onStatus(String html, int status) {
                                // A failed read: the URI is remembered as failed, and the empty
                                // stats that follow are shown.
                                Radio234628.this.lastBadHtml = item.uri;
                            }

                            @Override
                            public final void onTrackStats(TrackStats trackStats) {
                                Radio234628.this.showTrackInfo(item, trackStats);
                            }
                        };
                        Downloader downloader = new Downloader(downloaderCallback);
                        this.infoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, TrackStats.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoListener trackInfoLoaderCallback = new TrackInfoListener() {

                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        // Title and description are always null here, so the dialog falls back to
                        // the item's own title and description; a null info gives empty artist,
                        // album and year, which hides those sections.
                        final String title = null;
                        final String artist = info != null ? info.artist : "";
                        final String album = info != null ? info.album : "";
                        final String year = info != null ? info.year : "";
                        final String description = null;
                        // Task and pending item are cleared in the callback itself, before the
                        // main-thread post runs.
                        Radio234628.this.infoTask = null;
                        Radio234628.this.pendingTrackItem = null;
                        if (Radio234628.this.handler != null) {
                            Radio234628.this.handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    Radio234628.this.removeDialog(3);
                                    Radio234628.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Radio234628.this.trackInfoArtist = artist;
                                    Radio234628.this.trackInfoAlbum = album;
                                    Radio234628.this.trackInfoYear = year;
                                    Radio234628.this.trackInfoShoutcast = "";
                                    Radio234628.this.trackInfoDescription = description != null && description.length() > 0 ? description : item.description;
                                    Radio234628.this.trackInfoScrollY = 0;
                                    Radio234628.this.showingTrackInfo = true;
                                    Radio234628.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened as a file descriptor under the playlist folder when it is
                // non-empty, e.g. folder "f" and uri "a.mp3" give "f/a.mp3".
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoLoaderCallback);
                    this.infoTask = assetTrackInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTrackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException iOException) {
                        // An asset that cannot be opened still ends the loading dialog, by showing
                        // the info with empty stats.
                        iOException.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler == null) return;
                        this.handler.post(new Runnable(){

                            @Override
                            public final void run() {
                                Radio234628.this.showTrackInfo(item, TrackStats.empty());
                            }
                        });
                        return;
                    }
                }
                TrackInfoLoader trackInfoLoader = new TrackInfoLoader(trackInfoLoaderCallback);
                this.infoTask = trackInfoLoader;
                trackInfoLoader.execute(new String[]{item.uri});
                return;
            }
            if (this.handler == null) return;
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Radio234628.this.removeDialog(3);
                    Toast.makeText(Radio234628.this, R.string.radio234628_no_track_to_fetch, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, applied only when the first
     * result is 0, granted. The pending request is cleared after every result, including codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestIndex, 4);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestIndex, 2);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestIndex, 1);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * Only expandable stations reload on restart, choosing by the manager's last status: EXPANDED
     * expands again, SAVED loads with a one-day limit, anything else does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) {
            return;
        }
        AdBannerHelper.reset();
        PlaylistStatus playlistStatus = Radio234628_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
        } else if (playlistStatus == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view at save time; all keys must match those read in
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            View view = this.infoView.findViewById(R.id.trackInfoScroll);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service once per start, with the START action and player type 3, and
     * registers the three local receivers, each only if not already registered; refreshPlayerUi
     * does nothing until the service has connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getStreamMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.Radio234628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.Radio234628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.Radio234628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.Radio234628.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds and clears bindRequested so the next onStart binds again, and
     * unregisters and nulls the receivers so onStart recreates them.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio234628_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The blinking and the progress loop restart from onStart and onServiceConnected.
        this.stopBlinking();
        if (this.timeView != null) {
            this.timeView.removeCallbacks(this.progressRunnable);
        }
        if (this.progressBar != null) {
            this.progressBar.removeCallbacks(this.progressRunnable);
        }
        // Cached views are dropped so they are looked up again after restart, and the refresh
        // spinner is stopped.
        this.titleView = null;
        this.progressBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // -1 means no swatch color, so the background stays as it is. Text colors are re-applied
        // either way, and swatchTextColor == -1 falls back to the theme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            // The toolbar background changes only when a swatch color is given; a missing view is
            // skipped.
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.toolbarBannerStub);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColorScheme(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.station_screen);
    }

    /**
     * onReceive ignores every intent it gets.
     */
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts on the bar, but only while the service's playlist isSameAs this
     * screen's; broadcasts about another station are dropped first.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio234628.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant, since valueOf
                // throws on anything else. Playing refreshes the bar and stops blinking; Paused
                // starts blinking; Preparing shows the new title and resets the time; Stopped
                // resets progress and clears a non-idle title.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    default: {
                        break;
                    }
                    case Playing: {
                        Radio234628.this.refreshPlayerUi();
                        Radio234628.this.updatePlayPauseButtons(true);
                        Radio234628.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio234628.this.updatePlayPauseButtons(false);
                        Radio234628.this.startBlinking();
                        break;
                    }
                    case Preparing: {
                        if (Radio234628.this.audioService != null) {
                            Radio234628.this.setTitleText(Radio234628.this.audioService.getNowPlayingText());
                        }
                        Radio234628.this.updatePlayPauseButtons(true);
                        Radio234628.this.stopBlinking();
                        if (Radio234628.this.progressBar != null) {
                            Radio234628.this.progressBar.setProgress(0);
                        }
                        Radio234628.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio234628.this.resetProgress();
                        Radio234628.this.updatePlayPauseButtons(false);
                        Radio234628.this.stopBlinking();
                        if (Radio234628.this.statusText != null && !Radio234628.this.statusText.equals(Radio234628.this.getString(R.string.status_idle))) {
                            Radio234628.this.setTitleText("");
                        }
                        break;
                    }
                }
                // Redrawn after every state change so row indicators follow the player.
                RecyclerView.Adapter adapter = Radio234628.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra defaults to 0 when missing; the text is updated even without a
            // seek bar.
            if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio234628.this.progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    Radio234628.this.progressBar.setProgress(position);
                    Radio234628.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                Radio234628.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the idle string. A non-empty text is replaced by
                // "" when the service is stopped and the current title is not the idle string;
                // otherwise it is shown as sent.
                text = text != null && text.length() != 0 ? (Radio234628.this.audioService != null && Radio234628.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio234628.this.statusText != null && !Radio234628.this.statusText.equals(Radio234628.this.getString(R.string.status_idle)) ? "" : text) : Radio234628.this.getString(R.string.status_idle);
                Radio234628.this.setTitleText(text);
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)) return;
            if (!"com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) return;
            String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
            if (errorMessage == null) return;
            Radio234628.this.setTitleText(errorMessage);
        }

    }

    /**
     * Applies the playlist manager's results. LOADED adopts the loaded list, syncs it with the
     * service, shows it, saves it and refreshes the bar; NOT_LOADED starts an expansion; EXPANDED
     * adopts without saving and stops the spinner; only an ERROR with status ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.Radio234628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares the service's list
                // with the old playlist: the service adopts the new list if it had none or was
                // playing this station.
                boolean adoptPlaylist = Radio234628.this.audioService != null && (Radio234628.this.audioService.getPlaylist() == null || Radio234628.this.audioService.getPlaylist().isSameAs(Radio234628.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = Radio234628.this.currentPlaylistMode();
                Playlist loadedPlaylist = Radio234628_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio234628.this.playlist = loadedPlaylist;
                    // The loaded list always gets repeat OFF and the order currently in effect,
                    // ignoring what the file held.
                    Radio234628.this.playlist.repeatMode = repeatMode;
                    Radio234628.this.playlist.playlistMode = playlistMode;
                    Radio234628.this.syncPlaylistWithService(Radio234628.this.playlist);
                    Radio234628.this.refreshPlaylistView();
                    Radio234628.this.savePlaylist();
                    if (adoptPlaylist) {
                        Radio234628.this.audioService.setPlaylist(Radio234628.this.playlist);
                        Radio234628.this.audioService.playerType = 3;
                    }
                    Radio234628.this.refreshPlayerUi();
                    if (Radio234628.this.audioService != null && Radio234628.this.isPlayingPlaylist() && Radio234628.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio234628.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev241078.app226377.Radio234628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio234628.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev241078.app226377.Radio234628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean adoptPlaylist = Radio234628.this.audioService != null && (Radio234628.this.audioService.getPlaylist() == null || Radio234628.this.audioService.getPlaylist().isSameAs(Radio234628.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = Radio234628.this.currentPlaylistMode();
                Playlist loadedPlaylist = Radio234628_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio234628.this.playlist = loadedPlaylist;
                    Radio234628.this.playlist.repeatMode = repeatMode;
                    Radio234628.this.playlist.playlistMode = playlistMode;
                    Radio234628.this.syncPlaylistWithService(Radio234628.this.playlist);
                    Radio234628.this.refreshPlaylistView();
                    if (adoptPlaylist) {
                        Radio234628.this.audioService.setPlaylist(Radio234628.this.playlist);
                        Radio234628.this.audioService.playerType = 3;
                    }
                }
                Radio234628.this.hideRefreshProgress();
                return;
            }
            if ("com.mivorio.dev241078.app226377.Radio234628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) return;
            if (!"com.mivorio.dev241078.app226377.Radio234628.PlaylistManager.broadcast.ERROR".equals(action)) return;
            String status = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
            if (status == null) return;
            // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING falls through to
            // stop the spinner, and every other status returns.
            switch (PlaylistStatus.valueOf(status)) {
                default: {
                    return;
                }
                case ERROR_LOADING: 
                case ERROR_SAVING: {
                    return;
                }
                case ERROR_EXPANDING: 
            }
            Radio234628.this.hideRefreshProgress();
        }
    }

    /**
     * Matches the two ringtone actions but takes no action for either.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask
    extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute, since doInBackground dereferences it at once.
         */
        Radio234628 activity;

        @Override
        protected final Boolean doInBackground(Object ... params) {
            // With a player service, each tracked item is checked: the downloaded flag is matched
            // with the file on disk, queued items are downloaded when online, and PLAYING or
            // STREAMING marks on items that are not current become STOPPED. Without a service only
            // the downloaded flag is checked.
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean storageReady = "mounted".equals(Environment.getExternalStorageState());
                boolean online = ConnectivityHelper.canDownload();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Example: an item marked downloaded while storage is
                                    // unmounted, or whose file is gone, is set to not downloaded.
                                    if (!(storageReady && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state its
                            // status is left alone.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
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
                } else {
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task finished uncancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!this.isCancelled() && result && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
