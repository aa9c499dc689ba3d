/*
 * Runs one station screen: it lists a fixed playlist, plays tracks through a bound AudioService,
 * and tracks downloads and cache state through a bound AudioCacheService. Loading, expanding and
 * saving the playlist are handed to Radio234632_PlaylistManager as service intents. Results come
 * back as local broadcasts to PlaylistManagerReceiver, and player events come back to
 * AudioServiceReceiver. The playlist field, audioService and the autoPlayTrack/autoPlayFirst
 * requests are shared by the service callbacks, the receivers and the UI handlers, so whichever
 * arrives last (service binding or playlist) performs the reconciliation and any auto-play.
 * Binding and receiver registration happen in onStart and are undone in onStop. The track-info and
 * ringtone flows keep pending fields that survive dialogs, permission prompts and the system
 * settings screen.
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

public class Radio234632 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Configuration constants

    private static final int PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000;

    // Activity state constants

    private static final String IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; the key for each value
     * must be the same in both places, otherwise the restore silently yields null, false or 0.
     */
    private static final String IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INFO_TITLE = "TrackInfoTitle";
    private static final String INFO_ALBUM = "TrackInfoAlbum";
    private static final String INFO_ARTIST = "TrackInfoArtist";
    private static final String INFO_YEAR = "TrackInfoYear";
    private static final String INFO_SHOUT_7 = "TrackInfoShoutcast";
    private static final String INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BAD_HTML = "LastBad7Html";
    private static final String NEED_PROGRESS_AFTER_EXPANSION = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_DONE = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    // Instance state

    private Toast toast = null; // for quick status updates

    /**
     * Set in onCreate; several handlers call playlistView.getAdapter() without a null check, so
     * they assume onCreate has already run.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;

    // For track info dialog

    View trackInfoView;
    /**
     * True from the moment showTrackInfo fills the fields until the OK button or cancel of dialog
     * 2 clears it; onCreate uses a restored true value to avoid a time-limited automatic playlist
     * refresh.
     */
    boolean showingTrackInfo;
    /**
     * Pixel offset of the description scroller, captured in onSaveInstanceState, reapplied by
     * onPrepareDialog through a posted scrollTo, and reset to 0 for each new track-info result.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last stream whose statistics fetch came back null or empty; hasNewHtml compares
     * against it so the same failing uri is not fetched again. It is written from a task listener,
     * which is why it is volatile.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is parceled into the
     * saved state so a recreated activity knows a fetch was in flight, and cleared once info is
     * shown or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch for the pending item, kept so the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Text shown by dialog 2; onPrepareDialog hides the row and its dividers for any field that is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text passed to setNowPlayingText, kept even when the view is missing so it can be saved
     * and compared against the idle status string.
     */
    private String statusText;

    /**
     * Stays -1 until onCreate asks ResourceColors for a default; the share actions use it to label
     * the station when no track title is available.
     */
    int themeId = -1;

    /**
     * Ringtone request in progress: 1 ringtone, 2 notification, 3 alarm, with pendingTrackIndex
     * naming the track, or -1 when none. Both survive a permission prompt or a trip to the system
     * settings screen and are reset to -1 when that flow ends or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private StreamMode streamingMode = StreamMode.STREAM;

    /**
     * ARGB default tint, replaced by applyColorTheme; accentColor starts equal and is then blended
     * with the station accent attribute.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Last toolbar swatch applied by onToolbarSwatchReady to the player bar background.
     */
    private int toolbarColor;

    /**
     * Each flag gates one context-menu group in both onCreateItemContextMenu and
     * onContextItemSelected: this one gates group 1, downloadMenuEnabled gates group 2,
     * cacheMenuEnabled gates group 3 and shareMenuEnabled gates group 4.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean downloadMenuEnabled = false;
    private boolean cacheMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown in the toolbar or removed
     * from the menu.
     */
    private boolean shareOptionVisible = true;

    /**
     * Flipped on each blinker tick, so the time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkState = false;

    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs only when the activity is being
     * recreated for a configuration change, and cleared again in onPause.
     */
    private boolean configurationChanging;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread;
     * track-info listeners use it to reach the UI from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh action stays in the options menu; it is set when the playlist is
     * expandable and restored across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * The auto-play requests are consumed by whichever of onServiceConnected or
     * refreshPlaylistView first sees both a playlist and a bound service; autoPlayTrack is the
     * track from the launching intent, and -1 means no request.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Display rotation captured at creation.
     */
    private int initialRotation = -1;

    /**
     * serviceBindRequested prevents onStart or playTrack from issuing a second bindService while
     * one is pending; onStop clears both flags after unbinding so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;

    /**
     * Each receiver is registered in onStart only when its field is null and is nulled in onStop,
     * so a restart re-registers exactly once.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Views that are looked up lazily and cached; onStop nulls progressBar and nowPlayingView so
     * they are looked up again later.
     */
    private SeekBar progressBar;
    private TextView timeView;
    private TextView nowPlayingView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton nextButton;

    private AudioService audioService;
    /**
     * Binding callback that reconciles this screen's playlist with the one the service already
     * holds, then performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder hands out the service through serviceRef; later code checks audioService
            // for null before every use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI is synced first so the time text exists before the blinker starts toggling it
            // for a paused player.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // Reconciliation needs both lists: if the service already holds a non-empty list with
            // the same content, this screen adopts the service's object so both share one current
            // index and state. A different non-empty service list is left untouched, and an empty
            // or missing one is replaced by ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // isSameAs compares content; after this branch the playlist field and the
                    // adapter refer to the service's object, so index changes made by the service
                    // show up here.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // same playlist, so keep the service's one
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // no service playlist yet; we'll use ours
                    audioService.setPlaylist(playlist);
                    // Playback is not started here; only the explicit auto-play requests below
                    // start a track.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A specific track from the launch intent wins over playing the first track; both
                // requests are cleared so refreshPlaylistView does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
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
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    /**
     * Cache-service binding; it is opened against the shared cache file before this screen's own
     * cache file is merged into it and deleted, and that order matters because the merge needs an
     * open target.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234632_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // A callback queued for the cache service is dropped once the connection is lost,
            // since the service it was meant for is gone.
            pendingServiceCallback = null;
        }
    };
    private CacheSyncTask cacheTask;
    private CacheCallback pendingServiceCallback;

    private Playlist playlist;

    /**
     * Tick action for the blink timer that flashes the time text; it does nothing until timeView
     * has been resolved.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                // blink
                timeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Self-rescheduling one-second tick that copies the service position into the seek bar and
     * time text. It re-posts itself only while the service reports playing, so pausing or stopping
     * ends the loop without explicit cancellation.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {

                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar still receives -1 and
                    // the text shows "0:00".
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) progressBar.postDelayed(progressUpdater, 1000L);

                } else {
                    // Without a seek bar only the text is updated; setTimeText resolves timeView
                    // on demand, so the re-post below can use it once the view exists.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text as the title followed by a parenthesised list of the non-empty artist,
     * album and year, joined with ", ". For example, title "Song", empty artist, album "LP" and
     * year "1999" give "Song (LP, 1999)", and a stream adds a space and its uri. An item without a
     * title falls back to its uri alone; the result is always wrapped in the share_now_playing
     * format.
     */
    private String formatTrackTitle(AudioItem info) {
        String title = "";
        if (info != null) {
            String trackTitle = info.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                title = trackTitle;
                String artist = info.artist;
                String album = info.album;
                String year = info.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) title += ", " + album;
                        if (haveYear) title += ", " + year;
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) title += ", " + year;
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Add the URL for streams
                if (info.isStream()) {
                    // The separating space is added only when text already exists.
                    if (title.length() > 0) title += " ";
                    title += info.uri;
                }

            } else {
                // An untitled item uses its uri as the whole label, so the stream uri is not
                // repeated.
                String uri = info.uri;
                if (uri != null && uri.length() > 0) {
                    title = info.uri;
                }
            }
        }

        return getString(R.string.share_now_playing, title);
    }

    /**
     * Starts a ringtone assignment that needs external-storage write access; the code and index
     * are stored first so the result callback, which only gets the request code, knows the track.
     * When access is granted already the assignment runs at once, otherwise the result arrives in
     * onRequestPermissionsResult.
     */
    private void requestPermissionAndSetRingtone(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio234632.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the platform asks for a rationale, the request is made only after the user
                // confirms; declining or cancelling clears the pending request.
                showConfirmDialog(Radio234632.this.getString(R.string.storage_permission_rationale), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pendingRequestCode, which still holds the
                                // requestCode set above, so onRequestPermissionsResult sees the
                                // same code.
                                ActivityCompat.requestPermissions(Radio234632.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt is shown directly, and the grant comes
                // back under this same request code.
                ActivityCompat.requestPermissions(Radio234632.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // already granted
            switch (requestCode) {
                // Request codes map to ringtone types: 1 ringtone, 2 notification, 3 alarm. Any
                // other code assigns nothing but still clears the pending state below.
                case 1: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is not older than
     * maxAge milliseconds; the outcome arrives later as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
     * ERROR broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        // Callback on PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, or ERROR

        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234632.PlaylistManager.action.LOAD", null, this, Radio234632_PlaylistManager.class);
        // The file name must match the one used by savePlaylist, expandPlaylist and the load
        // intent in the play-after-download action.
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234632_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives fetched info, possibly from a background task listener, so all dialog work is
     * posted to handler. The task and pending item are cleared at once so a later
     * onSaveInstanceState does not record a finished fetch as still pending.
     */
    void showTrackInfo(final AudioItem info, final TrackStats stats) {
        trackInfoTask = null; // no longer needed
        pendingTrackInfoItem = null; // no longer needed

        if (handler != null) {
            // On the UI thread, progress dialog 3 is removed before dialog 2 opens, so the two
            // never stack.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast;
                    // Stats are used only when present and not the shared TrackStats.empty()
                    // instance, compared by reference. With a song title the dialog title becomes
                    // the item title, two line separators, then the song title; the stream block
                    // lists online status, current and unique listeners, peak, maximum and
                    // bitrate, one per line.
                    if (stats != null && stats != TrackStats.empty()) {
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? info.title + sep + sep + stats.getSongTitle() : info.title;
                        shoutcast = getString(stats.streamStatus != 0 ? R.string.stream_online : R.string.stream_offline) + sep +
                                getString(R.string.stream_listeners, stats.currentListeners, stats.uniqueListeners) + sep +
                                getString(R.string.stream_peak_listeners, stats.peakListeners) + sep +
                                getString(R.string.stream_max_listeners, stats.maxListeners) + sep +
                                getString(R.string.stream_bitrate, stats.bitrate);

                    } else {
                        trackInfoTitle = info.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are reset to empty, so onPrepareDialog hides those
                    // rows for every result shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = info.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog creates dialog 2 the first time and runs onPrepareDialog every
                    // time, which copies the fields set above into the view.
                    showDialog(2);

                    hasNewHtml(info.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list (which may be the same
     * object), then persists it under PLAYLIST_MODE, which getPlaylistMode reads before anything
     * else; the toast is skipped for a null or empty message.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        Playlist thePlaylist;

        if (playlist != null) {
            playlist.playlistMode = mode;
        }
        thePlaylist = null;
        if (audioService != null) {
            thePlaylist = audioService.getPlaylist();
        }
        if (thePlaylist != null) {
            thePlaylist.playlistMode = mode;
        }

        // And save it
        SharedPreferences settings = getSettingsPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so an immediate getPlaylistMode call sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode: the service applies the repeat mode itself, the local
     * list's field is set directly, and the choice is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // And save it
        SharedPreferences settings = getSettingsPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * One listener serves both buttons, so it must branch on the button argument; back or
     * outside-touch dismissal reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // Show standard OK or Cancel

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows the pause button while playing and the play button otherwise; playing counts only when
     * the caller reports activity and the service is playing this screen's playlist. Buttons are
     * looked up on demand because the bar is inflated from a stub.
     */
    private void updatePlayPauseButtons(boolean isActive) {

        boolean isPlaying = isActive && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.playButton);

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pauseButton);

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks the disk for a cached file; it reports false whenever the cache service is unbound or
     * the name is null or empty.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri that differs from the last failed one; while lastBadHtml is null
     * every non-null uri counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * On platforms where writing system settings needs a separate grant, this explains why and
     * then opens the system screen for this package with request code 50. onActivityResult resumes
     * the ringtone flow from the stored pending code and index.
     */
    private void requestSettingsPermission(int requestCode, int index) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_rationale), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Gives the service a playlist while keeping its current track. When the service already holds
     * a different object with the same content, the current index is carried over; a list with
     * different content is left alone and the service is not changed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;

                    // Resolve the current track of the new list based on the service list
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service list's index is trusted only when its item matches the service's
                    // current item. Otherwise the current item is searched in the new list by
                    // item, then by uri. For example, a stale index with the current item at
                    // position 7 of the new list yields 7.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem keyItem = audioService.getCurrentItem();
                        if (keyItem != null) {
                            currentIndex = newPlaylist.indexOf(keyItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(keyItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // Never set a current index that is not valid
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        // An index that is invalid for the new list, including -1, is skipped, so
                        // the new list keeps its own index.
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copied from the service so UI code reading the playlist sees the real player
                // state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast and replaces its text, so quick successive messages update one toast rather
     * than stacking; empty messages are ignored.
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

    /**
     * A theme of -1 means derive the tint as the contrast colour of the station accent attribute;
     * any other value is used as given. If the attribute cannot be resolved, themeColor keeps its
     * previous value. The tint then goes to the play, pause and skip icons and the now-playing and
     * position text.
     */
    private void applyColorTheme(int theme) {

        if (theme == -1) {
            int attr = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
            if (attr != 0) {
                theme = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, attr));
                themeColor = theme;
            }
        } else {
            themeColor = theme;
        }

        accentColor = themeColor;
        // accentColor is themeColor blended with the station accent when that attribute resolves,
        // otherwise themeColor unchanged.
        int attr = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
        if (attr != 0)
            accentColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, attr), themeColor);

        ImageView imageView;

        imageView = (ImageView) this.findViewById(R.id.playButton);
        if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) this.findViewById(R.id.pauseButton);
        if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView) this.findViewById(R.id.nowPlayingText);
        if (textView != null) textView.setTextColor(themeColor);

        textView = (TextView) this.findViewById(R.id.positionText);
        if (textView != null) textView.setTextColor(themeColor);

        imageView = (ImageView) this.findViewById(R.id.skipButton);
        if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Validates in order that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a stream, and for the ringtone type that the device has telephony, showing a
     * toast for the first failure. On success SetRingtoneService does the work and reports back to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem info = null;
                if (playlist.isValidIndex(trackIndex)) {
                    info = playlist.getItem(trackIndex);
                }
                if (info != null) {
                    if (info.type.isStream()) {
                        Toast.makeText(this, getString(R.string.ringtone_stream_refused, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.ringtone_needs_phone, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", info);
                    // The folder is sent with the item so the service can locate the track's file
                    // relative to the playlist.
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.ringtone_needs_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the position text view the first time it is needed and caches it; text is dropped
     * if the layout lacks the view.
     */
    private void setTimeText(String text) {
        if (timeView == null) timeView = (TextView) findViewById(R.id.positionText);
        if (timeView != null) timeView.setText(text);
    }

    /**
     * Marks the track current locally, then asks the service to play it. The adapter supplies the
     * item, so a missing adapter or an unbound service leaves only the index change.
     */
    private void playTrack(int selectedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem info = adapter != null ? adapter.getItem(selectedIndex) : null;

        if (info != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play action is sent as a started-service intent carrying the track index, so the
            // service plays even before this activity is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", selectedIndex);
            startService(intent);

            // refreshPlaybackUi sets the now-playing text only when this view is null, so clearing
            // it forces the text to be fetched for the new track.
            nowPlayingView = null; // we want this to be resolved

            // When not yet bound, the same intent is used to bind; onServiceConnected then
            // refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Records the text before touching the view so statusText stays accurate for saving and
     * comparison even when the view cannot be found.
     */
    private void setNowPlayingText(String title) {
        statusText = title;

        if (nowPlayingView == null) nowPlayingView = (TextView) findViewById(R.id.nowPlayingText);

        if (nowPlayingView != null) nowPlayingView.setText(title);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers pass only those three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone_kind_ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.ringtone_kind_alarm;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.ringtone_kind_notification;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);

    }

    /**
     * Produces "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays. A skeleton playlist with path, saved
     * play order, repeat off and this class as owner is passed to the manager through its static
     * holder, and the intent carries the resource array ids. The manager saves the result and
     * replies with PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        // Callback on PLAYLIST_EXPANDED, or ERROR

        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234632.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234632_PlaylistManager.class);

        // Make playlist

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio234632/radio_playlist_226377_241078_234632";
        expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio234632_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio234632_track_files);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio234632_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio234632_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio234632_track_types);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234632_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Points the list at the current playlist, restores the saved scroll position, then handles
     * any pending auto-play. Auto-play runs only if the service is active, or is paused on a
     * different playlist. For example, a service paused on this same list is not interrupted.
     */
    private void refreshPlaylistView() {

        if (playlistView == null) return;

        // List view for music items

        if (playlistView.getAdapter() == null) {
            // The adapter is created once with this activity as click and context-menu listener;
            // later calls only swap its playlist.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.radio234632_playlist_row));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The row stored by savePlaybackState, defaulting to row 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if (playlistLayoutManager != null) playlistLayoutManager.scrollToPosition(listIndex);
        }

        // Update the playlist and maybe start playing again.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean newPlaylistValid = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !newPlaylistValid)) {
                    playTrack(autoPlayTrack);
                }

                // A specific-track request is consumed even when the service state prevented
                // playing, so it fires at most once.
                autoPlayTrack = -1;

            } else if (autoPlayFirst) {
                boolean newPlaylistValid = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !newPlaylistValid)) {
                    playTrack(0);
                }
            } else {
                // Returns early so autoPlayFirst is cleared only after one of the two requests was
                // examined.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Hands the current list to the manager's static holder before starting the SAVE intent, so
     * the service saves this object; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        // without callback

        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234632.PlaylistManager.action.SAVE", null, this, Radio234632_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234632_playlist.json");

        Radio234632_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private preferences used for list position.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the play order from the saved preference first, then this screen's list, then the
     * service, and finally SEQUENTIAL. A saved name that is not a PlaylistMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaylistMode getPlaylistMode() {

        Playlist.PlaylistMode mode = null;
        SharedPreferences settings = getSettingsPreferences();
        String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) mode = Playlist.PlaylistMode.valueOf(savedMode);

        if (mode == null) {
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
     * Stores the first fully visible row (row 0 when none is fully visible) and, when a playlist
     * exists, its player state and current index in the activity-private preferences. Nothing is
     * saved before the layout manager exists.
     */
    private void savePlaybackState() {

        // Save the list position
        if (playlistLayoutManager != null) {
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Compares content with isSameAs rather than identity, so a reloaded copy of the same list
     * still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no separate write-settings grant, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE means
     * none.
     */
    private boolean hasPhoneService() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh spinner, or defers it through startProgressWhenReady until
     * onCreateOptionsMenu supplies the item.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem == null) {
            startProgressWhenReady = true;
        } else {
            MenuItemProgress.start(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Also clears any deferred start, so a later menu creation does not revive the spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemProgress.stop(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the now-playing text, time and buttons with the service, but only while the service is
     * playing this screen's playlist; otherwise the UI is left unchanged.
     */
    private void refreshPlaybackUi() {

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (nowPlayingView == null) {
                    setNowPlayingText(audioService.getNowPlayingText());
                }
                // Sync up the display
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // The progress tick is started only while playing; the tick stops itself once
                // playback stops.
                if (audioService.isPlaying() && timeView != null) {
                    // Starts progress update
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack, which uses the adapter
     * to find the item.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as its group id and the track index as its item id, which is how
     * onContextItemSelected recovers both. The track-info entry is added only when the index maps
     * to an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.context_track_info);
            } else {
                menu.setHeaderTitle(R.string.context_header_untitled);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.context_set_ringtone);
            }

            if (downloadMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.context_set_notification);
            }

            if (cacheMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.context_set_alarm);
            }

            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.context_share_track);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.radio234632_title);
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
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. If writing
     * is now allowed, the stored ringtone request continues into the storage-permission step;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player bar buttons. Play, pause and skip need a bound service; previous and
     * next also work on the local list when the service is playing something else.
     */
    @Override
    public void onClick(View view) {

        if (view == null) return;

        int viewId = view.getId();

        if (viewId == R.id.playButton) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the list's current index, or 0 when there is no playlist; the playlist is
                // given to the service first so the index refers to this list.
                intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pauseButton) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.skipButton) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.next_button) {

            // While the service plays this list it is sent its stop action; otherwise the local
            // list is shuffled and redrawn.
            if (isPlayingThisPlaylist()) {

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {

                playlist.shuffle();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.previous_button) {

            // When the service plays this playlist this sends previous; otherwise it moves the
            // local list's current index back one track and redraws it.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Moves back only when the previous index is valid, so at index 0 the list redraws
                // unchanged.
                int previousIndex = playlist.getCurrentIndex() - 1;
                if (playlist.isValidIndex(previousIndex)) {
                    playlist.setCurrentIndex(previousIndex);
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.shuffleModeButton) {

            // Toggles between the two play orders, using the saved preference as the current
            // value.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.order_shuffle_toast));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.order_sequential_toast));
            }

        } else if (viewId == R.id.repeatModeButton) {

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the current
            // mode is taken as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_toast));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_toast));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off_toast));
                    break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action; an id of -1 is not one of
     * these entries and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Showing dialog 3 runs onPrepareDialog, which starts the info fetch for the pending
            // item.
            case 6: { // track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isStream();

                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            // Ringtone-type actions first make sure writing system settings is allowed, then check
            // storage permission; each step keeps the pending code and index for the next.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetRingtone(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            }

            case 2: {
                if (downloadMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetRingtone(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            }

            case 3: {
                if (cacheMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetRingtone(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            }

            // Shares the formatted title as plain text; if formatting produced nothing, the
            // station label for themeId is shared instead.
            case 4: {
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String title = formatTrackTitle(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.share_now_playing, ResourceColors.getLabel(this, themeId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            }

            // Downloads the track and then plays it. A PLAY intent for the service is wrapped in a
            // PendingIntent and handed to the download so playback starts when the file is ready.
            // A second PendingIntent lets the service reload the playlist file if it no longer
            // holds the list.
            case 11: { // play after download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isStream()) {

                        // Request codes come from IdGenerator; PendingIntents with the same
                        // request code and an equal intent (extras are not compared) would be the
                        // same PendingIntent, so distinct codes keep concurrent requests separate.
                        int messageId = IdGenerator.next();

                        Playlist playlistRef = playlist;
                        String title = selectedItem.title;

                        Intent expanded = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
                        expanded.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
                        expanded.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);

                        if (playlistRef != null) {
                            expanded.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", playlistRef.id);
                        }
                        expanded.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234632_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            expanded.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
                        }

                        // Intent the service can fire later to reload the playlist
                        Intent lifeSaver = Radio234632_PlaylistManager.createLoadIntent(this, "Radio234632_playlist.json");
                        expanded.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), lifeSaver, 0));

                        PendingIntent callback = PendingIntent.getService(this, messageId, expanded, 0);
                        if (callback != null) {
                            // A bound cache service is called directly; otherwise the request is
                            // delivered as a DOWNLOAD intent that carries the same callback.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, callback);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", callback);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_cannot_cache_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }

            // Queues a plain download of a downloadable non-stream item without playing it,
            // directly or through a DOWNLOAD intent when unbound.
            case 12: { // download now
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            // Cancelling needs the bound cache service; without it the action does nothing.
            case 13: { // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            }

            case 14:
            case 15: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause and next act only when the service is playing this list and the track is
            // playable.
            case 16: { // pause
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 17: { // next
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            // Stops the player when it is on this list, and resets the track's stored cache
            // progress to 0 whenever the cache service is bound; the rows are redrawn when either
            // happened.
            case 18: { // stop
                if (audioService != null && playlist != null) {
                    boolean found = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        found = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        found = true;
                    }

                    if (found) {
                        // Force a refresh of the adapter
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Removes the cached copy, directly or through a DELETE intent when the cache service
            // is unbound.
            case 19: { // remove downloaded
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {

                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(selectedItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen, restores saved state, then either starts a playlist load or expansion,
     * builds a fixed playlist, or waits for work the manager already has under way. The player bar
     * must be inflated before the buttons are looked up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.radio234632_title);

        // Turn on the toolbar

        ViewStub viewStub = (ViewStub) findViewById(R.id.toolbarBannerStub);
        // The stub is replaced by the player bar layout; inflated content keeps its own id because
        // the inflated id is set to NO_ID.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.station_player_bar);
            viewStub.setInflatedId(View.NO_ID);
            View layout = viewStub.inflate();
            if (layout == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.playButton);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pauseButton);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (nextButton == null) nextButton = (ImageButton) findViewById(R.id.skipButton);
        if (nextButton != null) nextButton.setOnClickListener(this);

        // List view for music items

        playlistView = (RecyclerView) findViewById(R.id.recyclerView);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        // Resolved once here; later swatch callbacks do not change it.
        if (themeId == -1) themeId = ResourceColors.getDefaultColor(this);

        boolean loadNeeded = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(IS_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A parceled pending item means a track-info fetch was running when state was saved.
            loadNeeded = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INFO_SHOUT_7);
            trackInfoDescription = savedInstanceState.getString(INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setNowPlayingText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(NEED_PROGRESS_AFTER_EXPANSION);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_DONE);
            playlistExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE);

        }

        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra of -1 or absent means no specific track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // non-expandable one is built straight from the resource arrays. When the manager is busy
        // nothing new is started; its broadcast will deliver the list.
        if (!Radio234632_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.radio234632_track_types, R.array.radio234632_track_files);
            if (playlistExpandable) {
                // With no track-info dialog and no pending fetch the saved file is accepted if
                // younger than one day (86,400,000 ms). Otherwise a max age of 0 is passed.
                boolean autoRefresh = !showingTrackInfo && !loadNeeded;
                needRefreshAction = true; // callback will hide it
                loadPlaylist(autoRefresh ? PLAYLIST_MAX_AGE : 0);
            } else {

                // The playlist is ready to go.
                Playlist.PlaylistExpander restoreMaker = new Playlist.PlaylistExpander(this);
                // Built synchronously from the resource arrays with the same path, order and owner
                // settings that expandPlaylist uses.
                restoreMaker.path = "Radio234632/radio_playlist_226377_241078_234632";
                Playlist.PlaylistExpander configured = restoreMaker.fromResources(this, R.array.radio234632_track_files, R.array.radio234632_track_titles, R.array.radio234632_track_descriptions, R.array.radio234632_track_types);
                configured.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                configured.playlistMode = getPlaylistMode();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.ownerClassName = getClass().getName();

                playlist = configured.build();

                refreshPlaylistView();
            }

        } else {
            // Flags are derived only on a fresh start; after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.radio234632_track_types, R.array.radio234632_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio234632_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.main_linear_layout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display may be null, in which case initialRotation stays -1.
        if (display != null) initialRotation = display.getRotation();

        // An initial tint from the theme attribute; onToolbarSwatchReady reapplies it with the
        // real swatch.
        applyColorTheme(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info view, created once and filled on each show by
     * onPrepareDialog; 3 is the indeterminate progress dialog shown while info loads. Other ids go
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {

                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.station_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.track_info_loading));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showDialog(3) builds a fresh one and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The refresh item is kept only while a refresh action is needed; a spinner requested before
     * this point is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.station_options, menu);

        if (shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.menu_item_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_station);
                }
            }
        } else {
            menu.removeItem(R.id.menu_item_share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.menu_item_refresh);

            // If we're in the middle of loading, switch to "refreshing" mode
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.menu_item_refresh);
        }

        // Uses a superclass overload that also receives the inflater, with false as its third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.main_linear_layout));
    }

    /**
     * Cancels any info fetch so its listener does not post dialog work for a destroyed activity,
     * and drops the service reference.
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
     * Each case sets ok; false sends the item on to the superclass, including the two play-order
     * items after their mode has been applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ok;
        Playlist.PlaylistMode playlistMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.menu_item_party_mode: {
                Toast.makeText(this, R.string.help_message, Toast.LENGTH_LONG).show();
                ok = true;
                break;
            }

            case R.id.menu_item_refresh: {
                // save state before we launch the expand operation
                savePlaybackState();
                // The list position is saved before the expansion replaces the playlist.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                ok = true;
                break;
            }

            case R.id.menu_item_repeat_all_tracks: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    ok = true;
                } else {
                    ok = false;
                }
                break;
            }

            case R.id.menu_item_repeat_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    ok = true;
                } else {
                    ok = false;
                }
                break;
            }

            case R.id.menu_item_repeat_one_track: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    ok = true;
                } else {
                    ok = false;
                }
                break;
            }

            // Prefers the service's now-playing text (unless it is the idle string) plus a stream
            // uri. With no active service it formats this list's current item, and the station
            // label is the last fallback.
            case R.id.menu_item_share: {
                String title = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.status_idle))) {
                        title = getString(R.string.share_now_playing, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (title.length() > 0) title += " ";
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = formatTrackTitle(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.share_now_playing, ResourceColors.getLabel(this, themeId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                ok = true;
                break;
            }

            case R.id.menu_item_play_in_sequential_order: {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                setPlaylistMode(playlistMode, null);
                ok = false;
                break;
            }

            case R.id.menu_item_play_in_custom_order: {
                playlistMode = Playlist.PlaylistMode.SHUFFLE;
                setPlaylistMode(playlistMode, null);
                ok = false;
                break;
            }

            case R.id.skipButton: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                ok = true;
                break;
            }

            default: {
                ok = false;
                break;
            }
        }

        if (!ok) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configurationChanging = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, each row shown with its two dividers or hidden
     * with them. Dialog 3 starts the fetch that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {

                    // title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.playerTitle);
                    // An empty or null title is shown as the untitled string rather than left
                    // blank.
                    if (textView != null) {
                        String temp = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_info_untitled);
                        textView.setText(temp);
                    }

                    // artist
                    View stub = trackInfoView.findViewById(R.id.artist_divider_top);
                    View title = trackInfoView.findViewById(R.id.artist_divider_bottom);
                    textView = (TextView) trackInfoView.findViewById(R.id.artistText);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (stub != null) stub.setVisibility(View.VISIBLE);
                        if (title != null) title.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (stub != null) stub.setVisibility(View.GONE);
                        if (title != null) title.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // album
                    stub = trackInfoView.findViewById(R.id.album_divider_top);
                    title = trackInfoView.findViewById(R.id.album_divider_bottom);
                    textView = (TextView) trackInfoView.findViewById(R.id.albumText);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (stub != null) stub.setVisibility(View.VISIBLE);
                        if (title != null) title.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (stub != null) stub.setVisibility(View.GONE);
                        if (title != null) title.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // year
                    stub = trackInfoView.findViewById(R.id.year_divider_top);
                    title = trackInfoView.findViewById(R.id.year_divider_bottom);
                    textView = (TextView) trackInfoView.findViewById(R.id.yearText);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (stub != null) stub.setVisibility(View.VISIBLE);
                        if (title != null) title.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (stub != null) stub.setVisibility(View.GONE);
                        if (title != null) title.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // shoutcast
                    stub = trackInfoView.findViewById(R.id.shoutcast_divider_top);
                    title = trackInfoView.findViewById(R.id.shoutcast_divider_bottom);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcastText);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (stub != null) stub.setVisibility(View.VISIBLE);
                        if (title != null) title.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (stub != null) stub.setVisibility(View.GONE);
                        if (title != null) title.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // description
                    stub = trackInfoView.findViewById(R.id.description_divider_top);
                    title = trackInfoView.findViewById(R.id.description_divider_bottom);
                    textView = (TextView) trackInfoView.findViewById(R.id.descriptionText);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (stub != null) stub.setVisibility(View.VISIBLE);
                        if (title != null) title.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.trackInfoScroll);
                            // The scroll is posted so it runs after the restored text is laid out;
                            // an immediate scrollTo would be limited to the old content height.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (stub != null) stub.setVisibility(View.GONE);
                        if (title != null) title.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Picks a fetch by item kind: streams go through Downloader, unless the uri is the
            // last one that failed, which shows empty info at once. Assets go through
            // AssetTrackInfoTask with a descriptor from the APK, and other files through
            // TrackInfoLoader. Every path ends in showTrackInfo, which removes this dialog.
            case 3: {

                final AudioItem selectedItem = pendingTrackInfoItem;
                if (selectedItem != null) {

                    if (selectedItem.type.isStream()) {

                        if (hasNewHtml(selectedItem.uri)) {

                            pendingTrackInfoItem = selectedItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackStats stats) {
                                    if (stats == null || stats == TrackStats.empty()) {
                                        // A null or empty result marks this uri as failed, so the
                                        // next request for it skips the network.
                                        lastBadHtml = selectedItem.uri;
                                    }
                                    showTrackInfo(selectedItem, stats);
                                }
                            };
                            Downloader downloader = new Downloader(listener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{selectedItem.uri});

                        } else {
                            // nothing new to see here
                            showTrackInfo(selectedItem, TrackStats.empty());

                        }
                    } else {

                        pendingTrackInfoItem = selectedItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackStats stats) {
                                showTrackInfo(selectedItem, stats);
                            }
                        };
                        if (selectedItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = selectedItem.uri;
                                String folder = playlist.folder;
                                // The asset path is the playlist folder plus "/" plus the uri, or
                                // the uri alone when the folder is null or empty; for example
                                // folder "music" and "a.mp3" give "music/a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // an empty result is shown, which still removes the progress
                                // dialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(selectedItem, TrackStats.empty());
                                        }
                                    });
                                }
                            }

                        } else {
                            TrackInfoLoader loader = new TrackInfoLoader(listener);
                            trackInfoTask = loader;
                            loader.execute(new String[]{selectedItem.uri});
                        }
                    }

                } else {
                    // With no pending item (for example after recreation once the fetch finished)
                    // the progress dialog is just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage-permission request made by requestPermissionAndSetRingtone: on grant the
     * stored track gets the type matching the code. The pending request is cleared on every
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable screen, the manager's saved status decides: EXPANDED triggers a
     * fresh expansion, and SAVED reloads the file if younger than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBannerHelper.reset();

            PlaylistStatus playlistStatus = Radio234632_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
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

    /**
     * Runs only for configuration-change recreation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog, its pending fetch, failed uri, spinner and refresh flags and
     * status text for onCreate. The scroll offset is read from the live view only while the dialog
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);

        outState.putString(BAD_HTML, lastBadHtml);

        outState.putBoolean(IS_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Capture scroller position
            View scrollView = trackInfoView.findViewById(R.id.trackInfoScroll);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(INFO_TITLE, trackInfoTitle);
        outState.putString(INFO_ALBUM, trackInfoAlbum);
        outState.putString(INFO_ARTIST, trackInfoArtist);
        outState.putString(INFO_YEAR, trackInfoYear);
        outState.putString(INFO_SHOUT_7, trackInfoShoutcast);
        outState.putString(INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(NEED_PROGRESS_AFTER_EXPANSION, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_DONE, needRefreshAction);
        outState.putBoolean(IS_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds to the playback service, registers the three local receivers and syncs the UI. Binding
     * with the START action and player type lets the service create itself if needed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamingMode = PodcastPreferences.getStreamMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Action strings must match those the playback service broadcasts; the receiver
            // branches on the same strings.
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234632.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Pick up state from service

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds, unregisters the receivers, and drops cached views so later
     * updates look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        boolean saveNeeded = playlistExpandable && !Radio234632_PlaylistManager.isSavingOrExpanding(this);
        if (saveNeeded) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Get rid of any outstanding refresh progress
        nowPlayingView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    /**
     * A toolbar swatch of -1 leaves the player bar background unchanged; the theme swatch is
     * always applied to the player controls.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatch, final int themeSwatch) {

        final int THE_COLOR_TO_USE_TOOLBAR = -1;
        if (toolbarSwatch != THE_COLOR_TO_USE_TOOLBAR) {
            toolbarColor = toolbarSwatch;

            LinearLayout panel = (LinearLayout) findViewById(R.id.toolbarBannerStub);
            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(themeSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.station_screen);
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither action currently
     * changes the UI.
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
     * Handles the playlist manager's replies. A loaded or expanded list replaces this screen's
     * playlist, is reconciled with the service and redrawn. A missing saved list triggers
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.Radio234632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // listMatches is computed against the old list before it is replaced, so the
                // service is handed the new list only if it had none or was already playing this
                // content.
                boolean listMatches = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(Radio234632.this.playlist)) {
                        listMatches = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                // The manager passes the list through its static holder rather than the broadcast;
                // a null holder leaves the screen unchanged.
                Playlist newPlaylist = Radio234632_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The freshly loaded list is saved right away through the manager.
                    savePlaylist();

                    if (listMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // A paused player on this list restarts the blinking time text, as after
                    // binding.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev241078.app226377.Radio234632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No playlist, so expand it now...

                expandPlaylist();

            } else if ("com.mivorio.dev241078.app226377.Radio234632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the loaded case, except the expanded list is not saved here (the
                // expansion request already asked the manager to save) and the spinner is hidden
                // even when no list arrived.
                boolean listMatches = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(Radio234632.this.playlist)) {
                        listMatches = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio234632_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (listMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Switch the refresh/progress icon back to a refresh icon

                hideRefreshProgress();

            } else if ("com.mivorio.dev241078.app226377.Radio234632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // nothing to do

            } else if ("com.mivorio.dev241078.app226377.Radio234632.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status is sent as a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a name that is not a constant.
                String statusText = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (statusText != null) {

                    switch (PlaylistStatus.valueOf(statusText)) {

                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            // switch the refresh/progress icon back to a refresh icon
                            hideRefreshProgress();
                            break;
                        }

                        default: {
                            break;
                        }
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
     * Reflects player broadcasts in the UI, but only while the service is playing this screen's
     * playlist; broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState name; valueOf throws on a null or unknown
                // value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {

                    case Preparing: {
                        if (audioService != null) {
                            setNowPlayingText(audioService.getNowPlayingText());
                        }
                        // Preparing counts as active, so the pause button shows, the blink stops
                        // and the progress resets.
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (progressBar != null) progressBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        if (progressBar == null) progressBar = (SeekBar) findViewById(R.id.seekBar);
                        if (progressBar != null) progressBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop, the now-playing text is blanked unless it already reads idle.
                        if (statusText != null && !statusText.equals(getString(R.string.status_idle))) {
                            setNowPlayingText("");
                        }
                        break;
                    }

                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    // Paused shows the play button and blinks the time text until another state
                    // stops the blinker.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows so per-track state indicators follow the
                // player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing seek-position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the idle string. Non-empty text from a stopped player is
                // replaced by blank when the current status is not idle, matching what the Stopped
                // branch shows.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.status_idle);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.status_idle))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setNowPlayingText(nowPlayingText);

            } else if ("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)) {

                // nothing to do

            } else if ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {

                // Errors replace the now-playing text; a null message leaves it as is.
                String message = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if (message != null) {
                    setNowPlayingText(message);
                }
            }
        }
    }

    /**
     * Background pass reconciling each playlist track's cache record with the files on disk, the
     * network state and the player. It returns whether any record changed, so onPostExecute
     * redraws the list only then. It reads the playlist and both services through its activity
     * field.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio234632 activity;

        @Override
        protected final Object doInBackground(Object[] args) {

            Playlist playlist = activity.playlist;
            boolean invalidated = false;

            if (playlist != null && activity.audioCacheService != null) {

                // cache reflects Wi-Fi connectivity and download reflects
                // ConnectivityHelper.canDownload; a downloaded record is kept only when cache is
                // true and its file exists.
                boolean cache = ConnectivityHelper.isWifi();
                boolean download = ConnectivityHelper.canDownload();

                if (activity.audioService != null) {

                    boolean usesMyList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item counts only when the service is using this list; otherwise
                    // AudioItem.empty() stands in, so no track is treated as current.
                    AudioItem now = usesMyList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(now);

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem itemState = activity.audioCacheService.getItem(uri);

                            // A record marked downloaded whose file is missing, or any downloaded
                            // record while not on Wi-Fi, is demoted. A DOWNLOADED state without
                            // the flag is promoted when the file exists and otherwise reset to
                            // NONE.
                            if (itemState.downloaded) {
                                // The file may have been deleted independently
                                if (!(cache && activity.isCachedFilePresent(itemState.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    invalidated = true;
                                }
                            } else if (itemState.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cache && activity.isCachedFilePresent(itemState.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                invalidated = true;
                            }

                            CacheItem.CacheState itemStatus = itemState.state;

                            // Only restart a queued download if download is allowed
                            if (download && itemStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }

                            } else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING)
                                    && (!usesMyList || !isCurrent)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                invalidated = true;
                            }
                        }

                        // Reflect the state of the current track
                        if (usesMyList && isCurrent) {
                            CacheItem.CacheState currentState;
                            if (activity.audioService.isPlaying()) {
                                currentState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                currentState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(uri, currentState);
                            invalidated = true;
                        }
                    }
                } else {

                    // Reflect changes in cache settings in the visible playlist.

                    int count = activity.playlist.size();

                    // Without a playback service only download state is reconciled, using the same
                    // keep, promote and reset rules as above.
                    for (int index = 0; index < count && !isCancelled(); index++) {

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem itemState = activity.audioCacheService.getItem(uri);

                            if (itemState.downloaded) {
                                if (cache && activity.isCachedFilePresent(itemState.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (itemState.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cache && activity.isCachedFilePresent(itemState.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            invalidated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The boxed result is unboxed in onPostExecute.
            return new Boolean(invalidated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean invalidated = (Boolean) result;

            // A cancelled task or an unchanged cache leaves the list as is.
            if (!isCancelled() && invalidated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
