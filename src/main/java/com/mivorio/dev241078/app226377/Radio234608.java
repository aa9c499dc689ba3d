/*
 * Drives one radio station's screen: a scrolling playlist, a player bar with play, pause and skip
 * buttons, an options menu and a long-press menu for each track. The playlist is either built at
 * once from resource arrays or, when expandable, arrives asynchronously from
 * Radio234608_PlaylistManager, which is started by service intents and answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist field. Playback runs in
 * AudioService, bound in onStart and released in onStop, and most actions first hand the screen's
 * playlist to the service and tag it with player type 3. The player bar follows
 * AudioServiceReceiver broadcasts plus a one-second progressUpdater poll. The track-info dialog,
 * the ringtone permission steps and the refresh spinner keep their state in fields that are saved
 * to and restored from the instance bundle.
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
 * Acts as its own click listener for the player-bar buttons, and as the row-click and context-menu
 * listener for PlaylistAdapter. Row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu, whose menu ids come back through onContextItemSelected.
 */
public class Radio234608 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * One checker serves every instance; it is created in the static block and consulted only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Text for the track-info dialog (id 2). fillTrackInfo writes these fields, onPrepareDialog
     * copies them into the dialog, and onSaveInstanceState and onCreate carry them across
     * recreation, so a dialog that is open during a rotation reappears with the same text;
     * infoScrollY restores the description's scroll offset the same way.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    int infoScrollY;
    /**
     * The screen's playlist. onServiceConnected may replace it with the service's own instance,
     * PlaylistManagerReceiver with a loaded or expanded one, and onCreate may build it directly,
     * so other code must re-read the field rather than keep a copy.
     */
    private Playlist playlist;
    private CacheCallback cacheObserver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager receiverRegistry;
    private boolean retainingConfig;
    /**
     * Computed in onCreate from the track resource arrays, or restored from the bundle. It then
     * gates the load, save and reload steps in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * needRefresh keeps the refresh menu item. progressWhenReady records a spinner request made
     * before that menu item existed. pendingAutoPlay asks for track 0 to start once both the
     * playlist and the service are present.
     */
    private boolean needRefresh, progressWhenReady, pendingAutoPlay;
    /**
     * Menu item that shows the refresh spinner; it is null when the menu has not been built yet or
     * the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Starts at -1 and is replaced in onCreate by ResourceColors.getDefaultColor; both share paths
     * pass it to ResourceColors.getLabel to build their fallback text.
     */
    int sourceId = -1;
    /**
     * Track whose info is being fetched behind the progress dialog (id 3). It is put in the bundle
     * so that, after recreation, onPrepareDialog for dialog 3 restarts the fetch for the same
     * item.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog, or onDestroy, can
     * cancel it.
     */
    TrackInfoTask infoTask;
    private static boolean enabled = true;
    /**
     * Compared against track uris by isNewBadHtml and kept across recreation under the bundle key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * A ringtone request held across the write-settings page and the permission prompt.
     * pendingType is the menu group (1, 2 or 3) and pendingIndex is the playlist position; -1 in
     * either means nothing is pending.
     */
    private int pendingType, pendingIndex;
    /**
     * True while the info dialog should be shown. showTrackInfo sets it, the dialog's OK button or
     * a cancel clears it, and it is saved in the bundle.
     */
    boolean showingTrackInfo;
    private SeekBar seekBar;
    private TextView timeView, titleView;
    private ImageButton playButton, pauseButton, skipButton;
    private StreamMode playerMode;
    /**
     * Last text passed to setTitleText; it is saved in the bundle and compared with the idle
     * string when the service stops.
     */
    private String statusText;
    /**
     * A single Toast that showToast reuses.
     */
    private Toast toast;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Both colours keep their constructor value until applyThemeColor sets them, first from
     * onCreate and later from onToolbarSwatchReady.
     */
    private int accentColor;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private int tintColor;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested is set when bindService is
     * called, so onStart does not bind a second time while a connection is still pending. onStop
     * resets both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean cacheBound;
    /**
     * These four flags decide both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. With the constructor's values only the share entry is
     * offered.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * True promotes the share item into the toolbar with its own icon; false removes the item from
     * the menu.
     */
    private boolean showActionMenu;
    /**
     * Phase of the blink: the visibility that the blinker runnable applies on its next tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor; fetch callbacks post their dialog work through it so that the
     * work runs on this handler's thread.
     */
    private final Handler handler;
    /**
     * Content view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * fields.
     */
    private View infoView;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * onServiceConnected or refreshPlaylistView handles it resets it to -1, so it is acted on at
     * most once.
     */
    private int autoPlayIndex;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Last swatch colour other than -1 that onToolbarSwatchReady received.
     */
    private int themeColor;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinker;
    /**
     * Self-rescheduling poll that moves the seek bar and the time text while the service plays.
     */
    private Runnable progressUpdater;
    static {
        // The field is static, so a single checker serves all instances of this screen.
        Radio234608.parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Sets the defaults and builds the four callbacks. Each callback refers back to this instance
     * through Radio234608.this, so none may outlive it.
     */
    public Radio234608() {
        this.accentColor = -536870913;
        this.tintColor = -536870913;
        // -1 in both pending slots means no ringtone request is outstanding.
        this.pendingType = -1;
        this.pendingIndex = -1;
        // Replaced in onStart by the mode stored in PodcastPreferences.
        this.playerMode = StreamMode.STREAM;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = true;
        this.showActionMenu = true;
        this.blinkVisible = false;
        // A Handler built with no arguments attaches to the looper of the thread that constructs
        // the activity.
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayIndex = -1;
        // Runs once the AudioService bind completes. It records the service, refreshes the player
        // bar, reconciles the screen's playlist with the service's, then starts any pending
        // auto-play.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder exposes the service through serviceRef, and every later step
                // null-checks audioService before using it.
                Radio234608.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio234608.this.serviceBound = true;
                // Runs before reconciliation, so it reflects whatever playlist the screen held at
                // connect time. It does nothing unless the service already holds an equal
                // playlist.
                Radio234608.this.syncPlaybackUi();
                // A service paused on this playlist makes the time text blink, matching the Paused
                // case in AudioServiceReceiver.
                if (Radio234608.this.audioService != null && Radio234608.this.isPlayingPlaylist()
                        && Radio234608.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio234608.this.startBlinking();
                }
                // Nothing is reconciled while the playlist is still loading. When it arrives,
                // PlaylistManagerReceiver does the reconciling through mergePlaylist.
                if (Radio234608.this.playlist != null && Radio234608.this.audioService != null) {
                    final Playlist current = Radio234608.this.audioService.getPlaylist();
                    // A non-empty service playlist that isSameAs the screen's replaces the
                    // screen's own object, so the screen and the service share one instance and
                    // its current index. A non-empty but different one is left alone, and the
                    // service keeps playing its own list. A null or empty service playlist is
                    // given the screen's.
                    if (current != null && current.size() != 0) {
                        if (Radio234608.this.playlist.isSameAs(current)) {
                            Radio234608.this.playlist = current;
                            // 3 is the player type this screen uses everywhere, including in the
                            // PLAYER_TYPE intent extras.
                            Radio234608.this.audioService.playerType = 3;
                            Radio234608.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio234608.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                // Repoints the adapter at the shared instance so the rows reflect
                                // the service's index and state.
                                playlistAdapter.setPlaylist(current);
                            }
                        }
                    }
                    else {
                        Radio234608.this.audioService.setPlaylist(Radio234608.this.playlist);
                        Radio234608.this.audioService.playerType = 3;
                        Radio234608.this.audioService.setAutoPlay(false);
                    }
                    // The launch intent's index wins over pendingAutoPlay, and the early return
                    // skips the latter. Both are cleared so the start happens once. For example,
                    // AutoPlayTrack 2 leads to playTrackAt(2) and sets autoPlayIndex back to -1.
                    if (Radio234608.this.autoPlayIndex >= 0) {
                        Radio234608.this.playTrackAt(Radio234608.this.autoPlayIndex);
                        Radio234608.this.autoPlayIndex = -1;
                        Radio234608.this.pendingAutoPlay = false;
                        return;
                    }
                    if (Radio234608.this.pendingAutoPlay) {
                        Radio234608.this.playTrackAt(0);
                        Radio234608.this.pendingAutoPlay = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio234608.this.serviceBound = false;
            }
        };
        // Connection for AudioCacheService. On connect it opens the shared cache file and merges
        // this station's own cache file into it.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio234608.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio234608.this.cacheBound = true;
                // The shared file is opened first so that the merge has a destination.
                Radio234608.this.audioCacheService.openFile("audio_cache.dat");
                Radio234608.this.audioCacheService.mergeAndDelete("Radio234608_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio234608.this.cacheBound = false;
                // Drops the observer together with the binding.
                Radio234608.this.cacheObserver = null;
            }
        };
        // Each tick toggles timeView between shown and hidden, and blinkVisible holds the state
        // the next tick applies, so two ticks make one blink. Before timeView has been looked up,
        // a tick does nothing.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio234608.this.timeView != null) {
                    final TextView timeView = Radio234608.this.timeView;
                    int visibility;
                    if (Radio234608.this.blinkVisible) {
                        visibility = 0;
                    }
                    else {
                        visibility = 4;
                    }
                    timeView.setVisibility(visibility);
                    Radio234608.this.blinkVisible = !Radio234608.this.blinkVisible;
                }
            }
        });
        // Reads the position from the service and shows it, then reposts itself after 1000 ms only
        // while the service is playing. Polling therefore ends by itself on pause or stop, and
        // syncPlaybackUi restarts it. A position of -1 shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio234608.this.audioService != null) {
                    if (Radio234608.this.seekBar != null) {
                        final int position = Radio234608.this.audioService.getPosition();
                        if (position != -1) {
                            Radio234608.this.seekBar.setProgress(position);
                            Radio234608.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio234608.this.seekBar.setProgress(position);
                            Radio234608.this.setTimeText("0:00");
                        }
                        if (Radio234608.this.audioService.isPlaying()) {
                            Radio234608.this.seekBar.postDelayed(Radio234608.this.progressUpdater, 1000L);
                        }
                    }
                    else {
                        // With no seek bar found, the poll still updates the time text and reposts
                        // itself through timeView.
                        final int position = Radio234608.this.audioService.getPosition();
                        if (position != -1) {
                            Radio234608.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio234608.this.setTimeText("0:00");
                        }
                        if (Radio234608.this.audioService.isPlaying()) {
                            Radio234608.this.timeView.postDelayed(Radio234608.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * A null TelephonyManager counts as having phone service; otherwise any phone type other than
     * 0 does. The result hides and refuses the ringtone (type 1) action.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Hands loaded to the service. When the service already holds an equal playlist, the service's
     * current track and player state are carried over first. A service playlist that is not equal
     * makes the method return without touching the service; with no service playlist, loaded is
     * handed over as it is.
     */
    private void mergePlaylist(final Playlist loaded) {
        if (this.audioService != null && loaded != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // The same object needs only the state copy below; a different but equal object
                // also needs its current index mapped across.
                if (current != loaded) {
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    // The service's index is kept only when it points at the item the service is
                    // really on. Otherwise the playing item is searched in loaded, first with
                    // indexOf and then by uri. For example, index -1 with the service on an item
                    // found at position 4 of loaded gives loaded.setCurrentIndex(4).
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index still at -1, or out of range, leaves loaded's own current index
                    // unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copied even when the two objects are the same, so loaded reports the service's
                // real state.
                loaded.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Starts a fresh expansion. A skeleton playlist from PlaylistExpander is parked in the
     * manager's static slot, then the manager service is asked to expand it from the track
     * resource arrays and save the result. Completion arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234608.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio234608_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio234608/radio_playlist_226377_241078_234608";
        playlistExpander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        playlistExpander.playlistMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        // Must come before startService, because the manager reads its input from this slot.
        Radio234608_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio234608_track_files);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio234608_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio234608_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio234608_track_types);
        // Same file name as in loadPlaylistWithMaxAge and savePlaylist, so a later load reads what
        // this expansion saves.
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234608_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the refresh spinner now, or flags it for when the options menu is built.
        this.updateRefreshAction();
    }

    /**
     * maxAge is a maximum age in milliseconds. Callers pass 86400000 (24 hours), or 0 while a
     * track-info dialog is being restored. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(final long maxAge) {
        // The manager reads the saved playlist file and reports through local broadcasts, which
        // PlaylistManagerReceiver receives only between onStart and onStop.
        final Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234608.PlaylistManager.action.LOAD", null, this, Radio234608_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234608_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Second step of a ringtone action. The pending pair is stored first because
     * onRequestPermissionsResult reads pendingIndex, and the menu type doubles as the permission
     * request code. If storage access is already granted, menu types map straight to ringtone
     * types: 1 to 1, 2 to 2 and 3 to 4.
     */
    private void requestStoragePermission(final int type, final int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        // 0 is the granted result; any other value means the permission must be asked for.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When a rationale is due, the request is made only from the dialog's positive button;
            // every other button, and a cancel, clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.storage_permission_rationale), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            default: {
                                Radio234608.this.pendingType = -1;
                                Radio234608.this.pendingIndex = -1;
                                break;
                            }
                            case -1: {
                                // The request code is the pending type, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Radio234608.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio234608.this.pendingType);
                                break;
                            }
                            case -2: {
                                Radio234608.this.pendingType = -1;
                                Radio234608.this.pendingIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio234608.this.pendingType = -1;
                        Radio234608.this.pendingIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        }
        else {
            // Example: an alarm request arrives as type 3 and becomes setAsRingtone(index, 4). A
            // type outside 1 to 3 does nothing here but still clears the pair.
            switch (type) {
                case 1: {
                    this.setAsRingtone(index, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(index, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(index, 4);
                    break;
                }
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a cancel goes
     * to a separate listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(17039370, onClickListener).setNegativeButton(17039360, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen; null or
     * empty text shows nothing.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.radio234608_title);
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
        // Parent screen class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.station_parent_classes);
    }

    /**
     * Builds the share text for one track as title (artist, album, year), skipping missing parts.
     * Streams get their uri appended, and a track with no title falls back to its bare uri. The
     * label is then placed inside the share_now_playing string.
     */
    private String itemTitleText(final AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: title Song, artist A, no album and year 1999 give Song (A, 1999); title
                // Song with only album B gives Song (B).
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    }
                    else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // A stream titled Live with uri u gives the label Live u; a track that is not a
                // stream keeps its title alone.
                label = audioItem.isStream() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                label = audioItem.uri;
            }
        }
        return this.getString(R.string.share_now_playing, label);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared checker with the key material.
        return Radio234608.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code requestWriteSettings uses for the system write-settings page. If
        // settings are now writable, the saved ringtone request moves on to the storage-permission
        // step; otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    this.requestStoragePermission(this.pendingType, this.pendingIndex);
                }
            }
            else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        // Every request code is also passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        // Dispatches on the clicked view's id; a null view does nothing.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.playButton) {
                // Play does nothing until the service is bound. The screen's playlist is handed to
                // the service before the play intent, so the index in TRACK_INDEX refers to this
                // list; with no playlist, index 0 is sent.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pauseButton) {
                if (this.audioService != null) {
                    // Pause and stop are sent as intents to the bound service's class, using the
                    // service's own action strings.
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.skipButton) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.next_button) {
                // When the service holds this playlist, the service moves between tracks itself.
                // Otherwise only the screen's index moves, and only within range: at index 0
                // Previous computes -1, which isValidIndex rejects, so the index stays at 0, yet
                // the list still redraws.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    final int next = this.playlist.getCurrentIndex() + 1;
                    if (this.playlist.isValidIndex(next)) {
                        this.playlist.setCurrentIndex(next);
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
            else if (id == R.id.previous_button) {
                if (this.isPlayingPlaylist()) {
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
            else if (id == R.id.shuffleModeButton) {
                // Toggles between the two modes; any mode other than SEQUENTIAL switches to
                // SEQUENTIAL.
                if (this.getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.order_shuffle_toast));
                }
                else {
                    this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.order_sequential_toast));
                }
            }
            else if (id == R.id.repeatModeButton) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist
                // or a missing repeat mode as OFF.
                switch ((this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the playlist position and the group id the action, both set in
        // onCreateItemContextMenu. An item id of -1 goes to the superclass.
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int group = menuItem.getGroupId();
            // Group 6 is the track-info entry, handled in the else branch at the end.
            if (group != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                // A plain break inside the inner switch falls through to the analytics calls and
                // returns true. A break groups leaves the outer switch and returns true without
                // making them.
                groups: switch (group) {
                    case 1: {
                        // Ringtone, notification and alarm share one flow. If system settings are
                        // writable, the storage-permission step runs now; otherwise the
                        // write-settings page is requested first and onActivityResult continues
                        // from there. A disabled flag ends with true and no action.
                        if (this.ringtoneMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareMenuEnabled) {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    // The share text comes from itemTitleText; the station label
                                    // is the fallback when that text is empty.
                                    final String title = this.itemTitleText(item);
                                    final String text = title.length() == 0 ? this.getString(R.string.share_now_playing, ResourceColors.getLabel(this, this.sourceId)) : title;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", text);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (group) {
                            // Download, then play: a PLAY intent for this track is wrapped in a
                            // PendingIntent and given to the cache service, which fires it once
                            // the download finishes. Only downloadable items that are not streams
                            // qualify.
                            case 11: {
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isStream()) {
                                        // Separate request codes from IdGenerator keep this
                                        // PendingIntent and the load PendingIntent below from
                                        // sharing a request code.
                                        final int requestCode = IdGenerator.next();
                                        final Playlist current = this.playlist;
                                        final String title = item.title;
                                        final Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                                        if (current != null) {
                                            // The playlist id and the manager prefix tell the
                                            // receiving side which playlist the index belongs to.
                                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", current.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234608_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
                                        }
                                        // The nested PendingIntent lets the play side reload the
                                        // saved playlist file.
                                        final Intent loadIntent = Radio234608_PlaylistManager.buildLoadIntent(this, "Radio234608_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // A bound cache service gets the call directly.
                                            // Otherwise a DOWNLOAD intent starts the service,
                                            // carrying the same PendingIntent as AUTOPLAY_INTENT.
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
                                        // Shown when no PendingIntent could be created.
                                        Toast.makeText(this, R.string.error_cannot_cache_track, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Download only: the same eligibility test as download-and-play, but
                            // with AUTOPLAY false and no intent to fire.
                            case 12: {
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isStream()) {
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
                                }
                                break groups;
                            }
                            case 13: {
                                // Cancelling needs a bound cache service; without one the entry
                                // does nothing.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        this.audioCacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Both groups simply play the selected track.
                            case 14:
                            case 15: {
                                this.playTrackAt(itemId);
                                break;
                            }
                            // Pause and stop act only when the service holds this playlist and the
                            // selected index is playable; otherwise the entry is consumed with no
                            // effect.
                            case 16: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(pauseIntent);
                                    return true;
                                }
                                break groups;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(stopIntent);
                                    return true;
                                }
                                break groups;
                            }
                            // Resets the saved progress of the selected track to 0, and stops
                            // playback first when this playlist is the one playing. changed
                            // triggers a list redraw; without an adapter the case still returns
                            // true.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.stopPlayback();
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    }
                                    else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            }
                            // Deletes the track from the cache, directly through a bound cache
                            // service or else through a DELETE intent.
                            case 19: {
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteFromCache(item.uri);
                                            return true;
                                        }
                                        final Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", item.uri);
                                        this.startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Groups this screen does not know are left to the superclass.
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // Order matters: the player bar is inflated into its stub before the buttons are looked
        // up, the recycler view is set up before any playlist reaches the adapter, and the bundle
        // is read before choosing how to load the playlist.
        super.onCreate(bundle);
        this.receiverRegistry = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.radio234608_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.toolbarBannerStub);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.station_player_bar);
            viewStub.setInflatedId(-1);
            // If inflation yields no view, the stub is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if it is not already cached, then wired to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.playButton);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pauseButton);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.skipButton == null) {
            this.skipButton = (ImageButton) this.findViewById(R.id.skipButton);
        }
        if (this.skipButton != null) {
            this.skipButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Fills in the default source id once per instance.
        if (this.sourceId == -1) {
            this.sourceId = ResourceColors.getDefaultColor(this);
        }
        boolean gettingTrackInfo;
        // On recreation the info-dialog and refresh state come back from the bundle.
        // gettingTrackInfo becomes true if the dialog was showing or an info fetch was pending,
        // and it later forces a playlist load with a max age of 0.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.infoTitle = bundle.getString("TrackInfoTitle");
            this.infoAlbum = bundle.getString("TrackInfoAlbum");
            this.infoArtist = bundle.getString("TrackInfoArtist");
            this.infoYear = bundle.getString("TrackInfoYear");
            this.infoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.infoDescription = bundle.getString("TrackInfoDescription");
            this.infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // Puts the previous now-playing text back into the player bar.
                this.setTitleText(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // The launch index is read only on a fresh start, so a recreated screen does not start the
        // track again.
        if (intent != null && bundle == null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is loaded asynchronously; otherwise the
        // playlist is built at once from the four resource arrays and shown.
        if (!Radio234608_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.radio234608_track_types, R.array.radio234608_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Example: a fresh launch loads with an 86400000 ms (24 hour) limit, while a
                // restore with the info dialog open or loading passes 0.
                this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio234608/radio_playlist_226377_241078_234608";
                final Playlist.PlaylistExpander loaded = playlistExpander.fromResources(this, R.array.radio234608_track_files, R.array.radio234608_track_titles, R.array.radio234608_track_descriptions, R.array.radio234608_track_types);
                loaded.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                loaded.playlistMode = this.getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, its result will arrive as a broadcast. Expandability is
            // recomputed only on a fresh start, because a recreation already restored it from the
            // bundle.
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.radio234608_track_types, R.array.radio234608_track_files);
            }
            // Keeps the spinner running for an expansion that is still in progress.
            if (Radio234608_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        }
        this.setVolumeControlStream(3);
        AdBannerHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.main_linear_layout));
        // The rotation is captured once per creation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColor derive the accent from the theme.
        this.applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // Kept in infoView so its fields can be filled, and its scroll read, later.
                this.infoView = LayoutInflater.from(this).inflate(R.layout.station_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.infoView).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Either way of closing clears showingTrackInfo, so the dialog is not
                        // restored after recreation.
                        Radio234608.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio234608.this.showingTrackInfo = false;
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
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one. If no fetch is running, the cancel
                        // only closes the dialog.
                        if (Radio234608.this.infoTask != null) {
                            Radio234608.this.infoTask.cancel(true);
                            Radio234608.this.infoTask = null;
                            Radio234608.this.pendingItem = null;
                            Radio234608.this.removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.station_options, menu);
        if (this.showActionMenu) {
            final MenuItem item = menu.findItem(R.id.menu_item_share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_station);
                }
            }
        }
        else {
            menu.removeItem(R.id.menu_item_share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.menu_item_refresh);
            if (this.progressWhenReady) {
                this.updateRefreshAction();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.menu_item_refresh);
        }
        // The superclass's three-argument variant adds its own items and supplies the return
        // value.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the main layout again after the delayed ad trigger.
        AdBannerHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.main_linear_layout));
    }

    @Override
    protected void onDestroy() {
        // Stops an info fetch that is still running and drops the references before the activity
        // goes away.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled false means this screen did not fully handle the item and super also gets it. The method
     * returns false only when super declines as well. The shuffle and sequential items go to super
     * too.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean result = true;
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // The party-mode item only shows the help message.
            case R.id.menu_item_party_mode: {
                Toast.makeText(this, R.string.help_message, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.menu_item_refresh: {
                // Saves the scroll position and the current track first, then starts a fresh
                // expansion.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.menu_item_repeat_all_tracks: {
                // With no playlist, the repeat items are passed on to the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.menu_item_repeat_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.menu_item_repeat_one_track: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.menu_item_share: {
                String text = "";
                // Prefers the service's live now-playing text, ignoring the idle string, and
                // appends the uri when the current item is a stream. With no active service it
                // uses the current track's text, and if both give nothing the station label is
                // shared.
                if (this.audioService != null && this.audioService.isActive()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.status_idle))) {
                        text = this.getString(R.string.share_now_playing, nowPlaying);
                    }
                    final AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isStream()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.itemTitleText(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0 ? this.getString(R.string.share_now_playing, ResourceColors.getLabel(this, this.sourceId)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.menu_item_play_in_sequential_order: {
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                // The mode items are applied here and then passed on to the superclass as well.
                handled = false;
                break;
            }
            case R.id.menu_item_play_in_custom_order: {
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // The skip button's id, when it arrives as a menu item, stops playback just as the
            // button does.
            case R.id.skipButton: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled && !super.onOptionsItemSelected(menuItem)) {
            result = false;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the first fully visible row, the player state and the current track each time
        // the screen leaves the foreground.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is filled only when showingTrackInfo is set and its view exists.
            if (!this.showingTrackInfo || this.infoView == null) {
                return;
            }
            final TextView titleText = (TextView) this.infoView.findViewById(R.id.playerTitle);
            if (titleText != null) {
                // A missing title shows the untitled string.
                titleText.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle : this.getString(R.string.track_info_untitled));
            }
            final View artistDividerTop = this.infoView.findViewById(R.id.artist_divider_top);
            final View artistDividerBottom = this.infoView.findViewById(R.id.artist_divider_bottom);
            final TextView artistText = (TextView) this.infoView.findViewById(R.id.artistText);
            // Each section (artist, album, year, stream stats, description) is shown together with
            // its two dividers when its text is non-empty, and hidden with them otherwise.
            if (this.infoArtist != null && this.infoArtist.length() > 0) {
                if (artistDividerTop != null) {
                    artistDividerTop.setVisibility(View.VISIBLE);
                }
                if (artistDividerBottom != null) {
                    artistDividerBottom.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.infoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistDividerTop != null) {
                    artistDividerTop.setVisibility(View.GONE);
                }
                if (artistDividerBottom != null) {
                    artistDividerBottom.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            final View albumDividerTop = this.infoView.findViewById(R.id.album_divider_top);
            final View albumDividerBottom = this.infoView.findViewById(R.id.album_divider_bottom);
            final TextView albumText = (TextView) this.infoView.findViewById(R.id.albumText);
            if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                if (albumDividerTop != null) {
                    albumDividerTop.setVisibility(View.VISIBLE);
                }
                if (albumDividerBottom != null) {
                    albumDividerBottom.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.infoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumDividerTop != null) {
                    albumDividerTop.setVisibility(View.GONE);
                }
                if (albumDividerBottom != null) {
                    albumDividerBottom.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            final View yearDividerTop = this.infoView.findViewById(R.id.year_divider_top);
            final View yearDividerBottom = this.infoView.findViewById(R.id.year_divider_bottom);
            final TextView yearText = (TextView) this.infoView.findViewById(R.id.yearText);
            if (this.infoYear != null && this.infoYear.length() > 0) {
                if (yearDividerTop != null) {
                    yearDividerTop.setVisibility(View.VISIBLE);
                }
                if (yearDividerBottom != null) {
                    yearDividerBottom.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.infoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearDividerTop != null) {
                    yearDividerTop.setVisibility(View.GONE);
                }
                if (yearDividerBottom != null) {
                    yearDividerBottom.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            final View shoutcastDividerTop = this.infoView.findViewById(R.id.shoutcast_divider_top);
            final View shoutcastDividerBottom = this.infoView.findViewById(R.id.shoutcast_divider_bottom);
            final TextView shoutcastText = (TextView) this.infoView.findViewById(R.id.shoutcastText);
            if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                if (shoutcastDividerTop != null) {
                    shoutcastDividerTop.setVisibility(View.VISIBLE);
                }
                if (shoutcastDividerBottom != null) {
                    shoutcastDividerBottom.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.infoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastDividerTop != null) {
                    shoutcastDividerTop.setVisibility(View.GONE);
                }
                if (shoutcastDividerBottom != null) {
                    shoutcastDividerBottom.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            final View descriptionDividerTop = this.infoView.findViewById(R.id.description_divider_top);
            final View descriptionDividerBottom = this.infoView.findViewById(R.id.description_divider_bottom);
            final TextView descriptionText = (TextView) this.infoView.findViewById(R.id.descriptionText);
            if (this.infoDescription != null && this.infoDescription.length() > 0) {
                if (descriptionDividerTop != null) {
                    descriptionDividerTop.setVisibility(View.VISIBLE);
                }
                if (descriptionDividerBottom != null) {
                    descriptionDividerBottom.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.infoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.trackInfoScroll);
                    if (scrollView != null) {
                        // The scroll is posted rather than done at once, so it runs after the
                        // current UI work, once the description text just set is in place.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio234608.this.infoScrollY);
                            }
                        });
                    }
                    return;
                }
            }
            else {
                if (descriptionDividerTop != null) {
                    descriptionDividerTop.setVisibility(View.GONE);
                }
                if (descriptionDividerBottom != null) {
                    descriptionDividerBottom.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. Every callback goes to showTrackInfo,
            // which closes this dialog and opens dialog 2.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isStream()) {
                    // For streams, a fetch runs only when the uri differs from lastBadHtml;
                    // otherwise the info is shown at once with empty stats.
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        final TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(final TrackStats stats) {
                                Radio234608.this.showTrackInfo(item, stats);
                            }
                        };
                        final Downloader downloader = new Downloader(streamCallback);
                        this.infoTask = downloader;
                        downloader.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, TrackStats.empty());
                    return;
                }
                this.pendingItem = item;
                final TrackInfoTask.Listener cacheCallback = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(final TrackStats stats) {
                        Radio234608.this.showTrackInfo(item, stats);
                    }
                };
                // Asset items are read through an AssetFileDescriptor; all other items go to
                // TrackInfoLoader with their uri.
                if (item.isAsset()) {
                    final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(cacheCallback);
                    this.infoTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // The playlist folder prefixes the asset name: folder music and uri a.mp3
                        // open music/a.mp3, while a null or empty folder opens a.mp3.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio234608.this.showTrackInfo(item, TrackStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final TrackInfoLoader loader = new TrackInfoLoader(cacheCallback);
                this.infoTask = loader;
                loader.execute(new String[] { item.uri });
                return;
            }
            // With nothing to fetch, the dialog is removed through a posted runnable rather than
            // inside its own prepare call.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio234608.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes are the menu types 1 to 3 set by requestStoragePermission, and a granted
        // first result maps them to ringtone types 1, 2 and 4. A denial does nothing, and the
        // pending pair is cleared after every code.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingIndex, 4);
                    break;
                }
                break;
            }
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. A manager status of EXPANDED starts a
        // new expansion, and SAVED reloads the file if it is under 24 hours old.
        if (this.playlistExpandable) {
            AdBannerHelper.reset();
            final PlaylistStatus status = Radio234608_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Writes the same keys that onCreate reads. The info scroll offset is sampled and written
        // only while the dialog is showing, and onCreate reads 0 when it is absent.
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            final View scrollView = this.infoView.findViewById(R.id.trackInfoScroll);
            if (scrollView != null) {
                bundle.putInt("TrackInfoScrollY", this.infoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.infoTitle);
        bundle.putString("TrackInfoAlbum", this.infoAlbum);
        bundle.putString("TrackInfoArtist", this.infoArtist);
        bundle.putString("TrackInfoYear", this.infoYear);
        bundle.putString("TrackInfoShoutcast", this.infoShoutcast);
        bundle.putString("TrackInfoDescription", this.infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binding is skipped when the screen is already bound or a bind is pending. Each local
        // receiver is registered only while its field is null, and onStop unregisters it and sets
        // the field back to null, so each receiver is registered once per start.
        super.onStart();
        this.playerMode = PodcastPreferences.getStreamMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // Binds with the START action and player type 3; onServiceConnected finishes the
            // setup.
            final Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.receiverRegistry.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.receiverRegistry.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234608.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234608.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.receiverRegistry.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Takes effect now only if the service is still bound from earlier; otherwise
        // onServiceConnected calls it again.
        this.syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved here unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Radio234608_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding resets both flags so that the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.receiverRegistry.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.receiverRegistry.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.receiverRegistry.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The blinking restarts from onServiceConnected.
        this.stopBlinking();
        // Dropping titleView makes syncPlaybackUi refresh the title on the next start, because it
        // sets the title only while that field is null; the seek bar is looked up again as well.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAction();
    }

    /**
     * A swatch color of -1 leaves the player bar background unchanged. accent is passed on as the
     * accent, with -1 meaning derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int themeColor, final int accent) {
        // The swatch colour is stored in themeColor and paints the view found under the banner
        // stub's id, while applyThemeColor runs whatever the swatch.
        if (themeColor != -1) {
            this.themeColor = themeColor;
            final LinearLayout bannerLayout = (LinearLayout) this.findViewById(R.id.toolbarBannerStub);
            if (bannerLayout != null) {
                bannerLayout.setBackgroundColor(this.themeColor);
            }
        }
        this.applyThemeColor(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout for the whole screen.
        this.setContentView(R.layout.station_screen);
    }

    /**
     * An accent of -1 derives the accent from the theme attribute's contrast color. If the attribute
     * does not resolve, accentColor keeps its previous value. SRC_IN tints only the icon's opaque
     * pixels.
     */
    private void applyThemeColor(final int accent) {
        int attr = accent;
        if (accent == -1) {
            final int attrId = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
            if (attrId != 0) {
                attr = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, attrId));
                this.accentColor = attr;
            }
        }
        else {
            this.accentColor = attr;
        }
        // tintColor starts from the accent and, when the theme attribute resolves, becomes a blend
        // of the theme colour and the accent.
        this.tintColor = this.accentColor;
        final int tintAttrId = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
        if (tintAttrId != 0) {
            this.tintColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, tintAttrId), this.accentColor);
        }
        // The accent tints the play, pause and skip icons and colours the now-playing and position
        // texts.
        final ImageView playImage = (ImageView) this.findViewById(R.id.playButton);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pauseButton);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView nowPlayingView = (TextView) this.findViewById(R.id.nowPlayingText);
        if (nowPlayingView != null) {
            nowPlayingView.setTextColor(this.accentColor);
        }
        final TextView positionView = (TextView) this.findViewById(R.id.positionText);
        if (positionView != null) {
            positionView.setTextColor(this.accentColor);
        }
        final ImageView skipImage = (ImageView) this.findViewById(R.id.skipButton);
        if (skipImage != null) {
            skipImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the service
     * holds this screen's playlist.
     */
    private void updatePlayerButtons(final boolean playing) {
        boolean showPause = false;
        if (playing && this.isPlayingPlaylist()) {
            showPause = true;
        }
        // The buttons are looked up lazily, in case this runs before onCreate cached them.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.playButton);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pauseButton);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // Central check used across the screen: true only when the service is bound, the screen
        // has a playlist, and the service's playlist isSameAs it.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(final String fileName) {
        // False without a bound cache service or without a file name; otherwise the file at the
        // service's path for that name must exist.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private void startBlinking() {
        // Starts the BlinkTimer, which runs the toggle runnable built in the constructor.
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time text visible, so a blink stopped mid-phase cannot leave it
        // hidden. With no timeView, the timer is not stopped.
        if (this.blinker != null && this.timeView != null) {
            this.blinker.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Finds the seek bar lazily before zeroing it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekBar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // Returns OFF in every case, so playlists taken over by PlaylistManagerReceiver start with
        // repeat off.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The index is set on the playlist before the adapter lookup. If there is no adapter or no
     * item at index, the index still moves but nothing is sent to the service.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem track = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView makes the following syncPlaybackUi read the new now-playing text.
            this.titleView = null;
            // When the screen is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then syncs the bar.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, 1);
            } else {
                this.syncPlaybackUi();
            }
        }
    }

    /**
     * First step of a ringtone action when system settings are not writable. After the rationale,
     * the positive answer opens the system page for this package with request code 50 and
     * onActivityResult continues from there; any other answer clears the pending pair.
     */
    private void requestWriteSettings(final int type, final int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_rationale), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Radio234608.this.pendingType = -1;
                        Radio234608.this.pendingIndex = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                        Radio234608.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case -2: {
                        Radio234608.this.pendingType = -1;
                        Radio234608.this.pendingIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio234608.this.pendingType = -1;
                Radio234608.this.pendingIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite is consulted only from API level 23 on; earlier levels count as
        // writable.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private void stopRefreshAction() {
        // Stops the spinner and clears any spinner request still waiting for the menu.
        if (this.refreshItem != null) {
            MenuItemProgress.stop(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    private void updateRefreshAction() {
        // Without the menu item yet, progressWhenReady defers the start until onCreateOptionsMenu.
        if (this.refreshItem != null) {
            MenuItemProgress.start(this.refreshItem);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }

    private void refreshPlaylistView() {
        // The adapter is created once and afterwards only repointed at the new playlist.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.radio234608_playlist_row));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Restores the scroll position that savePlaybackState stored in the activity's own
        // preferences, or 0 if there is none.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a playing service is left alone. Example: autoPlayIndex 3 with the service paused on
        // another list plays track 3; with the service playing, nothing starts but autoPlayIndex
        // still becomes -1. With no service, both requests are kept for onServiceConnected.
        if (this.playlist != null) {
            if (this.audioService != null) {
                if (this.autoPlayIndex >= 0) {
                    final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        this.playTrackAt(this.autoPlayIndex);
                    }
                    this.autoPlayIndex = -1;
                }
                else if (this.pendingAutoPlay) {
                    final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        this.playTrackAt(0);
                    }
                }
                else {
                    // No auto-play request, so there is nothing to clear.
                    return;
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Applies the mode to the service and to the screen's playlist, then stores its name under
     * REPEAT_MODE; commit writes synchronously. A null message, as the options menu passes, skips
     * the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the mode on the screen's playlist and, separately, on the service's playlist object,
     * then stores its name under PLAYLIST_MODE for getPlaylistMode.
     */
    private void setPlaylistMode(final Playlist.PlaylistMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.playlistMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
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

    private Playlist.PlaylistMode getPlaylistMode() {
        // The stored name wins; without one, the screen's playlist, then the service, then
        // SEQUENTIAL decide. Enum valueOf throws IllegalArgumentException for a stored name that
        // matches no constant.
        final String storedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaylistMode playlistMode = storedMode != null ? Playlist.PlaylistMode.valueOf(storedMode) : null;
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.playlistMode;
            }
            else if (this.audioService != null) {
                playlistMode = this.audioService.getPlaylistMode();
            }
            else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private SharedPreferences getPrefs() {
        // One named preferences file holds the repeat and playlist modes.
        return this.getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // -1, meaning no fully visible row, is stored as 0. refreshPlaylistView reads the
            // index back; playerState and currentTrack go into the same preferences.
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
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
     * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int nameResId = 0;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                nameResId = R.string.ringtone_kind_ringtone;
                break;
            }
            case 2: {
                nameResId = R.string.ringtone_kind_notification;
                break;
            }
            case 4: {
                nameResId = R.string.ringtone_kind_alarm;
                break;
            }
        }
        return this.getString(nameResId);
    }

    /**
     * index is a playlist index and type a ringtone type (1, 2 or 4). External storage must be mounted,
     * and stream items cannot be set. Type 1 is refused on devices without a phone. The work
     * itself is done by SetRingtoneService.
     */
    private void setAsRingtone(final int index, final int type) {
        // Checks run in order: storage mounted, playlist present, valid index, item not a stream,
        // and phone service for type 1. Each failure shows its own toast.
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
                        Toast.makeText(this, this.getString(R.string.ringtone_stream_refused, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.ringtone_needs_phone, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, the playlist folder and the ringtone type are handed to
                        // SetRingtoneService.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, this.getString(R.string.ringtone_needs_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static String getEventName() {
        // Evaluates to radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private void setTitleText(final String statusText) {
        // The text is stored even when the view cannot be found, so it is still saved in the
        // bundle.
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.nowPlayingText);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    private void setTimeText(final String text) {
        // Finds the position text view lazily.
        if (this.timeView == null) {
            this.timeView = (TextView) this.findViewById(R.id.positionText);
        }
        if (this.timeView != null) {
            this.timeView.setText(text);
        }
    }

    private void syncPlaybackUi() {
        // Does nothing unless the service holds this playlist. The title is set only while
        // titleView is null. The position is shown, as 0:00 for -1 or an inactive service, and
        // while playing the progress poll starts one second later.
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.titleView == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String timeText;
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                }
                else {
                    timeText = "0:00";
                }
                this.setTimeText(timeText);
                if (this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            // Pause shows while the service plays; play shows otherwise.
            this.updatePlayerButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // Parks the playlist in the manager's static slot before asking it to save, under the same
        // file name that loading reads.
        final Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234608.PlaylistManager.action.SAVE", null, this, Radio234608_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234608_playlist.json");
        Radio234608_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void fillTrackInfo(final AudioItem item, final TrackStats trackStats) {
        String infoShoutcast;
        // Stats count only when they are non-null and not the same object TrackStats.empty()
        // returns.
        if (trackStats != null && trackStats != TrackStats.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // The stream's current song goes under the track title after a blank line; without a
            // song title, the track title stands alone.
            this.infoTitle = trackStats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackStats.getSongTitle() : item.title;
            // Five lines: online or offline, current and unique listeners, peak listeners, maximum
            // listeners, and bitrate.
            infoShoutcast = this.getString((trackStats.streamStatus != 0) ? R.string.stream_online : R.string.stream_offline) + lineSeparator
                    + this.getString(R.string.stream_listeners, trackStats.currentListeners, trackStats.uniqueListeners) + lineSeparator
                    + this.getString(R.string.stream_peak_listeners, trackStats.peakListeners) + lineSeparator
                    + this.getString(R.string.stream_max_listeners, trackStats.maxListeners) + lineSeparator
                    + this.getString(R.string.stream_bitrate, trackStats.bitrate);
        }
        else {
            this.infoTitle = item.title;
            infoShoutcast = "";
        }
        this.infoShoutcast = infoShoutcast;
        // Artist, album and year are emptied in both branches, so onPrepareDialog hides those
        // sections.
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackStats trackStats) {
        // Can be called from fetch callbacks. It clears the task and the item at once and posts
        // the dialog swap to the handler: the spinner dialog is removed, the fields filled, the
        // scroll reset to the top, and dialog 2 shown.
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio234608.this.removeDialog(3);
                    Radio234608.this.fillTrackInfo(item, trackStats);
                    Radio234608.this.infoScrollY = 0;
                    Radio234608.this.showingTrackInfo = true;
                    Radio234608.this.showDialog(2);
                    Radio234608.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(final String uri) {
        // A null uri gives false; any other uri counts as new unless it equals lastBadHtml.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored; any other position starts that track.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The position is the item id, the group id names the action,
     * and both must match onContextItemSelected. Invalid indexes get no menu entries.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // The info entry appears only for a non-null item, and the ringtone entry also needs phone
        // service.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.context_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.context_header_untitled);
            }
            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.context_set_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.context_set_notification);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.context_set_alarm);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.context_share_track);
            }
        }
    }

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
     * Turns playlist manager results into screen state.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean sharesPlaylist = false;
            if ("com.mivorio.dev241078.app226377.Radio234608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the screen's old one; it is also true when the service has no
                // playlist.
                if (Radio234608.this.audioService != null
                        && (Radio234608.this.audioService.getPlaylist() == null || Radio234608.this.audioService.getPlaylist().isSameAs(Radio234608.this.playlist))) {
                    sharesPlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = Radio234608.getRepeatMode();
                final Playlist.PlaylistMode playlistMode = Radio234608.this.getPlaylistMode();
                // The manager leaves its result in the static slot. The loaded playlist gets
                // repeat OFF and the stored or current playlist mode, is merged with the service's
                // state, shown, and saved back. It is then handed to the service if the service
                // shared the old list.
                final Playlist loaded = Radio234608_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio234608.this.playlist = loaded;
                    Radio234608.this.playlist.repeatMode = repeatMode;
                    Radio234608.this.playlist.playlistMode = playlistMode;
                    Radio234608.this.mergePlaylist(Radio234608.this.playlist);
                    Radio234608.this.refreshPlaylistView();
                    Radio234608.this.savePlaylist();
                    if (sharesPlaylist) {
                        Radio234608.this.audioService.setPlaylist(Radio234608.this.playlist);
                        Radio234608.this.audioService.playerType = 3;
                    }
                    Radio234608.this.syncPlaybackUi();
                    if (Radio234608.this.audioService != null && Radio234608.this.isPlayingPlaylist()
                            && Radio234608.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio234608.this.startBlinking();
                    }
                }
                return;
            }
            // When the manager could not load the file, a fresh expansion follows.
            if ("com.mivorio.dev241078.app226377.Radio234608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio234608.this.expandPlaylist();
                return;
            }
            // Same steps as after a load, but without the save (the expansion was started with
            // SAVE_AFTER_EXPANDING) and without the UI sync. The spinner stops even if no playlist
            // came back.
            if ("com.mivorio.dev241078.app226377.Radio234608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio234608.this.audioService != null
                        && (Radio234608.this.audioService.getPlaylist() == null || Radio234608.this.audioService.getPlaylist().isSameAs(Radio234608.this.playlist))) {
                    sharesPlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = Radio234608.getRepeatMode();
                final Playlist.PlaylistMode playlistMode = Radio234608.this.getPlaylistMode();
                final Playlist loaded = Radio234608_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio234608.this.playlist = loaded;
                    Radio234608.this.playlist.repeatMode = repeatMode;
                    Radio234608.this.playlist.playlistMode = playlistMode;
                    Radio234608.this.mergePlaylist(Radio234608.this.playlist);
                    Radio234608.this.refreshPlaylistView();
                    if (sharesPlaylist) {
                        Radio234608.this.audioService.setPlaylist(Radio234608.this.playlist);
                        Radio234608.this.audioService.playerType = 3;
                    }
                }
                Radio234608.this.stopRefreshAction();
                return;
            }
            // Only ERROR reaches the status check, and valueOf throws for an unknown status name.
            // An expansion error stops the spinner; save and load errors leave the screen as it
            // is.
            if (!"com.mivorio.dev241078.app226377.Radio234608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226377.Radio234608.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio234608.this.stopRefreshAction();
                            return;
                        default:
                            return;
                    }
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
     * Applies player broadcasts to the player bar; every broadcast is ignored unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio234608.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                // The state extra is turned into an enum by name, so a missing or unknown name
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and zeroes the position. Stopped resets
                    // progress, shows play and clears the title unless it is the idle text.
                    // Playing resyncs and restarts polling. Paused shows play and starts blinking.
                    case Preparing: {
                        if (Radio234608.this.audioService != null) {
                            Radio234608.this.setTitleText(Radio234608.this.audioService.getNowPlayingText());
                        }
                        Radio234608.this.updatePlayerButtons(true);
                        Radio234608.this.stopBlinking();
                        if (Radio234608.this.seekBar != null) {
                            Radio234608.this.seekBar.setProgress(0);
                        }
                        Radio234608.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio234608.this.resetProgress();
                        Radio234608.this.updatePlayerButtons(false);
                        Radio234608.this.stopBlinking();
                        if (Radio234608.this.statusText != null && !Radio234608.this.statusText.equals(Radio234608.this.getString(R.string.status_idle))) {
                            Radio234608.this.setTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio234608.this.syncPlaybackUi();
                        Radio234608.this.updatePlayerButtons(true);
                        Radio234608.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio234608.this.updatePlayerButtons(false);
                        Radio234608.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows, whatever the state.
                final RecyclerView.Adapter adapter = Radio234608.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra, 0 if absent, moves the seek bar when there is one and
                // sets the time text in both branches.
                if (Radio234608.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    Radio234608.this.seekBar.setProgress(seekPosition);
                    Radio234608.this.setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    Radio234608.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the idle string. Non-empty text that arrives while the
                // service is stopped, and the current title is not idle, is replaced by an empty
                // title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Radio234608.this.getString(R.string.status_idle);
                }
                else if (Radio234608.this.audioService != null && Radio234608.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio234608.this.statusText != null && !Radio234608.this.statusText.equals(Radio234608.this.getString(R.string.status_idle))) {
                    nowPlaying = "";
                }
                Radio234608.this.setTitleText(nowPlaying);
            }
            else if (!"com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio234608.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's records into line with the files on disk and
     * with what the player is doing, then returns whether anything changed. owner is the screen
     * whose fields it reads.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio234608 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist current = this.owner.playlist;
            boolean changed = false;
            if (current != null && this.owner.audioCacheService != null) {
                // storageReady comes from ConnectivityHelper.isWifi and decides whether a
                // downloaded record can stand; downloadAllowed decides whether queued items start
                // downloading.
                final boolean storageReady = ConnectivityHelper.isWifi();
                final boolean downloadAllowed = ConnectivityHelper.canDownload();
                if (this.owner.audioService != null) {
                    final boolean playing = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty(), so no row counts as current.
                    final AudioItem currentItem = playing ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.owner.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so the cancel(true) in onStop
                    // ends it early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.owner.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                // A record marked downloaded loses the mark if storageReady is
                                // false or its file is missing. A record in state DOWNLOADED
                                // without the mark gains it when the file is there, and otherwise
                                // drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && this.owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items that are downloadable and not streams start
                                // downloading when allowed. PLAYING or STREAMING records that are
                                // no longer the current item become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        this.owner.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent)) {
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused. With the player in any other
                            // state, the item is skipped.
                            if (playing && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        service = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.owner.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player service only the file checks run, and records whose files
                    // are fine are skipped without counting as a change.
                    final int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.owner.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.owner.playlist != null) {
                final AudioCacheService service = this.owner.audioCacheService;
            }
            // The flag is boxed as the task's result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // The list redraws only after an uncancelled pass that changed something.
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
