/*
 * Drives a playlist screen for audio tracks and streams. It builds or loads the playlist, shows it
 * in a RecyclerView, and sends play, pause, stop, next and previous requests to a bound
 * AudioService as intents. The playlist comes either straight from resource arrays or from
 * Radio234619_PlaylistManager, which answers load, expand and save requests with local broadcasts
 * that PlaylistManagerReceiver handles. The playlist field is shared with the service: when both
 * describe the same list, the activity either adopts the service's instance or hands its own over,
 * and isPlaylistPlaying gates most UI updates on that match. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters, so playback UI only follows
 * the service between those two calls.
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
import android.text.format.DateUtils;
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
import unnamed.IdGenerator;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.MenuItemProgress;
import android.support.v4.content.ContextCompat;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ResourceColors;
import unnamed.ServiceBinder;
import unnamed.StreamMode;
import unnamed.Downloader;
import unnamed.ThemeAttributes;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;
import unnamed.TrackStats;

/**
 * Listens to its own control buttons and to the adapter's item clicks and context-menu requests.
 * Each listener routes by view id, list position or menu group into the playback, ringtone, share,
 * track info and cache helpers below.
 */
public class Radio234619 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Menu.FIRST is 1, so the groups this activity adds run from 1 (ringtone) to 6 (track info,
     * BASE_RINGTONE_ID + 5). They stay clear of the literal groups 11 to 19 that
     * onContextItemSelected also handles.
     */
    private static final int BASE_RINGTONE_ID = Menu.FIRST;

    private static boolean sEnabled = true;

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether this activity
     * can reach its parent with the "material" theme.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Shows the playlist through a PlaylistAdapter created lazily by updatePlaylistView; several
     * handlers redraw it with notifyDataSetChanged after a state change.
     */
    protected RecyclerView playlistView;
    /**
     * Supplies the first completely visible position that savePlaystate stores under "listIndex",
     * and scrolls back to it in updatePlaylistView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True when the playlist resources must be expanded by the manager service instead of built
     * directly. It decides whether onStop saves the playlist and whether onRestart reloads it, and
     * it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start the first track once both the playlist and the service are ready;
     * onCreate sets it false, and each consumer resets it after use.
     */
    private boolean autoPlayFirst;

    /**
     * Set when the refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu replays the request and clears it.
     */
    private boolean refreshStarted;
    /**
     * Controls whether the refresh menu item is kept; only expandable playlists have something to
     * refresh.
     */
    private boolean refreshNeeded;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, that is, during a
     * configuration change.
     */
    private boolean configChanging;
    private int toolbarColor;
    /**
     * Last text given to setTitleText. It is kept so that a recreated activity can restore the
     * title, and it is compared with the no-audio message when the player stops.
     */
    private String statusText;
    /**
     * Filled from the binder in audioConnection; stays null until the first connection and is
     * dropped in onDestroy. A disconnect only clears serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Cleared on disconnect; cacheService itself keeps its last value.
     */
    private boolean cacheBound;
    /**
     * Playlists, cache items and download requests go to this service when it is present. Without
     * it, the cache actions start AudioCacheService with intents instead.
     */
    private AudioCacheService cacheService;
    /**
     * May be the very same object the audio service holds, after audioConnection or a playlist
     * broadcast adopts or hands it over. Changes to its index or modes are then visible to the
     * service.
     */
    private Playlist playlist;
    private CacheCallback pendingSession;
    private LocalBroadcastManager receiverManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so that a background pass never outlives the visible
     * activity.
     */
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    private TextView titleView;
    private SeekBar progressBar;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton skipButton;
    private ImageButton rewindButton;
    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private StreamMode playerMode = StreamMode.STREAM;

    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState, restored in
     * onCreate and reapplied by onPrepareDialog; showTrackInfo resets it to 0 for new content.
     */
    int infoScrollY;
    /**
     * These fields hold the text of track info dialog 2. fillTrackInfo fills them, onPrepareDialog
     * reads them, and they are saved and restored so the dialog survives recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose details are being fetched for progress dialog 3. A non-null value means a fetch
     * is running; it is saved as a parcelable, so a recreated activity restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * Background loader behind dialog 3. Cancelling the dialog and onDestroy cancel it, and
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask infoLoader;
    /**
     * A stream whose uri equals this value skips the network fetch in onPrepareDialog and shows
     * empty stats straight away; it survives recreation through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be shown; the dialog's OK and cancel handlers clear it, and
     * onCreate uses it to pick the playlist max age.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not yet resolved; onCreate replaces it with ResourceColors' default, and the share
     * fallback label is looked up with it.
     */
    int accentColor = -1;

    /**
     * Permission type (1 ringtone, 2 notification, 3 alarm) and list index of a ringtone request
     * waiting on a permission answer. -1 in both means nothing is pending; every outcome path
     * resets them to -1.
     */
    private int permissionType = -1;
    private int pendingTrack = -1;

    /**
     * One Toast is reused so that a new message replaces the shown one instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Starting text and tint colours, kept until applyThemeColors resolves colours from the theme
     * or the toolbar swatch.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Together these keep onStart and playTrack from binding twice: serviceBinding is set before
     * bindService, and both flags are cleared by the unbind in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gates for the context-menu entries and their handling. Ringtone, download and delete start
     * disabled, so their entries are neither added nor acted on while these stay false.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean downloadMenuEnabled = false;
    private boolean deleteMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Refresh menu item, held so the spinner can be started and stopped; it is null when the menu
     * has no refresh entry or has not been created yet.
     */
    private MenuItem refreshItem;

    /**
     * Phase of the pause blink; the blinker applies it to the time view and then flips it.
     */
    private boolean textVisible = false;

    /**
     * Created with the activity on the main thread, so its posts run on the UI thread; loader
     * results and deferred dialog work go through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation captured at creation.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra; -1 means none. It is consumed once by
     * audioConnection or updatePlaylistView, whichever finds both playlist and service first.
     */
    private int autoPlayIndex = -1;

    /**
     * Binds the activity to AudioService. On connection it settles which playlist instance both
     * sides use and then carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service; its get() result may be null, and every
            // later use checks audioService for null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons right away, in case the service is already playing
            // this playlist.
            updatePlaybackUi();

            // A service left paused on this playlist restarts the blinking time display that
            // onStop stopped.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist sharedPlaylist = audioService.getPlaylist();
                // With an empty or missing service playlist, ours is handed over without
                // auto-play, so the service only plays when asked.
                if (null == sharedPlaylist || 0 == sharedPlaylist.size()) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equivalent list, its instance replaces
                    // ours and the adapter, so current index and player state follow the service.
                    // A different list is left playing untouched.
                    if (playlist.isSameAs(sharedPlaylist)) {
                        playlist = sharedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sharedPlaylist);
                        }
                    }
                }

                // A launch-requested track takes precedence over autoPlayFirst, and both are
                // cleared, so reconnecting after onStop does not start playback again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is left set, so calls after a disconnect still go to the old reference;
            // only the bound flag changes.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It first opens "audio_cache.dat" and then passes the
     * activity's own cache file to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.openFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio234619_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the pending session on disconnect means nothing is resumed against a
            // service that is gone.
            pendingSession = null;
        }
    };

    // Toggles the time display on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                // Visibility is set from the current phase and then flipped, so each timer tick
                // alternates between shown and hidden.
                textVisible = !textVisible;
            }
        }
    });

    /**
     * Updates seek bar and time text from the service once a second. It reposts itself only while
     * the service reports playing, so pausing ends the loop, and onStop removes pending posts from
     * both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int curPosition = audioService.getPosition();
                    // A position of -1 means there is none; the text falls back to "0:00" instead
                    // of a formatted negative time.
                    if (-1 != curPosition) {
                        progressBar.setProgress(curPosition);
                        setTimeText(TimeFormatter.format(curPosition));
                    } else {
                        progressBar.setProgress(curPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time text is updated, and the next tick is posted
                // on the time view instead.
                int curPosition = audioService.getPosition();
                if (-1 != curPosition) {
                    setTimeText(TimeFormatter.format(curPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Title, artist, album and year become e.g. "Song (Artist,
     * Album, 1999)"; missing parts are dropped with their commas. A title alone stays bare,
     * streams get a space and the uri appended, and an untitled item uses its uri alone.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Example: artist empty, album "Live", year "2001" gives "Title (Live, 2001)";
                // only year "2001" gives "Title (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // For a stream titled "Jazz" this yields "Jazz " followed by the uri, so the
                // shared text lets others tune in.
                label = audioItem.isStream() ? ((title.length() > 0) ? (title + " ") : title) + audioItem.uri : title;
            } else {
                // An untitled item with an empty or null uri leaves the label empty.
                String audioText = audioItem.uri;
                if (audioText != null && audioText.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }

        // Even an empty label is passed through msg_listen_to, so the caller gets the formatted
        // message either way.
        return getString(R.string.msg_listen_to, label);
    }

    /**
     * Sets track `index` as ringtone (type 1), notification (2) or alarm (3) sound once external
     * storage write access is granted. The pending fields are stored first, because the dialog and
     * the permission callback finish the request later.
     */
    private void setRingtoneWithPermission(int mentationType, int index) {
        permissionType = mentationType;
        pendingTrack = index;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionState = ContextCompat.checkSelfPermission(this, permission);
        // Without the permission, either a rationale dialog or the system prompt takes over, and
        // the method returns with the request still pending.
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.grant_external_storage_permission);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The type doubles as request code, so onRequestPermissionsResult
                                // can map codes 1 to 3 back to the matching RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio234619.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                                break;
                            default:
                                // Any non-positive button abandons the request and clears the
                                // pending state.
                                permissionType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        permissionType = -1;
                        pendingTrack = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
                return;
            }
            // No rationale is needed, so the system prompt is shown directly; pending values stay
            // set until onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mentationType);
            return;
        }

        // Permission is already held: the type maps straight to the RingtoneManager constant.
        // Codes outside 1 to 3 do nothing.
        switch (mentationType) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The request is done, so the pending pair is reset.
        permissionType = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the manager service to load the saved playlist JSON. maxAge is in milliseconds;
     * onCreate passes one day, or 0 when the info dialog is involved. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234619.PlaylistManager.action.LOAD", null,
                Radio234619.this, Radio234619_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234619_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives loader results for the track info request. Clearing infoLoader and pendingItem
     * right away means a save during the hand-off no longer records a running fetch. The UI work
     * is posted to the main-thread handler: the progress dialog is removed, the fields are filled
     * and the result dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackStats stats) {
        infoLoader = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 instead of dismissing it makes the next showDialog(3)
                    // create a fresh progress dialog with a new cancel listener.
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a sequential or shuffle mode to both our playlist and the service's, which may be
     * the same object. It persists the enum name under PLAYLIST_MODE, which getPlaylistMode reads
     * back with valueOf.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
        }
        Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        // Menu paths pass null and stay silent; the toggle button passes a message that is shown
        // as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode, stored under REPEAT_MODE; the service
     * gets it through setRepeatMode instead of a field write.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void fillTrackInfo(AudioItem item, TrackStats stats) {
        String trackDetail;
        // TrackStats.empty() is a sentinel that is compared by reference. With it or null, only the
        // item's own title and description are shown. A non-empty server title goes below the
        // track title, after a blank line.
        if (stats != null && stats != TrackStats.empty()) {
            String separator = System.getProperty("line.separator");
            infoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;
            // The heading depends on stats.streamStatus: last_broadcast_text when it is non-zero,
            // track_details_label when it is zero. It is followed by bitrate with sample rate, two
            // listener counts and the duration, one per line.
            trackDetail = new StringBuilder()
                    .append(getString(stats.streamStatus != 0 ? R.string.last_broadcast_text : R.string.track_details_label))
                    .append(separator)
                    .append(getString(R.string.bitrate_value, stats.bitrate, stats.sampleRate))
                    .append(separator)
                    .append(getString(R.string.packets_queued_value, stats.peakListeners))
                    .append(separator)
                    .append(getString(R.string.packets_purged_value, stats.maxListeners))
                    .append(separator)
                    .append(getString(R.string.uptime_value, stats.duration))
                    .toString();
        } else {
            infoTitle = item.title;
            trackDetail = "";
        }
        // Artist, album and year are cleared, so onPrepareDialog hides those rows; only title,
        // detail and description can show.
        infoShoutcast = trackDetail;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the button code.
     * Dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Radio234619.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows skip in place of play while our playlist is the one playing, and play otherwise; skip
     * sends the pause action. Both buttons are looked up lazily, since they come from the inflated
     * controller stub.
     */
    private void updatePlayButtons(boolean playing) {
        // Example: playing=true but the service holds another playlist gives streaming=false, so
        // play stays visible.
        boolean streaming = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (streaming) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (skipButton == null) {
            skipButton = (ImageButton) findViewById(R.id.skip);
        }
        if (skipButton != null) {
            if (streaming) {
                skipButton.setVisibility(View.VISIBLE);
                return;
            }
            skipButton.setVisibility(View.GONE);
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False without a bound cache service or with an empty name; otherwise the service
        // resolves the name to a path and the file system is checked.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean hasNewBadHtml(String url) {
        // True for any non-null uri other than the stored one; null uris are never fetched.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * On Android M and later, system settings need a separate grant given on the settings screen.
     * This stores the pending request and offers that screen, whose result arrives in
     * onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        permissionType = requestType;
        pendingTrack = index;

        String message = getString(R.string.grant_write_settings_permission);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int btn) {
                switch (btn) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                        // Request code 50 ties this screen's result to the resume logic in
                        // onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlg) {
                permissionType = -1;
                pendingTrack = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service already holds our instance, the index needs no re-mapping; only
                // the player state is copied.
                if (currentPlaylist != playlist) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item being
                    // played. Otherwise the item is looked up in the new list, first by identity
                    // and then by uri. Example: playing item at 4 in the old list and at 2 in the
                    // new one gives index 2.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the new list's own selection in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or an equivalent one; a different list
            // returned earlier, leaving the service untouched.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused; only its text changes on later
            // calls.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * iconColor -1 asks for a colour derived from the theme: the contrast colour of
     * colorPrimaryDark becomes the text colour. Any other value is used as given. The colour is
     * then applied to play, skip and rewind icons and to title and time text.
     */
    protected void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            // If the attribute cannot be resolved, textColor keeps its previous value.
            int selectedItemBackColor = ThemeAttributes.resolveAttribute(this, R.attr.colorPrimaryDark);
            if (selectedItemBackColor != 0) {
                iconColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, selectedItemBackColor));
                this.textColor = iconColor;
            }
        } else {
            this.textColor = iconColor;
        }

        tintColor = this.textColor;
        // The tint blends the theme's dark primary colour with the text colour; without that
        // attribute it equals the text colour.
        int selectedItemBackColor = ThemeAttributes.resolveAttribute(this, R.attr.colorPrimaryDark);
        if (selectedItemBackColor != 0) {
            tintColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, selectedItemBackColor), this.textColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.skip);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        imageView = (ImageView) findViewById(R.id.rewind);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid index with an item, a non-stream
     * item, and a phone for the ringtone type. Only then is SetRingtoneService started with item,
     * folder and type. Each failed check shows its own long toast and returns.
     */
    private void setRingtone(int pendingTrack, int ringToneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(pendingTrack)) {
                    item = playlist.getItem(pendingTrack);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Streams have no file to copy, so they are refused with a message naming the
                    // ringtone type.
                    if (item.type.isStream()) {
                        Toast.makeText(Radio234619.this, getString(R.string.cannot_set_ringtone, getRingtoneTypeName(ringToneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the call ringtone needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone.
                    if (!isPhoneAvailable() && ringToneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio234619.this, R.string.ringtone_phone_not_available, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringToneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(Radio234619.this, R.string.msg_no_ringtone, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(Radio234619.this, R.string.msg_playlist_error, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(Radio234619.this, getString(R.string.cannot_set_ringtone_media, getRingtoneTypeName(ringToneType)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String timeText) {
        // Looked up lazily, since onStop does not clear it but the controller may not exist yet.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Selects and plays a track from this activity's playlist. The item is taken from the adapter,
     * the playlist is handed to the service, and the play action is sent with the index. If the
     * service is not bound yet, the same intent is used to bind it, and the connection callback
     * refreshes the UI.
     */
    private void playTrack(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        // A missing adapter or a null item at that position leaves only the selection change, with
        // nothing sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(listIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio234619.this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", listIndex);
            // startService keeps the service playing beyond the binding, so playback survives
            // onStop's unbind.
            startService(startIntent);

            // Clearing titleView makes updatePlaybackUi fetch the now-playing text again, since it
            // only sets the title when titleView is null.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTitleText(String text) {
        // Stored even when the view is missing, so the text can still be saved and restored.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Order: saved preference, then the playlist's own mode, then OFF. valueOf throws for a stored
     * name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String saved = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        if (saved != null) {
            return Playlist.RepeatMode.valueOf(saved);
        }
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to a user-facing word for messages; any other type throws, and
     * callers only pass the three constants.
     */
    private String getRingtoneTypeName(int ringToneType) {
        int resId;
        switch (ringToneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.text_notification;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.text_ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.text_alarm;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringToneType);
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resource arrays on the manager service. A playlist shell with
     * path, automatic build type, current mode and repeat OFF is handed over through the static
     * holder, and then the service is started with the resource ids. The refresh spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234619.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio234619_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio234619/radio_playlist_226377_241078_234619";
        expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager reads this static playlist when it handles the intent, so it must be set
        // before startService.
        Radio234619_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_types);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234619_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Shows the current playlist and then runs any pending auto-play. The adapter is created on
     * first use and updated with the playlist afterwards. The saved "listIndex" scroll position is
     * restored, defaulting to 0.
     */
    private void updatePlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_playlist_item));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's own file for list position and play state, separate
        // from the named file getPrefs uses for the modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on a different playlist. A service paused on our own list is left alone so its
                // position survives.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without a pending index or autoPlayFirst, this returns before the flag reset,
                // which is harmless since the flag is already false.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preference file holding PLAYLIST_MODE and REPEAT_MODE, read and written by the
        // mode getters and setters.
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: saved preference, then our playlist's mode, then the service's, then SEQUENTIAL.
     * valueOf throws for an unknown stored name.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.PlaylistMode mode = (saved != null) ? Playlist.PlaylistMode.valueOf(saved) : null;
        if (null == mode) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves scroll position, player state and current track to the activity's preferences. It runs
     * on pause and before a refresh, so the list reopens where it was left.
     */
    private void savePlaystate() {
        if (layoutManager != null) {
            int firstCompleteVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example while a tall row is half scrolled; 0
            // is stored instead.
            if (-1 == firstCompleteVisible) {
                firstCompleteVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompleteVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True even when the service is paused or stopped, as long as it holds a playlist
        // equivalent to ours. Receivers and UI refreshes use it to ignore playback of other lists.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void stopBlinking() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            // Forces the time visible, since the last blink tick may have hidden it.
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before Android M, write-settings access comes with install, so only newer versions check
        // at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the spinner on the refresh item when it exists; otherwise refreshStarted records the
     * request for onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemProgress.start(refreshItem);
            refreshStarted = false;
        } else {
            refreshStarted = true;
        }
    }

    /**
     * Moves seek bar and time back to zero when playback stops, looking the seek bar up lazily.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.audio_seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemProgress.stop(refreshItem);
        }
        // Clears the deferred request too, so a later menu creation does not restart the spinner.
        refreshStarted = false;
    }

    /**
     * Syncs title, time and play buttons with the service, but only when it holds our playlist.
     * Stopped or idle playback shows "0:00". While playing, the once-a-second progress updater is
     * started.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                // The title is only refreshed after titleView was cleared, which playTrack and
                // onStop do, so NOW_PLAYING_TEXT broadcasts stay the usual source.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText((-1 != pos) ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist to the same JSON file that loadPlaylist reads. The list goes
     * through the static holder before the service starts, as in expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234619.PlaylistManager.action.SAVE", null,
                Radio234619.this, Radio234619_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234619_playlist.json");
        Radio234619_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports -1 for a position that is no longer bound, so such clicks are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for one row. The item id of every entry is the list index, so
     * onContextItemSelected can recover the track; the group id picks the action. Entries appear
     * only for a valid index, with the flags gating all but track info.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered for any row with an item.
                menu.add(BASE_RINGTONE_ID + 5, listIndex, 0, R.string.track_stats_option);
            } else {
                menu.setHeaderTitle(R.string.voice_menu_info_title);
            }

            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(BASE_RINGTONE_ID, listIndex, 0, R.string.ringtone_menu_item);
            }
            if (downloadMenuEnabled) {
                menu.add(BASE_RINGTONE_ID + 1, listIndex, 0, R.string.download_audio_option);
            }
            if (deleteMenuEnabled) {
                menu.add(BASE_RINGTONE_ID + 2, listIndex, 0, R.string.delete_ringtone_option);
            }
            if (shareMenuEnabled) {
                menu.add(BASE_RINGTONE_ID + 3, listIndex, 0, R.string.share_option);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_audio_stream);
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
        // Parent activity class names come from the station_parent_classes resource array.
        return getResources().getStringArray(R.array.station_parent_classes);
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

    /**
     * Request code 50 is the return from the write-settings screen. If the grant is now held and a
     * request is still pending, the ringtone flow resumes and next checks storage permission; if
     * not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionType != -1 && pendingTrack != -1) {
                    setRingtoneWithPermission(permissionType, pendingTrack);
                }
            } else {
                permissionType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the controller and list buttons by view id. Playback actions go to the service as
     * intents; mode buttons cycle the stored modes.
     */
    @Override
    public void onClick(View v) {
        if (null == v) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands over this activity's playlist first, so the service plays from
                // our list even if another was playing.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio234619.this, audioService.getClass());
                // Starts at the list's current selection, or 0 without a playlist.
                int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.skip) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio234619.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.rewind) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio234619.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.move_down) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio234619.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    int nextIndex = playlist.getCurrentIndex() + 1;
                    if (playlist.isValidIndex(nextIndex)) {
                        playlist.setCurrentIndex(nextIndex);
                    }
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio234619.this, R.string.msg_playlist_error, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.move_up) {
            // Mirror of move_down: the service gets the previous action, or the local selection
            // moves back when valid; at index 0 it stays.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Radio234619.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    int previousIndex = playlist.getCurrentIndex() - 1;
                    if (playlist.isValidIndex(previousIndex)) {
                        playlist.setCurrentIndex(previousIndex);
                    }
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio234619.this, R.string.msg_playlist_error, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.repeat_mode_button) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
            // shuffle and turns back to sequential.
            Playlist.PlaylistMode currentMode = getPlaylistMode();
            if (currentMode == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.shuffle_msg));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.sequential_msg));
            }
        } else if (id == R.id.playlist_repeat_button) {
            Playlist.RepeatMode currentMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change confirmed with a
            // toast.
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.one_track_repeat));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.all_tracks_repeat));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.no_repeat));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Item id is the list index from onCreateItemContextMenu, and the group selects the action.
     * The ringtone groups check the write-settings grant before the storage permission, and the
     * other groups handle sharing, track info, cache downloads and playback commands.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();

        // Menu items not created with a list index carry id -1 and go to the superclass.
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            case BASE_RINGTONE_ID:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, menuItemIndex);
                    }
                    return true;
                }
                break;
            // This group passes type 2, so it sets a notification sound.
            case BASE_RINGTONE_ID + 1:
                if (downloadMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, menuItemIndex);
                    }
                    return true;
                }
                break;
            // This group passes type 3, so it sets an alarm sound.
            case BASE_RINGTONE_ID + 2:
                if (deleteMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, menuItemIndex);
                    }
                    return true;
                }
                break;
            case BASE_RINGTONE_ID + 3: // Share
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        // getItem is called without an index check, so a stale index depends on
                        // how Playlist handles it.
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String label = formatTrackLabel(audioItem);
                            // Falls back to the accent colour's label when the formatted text
                            // comes out empty.
                            String trackText = label.length() == 0
                                    ? getString(R.string.msg_listen_to, ResourceColors.getLabel(this, accentColor))
                                    : label;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(Radio234619.this, R.string.msg_no_ringtone, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio234619.this, R.string.msg_playlist_error, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case BASE_RINGTONE_ID + 5: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioItem.type.isStream();
                        // Storing the item and showing progress dialog 3 is enough:
                        // onPrepareDialog starts the matching loader.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Play with cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // The cache service starts playback through this intent once the download is complete
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, Radio234619.this, AudioService.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", menuItemIndex);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234619_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", trackTitle);
                        }

                        // The nested PendingIntent lets the service reload this playlist from its
                        // JSON file if it needs the list when the download finishes.
                        Intent playlistIntent = Radio234619_PlaylistManager.createLoadIntent(this, "Radio234619_playlist.json");
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        // No PendingIntent means playback cannot be scheduled, so the user is told
                        // and nothing is downloaded.
                        if (autoPlayIntent == null) {
                            Toast.makeText(Radio234619.this, R.string.msg_playlist_file_error, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            // Starts the cache service, which the activity binds to again when it is active
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Plain download with no auto-play; a bound cache service is called directly,
            // otherwise the service is started with an intent.
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the selection is consumed with
            // no effect.
            case 13: // Cancel
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                // Both groups play the selected track.
                playTrack(menuItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause is sent only when the service plays our list and the index is playable.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio234619.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            // Stop follows the same guard as pause.
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio234619.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case 18: // Restart
                if (audioService != null && playlist != null) {
                    boolean needsUpdate = false;

                    // Restart on the active list stops playback and resets the stored position to
                    // 0. On another list only the stored position is reset. Both cases need a
                    // redraw.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(menuItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(menuItemIndex), 0);
                        }
                        needsUpdate = true;
                    } else if (cacheService != null) {
                        // Another track is playing, so only the cached position of this one is cleared
                        cacheService.setProgress2(playlist.getUri(menuItemIndex), 0);
                        needsUpdate = true;
                    }

                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Removes the cached file for the track, directly when bound or through a DELETE
            // intent otherwise.
            case 19: // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups whose flag is off, a share that built no intent, and track info all end here,
        // marked as handled.
        return true;
    }

    /**
     * Sets up controls and the list, restores track info and refresh state after recreation, and
     * then gets a playlist. A fresh launch takes the auto-play index from the intent. The playlist
     * is either built from resources, requested from the manager, or awaited when the manager is
     * already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        receiverManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.title_audio_stream);

        // The media controller is inflated into the stub; setInflatedId(NO_ID) lets the inflated
        // layout keep its own root id.
        ViewStub stub = (ViewStub) findViewById(R.id.media_controller_stub);
        if (stub != null) {
            stub.setLayoutResource(R.layout.layout_audio_media_controller);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (skipButton == null) {
            skipButton = (ImageButton) findViewById(R.id.skip);
        }
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }
        if (rewindButton == null) {
            rewindButton = (ImageButton) findViewById(R.id.rewind);
        }
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.list);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ResourceColors.getDefaultColor(this);
        }

        boolean infoRequested;

        if (savedInstanceState != null) {
            // infoRequested starts from the saved dialog flag and becomes true when a fetch was in
            // flight, so the playlist is then loaded with max age 0.
            infoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = infoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                infoRequested = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");

            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is applied right away; otherwise the title waits for the service.
            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            infoRequested = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null) {
            // The launch extra is read only on a fresh start, so a rotation does not replay
            // auto-play.
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // With the manager idle, an expandable playlist is loaded from JSON (one-day max age
        // unless the info dialog is involved, then 0). A plain one is built synchronously from
        // resource arrays and shown at once.
        if (!Radio234619_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.playlist_types, R.array.playlist_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !infoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio234619/radio_playlist_226377_241078_234619";
                Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_types);
                filled.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                filled.playlistMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();

                updatePlaylistView();
            }
        } else {
            // The manager is already busy, for example after recreation. Its broadcast delivers
            // the playlist to the receiver registered in onStart, and only an expansion shows the
            // spinner.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.playlist_types, R.array.playlist_files);
            }

            if (Radio234619_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colour from the theme until the toolbar swatch
        // supplies one.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs once per id: 2 shows track info and 3 shows loading progress.
     * onPrepareDialog fills them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.station_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int btn) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.track_info_loading));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Cancelling stops the loader and removes the dialog only while a loader
                        // exists; a cancel after results arrived changes nothing.
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the audio menu. Share becomes an always-shown action when enabled, and refresh is
     * kept only for expandable playlists; a spinner requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_menu_share);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshStarted) {
                // Replays a spinner request that arrived before refreshItem existed.
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));
    }

    /**
     * Cancels a running info loader and drops the pending item and service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles share, refresh, mode and repeat items and a stop item. Unhandled ids and both
     * playlist-mode items also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;

        if (id == R.id.share) {
            String topicText = "";
            // With active playback, the text is the formatted now-playing message, plus a space
            // and the uri for a stream. Without playback, the selected item is formatted. An empty
            // result falls back to the accent colour label.
            if (audioService != null && audioService.isActive()) {
                String topicName = audioService.getNowPlayingText();
                if (topicName != null && topicName.length() > 0
                        && !topicName.equals(getString(R.string.msg_no_audio))) {
                    topicText = getString(R.string.msg_listen_to, topicName);
                }

                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isStream()) {
                    if (topicText.length() > 0) {
                        topicText += " ";
                    }
                    topicText += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                topicText = formatTrackLabel(playlist.getCurrentItem());
            }

            if (topicText.length() == 0) {
                topicText = getString(R.string.msg_listen_to, ResourceColors.getLabel(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, topicText);
            startActivity(intent);
        } else if (id == R.id.refresh) {
            // Scroll and play state are saved before the list is rebuilt, so updatePlaylistView
            // can restore the position.
            savePlaystate();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.list_settings) {
            Toast.makeText(Radio234619.this, R.string.msg_list_settings, Toast.LENGTH_LONG).show();
        } else if (id == R.id.do_sequential) {
            // Marked unhandled so the superclass also sees the mode items after the mode is
            // stored.
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.do_shuffle) {
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.repeat_off) {
            // Repeat items count as handled only with a playlist; without one they go to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_one) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.rewind) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio234619.this, audioService.getClass());
                startService(intent);
            }
        } else {
            handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    /**
     * Saves list position and play state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaystate();
        configChanging = false;
    }

    /**
     * Dialog 2 gets its text, and each optional section is shown or hidden with its two dividers
     * according to its field. Dialog 3 starts the loader for pendingItem: network stats for
     * streams, an asset reader for packaged files, and a tag loader otherwise. With no pending
     * item the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.playerTitle);
                if (titleText != null) {
                    // An empty or missing title shows the untitled string instead.
                    titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_info_untitled));
                }

                View artistLabel = trackInfoView.findViewById(R.id.artist_divider_top);
                View artistDivider = trackInfoView.findViewById(R.id.artist_divider_bottom);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artistText);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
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

                View albumLabel = trackInfoView.findViewById(R.id.album_divider_top);
                View albumDivider = trackInfoView.findViewById(R.id.album_divider_bottom);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.albumText);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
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

                View yearLabel = trackInfoView.findViewById(R.id.year_divider_top);
                View yearDivider = trackInfoView.findViewById(R.id.year_divider_bottom);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.yearText);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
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

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_divider_top);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_divider_bottom);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcastText);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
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

                View descriptionLabel = trackInfoView.findViewById(R.id.description_divider_top);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_divider_bottom);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.descriptionText);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout, when the description's
                        // height is known.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.trackInfoScroll);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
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
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isStream()) {
                    // A stream whose uri equals lastBadHtml skips the network fetch and shows
                    // empty stats straight away.
                    if (hasNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };
                        Downloader task = new Downloader(listener);
                        infoLoader = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackStats.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackStats stats) {
                        showTrackInfo(item, stats);
                    }
                };
                // Asset items are read from the APK through a file descriptor, so the loader gets
                // the packaged file directly.
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    infoLoader = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoLoader = null;
                        this.pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                TrackInfoLoader task = new TrackInfoLoader(listener);
                infoLoader = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Nothing to load, so the progress dialog is removed on the next loop pass instead of
            // during preparation.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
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
     * Codes 1 to 3 come from setRingtoneWithPermission and map to ringtone, notification and
     * alarm. Only the first result is checked, since one permission is requested. The pending pair
     * is cleared afterwards on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestType, String[] permissions, int[] grantResults) {
        switch (requestType) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestType, permissions, grantResults);
                break;
        }

        permissionType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable playlist resets the ad banner. A manager status of EXPANDED
        // triggers a new expansion, SAVED triggers a reload with a one-day max age, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio234619_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks a configuration change until the next onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys onCreate reads back: pending fetch, info dialog fields and scroll, refresh
     * flags, expandability and title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.trackInfoScroll);
            if (scrollView != null) {
                // The scroll offset is read live from the dialog, since infoScrollY itself only
                // changes on save, restore and new content.
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshStarted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless a binding is already held or underway,
     * and registers the playback, ringtone and playlist receivers once each. It ends by syncing
     * the playback UI.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getStreamMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Playback broadcasts for state, now-playing text, position, track change and errors
            // reach AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                receiverManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                receiverManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Load, save, expand and error results from the playlist manager reach
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234619.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                receiverManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds and unregisters everything. Cached title and seek bar views are dropped,
     * so the next onStart looks them up again and refreshes the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio234619_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            receiverManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            receiverManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            receiverManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blinking and the progress updates restart from onStart and onServiceConnected.
        stopBlinking();
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(progressUpdater);
        }
        titleView = null;
        progressBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
        // -1 means the swatch had no toolbar colour, so the controller background is left as it
        // is; the icon colour is still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.media_controller_stub);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to install the screen layout.
        setContentView(R.layout.layout_audio_stream);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A load or expansion replaces the playlist with saved
     * modes, syncs it with the service and redraws the list. A failed load falls back to expanding
     * from resources. Expansion results and expansion errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean shareWithService = false;
            if ("com.mivorio.dev241078.app226377.Radio234619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so the service's list is compared
                // with the previous playlist.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    shareWithService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode mode = getPlaylistMode();
                Playlist loaded = Radio234619_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = mode;
                    syncPlaylistWithService(playlist);
                    updatePlaylistView();
                    // A loaded list is saved again, while an expanded one is saved by the manager
                    // itself.
                    savePlaylist();
                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service paused on the new list restarts the blinking time display.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev241078.app226377.Radio234619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from resources, which starts the
                // spinner.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev241078.app226377.Radio234619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    shareWithService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode mode = getPlaylistMode();
                Playlist expanded = Radio234619_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = mode;
                    syncPlaylistWithService(playlist);
                    updatePlaylistView();
                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
                return;
            }
            // The condition reduces to the ERROR action; PLAYLIST_SAVED needs no handling.
            if (!"com.mivorio.dev241078.app226377.Radio234619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226377.Radio234619.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error needs work here: stopping the spinner started by
                        // expandPlaylist.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
        }
    }

    /**
     * Mirrors playback state into the controller. Every broadcast is ignored unless the service
     * plays our playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(statusValue)) {
                    // Preparing shows the now-playing title, switches to the playing buttons,
                    // stops any blink and resets time to "0:00" before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and buttons and blanks the title, unless it already
                    // shows the no-audio message.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.msg_no_audio))) {
                            setTitleText("");
                        }
                        break;
                    // Playing restarts the progress updater through updatePlaybackUi and stops the
                    // pause blink.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position shown but makes the time blink.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows show per-track state, so every state change redraws the list.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing position extra reads as 0, so the display jumps to "0:00".
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusTextKey = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-audio message. Text arriving while the player is stopped
                // blanks the title, unless it already shows that message.
                if (statusTextKey == null || statusTextKey.length() == 0) {
                    statusTextKey = getString(R.string.msg_no_audio);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.msg_no_audio))) {
                    statusTextKey = "";
                }
                setTitleText(statusTextKey);
                return;
            }
            // The condition reduces to the ERROR action; TRACK_CHANGED is left to the state
            // broadcasts.
            if (!"com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on storage and the player
    final class CacheStatusTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list view the pass reads and updates.
         */
        Radio234619 activity;

        /**
         * Walks the playlist and corrects each tracked item's cache state, recording whether
         * anything changed. With an audio service it also sets the live state of the current
         * track; without one only the download flags are checked. The pass stops early once the
         * task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean downloadAllowed = ConnectivityHelper.canDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Another playlist playing makes currentItem an empty item, so no track here
                    // matches it.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A download flag whose file is gone, or whose storage is
                                    // unmounted, is cleared.
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are started when connectivity allows, but only
                                // for downloadable files and never for streams.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the live
                            // player. When neither playing nor paused it keeps its state, and the
                            // loop moves on.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service no live state is known, so only the download flags
                    // are reconciled against storage.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass ran to completion and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
