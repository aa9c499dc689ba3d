/*
 * Runs a station screen that lists a playlist, drives playback through a bound AudioService, and
 * offers per-track actions: track info, ringtone setting, sharing and cache downloads. The
 * playlist is built directly from resource arrays, or, when it is expandable, loaded and expanded
 * by Radio234644_PlaylistManager. The manager answers with local broadcasts, and
 * PlaylistManagerReceiver copies the result into the playlist field, the list adapter and the
 * service. onStart binds the player and registers three local receivers, and onStop unbinds and
 * unregisters them. Most playback UI updates act only when isPlayingPlaylist holds, that is, when
 * the service is playing a playlist that matches this one. Permission-gated actions keep their
 * request in pendingType and pendingTrack across confirmation dialogs, the system settings screen
 * and the permission callback.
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

public class Radio234644 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int themeColor;
    private String statusText;
    /**
     * Player service taken from the binder in playerConnection. It is null until the connection
     * arrives and is cleared again in onDestroy, so nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service set by cacheConnection. Whenever it is null, the download and delete actions
     * in onContextItemSelected send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private View infoView;
    /**
     * Vertical scroll of the track-info dialog. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after layout, so a recreated dialog reopens at the same spot.
     */
    int trackInfoScrollY;
    /**
     * Text snapshot of the track-info dialog, filled by fillTrackInfo and kept in instance state
     * so the dialog can be rebuilt after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the loading dialog (id 3) is up. It is saved under
     * GettingTrackInfo so onCreate can tell that a request was in flight, and it is cleared by
     * showTrackInfo, a cancelled dialog or onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running info task; kept so that cancelling the loading dialog or destroying the activity can
     * stop it with cancel(true).
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last stream whose download listener reported a status. isNewHtml compares against
     * it so that stream is not fetched again. volatile makes a write from any thread visible to
     * readers on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It selects the
     * manager path in onCreate, onRestart and onStop, and it survives recreation through instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once playlist and service are both ready. refreshList and
     * onServiceConnected each reset it to false after acting on it.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null until onCreateOptionsMenu runs, or when
     * needRefreshAction keeps the action off the menu.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists. onCreateOptionsMenu then starts
     * the animation once refreshItem is found.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh action in the options menu; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. Both dialog buttons and cancel
     * reset it, and onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheCallback cacheLoader;
    private SeekBar seekBar;
    private TextView statusView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate replaces it with ResourceColors.getDefaultColor. It is used to label the
     * station in share text when no track text is available.
     */
    int accentColor = -1;
    /**
     * Pending ringtone request: a type 1, 2 or 3 and a track index. -1 means nothing is pending.
     * These values are held across the write-settings screen and the permission dialog, and
     * cleared once the request is done or declined.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    private StreamMode playerType = StreamMode.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyColors. overrideColor tints the player controls and texts, and tintColor
     * holds its blend with the theme accent.
     */
    private int overrideColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding marks a bindService call
     * already issued, so onStart does not bind twice while a connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the track context menu: onCreateItemContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected acts only for enabled groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the share action, pinned with its icon, or
     * removes it.
     */
    private boolean shareMenuVisible = true;
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     * Track-info callbacks go through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once
     * playlist and service are ready, then reset to -1 so it fires only once.
     */
    private int autoPlayIndex = -1;
    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with this
     * screen's, refreshes the controls and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service itself, so the activity calls
            // AudioService methods directly instead of going through messages.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isRadio();
            // Updates text, position and buttons now that the service can be queried; until this
            // point refreshPlaybackUi had nothing to read.
            refreshPlaybackUi();
            // A service that is already paused on this playlist resumes the blinking position
            // display, the same as a Paused broadcast would.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a matching playlist, its instance replaces
                    // the local one and is shown by the adapter. Both then share one current index
                    // and player state instead of two copies drifting apart.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(usesAudioCache());
                        usesAudioCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, takes this screen's playlist.
                    // If the service holds a different non-empty playlist, it keeps that one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(usesAudioCache());
                }
                usesAudioCache();
                // An explicit autoplay index wins over pendingAutoPlay. Both flags are cleared so
                // neither fires again on a later reconnect or in refreshList.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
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
            // Only the flag is cleared; audioService keeps its last reference, so a later onStart
            // binds again while calls still reach the old object.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Opens the shared cache file first, then merges this screen's own cache file into it
            // and deletes that file. The merge needs the open target.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234644_cache.dat");
            usesAudioCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the cache callback when the cache service goes away.
            cacheBound = false;
            cacheLoader = null;
            usesAudioCache();
        }
    };
    // Toggles the position text on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Flips between VISIBLE (0) and INVISIBLE (4) on each tick. stopBlinking forces
            // VISIBLE so the text never stays hidden.
            if (statusView != null) {
                statusView.setVisibility(blinkOn ? 0 : 4);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service about once per second and reposts itself only while the service reports
     * isPlaying, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the text shows 0:00; the
                    // seek bar receives the raw -1 in that case.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setStatusText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setStatusText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through the seek bar's queue, which also ties it to the
                        // seek bar's view.
                        seekBar.postDelayed(Radio234644.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the position text is updated, and the repost goes
                // through statusView's queue.
                isRadio();
                int position = audioService.getPosition();
                if (position != -1) {
                    setStatusText(TimeFormatter.format(position));
                } else {
                    setStatusText("0:00");
                }
                if (audioService.isPlaying()) {
                    statusView.postDelayed(Radio234644.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item, wrapped in the share_now_playing string. Example: title
     * Song, artist A, album B, no year gives "Song (A, B)". With no artist, album B and year 1999
     * gives "Song (B, 1999)". A stream then gets a space and its uri appended. An untitled item
     * uses its uri alone, and an untitled item without a uri passes an empty string into the
     * template.
     */
    private String formatTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty. A bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Only streams carry the uri. The space is added only when the title is non-empty,
                // so an empty title never leaves a leading space.
                text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.share_now_playing, text);
    }

    /**
     * Sets a ringtone, notification or alarm sound (types 1, 2, 3) for a track once the external
     * storage permission is granted. It records the request first so the permission callback can
     * finish it. If the permission is already granted, it maps the type to ringtone type 1, 2 or 4
     * and clears the pending pair.
     */
    private void requestStorageAndSet(int type, int track) {
        pendingType = type;
        pendingTrack = track;
        // Zero is PERMISSION_GRANTED. Any other result starts either the rationale dialog or a
        // direct permission request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system advises a rationale, the user must confirm first. OK (-1) requests
            // the permission, while Cancel (-2), any other button or a dismissal clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.storage_permission_rationale), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingType = -1;
                                pendingTrack = -1;
                                return;
                            case -1:
                                // The request code is the pending type, so
                                // onRequestPermissionsResult can map it back to a ringtone type by
                                // the same switch values.
                                ActivityCompat.requestPermissions(Radio234644.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                return;
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
                return;
            }
            // Request code type (1 to 3) is decoded in onRequestPermissionsResult, which applies
            // setRingtone to pendingTrack.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Types 1, 2 and 3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm), the
        // values getRingtoneLabel also expects. Any other type does nothing.
        switch (type) {
            case 1:
                setRingtone(track, 1);
                break;
            case 2:
                setRingtone(track, 2);
                break;
            case 3:
                setRingtone(track, 4);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON. maxAgeMillis goes along as the
     * age limit, and the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.action.LOAD", null,
                this, Radio234644_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234644_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completion callback for the info loaders. It clears the pending request at once, then on the
     * main thread closes the loading dialog, fills the info text and opens the info dialog at
     * scroll 0.
     */
    void showTrackInfo(final AudioItem item, final TrackStats stats) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Result is discarded; only the dialog steps above change state.
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a play order to both the local playlist and the service's playlist, which may be the
     * same object, persists the order under PLAYLIST_MODE in the shared app preferences, and shows
     * message when it is not empty.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name; getPlaylistMode reads it back with valueOf, so renaming an
                // enum constant invalidates saved values.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: it updates the service and the local
     * playlist and persists REPEAT_MODE, which the playlist receiver reads back when a playlist
     * arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the track-info fields from an item and optional stream statistics. Artist, album and
     * year are always reset to empty, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackStats stats) {
        String shoutcast;
        // Statistics are used only when they exist and are not the TrackStats.empty() instance,
        // compared by reference. Asset errors pass null, and known-failing streams pass the empty
        // instance.
        if (stats != null && stats != TrackStats.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title Station with song title Song becomes "Station", two line breaks,
            // "Song". An empty song title leaves the item title alone.
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + separator + separator + stats.getSongTitle() : item.title;
            // One line each for online/offline status, current and unique listeners, peak
            // listeners, max listeners and bitrate, joined by the platform line separator.
            shoutcast = new StringBuilder().append(getString(stats.streamStatus != 0 ? R.string.stream_online : R.string.stream_offline)).append(separator)
                    .append(getString(R.string.stream_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(separator).append(getString(R.string.stream_peak_listeners, Integer.valueOf(stats.peakListeners))).append(separator)
                    .append(getString(R.string.stream_max_listeners, Integer.valueOf(stats.maxListeners))).append(separator)
                    .append(getString(R.string.stream_bitrate, Integer.valueOf(stats.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows a message with OK and Cancel buttons wired to the same click listener, so that
     * listener tells them apart by which: -1 for positive, -2 for negative.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Shows the pause button only while playing and while the service plays this playlist.
     * Otherwise the play button is shown. Both buttons are looked up lazily, because onCreate may
     * run before they are cached.
     */
    private void updateButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.playButton);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pauseButton);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isPodcast() {
        return false;
    }

    /**
     * True only when the cache service is bound, a non-empty path is given and the file at the
     * service's path for it exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml, so each failing stream is fetched
     * only until its listener first reports a status.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Explains why system-settings write access is needed, and on OK opens the settings screen for
     * this package with request code 50. onActivityResult then continues with the storage step or
     * clears the pending request.
     */
    private void requestWriteSettings(int type, int track) {
        pendingType = type;
        pendingTrack = track;
        showConfirmDialog(getString(R.string.write_settings_rationale), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingType = -1;
                        pendingTrack = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    // Hands a new playlist to the service, keeping the current track selected when the track list is unchanged.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons below.
                Playlist.prepare();
                // When the service already holds this activity's current playlist object, the
                // index search is skipped and only the player state is copied.
                if (servicePlaylist != playlist) {
                    // A service playing some other track list keeps it; the new playlist is not
                    // handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it points at the item the service is
                    // actually playing. Otherwise the playing item is looked up in the new list,
                    // first by item and then by uri. Example: index 3 names an item other than the
                    // current one, and the current item sits at 5 in the new list, so index
                    // becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state keeps the new playlist's playerState in line with the
                // service, which savePosition later persists.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast object is reused, so a new message replaces the shown one instead of queueing
     * behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isRadio() {
        return true;
    }

    /**
     * Colours the player bar. A color of -1 derives one from the theme's stationAccentColor
     * through getContrastColor, and any other value is used as is. overrideColor becomes SRC_IN
     * tint on the play, pause and skip buttons and text colour on the two texts. tintColor is its
     * blend with the theme accent. When -1 is passed and the attribute does not resolve, the
     * previous overrideColor stays.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int attr = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
            if (attr != 0) {
                color = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, attr));
                overrideColor = color;
            }
        } else {
            overrideColor = color;
        }
        tintColor = overrideColor;
        int attr = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
        if (attr != 0) {
            tintColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, attr), overrideColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.playButton);
        if (imageView != null) {
            imageView.setColorFilter(overrideColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView1 = (ImageView) findViewById(R.id.pauseButton);
        if (imageView1 != null) {
            imageView1.setColorFilter(overrideColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.nowPlayingText);
        if (textView != null) {
            textView.setTextColor(overrideColor);
        }
        TextView textView1 = (TextView) findViewById(R.id.positionText);
        if (textView1 != null) {
            textView1.setTextColor(overrideColor);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.skipButton);
        if (imageView2 != null) {
            imageView2.setColorFilter(overrideColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends a track to SetRingtoneService as a ringtone, notification or alarm sound. In order, it
     * refuses when external storage is not mounted, when there is no playlist, when the index is
     * invalid, when the item is a stream, and when a phone ringtone is asked for on a device
     * without telephony. Each refusal shows a long toast.
     */
    private void setRingtone(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Streams have no local file, so they are refused with a message naming the
                    // requested kind.
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, getString(R.string.ringtone_stream_refused, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtone type 1 needs telephony; notification and alarm sounds are
                    // allowed without it.
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.ringtone_needs_phone, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", audioItem);
                    // The playlist folder goes along with the item so the service can locate the
                    // track's file.
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.ringtone_needs_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Writes the position text, looking up the view the first time. Cached references are dropped
     * in onStop and looked up again here.
     */
    private void setStatusText(String text) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.positionText);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Starts a track by index. It selects the index in the local playlist, hands the playlist to
     * the service with autoplay off, and sends the service's play action with TRACK_INDEX. It does
     * nothing when the adapter has no item at that index or when there is no service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi reload the now-playing text
            // from the service instead of keeping the old track's text.
            titleView = null;
            // When not yet bound, it binds with BIND_AUTO_CREATE (flag 1) and returns.
            // onServiceConnected then refreshes the UI, so calling refreshPlaybackUi here would
            // find no service.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, 1);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Stores the text in statusText, which is kept in instance state and checked against
     * status_idle, and shows it in the now-playing view, looking that view up lazily.
     */
    private void setNowPlayingText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.nowPlayingText);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private static boolean usesAudioCache() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their label strings and throws IllegalArgumentException
     * for anything else, so callers must pass the mapped type and not the 1 to 3 request type.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone_kind_ringtone;
                    break;
                case 2:
                    resId = R.string.ringtone_kind_notification;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.ringtone_kind_alarm;
        }
        return getString(resId);
    }

    private static String eventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. A descriptor built with this screen's path, play order, repeat OFF and owner
     * class is placed in the manager first so the expansion has settings to start from. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio234644_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio234644/radio_playlist_226377_241078_234644";
        builder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio234644_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio234644_track_files);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio234644_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio234644_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio234644_track_types);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234644_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list: it creates the adapter on first use and otherwise swaps the
     * playlist into the existing one. It then restores the scroll saved by savePosition and runs
     * any pending autoplay once the service is available. Without a recycler view it does nothing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.radio234644_playlist_row));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // Scroll position comes from this activity's own preferences (getPreferences), not
            // from the shared app preferences file that holds playlist and repeat modes.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // The explicit index is consumed whether or not it plays, so it is attempted only
            // once.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. Example: service paused on this same
                // playlist, nothing starts, so the user's paused track is not replaced.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!pendingAutoPlay) {
                    // Neither autoplay request is pending, so pendingAutoPlay is left as it is.
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Shared preferences file for settings common to the audio screens: PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Chooses the play order. A saved preference comes first, then the local playlist's mode, then
     * the service's mode, and SEQUENTIAL when none exists. valueOf throws if the saved string is
     * not a PlaylistMode name.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlaylistMode playlistMode = savedMode != null ? Playlist.PlaylistMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (for example an empty
     * list), plus the playlist's player state name and current index, to this activity's
     * preferences. Nothing is saved without a layout manager.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // may be stopped or killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when service and local playlist exist and the service's playlist matches this one
     * by isSameAs. Most broadcast and UI updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stops the blink timer and forces the position text visible, in case the last tick left it
     * invisible.
     */
    private void stopBlinking() {
        if (blinker != null && statusView != null) {
            blinker.stop();
            statusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23, writing system settings is a special permission granted on a settings screen;
     * older versions grant it with the manifest, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service. Only an explicit
        // PHONE_TYPE_NONE (0) counts as none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Spins the refresh action if it exists. Otherwise it records progressPending so
     * onCreateOptionsMenu can start the spin once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemProgress.start(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Resets the seek bar, looked up lazily, and the position text to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekBar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setStatusText("0:00");
    }

    /**
     * Stops the refresh spin if the action exists and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemProgress.stop(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Syncs the bar with the service, but only while the service plays this playlist. When active,
     * it reloads the now-playing text if the title view is not cached, shows the position and
     * starts the once-a-second progress loop if playing. When inactive, it shows 0:00. Buttons
     * follow isPlaying either way.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setNowPlayingText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setStatusText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Each call that sees playback posts another progressUpdater run, which then
                // reposts itself while playing.
                if (audioService.isPlaying() && statusView != null) {
                    statusView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setStatusText("0:00");
            }
            updateButtons(audioService.isPlaying());
        }
    }

    /**
     * Places the current playlist in the manager and asks it to write Radio234644_playlist.json;
     * the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.action.SAVE", null,
                this, Radio234644_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234644_playlist.json");
        Radio234644_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * List row tap: negative indexes are ignored, any other index is played through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track. Each entry's item id is the track index and its
     * group id selects the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.context_track_info);
            } else {
                menu.setHeaderTitle(R.string.context_header_untitled);
            }
            // The ringtone entry also requires telephony, the same check setRingtone repeats
            // later.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.context_set_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.context_set_notification);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.context_set_alarm);
            }
            if (shareContextEnabled) {
                menu.add(4, index, 0, R.string.context_share_track);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.radio234644_title);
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
        return getResources().getStringArray(R.array.station_parent_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability check is shared through the static parentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen opened by requestWriteSettings. If access
     * is now granted and a request is pending, it moves on to the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    requestStorageAndSet(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar and the order and repeat buttons. Play, pause and skip are sent as
     * service actions. Previous and next go to the service only while it plays this playlist;
     * otherwise they just move the highlighted selection. The shuffle and repeat buttons cycle
     * modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.playButton) {
                if (audioService != null) {
                    // The service receives this playlist before play so a tap always plays this
                    // screen's list, at its current index or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pauseButton) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.skipButton) {
                if (audioService != null) {
                    // The skip button sends the service's stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.previous_button) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        // Example: current index 0 gives -1, which isValidIndex rejects, so the
                        // selection stays on the first row; the adapter is redrawn either way.
                        int previous = playlist.getCurrentIndex() - 1;
                        if (playlist.isValidIndex(previous)) {
                            playlist.setCurrentIndex(previous);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next_button) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        // At the last row the next index is out of range and the selection stays
                        // put.
                        int next = playlist.getCurrentIndex() + 1;
                        if (playlist.isValidIndex(next)) {
                            playlist.setCurrentIndex(next);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.shuffleModeButton) {
                    // Toggles between the two orders, starting from the effective mode that
                    // getPlaylistMode reports.
                    if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.order_shuffle_toast));
                        return;
                    }
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.order_sequential_toast));
                    return;
                }
                if (id == R.id.repeatModeButton) {
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. A missing
                    // playlist or mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_toast));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_toast));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off_toast));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Runs the long-press action chosen in the menu. The item id is the track index and the group
     * id selects the action. Items with id -1 go to the superclass. A break out of the labelled
     * groups switch returns true without the analytics calls, while a plain break in the inner
     * switch reaches the analytics calls below it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6, track info, is handled separately at the bottom of this method.
            if (groupId != 6) {
                Intent intent = null;
                groups: switch (groupId) {
                    // Ringtone, notification and alarm first need write-settings access and then
                    // storage permission. Each request is started here and returns true; a
                    // disabled feature breaks out and is still reported handled.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStorageAndSet(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStorageAndSet(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStorageAndSet(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareContextEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = formatTitle(audioItem);
                                    // Share text falls back to a template naming the station when
                                    // formatTitle produces nothing.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.share_now_playing, ResourceColors.getLabel(this, accentColor)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Download with autoplay. A play intent for this track, tagged with
                            // this playlist's id, the manager's action prefix, the title and a
                            // pending reload intent for the playlist, is wrapped in a
                            // PendingIntent that the cache runs when the download completes. Fresh
                            // request codes from IdGenerator keep these PendingIntents from
                            // matching earlier ones and being reused by the system.
                            case 11:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio234644_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio234644_PlaylistManager.createLoadIntent(this,
                                                "Radio234644_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // A bound cache service starts the download directly.
                                            // Otherwise an intent is sent to AudioCacheService
                                            // with the same uri, autoplay flag and PendingIntent.
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(audioItem.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI",
                                                    audioItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT",
                                                    service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // When the system returns no PendingIntent the download is
                                        // not started.
                                        Toast.makeText(this, R.string.error_cannot_cache_track, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Plain download without autoplay, again directly or by intent
                            // depending on whether the cache service is bound. Streams and
                            // non-downloadable items are skipped.
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent(
                                                "com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling a download needs the bound cache service; with no bound
                            // service this option does nothing.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Groups 14 and 15 both just play the chosen track.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            // Pause and stop act only when the service plays this playlist and the
                            // track is playable; autoplay is switched off first so the service
                            // does not move on by itself.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            // Resets a track's stored progress to 0. If it is this playlist's
                            // playable track, playback is stopped first. The list is redrawn only
                            // when something was reset and an adapter exists.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean reset = false;
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.stopPlayback();
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                        }
                                        reset = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                        reset = true;
                                    }
                                    if (reset) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Removes the track from the cache, directly or by a DELETE intent
                            // when the service is not bound.
                            case 19:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteFromCache(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent(
                                                "com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI",
                                                audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // Group 6 stores the item and opens the loading dialog; onPrepareDialog for id
                    // 3 starts the actual fetch.
                    audioItem.type.isStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            // Reached for group 6 and for every break out of the labelled switch, so these items
            // count as handled even when nothing ran.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen, restores the track-info and menu state, and starts getting a playlist.
     * If the manager is busy it waits for its broadcast. An expandable playlist is loaded through
     * the manager. Anything else is built directly from resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.radio234644_title);
        // Inflates the player bar into the toolbar stub. An inflated id of -1 (NO_ID) lets the
        // inflated view keep its own id, and the stub is hidden if inflation yields nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.toolbarBannerStub);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.station_player_bar);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.playButton);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pauseButton);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.skipButton);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The list has a fixed size and a vertical linear layout, and refreshList later scrolls it
        // through layoutManager.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ResourceColors.getDefaultColor(this);
        }
        boolean restoringInfo;
        // On recreation the dialog text, scroll offset, pending info item, last failing stream,
        // now-playing text and menu flags come back from the bundle. A pending info item also
        // counts as restoring info for the load age below.
        if (bundle != null) {
            restoringInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setNowPlayingText(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringInfo = false;
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so rotating the screen does not replay the
        // requested track.
        if (intent != null && bundle == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // If the manager is already loading, its broadcast will deliver the playlist, so no second
        // load is started.
        if (!Radio234644_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio234644_track_types, R.array.radio234644_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be up to one day old (86,400,000 ms). When the info
                // dialog is shown or being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built straight from the four resource
                // arrays with the saved play order, then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio234644/radio_playlist_226377_241078_234644";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.radio234644_track_files, R.array.radio234644_track_titles, R.array.radio234644_track_descriptions,
                        R.array.radio234644_track_types);
                resourceBuilder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A fresh start during a manager operation still needs the expandable flag and the
            // refresh action. A running expansion gets its spinner back.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.radio234644_track_types, R.array.radio234644_track_files);
            }
            if (Radio234644_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control STREAM_MUSIC (3) on this screen.
        setVolumeControlStream(3);
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.main_linear_layout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Applies theme-derived colours now; onToolbarSwatchReady may recolour later.
        applyColors(-1);
    }

    /**
     * Creates the managed dialogs: id 2 is the track-info dialog built on infoView, which
     * onPrepareDialog fills; id 3 is the indeterminate loading dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.station_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.track_info_loading));
                progressDialog.setIndeterminate(true);
                // Cancelling the loader also stops the running fetch and clears the pending item,
                // so a late callback from the cancelled task finds no pending state.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. It keeps or removes the share action, and keeps the refresh
     * action only for expandable playlists, starting a spin that was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.station_options, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.menu_item_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_station);
                }
            }
        } else {
            menu.removeItem(R.id.menu_item_share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.menu_item_refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.menu_item_refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.main_linear_layout));
    }

    /**
     * Stops any running info fetch and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position and re-expands the playlist. The
     * three repeat items need a playlist. Share builds text from the playing service or the
     * selected track. Items left unhandled fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_item_party_mode:
                Toast.makeText(this, R.string.help_message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.menu_item_refresh:
                // Saving first lets refreshList scroll back to the same row after the expanded
                // playlist arrives.
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.menu_item_repeat_all_tracks:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.menu_item_repeat_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.menu_item_repeat_one_track:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.menu_item_share: {
                String text = "";
                // The service's now-playing text is used unless it is empty or the idle text. For
                // a playing stream the stream uri is appended with a space.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.status_idle))) {
                        text = getString(R.string.share_now_playing, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatTitle(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.share_now_playing, ResourceColors.getLabel(this, accentColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.menu_item_play_in_sequential_order:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                // Both order items change the order but leave handled false, so the superclass
                // also receives them.
                handled = false;
                break;
            case R.id.menu_item_play_in_custom_order:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.skipButton:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Returns true if either this method or the superclass handled the item.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so the list position and player state survive the activity being
        // stopped or killed.
        savePosition();
        configChanging = false;
    }

    /**
     * Fills the dialogs just before they show. For id 2, each section (artist, album, year, stream
     * stats, description) is shown with its top and bottom dividers only when its text is
     * non-empty, and hidden otherwise. For id 3, it starts the loader that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView titleText = (TextView) infoView.findViewById(R.id.playerTitle);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_info_untitled));
                }
                View artistLabel = infoView.findViewById(R.id.artist_divider_top);
                View artistDivider = infoView.findViewById(R.id.artist_divider_bottom);
                TextView artistText = (TextView) infoView.findViewById(R.id.artistText);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumLabel = infoView.findViewById(R.id.album_divider_top);
                View albumDivider = infoView.findViewById(R.id.album_divider_bottom);
                TextView albumText = (TextView) infoView.findViewById(R.id.albumText);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearLabel = infoView.findViewById(R.id.year_divider_top);
                View yearDivider = infoView.findViewById(R.id.year_divider_bottom);
                TextView yearText = (TextView) infoView.findViewById(R.id.yearText);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastLabel = infoView.findViewById(R.id.shoutcast_divider_top);
                View shoutcastDivider = infoView.findViewById(R.id.shoutcast_divider_bottom);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcastText);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View descriptionLabel = infoView.findViewById(R.id.description_divider_top);
                View descriptionDivider = infoView.findViewById(R.id.description_divider_bottom);
                TextView descriptionText = (TextView) infoView.findViewById(R.id.descriptionText);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its content;
                        // scrolling earlier would be clamped to an empty view.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.trackInfoScroll);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Chooses the loader for the pending item: a Downloader for streams not yet known to
            // fail, an AssetTrackInfoTask for bundled assets, and a TrackInfoLoader for anything
            // else. Each listener ends in showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isStream()) {
                    // A stream that already reported a status goes straight to the dialog with
                    // empty stats instead of being downloaded again.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public void onTrackStats(TrackStats stats) {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onStatus(String html, int status) {
                                // Recording the uri makes isNewHtml false for this stream on the
                                // next request.
                                lastBadHtml = item.uri;
                            }
                        };
                        Downloader downloader = new Downloader(listener);
                        pendingTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackStats.empty());
                    return;
                }
                pendingItem = item;
                Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                    @Override
                    public void onTrackStats(TrackStats stats) {
                        showTrackInfo(item, stats);
                    }

                    @Override
                    public void onStatus(String html, int status) {
                    }
                };
                // Asset files are opened from the app's assets and handed to the task as a file
                // descriptor.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty
                        // folder uses a.mp3 as the path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                TrackInfoLoader trackInfoLoader = new TrackInfoLoader(listener);
                pendingTask = trackInfoLoader;
                trackInfoLoader.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the loading dialog is simply closed, posted so it runs outside
            // this prepare call.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone request types from requestStorageAndSet, mapped to
     * ringtone types 1, 2 and 4 when the first result is granted (0). The pending request is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Coming back from the stopped state re-reads the playlist the manager left behind: it
     * re-expands an EXPANDED status, or reloads a SAVED file that is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio234644_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state and menu flags that onCreate reads back. The info dialog's
     * current scroll is read only while the dialog is shown, so a closed dialog keeps the last
     * stored offset.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.trackInfoScroll);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Connects to the player and the broadcast streams whenever the screen becomes visible. Each
     * receiver is registered only when its field is null, so repeated starts don't register twice;
     * onStop nulls the fields after unregistering.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getStreamMode(this);
        // serviceBinding blocks a second bind while the first connection is pending; playTrack may
        // also have started one.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the current state at once if the service was already connected before this start.
        refreshPlaybackUi();
    }

    /**
     * Releases what onStart acquired. It saves an expandable playlist unless the manager is
     * already saving, cancels cache work, unbinds the player, unregisters the three receivers,
     * forgets cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio234644_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again; refreshPlaybackUi also
        // reloads the now-playing text because titleView is null.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the bar's background unchanged. The foreground colour, or -1 to
     * derive one from the theme, always goes to applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            themeColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.toolbarBannerStub);
            if (layout != null) {
                layout.setBackgroundColor(themeColor);
            }
        }
        applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.station_screen);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the local one
     * and is pushed to the service and the list. A missing saved playlist triggers an expansion.
     * An expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = false;
            if (loaded) {
                // Decided before the playlist field is replaced, because it compares the service's
                // playlist with the old local one. If the service had none, or held this screen's
                // list, it gets the new list.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                // Saved repeat and order modes override whatever the loaded file carried; valueOf
                // throws on a stored name that is not an enum constant.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", getDefaultRepeatMode().name()));
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio234644_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saving right after loading writes the file back with the applied modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcast();
                    isRadio();
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    usesAudioCache();
                }
                return;
            }
            if ("com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            // Same handling as a load, minus the save, because the expand request already asks the
            // manager to save afterwards; the spinner stops here.
            if ("com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", getDefaultRepeatMode().name()));
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio234644_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesAudioCache();
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226377.Radio234644.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // The status extra must be a PlaylistStatus name. Of the errors, only an
                    // expansion error affects the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
        }
    }

    /**
     * Applies player broadcasts to the bar and list. Every broadcast is ignored unless the service
     * is playing this playlist, so another screen's playback does not disturb this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState. Preparing and Playing show the pause
                // button and stop blinking. Stopped resets the position and clears non-idle text.
                // Paused shows play and starts blinking. The list is redrawn afterwards so rows
                // reflect the new state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setNowPlayingText(audioService.getNowPlayingText());
                        }
                        updateButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setStatusText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateButtons(false);
                        stopBlinking();
                        // The idle text is kept; any track text is cleared because nothing is
                        // playing.
                        if (statusText != null && !statusText.equals(getString(R.string.status_idle))) {
                            setNowPlayingText("");
                        }
                        break;
                    case Playing:
                        isPodcast();
                        isRadio();
                        refreshPlaybackUi();
                        updateButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateButtons(false);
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
            // A missing position extra counts as 0. Without a seek bar only the text is updated.
            if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setStatusText(TimeFormatter.format(position));
                    return;
                }
                isRadio();
                int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                setStatusText(TimeFormatter.format(position));
                return;
            }
            // An empty or missing text becomes the idle string. A non-empty text arriving while
            // stopped is blanked, unless the current text is already the idle string.
            if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.status_idle))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.status_idle);
                }
                setNowPlayingText(text);
                return;
            }
            // Error broadcasts show their message in the now-playing line; a null message leaves
            // the line unchanged.
            if (!"com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setNowPlayingText(errorMessage);
                }
            }
        }
    }

    // Reconciles the audio cache entries with the playlist and the current playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Screen whose playlist and services are reconciled; it must be assigned before the task
         * is executed.
         */
        Radio234644 activity;

        /**
         * Reconciles cache entries off the main thread. Each cache-tracked track has its
         * downloaded flag and DOWNLOADED state checked against the file on disk. Queued downloads
         * start when downloading is allowed, and playing marks move to the current track. Returns
         * whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // A downloaded entry stays downloaded only when isWifi is true and the cached file
                // exists; otherwise it is demoted below.
                boolean wifi = ConnectivityHelper.isWifi();
                boolean canDownload = ConnectivityHelper.canDownload();
                if (activity.audioService != null) {
                    // Rows are compared with the service's current item only when the service
                    // plays this playlist; otherwise the empty item matches nothing.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop also checks isCancelled, so cancelling in onStop ends the scan
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: a flagged entry whose file is gone loses its flag. An
                                // unflagged entry in state DOWNLOADED either gets the flag, when
                                // the file exists and isWifi is true, or is reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(wifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when canDownload allows it,
                                // except for streams and non-downloadable items.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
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
                } else {
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the scan changed something, the task was not cancelled and
         * the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
