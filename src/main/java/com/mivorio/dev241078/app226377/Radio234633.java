/*
 * Runs a single-playlist audio player screen: it gets a playlist, lists it in a RecyclerView and
 * drives playback by sending intents with a track index to a bound AudioService. onStart binds the
 * service and registers three local receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so every service and broadcast path depends on that pairing. When the service
 * connects, audioConnection either adopts the service's matching playlist or hands it this one,
 * then runs any pending auto-play. Manager broadcasts swap in new playlists, playback broadcasts
 * update buttons, time and status text, and context-menu groups route to detail dialogs, ringtone
 * setting, sharing and cache actions.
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

import com.mivorio.dev241078.app226377.AudioService.PlaybackState;
import com.mivorio.dev241078.app226377.CacheItem.CacheState;
import com.mivorio.dev241078.app226377.Playlist.PlaylistAddMode;
import com.mivorio.dev241078.app226377.Playlist.PlaylistBuildType;
import com.mivorio.dev241078.app226377.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app226377.Playlist.PlaylistMode;
import com.mivorio.dev241078.app226377.Playlist.RepeatMode;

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

public class Radio234633 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static helper shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" key.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 marks the index as unset; onCreate replaces it with ResourceColors.getDefaultColor, and
     * the share paths pass it to ResourceColors.getLabel to build fallback share text when no
     * track text is available.
     */
    int themeIndex = -1;
    /**
     * Tint for the transport buttons, status line and time label; applyThemeColor overwrites this
     * initial value with either the contrast color of the theme accent or the color handed in from
     * onToolbarSwatchReady.
     */
    private int themeColor = -536870913;
    /**
     * Set next to themeColor in applyThemeColor, as a blend of the theme accent with themeColor,
     * or equal to themeColor when the accent attribute does not resolve.
     */
    private int themeColorDark = -536870913;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Content view of the details dialog (id 2); onCreateDialog inflates it, onPrepareDialog fills
     * its rows, and onSaveInstanceState reads its scroll offset while the dialog is showing.
     */
    private View trackInfoView;

    /**
     * True while the details dialog is up; cleared by its OK button or by cancelling. It is saved
     * across recreation and, together with a pending fetch, makes onCreate ask for a playlist load
     * with max age 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The details dialog's text lives in these fields rather than in the views, so
     * onSaveInstanceState can store it and onPrepareDialog can rebuild the rows after the activity
     * is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the details text; captured when saving state and replayed by a
     * posted scrollTo in onPrepareDialog, reset to 0 whenever new details arrive.
     */
    int trackInfoScrollY;

    /**
     * Fetch started by onPrepareDialog for dialog 3; cancelling the progress dialog or onDestroy
     * cancels it, and showTrackInfo clears it once results come back.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose details are being fetched. Setting it and calling showDialog(3) is how a fetch
     * starts; it is saved as "GettingTrackInfo", and onPrepareDialog removes dialog 3 when it
     * finds no item here.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URI that isNewHtml compares against: a stream whose uri equals it skips the network fetch
     * and gets empty stats. Marked volatile because it is read by code that can run off the main
     * thread, and persisted under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * May stay null until the manager broadcasts a loaded or expanded playlist; when the service
     * holds an identical playlist, this field is switched to the service's instance so both see
     * the same current index and state.
     */
    private Playlist playlist;
    private CacheCallback cacheCallback;
    /**
     * Background cache reconciliation task; onStop cancels it so onPostExecute never touches the
     * list after the screen stops.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when the track list must go through Radio234633_PlaylistManager (load, expand, save);
     * false when onCreate builds the playlist straight from resources. It gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * 1, 2 or 3 selects ringtone, notification or alarm and doubles as the permission request
     * code; -1 means nothing pending. Every permission outcome resets both pending fields to -1.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position waiting for the ringtone flow to finish; onRequestPermissionsResult and
     * onActivityResult read it back after the system returns.
     */
    private int pendingTrackPosition = -1;

    /**
     * These views are looked up lazily on first use, so code that touches them before the layout
     * has them simply skips the update.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton nextButton;
    private TextView currentTimeView;
    private TextView nowPlayingView;
    /**
     * Last status text, kept even when the view is missing so onSaveInstanceState can store it and
     * onCreate can show it again.
     */
    private String statusText;
    private SeekBar seekBar;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Request to start track 0 once both the playlist and the service are ready; cleared by
     * whichever of audioConnection or refreshPlaylistView handles it first.
     */
    private boolean autoPlayPending;
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Null until the menu is created, or when the refresh item was removed; the progress helpers
     * test it before touching the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists, saved and
     * restored across recreation.
     */
    private boolean needRefreshAction;

    /**
     * serviceBound is true only between onServiceConnected and unbinding; bindRequested blocks a
     * second bindService while a bind is in flight. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * The ringtone, notification and alarm entries start disabled, so onCreateItemContextMenu
     * omits groups 1 to 3 and onContextItemSelected does nothing for them; sharing starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Flipped on each run of the blink runnable, so the time label alternates between visible and
     * invisible.
     */
    private boolean cursorVisible = false;
    /**
     * Created when the activity is constructed, so its posted runnables run on the main thread;
     * fetch callbacks use it to show dialogs from whatever thread they arrive on.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes
     * precedence over autoPlayPending and is consumed after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to AudioService feeds this connection; onStart binds with a START intent and
     * playTrack may bind with a play intent when no bind is active.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder binder) {
            // The binder carries a reference to the service; its get() result is tested for null
            // by the checks below before any call on audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            // The service is now known, so the time label, status text and play/pause buttons can
            // reflect its current state.
            updateNowPlayingUi();

            // A paused session of this playlist resumes the time-label blinking that the Paused
            // broadcast would normally start.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already plays an identical playlist: the activity switches to
                    // the service's instance and re-points the adapter, so index and state changes
                    // from the service show up in the list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the generic auto-play and
                // returns early so track 0 is not also started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Pending auto-play with no specific track starts from the first entry.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder binder) {
            // Opens the shared cache file before merging in the per-screen file, since
            // mergeAndDelete needs the destination already open in the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234633_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // The callback is dropped with the connection so nothing calls into a service that is
            // gone.
            cacheCallback = null;
        }
    };

    @Override
    protected void setContentView() {
        // Hook from the base class that supplies this screen's layout.
        setContentView(R.layout.audio_player);
    }

    /**
     * Builds share text for a track. With title "Song", artist "A", album "B" and year "1999" the
     * label is "Song (A, B, 1999)"; with only a year it is "Song (1999)"; streams then get a space
     * and their uri appended. An item without a title falls back to its uri, and a null item to an
     * empty label. The label is always wrapped in the share_format string.
     */
    private String formatTrackLabel(final AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                StringBuilder builder;

                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null
                        && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // The parenthesis is only opened when at least one of artist, album or year is
                // present, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += trackArtist;
                        if (hasAlbum) {
                            title += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            builder = new StringBuilder();
                            title = builder.append(title).append(", ")
                                    .append(trackYear).toString();
                        }
                    } else if (hasAlbum) {
                        title += trackAlbum;

                        if (hasYear) {
                            builder = new StringBuilder();
                            title = builder.append(title).append(", ")
                                    .append(trackYear).toString();
                        }
                    } else if (hasYear) {
                        builder = new StringBuilder();
                        title = builder.append(title).append(trackYear)
                                .toString();
                    }
                    title += ")";
                }

                if (item.isStream()) {
                    String trackUri = item.uri;

                    if (title.length() > 0) {
                        title += " ";
                    }
                    trackLabel = title + trackUri;
                } else {
                    trackLabel = title;
                }
            } else {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }

        return getString(R.string.share_format, trackLabel);
    }

    /**
     * Sets a ringtone, notification or alarm sound for a playlist position once external storage
     * write permission is held. Without permission it asks for it, showing a rationale dialog
     * first when the platform says so, and the answer returns through onRequestPermissionsResult,
     * which uses the type as the request code. With permission it maps 1, 2 or 3 to the
     * RingtoneManager type and starts the work immediately.
     */
    private void setRingtoneWithPermission(final int type, final int position) {
        // Stored first so the permission callbacks, which only receive a request code, can recover
        // which position and sound type were chosen.
        pendingRingtoneType = type;
        pendingTrackPosition = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the request first; the permission is requested again from the dialog.
                showConfirmDialog(getString(R.string.file_permission_reason),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                // OK requests the permission using the stored type as request
                                // code; Cancel or any other button drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Radio234633.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                // Dismissing the dialog by back or touching outside counts as
                                // cancel and clears the pending request as well.
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                            }

                        }
                );
            } else {
                // Request code equals the type (1, 2 or 3) so onRequestPermissionsResult can pick
                // the matching RingtoneManager type.
                ActivityCompat
                        .requestPermissions(
                                Radio234633.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type);
            }
        } else {
            // Permission has already been granted
            int ringtoneType = -1;
            // Types outside 1 to 3 set nothing and fall through to the reset of the pending
            // fields.
            boolean settingType = true;
            switch (type) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    break;

                default:
                    settingType = false;
                    break;
            }

            if (settingType) {
                startSetRingtone(position, ringtoneType);
            }

            // The request finished synchronously, so nothing is left pending.
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings, needed before a sound can be assigned. OK
     * opens the system screen for this package with request code 50; onActivityResult checks
     * canWriteSettings on return and resumes the ringtone flow with the stored pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRingtoneType = type;
        pendingTrackPosition = position;

        showConfirmDialog(getString(R.string.write_settings_rationale),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }

    /**
     * Asks Radio234633_PlaylistManager to load the saved "Radio234633_playlist.json", passing
     * maxAge through the MAX_AGE_MILLISECS extra. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, handled in PlaylistManagerReceiver, which expands the
     * playlist in the second case.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev241078.app226377.Radio234633.PlaylistManager.action.LOAD", null, this,
                Radio234633_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234633_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives fetched details for an item and shows them in dialog 2. The task fields are cleared
     * at once so a later cancel does not target a finished fetch; the UI work is posted through
     * handler so it runs on the main thread even when the callback does not.
     */
    void showTrackInfo(final AudioItem item, final TrackStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the details dialog is shown, so the
                    // two never stack.
                    removeDialog(3);

                    String shoutcast;
                    // Stats are compared by identity with TrackStats.empty(), which callers pass
                    // when no stream data exists; anything else contributes a stream section.
                    if (stats != null && stats != TrackStats.empty()) {
                        String linebreak = System.getProperty("line.separator");

                        // When the stream reports a song title, the item title and song title are
                        // joined with a blank line, e.g. "Station\n\nArtist - Song".
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + linebreak + linebreak
                                    + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String kind;

                        // Shoutcast
                        if (stats.streamStatus == 0) {
                            kind = getString(R.string.shoutcast_v1);
                        } else {
                            kind = getString(R.string.shoutcast_v2);
                        }

                        // Server type, listener counts (current and peak), bitrate, sample rate
                        // and channels each fill one line of the stream section.
                        shoutcast = kind
                                + linebreak
                                + getString(R.string.shoutcast_listeners,
                                stats.currentListeners, stats.peakListeners)
                                + linebreak
                                + getString(R.string.bitrate, stats.bitrate)
                                + linebreak
                                + getString(R.string.sample_rate,
                                stats.sampleRate) + linebreak
                                + getString(R.string.channels, stats.channels);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // details produced here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content starts scrolled to the top rather than at the offset left by an
                    // earlier dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track states with files on disk and
     * with what the audio service is playing. doInBackground returns a Boolean saying whether any
     * state was changed, and onPostExecute refreshes the list only in that case. onStop cancels
     * the task, and the loops stop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Object> {

        @Override
        protected Object doInBackground(Object... args) {
            boolean result = false;

            if (playlist != null && audioCacheService != null) {
                // File existence is only checked when ConnectivityHelper.isWifi() returns true;
                // ConnectivityHelper.canDownload() decides whether queued items may start
                // downloading.
                final boolean cacheAllowed = ConnectivityHelper.isWifi();
                final boolean autoDownloadAllowed = ConnectivityHelper.canDownload();

                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(audioPlaylist);
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current item, so no row counts as the playing one.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);

                            // Only tracks the cache service knows about are reconciled; untracked
                            // ones just go through the playing-state step below.
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                boolean downloaded = cacheItem.downloaded;

                                // A track flagged downloaded whose file cannot be confirmed has
                                // the flag cleared and counts as a change.
                                if (downloaded) {
                                    boolean exists = false;

                                    // Verify cache file still exists
                                    if (cacheAllowed && audioCacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            String filePath = audioCacheService.getFilePath(fileName);
                                            exists = new File(filePath).exists();
                                        }
                                    }

                                    if (!exists) {
                                        audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean exists = false;

                                    // Verify cache file still exists
                                    if (cacheAllowed && audioCacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            String filePath = audioCacheService.getFilePath(fileName);
                                            exists = new File(filePath).exists();
                                        }
                                    }

                                    if (exists) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheState state = cacheItem.state;
                                // Queued tracks start downloading when downloads are allowed, but
                                // streams and non-downloadable items are left queued.
                                if (autoDownloadAllowed && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    // Not the item that is now playing
                                    if (!samePlaylist || !sameItem) {
                                        audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Update playing state
                            if (samePlaylist && sameItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(uri, CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                boolean downloaded = cacheItem.downloaded;

                                if (downloaded) {
                                    boolean exists = false;

                                    // Verify cache file still exists
                                    if (cacheAllowed && audioCacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            String filePath = audioCacheService.getFilePath(fileName);
                                            exists = new File(filePath).exists();
                                        }
                                    }

                                    if (exists) {
                                        continue;
                                    }

                                    audioCacheService.setDownloaded(uri, false);
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean exists = false;

                                    // Verify cache file still exists
                                    if (cacheAllowed && audioCacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            String filePath = audioCacheService.getFilePath(fileName);
                                            exists = new File(filePath).exists();
                                        }
                                    }

                                    if (exists) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                result = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task's result type is Object; onPostExecute casts it back.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object value) {
            // A cancelled task skips the refresh, and an unchanged result avoids redrawing the
            // whole list.
            Boolean changed = (Boolean) value;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Shows a time label such as "1:05" in the current_time view, finding the view on first use;
     * without that view the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.current_time);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Applies the controls' tint. -1 means take the contrast color of the theme's
     * stationAccentColor; if that attribute does not resolve, themeColor keeps its previous value.
     * themeColorDark blends the accent with the chosen tint. The pause, play and next buttons get
     * an SRC_IN filter and the status and time labels get the text color.
     */
    private void applyThemeColor(int parentThemeColor) {
        // -1: take the color from the theme
        if (parentThemeColor == -1) {
            int id = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
            if (id != 0) {
                parentThemeColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, id));
                themeColor = parentThemeColor;
            }
        } else {
            themeColor = parentThemeColor;
        }

        themeColorDark = themeColor;
        int id = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
        if (id != 0) {
            themeColorDark = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, id), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.pause_button);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.play_button);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusView = (TextView) findViewById(R.id.player_status);
        if (statusView != null) {
            statusView.setTextColor(themeColor);
        }
        statusView = (TextView) findViewById(R.id.current_time);
        if (statusView != null) {
            statusView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.next_item);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService for a playlist position once checks pass: external storage must be
     * mounted, the position must hold an item, streams are refused, and a phone ringtone needs a
     * device with phone service. Each failure shows a toast instead; success reports back through
     * SetRingtoneReceiver broadcasts.
     */
    private void startSetRingtone(final int position, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isStream()) {
                        // ringtoneTypeName throws for unknown types; its callers here pass only
                        // the three RingtoneManager types.
                        Toast.makeText(this, getString(R.string.setringtone_url_fail, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.setringtone_no_phone_service_fail, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type, everything it needs to locate the audio without this activity.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.function_not_supported, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.setringtone_no_media, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills dialogs just before they show. For id 2 it copies the trackInfo fields into the views,
     * hiding a row's label, divider and value when its text is null or empty. For id 3 it starts
     * the fetch for pendingTrackInfoItem, whose callback ends in showTrackInfo, which swaps the
     * progress dialog for the details dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                final View trackInfo = trackInfoView;

                if (trackInfo != null) {
                    TextView view;
                    View label, divider;

                    view = (TextView) trackInfo.findViewById(R.id.track_info_title);
                    if (view != null) {
                        // An empty title shows the track_info_untitled string so the dialog never
                        // has a blank heading.
                        CharSequence title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_info_untitled);
                        view.setText(title);
                    }

                    label = trackInfo.findViewById(R.id.track_info_artist_label);
                    divider = trackInfo.findViewById(R.id.track_info_artist_divider);
                    view = (TextView) trackInfo.findViewById(R.id.track_info_artist_data);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfo.findViewById(R.id.track_info_album_label);
                    divider = trackInfo.findViewById(R.id.track_info_album_divider);
                    view = (TextView) trackInfo.findViewById(R.id.track_info_album_data);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfo.findViewById(R.id.track_info_year_label);
                    divider = trackInfo.findViewById(R.id.track_info_year_divider);
                    view = (TextView) trackInfo.findViewById(R.id.track_info_year_data);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfo.findViewById(R.id.track_info_shoutcast_label);
                    divider = trackInfo.findViewById(R.id.track_info_shoutcast_divider);
                    view = (TextView) trackInfo.findViewById(R.id.track_info_shoutcast_data);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfo.findViewById(R.id.track_info_description_label);
                    divider = trackInfo.findViewById(R.id.track_info_description_divider);

                    view = (TextView) trackInfo.findViewById(R.id.track_info_description_data);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // The scroll is posted to the view's queue so it runs after the new
                            // text has been laid out; scrolling earlier could be clamped to a
                            // shorter height.
                            final ScrollView scrollView = (ScrollView) trackInfo.findViewById(R.id.track_info_scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is only meaningful with an item to fetch; without one it is removed below.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                TrackInfoTask.Listener callback;

                // Streams are fetched over the network by Downloader unless their uri equals
                // lastBadHtml, in which case empty stats are shown straight away.
                if (item.type.isStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };

                        Downloader task = new Downloader(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackStats.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackStats stats) {
                            showTrackInfo(item, stats);
                        }
                    };

                    // Bundled assets are read through a file descriptor; with folder "f" and uri
                    // "a.mp3" the asset path becomes "f/a.mp3", and an empty folder leaves the uri
                    // as is.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String fileName = item.uri;
                            String podcastFolder = playlist.folder;
                            if (podcastFolder != null && !"".equals(podcastFolder)) {
                                fileName = podcastFolder + "/" + item.uri;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(item, TrackStats.empty());
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        // Other local tracks are examined by TrackInfoLoader from their uri.
                        TrackInfoLoader task = new TrackInfoLoader(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item left (for example after a restore without one), the progress dialog
                // is removed on the next loop pass rather than during its own preparation.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Stores and shows the status line; statusText is kept even when the view is missing so it can
     * be saved and shown again.
     */
    private void setNowPlayingText(String text) {
        statusText = text;
        if (nowPlayingView == null) {
            nowPlayingView = (TextView) findViewById(R.id.player_status);
        }
        if (nowPlayingView != null) {
            nowPlayingView.setText(text);
        }
    }

    /**
     * Plays a playlist position. It moves the playlist's current index, takes the item through the
     * adapter and, only when both item and service exist, hands the playlist to the service and
     * starts it with the play action and TRACK_INDEX extra. If no connection is active it also
     * binds with the same intent, and audioConnection updates the UI when it connects.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is set in onCreate, before any path that reaches here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    Radio234633.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // reset label
            nowPlayingView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Returns "radio_event": "Radio" lowercased with "_event" appended.
     */
    private static String buildEventName() {
        String name = "Radio";

        name = name.toLowerCase();
        name = name + "_event";

        return name;
    }

    /**
     * Rebuilds the playlist from resources through the manager. A PlaylistExpander for the asset
     * path, in the current playlist mode with repeat off, is built and set as the manager's
     * current playlist before the EXPAND intent is sent with the resource arrays for urls, titles,
     * descriptions and track types. The result arrives as PLAYLIST_EXPANDED, and the refresh
     * spinner runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev241078.app226377.Radio234633.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio234633_PlaylistManager.class);

        final PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio234633/radio_playlist_226377_241078_234633";
        expander.buildType = PlaylistBuildType.AUTOMATIC;
        expander.playlistMode = currentPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist podcastPlaylist = expander.build();
        // Set before the intent is sent, so the manager's current playlist is already in place
        // when the EXPAND request is handled.
        Radio234633_PlaylistManager.setCurrentPlaylist(podcastPlaylist);

        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.urls);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.titles);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.descriptions);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.tracktypes);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234633_playlist.json");
        // Asks the manager to write the expanded playlist to "Radio234633_playlist.json" as well,
        // so later loadPlaylist calls can find it.
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshProgress();
    }

    /**
     * Shows the current playlist and applies pending auto-play. The adapter is created on first
     * use and re-pointed afterwards, the list scrolls back to the "listIndex" saved by
     * savePlaybackState, and auto-play runs only when the service is stopped or paused on a
     * different playlist (&& binds tighter than ||). The request is consumed either way, so it
     * never fires twice.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.list_item_player));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Activity-private preferences, separate from getPlayerPrefs, hold the scroll position
            // and last track.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Preference file shared under the AudioActivity name; it stores PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the mode from the playlist, then from the service, then defaults to SEQUENTIAL when
     * neither exists.
     */
    private PlaylistMode currentPlaylistMode() {
        PlaylistMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies a playlist mode to both the local and the service playlist (they may be the same
     * object), persists its name under PLAYLIST_MODE, and shows toastText when it is non-empty;
     * menu callers pass null for no toast.
     */
    private void setPlaylistMode(final PlaylistMode mode, String toastText) {
        if (playlist != null) {
            playlist.playlistMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
        }

        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the method returns.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern for repeat mode: service first, then the local playlist, then REPEAT_MODE in
     * the shared preferences, then an optional toast.
     */
    private void setRepeatMode(final RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Records the first fully visible row under "listIndex", plus the playlist's player state name
     * and current index; a list with no fully visible row stores 0. Runs from onPause and before a
     * refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either side is missing; otherwise compares the playlists by content with
     * isSameAs, not by reference.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
    }

    /**
     * A null uri counts as not new, and so does one equal to lastBadHtml; only other uris trigger
     * a network fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. When the service holds
     * a different object with the same contents, the current index is carried over: the service's
     * index if it still points at the service's current item, otherwise the item found by identity
     * and then by uri. A service playlist with other contents makes the method return without
     * replacing anything.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int newIndex = servicePlaylist.getCurrentIndex();
                    // For example, if the service index is 4 but its current item now sits at 2 in
                    // the new list, indexOf finds 2 and that becomes the new current index.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Playback state is copied so the list shows the service's playing or paused
                // marker on the new instance.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name string; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.type_ring;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.type_notification;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.type_alarm;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before Android M no runtime grant exists for writing settings, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE counts
     * as no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null or empty text shows nothing; otherwise the single reused toast gets the new text.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Starts the refresh spinner now if the menu item exists, otherwise records the wish for
     * onCreateOptionsMenu.
     */
    private void updateRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemProgress.start(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Stops the spinner if there is one and cancels any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemProgress.stop(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Syncs the status text, time label and buttons with the service, but only when the service is
     * on this playlist. An active service shows its position ("0:00" when the position is -1) and,
     * while playing, schedules progressRunnable one second later to keep the label moving; an
     * inactive one shows "0:00".
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean active = audioService.isActive();

            if (active) {
                // The status text is reloaded only when the cached view is missing, which
                // playTrack and onStop arrange by nulling it.
                if (nowPlayingView == null) {
                    setNowPlayingText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String label;
                if (position != -1) {
                    label = TimeFormatter.format(position);
                } else {
                    label = "0:00";
                }

                setTimeText(label);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * While this playlist is playing the pause_button view is hidden and play_button is shown;
     * otherwise the reverse. onClick sends the pause action from play_button and the play action
     * from pause_button, so the visible button always does the opposite of the current state.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause_button);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each run flips the time label between visible and invisible; Paused broadcasts start the
     * timer and other states stop it and force the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (cursorVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                cursorVisible = !cursorVisible;
            }
        }
    });

    /**
     * Stores the current playlist as the manager's current one and sends SAVE for
     * "Radio234633_playlist.json"; the PLAYLIST_SAVED broadcast that follows needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234633.PlaylistManager.action.SAVE", null,
                Radio234633.this,
                Radio234633_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234633_playlist.json");

        Radio234633_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the seek bar and time label of the current track once a second while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while the service is playing, so the one-second loop ends on
            // its own after pause or stop.
            if (audioService != null) {
                String label;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 puts -1 into the seek bar and "0:00" into the label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        label = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        label = "0:00";
                    }

                    setTimeText(label);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // no seek bar, so simply update the time in the text field
                    int position = audioService.getPosition();
                    if (position != -1) {
                        label = TimeFormatter.format(position);
                    } else {
                        label = "0:00";
                    }

                    setTimeText(label);

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as a stale or missing adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's long-press menu: the menu item id is the row position and the group id names
     * the action, 6 for details, 1 to 3 for ringtone, notification and alarm, 4 for share.
     * onContextItemSelected decodes the same pair.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.context_menu_details);
            } else {
                menu.setHeaderTitle(R.string.context_menu_no_details);
            }

            // The ringtone entry also needs phone service, matching the check startSetRingtone
            // makes later.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.setringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.setnotification);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.setalarm);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.share);
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is pending, the ringtone flow restarts with the stored
     * values; otherwise the pending request is dropped. Other codes go only to the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        if (requestCode == 50) {
            // Returning from system settings

            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls: pause_button hands over the playlist and starts play at the
     * current index, play_button pauses, next_item skips. When this playlist is not the one
     * playing, stop_music shuffles the list locally instead of stopping, and the mode buttons
     * cycle playlist mode (sequential to shuffle and back) and repeat mode (off, one track, all
     * tracks, off).
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.pause_button) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            Radio234633.this,
                            audioService.getClass());
                    // Without a playlist the request asks for index 0.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.play_button) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            Radio234633.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.next_item) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            Radio234633.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.stop_music) {
                // Stop only goes to the service when it plays this playlist; otherwise the button
                // reshuffles the local list and redraws it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio234633.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.shuffle();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.function_not_supported, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.previous_item) {
                // When this playlist is not the one playing, the button moves the current index
                // back one track and redraws the list.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Radio234633.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    int previousIndex = playlist.getCurrentIndex() - 1;
                    if (playlist.isValidIndex(previousIndex)) {
                        playlist.setCurrentIndex(previousIndex);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.function_not_supported, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.repeat_list_button) {
                PlaylistMode playlistMode = currentPlaylistMode();
                String toastText;

                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between just two modes.
                if (playlistMode == PlaylistMode.SEQUENTIAL) {
                    playlistMode = PlaylistMode.SHUFFLE;
                    toastText = getString(R.string.shuffle_playlist);
                } else {
                    playlistMode = PlaylistMode.SEQUENTIAL;
                    toastText = getString(R.string.sequential_playlist);
                }

                setPlaylistMode(playlistMode, toastText);
            } else if (view.getId() == R.id.repeat_item_button) {
                // Without a playlist the cycle starts from OFF, so the first press selects
                // ONE_TRACK.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                String toastText = null;

                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeat_one_track);
                        break;

                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeat_all_tracks);
                        break;

                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        toastText = getString(R.string.repeat_off);
                        break;

                    default:
                        return;
                }

                setRepeatMode(repeatMode, toastText);
            }
        }
    }

    /**
     * Decodes context-menu picks: the item id is the row position and the group id the action.
     * Groups 1 to 3 go through the write-settings and storage permission checks, 4 shares the
     * track label, 6 starts a details fetch, and 11 to 19 drive playback and cache actions. Every
     * path with a valid position ends by returning true except unknown groups, which go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            final int group = item.getGroupId();
            if (group != 6) {
                Intent intent;
                switch (group) {
                    case 1:
                        if (ringtoneMenuEnabled) {
                            // On devices where writing settings needs a grant, it is requested
                            // first and the flow resumes in onActivityResult.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }

                            return true;
                        }
                        break;

                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }

                            return true;
                        }
                        break;

                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }

                            return true;
                        }
                        break;

                    case 4:
                        if (shareMenuEnabled) {
                            Intent shareIntent = null;

                            AudioItem audioItem;
                            String trackInfo;

                            if (playlist != null) {
                                audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    trackInfo = formatTrackLabel(audioItem);

                                    // An empty label falls back to the screen's themed label so
                                    // the share sheet never gets empty text.
                                    if (trackInfo.length() == 0) {
                                        trackInfo = getString(R.string.share_format, ResourceColors.getLabel(this, themeIndex));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                                } else {
                                    Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.function_not_supported, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    default:
                        switch (group) {
                            // Group 11 downloads a file and plays it afterwards: the play intent
                            // is wrapped in a PendingIntent and handed to the cache service, or to
                            // a DOWNLOAD intent with AUTOPLAY true when that service is not bound.
                            // Streams and non-downloadable items are skipped.
                            case 11:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        // Download first; the pending intent starts playback when the file is ready.
                                        final int requestCode = IdGenerator.next();
                                        // Local copy shadows the field so the intent is built from
                                        // the playlist as it is at this moment.
                                        final Playlist playlist = this.playlist;
                                        final String title = audioItem.title;
                                        Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234633_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
                                        }

                                        // The play intent carries a PendingIntent that reloads the
                                        // saved playlist, so playback can rebuild the list if the
                                        // screen is gone when the download ends.
                                        Intent loadPlaylistIntent = Radio234633_PlaylistManager.createLoadIntent(this, "Radio234633_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                                        PendingIntent audioPlayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                        if (audioPlayPendingIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(audioItem.uri, false, true, audioPlayPendingIntent);
                                            } else {
                                                intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                                                intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                                                intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", audioPlayPendingIntent);
                                                startService(intent);
                                            }

                                            buildEventName();
                                            getActivityTitleForAnalytics();
                                            return true;
                                        }

                                        // A null PendingIntent leaves nothing to hand to the cache
                                        // service, so only an error toast is shown.
                                        Toast.makeText(this, R.string.intent_error, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break;

                            // Group 12 downloads without playing: directly through the bound cache
                            // service, otherwise through a DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break;

                            // Group 13 cancels a download, and only works while the cache service
                            // is bound.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break;

                            // Groups 14 and 15 both start the chosen row, like tapping it.
                            case 14:
                            case 15:
                                playTrack(position);

                                buildEventName();
                                getActivityTitleForAnalytics();
                                return true;

                            // Group 16 pauses, but only when the service is on this playlist and
                            // the row is playable.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);

                                    intent = new Intent(
                                            audioService.getPauseAction(), null,
                                            Radio234633.this,
                                            audioService.getClass());
                                    startService(intent);

                                    return true;
                                }
                                break;

                            // Group 17 skips to the next track under the same conditions as pause.
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);

                                    intent = new Intent(
                                            audioService.getNextAction(), null,
                                            Radio234633.this,
                                            audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break;

                            // Group 18 stops playback when the row is the service's playable track
                            // and resets its cached progress to 0; for other rows it only resets
                            // progress. The list is redrawn whenever progress was reset.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean playable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position);
                                    boolean updated = false;

                                    if (playable) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.stopPlayback();

                                        // Set the cached item's progress to 0
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                                        }

                                        updated = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                                        updated = true;
                                    }

                                    if (updated) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break;

                            // Group 19 removes the track from the cache, directly or through a
                            // DELETE intent when the cache service is not bound.
                            case 19:
                                // Delete from cache
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);

                                    if (audioItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteFromCache(audioItem.uri);
                                            return true;
                                        }
                                        intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break;

                            default:
                                // Not one of our items
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (playlist != null) {
                AudioItem currItem = playlist.getItem(position);
                if (currItem != null) {
                    currItem.type.isStream();
                    pendingTrackInfoItem = currItem;
                    showDialog(3);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in order: views and listeners, restored dialog and status state,
     * auto-play from the intent, then the playlist. If the manager is idle, an expandable playlist
     * is loaded through it while a plain one is built from resources and shown at once; if the
     * manager is busy only the flags are recomputed and the result arrives later through the
     * receiver registered in onStart. Theme tint and the ad banner come last.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.radio234633_title);

        // The notice stub is inflated into the iap_notify layout; onToolbarSwatchReady later
        // colors it with the toolbar color.
        ViewStub vs = (ViewStub) findViewById(R.id.iap_notify);
        if (vs != null) {
            vs.setLayoutResource(R.layout.iap_notify);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause_button);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (nextButton == null) {
            nextButton = (ImageButton) findViewById(R.id.next_item);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.list);
        // Fixed size lets the RecyclerView skip relayout of itself when only its items change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ResourceColors.getDefaultColor(this);
        }

        boolean restoringTrackInfo;
        // A restore is treated as showing details when the dialog was up or a fetch was pending,
        // so the playlist load below avoids a one-day refresh while the user is looking at
        // details.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setNowPlayingText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already loading or expanding, a new request would duplicate its
        // work, so the activity waits for its broadcast instead.
        if (!Radio234633_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.tracktypes, R.array.urls);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load a fresh playlist unless track info is being shown or restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Radio234633/radio_playlist_226377_241078_234633";
                PlaylistExpander resourceExpander = expander.fromResources(this, R.array.urls, R.array.titles, R.array.descriptions, R.array.tracktypes);
                resourceExpander.buildType = PlaylistBuildType.AUTOMATIC;
                resourceExpander.playlistMode = currentPlaylistMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the restored values
            // already hold them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.tracktypes, R.array.urls);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the spinner now, or as soon as the menu exists.
            if (Radio234633_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.main_linear_layout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * Creates the managed dialogs. Dialog 2 shows track details in trackInfoView and clears
     * showingTrackInfo on OK or cancel. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the running fetch and removes the dialog, so the next showDialog(3) builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.dialog_trackinfo, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_details);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling does nothing when no fetch is running, so a finished fetch is
                        // not interrupted.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is kept as an always-visible action with a white icon or
     * removed; refresh is kept only for expandable playlists, and a spinner requested earlier
     * starts now that its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_menu_share_white);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.main_linear_layout));
    }

    /**
     * Cancels any running details fetch and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position and re-expands the playlist; the
     * repeat items need a playlist; share prefers the service's now-playing text, then the current
     * playlist item, then the themed label. Items not marked handled, including sequential and
     * shuffle, also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menu_item_party_mode:
                Toast.makeText(this, R.string.help_message, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.repeat_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_one:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share: {
                String shareText = "";
                // For an active service with now-playing text "X" on a stream with uri "u", the
                // share text is share_format("X") followed by " u"; the audio_done text is left
                // out.
                if (audioService != null && audioService.isActive()) {
                    // Playing or paused
                    String trackInfo = audioService.getNowPlayingText();
                    if (trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(getString(R.string.audio_done))) {
                        shareText = getString(R.string.share_format, trackInfo);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackLabel(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.share_format, ResourceColors.getLabel(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                result = true;
                break;
            }

            case R.id.sequential:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.next_item:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            Radio234633.this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves list position and current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission and match the sound types; a grant
     * starts the work for the stored position, a refusal does nothing. The pending fields are
     * reset after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Coming back to an expandable playlist resets the ad helper and repeats the manager's last
     * finished step: re-expand if it last expanded, reload with one-day max age if it last saved;
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBannerHelper.reset();

            PlaylistStatus status = Radio234633_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate reads back. The details scroll offset is captured only while
     * the dialog shows, and the pending item is stored only when a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.track_info_scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the text label for the status line
        outState.putString("StatusText", statusText);
    }

    /**
     * Re-reads the stream mode, binds AudioService with a START intent unless a bind is active or
     * in flight, and registers the audio, ringtone and playlist receivers, each once. onStop
     * undoes all three registrations, so broadcasts only reach a started screen.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getStreamMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);

            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            // The DEFAULT category is added to each filter here, so matching broadcasts must carry
            // it.
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234633.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234633.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234633.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service, unregisters the receivers and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio234633_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only an active binding is released; clearing bindRequested lets the next onStart bind
        // again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forgetting these views makes the next lookups re-find them and makes updateNowPlayingUi
        // reload the status text.
        nowPlayingView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Screen title reported to the base class's analytics.
        return getString(R.string.radio234633_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.parentClassNames);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives toolbar colors: a color other than -1 is kept and used as the notice bar
     * background. The title text color is always passed on to applyThemeColor, where -1 means use
     * the theme accent.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.iap_notify);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies Radio234633_PlaylistManager results. LOADED and EXPANDED both adopt the manager's
     * current playlist with repeat forced off and the existing playlist mode kept, sync it with
     * the service and redraw the list; LOADED also saves it and restarts blinking for a paused
     * session, EXPANDED also stops the spinner. NOT_LOADED falls back to expanding, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean reset = false;

            if ("com.mivorio.dev241078.app226377.Radio234633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Keep the service on this playlist if it was playing it or nothing
                reset = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode is reset to OFF on every load, while the playlist mode is read
                // before the field is replaced.
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistMode playlistMode = currentPlaylistMode();
                Playlist playlist = Radio234633_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio234633.this.playlist = playlist;

                    Radio234633.this.playlist.repeatMode = repeatMode;
                    Radio234633.this.playlist.playlistMode = playlistMode;

                    syncServicePlaylist(Radio234633.this.playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    // When the service held no playlist or this one, it is switched to the new
                    // instance so both keep sharing one object.
                    if (reset) {
                        audioService.setPlaylist(Radio234633.this.playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226377.Radio234633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226377.Radio234633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the swap so the comparison is against the playlist the screen
                // showed until now.
                reset = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistMode playlistMode = currentPlaylistMode();
                Playlist playlist = Radio234633_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio234633.this.playlist = playlist;

                    Radio234633.this.playlist.repeatMode = repeatMode;
                    Radio234633.this.playlist.playlistMode = playlistMode;

                    syncServicePlaylist(Radio234633.this.playlist);

                    refreshPlaylistView();

                    if (reset) {
                        audioService.setPlaylist(Radio234633.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev241078.app226377.Radio234633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev241078.app226377.Radio234633.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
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
     * Both ringtone outcomes are received and ignored; the toasts for failures come from
     * startSetRingtone before the service starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
     * is on this playlist. State changes adjust buttons, blinking, seek bar and status text, then
     * redraw the list so row markers follow; position, now-playing text and error broadcasts
     * update the time label or the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name, since valueOf is
                // applied to it directly.
                switch (PlaybackState.valueOf(stateString)) {
                    // Preparing already shows the playing layout of the buttons and resets the
                    // clock to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setNowPlayingText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seek_bar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopping clears the status line unless it already shows the audio_done
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.audio_done))) {
                            setNowPlayingText("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pausing shows the play layout and starts the blinking time label that
                    // signals the paused state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    String label;
                    // A missing SEEK_POSITION extra reads as 0, so the label shows the formatted
                    // zero position.
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    label = TimeFormatter.format(position);
                    setTimeText(label);
                } else {
                    // no seek bar, so simply update the time in the text field
                    String label;
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    label = TimeFormatter.format(position);

                    setTimeText(label);
                }
            } else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text means playback finished and shows audio_done; a
                // non-empty text arriving while stopped is blanked unless the status line already
                // shows audio_done.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.audio_done);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.audio_done))) {
                        nowPlayingText = "";
                    }
                }
                setNowPlayingText(nowPlayingText);
            } else if ("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if (error != null) {
                    setNowPlayingText(error);
                }
            }
        }
    }

    /**
     * onReceive ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
