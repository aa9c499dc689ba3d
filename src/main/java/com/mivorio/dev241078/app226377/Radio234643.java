/*
 * Drives a playlist player screen: it shows a track list in a RecyclerView, binds to AudioService
 * to play it, and mirrors that service's state through local broadcasts. The playlist comes either
 * straight from resource arrays or, when expandable, from Radio234643_PlaylistManager, which is
 * started with LOAD, EXPAND and SAVE intents and answers with broadcasts handled by
 * PlaylistManagerReceiver. The audio receiver and the now-playing updates first check that the
 * service is playing this activity's playlist, so playback of another list leaves the screen
 * alone. Lifecycle order matters: onCreate builds views and starts the playlist load, onStart
 * binds and registers receivers, and onStop saves an expandable playlist, unbinds and unregisters.
 * Side features reconcile cache records, load per-track info into a managed dialog, and set tracks
 * as ringtones through a chain of permission steps.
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
import android.util.TypedValue;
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so onClick, onItemClick and
 * onCreateItemContextMenu all land here and share the playlist and audioService fields. In the row
 * context menu the group id picks the action and the item id carries the row index.
 */
public class Radio234643 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs. DIALOG_BUSY is shown while track info loads, and its
     * onPrepareDialog case starts the loader; DIALOG_TRACK_INFO is shown from showTrackInfo once
     * results or empty stats arrive, after the busy dialog has been removed.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_BUSY = 3;

    /**
     * Contents of the track info dialog, filled by showTrackInfo and read by onPrepareDialog. All
     * of them round-trip through the instance-state bundle, so a recreated activity can show the
     * same dialog again. trackInfoScrollY is the description's scroll offset, read from the live
     * view on save and re-applied after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose info is being fetched. It is saved as "GettingTrackInfo"; a
     * non-null value both marks a load as pending in onCreate and makes onPrepareDialog start a
     * loader. pendingTask is the running loader, cancelled when the busy dialog is cancelled or
     * the activity is destroyed, and each loader callback clears both fields.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Uri of the last stream whose download reported a non-zero status. isNewBadHtml compares
     * against it, so that stream is shown with empty stats instead of being fetched again.
     * Declared volatile, so a write is visible to reads on other threads; saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    private static boolean enabled = true;
    /**
     * Static, so one resolver serves every instance; isParentReachable asks it whether a parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * needsRefresh keeps the refresh item in the options menu and is set only for expandable
     * playlists. progressActive remembers that the spinner should run but could not start because
     * refreshItem did not exist yet; onCreateOptionsMenu starts it once the item is found, and
     * both flags are saved in the bundle.
     */
    private boolean needsRefresh;
    private boolean progressActive;
    private MenuItem refreshItem;
    /**
     * The activity's own playlist object. Load and expansion broadcasts replace it, and
     * onServiceConnected swaps in the service's object when both describe the same list, so later
     * changes to mode or index reach the service as well.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * autoPlayTrack holds a row to start, taken from the "AutoPlayTrack" extra on a fresh launch,
     * with -1 meaning none; autoPlayFirst asks for row 0 instead. Whichever of refreshPlaylistView
     * and onServiceConnected runs with both a playlist and a service acts on the request and
     * resets it.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * Root of the inflated track_info layout, created in onCreateDialog and used by
     * onPrepareDialog and onSaveInstanceState. trackInfoShowing is true from showTrackInfo until
     * the dialog is confirmed or cancelled.
     */
    private View trackInfoView;
    boolean trackInfoShowing;
    /**
     * The views are looked up lazily by their helpers when the field is null; onStop clears
     * titleText and seekBar, so the next use finds them again in the current layout.
     */
    private ImageButton playButton;
    private ImageButton skipBackButton;
    private ImageButton skipForwardButton;
    private TextView titleText;
    private TextView timeText;
    private SeekBar seekBar;
    private CacheCallback pendingDialog;
    private boolean playlistExpandable;
    /**
     * colorScheme -1 means unset; onCreate replaces it with ResourceColors' default, and it
     * supplies the fallback share label. themeColor is the vibrant toolbar color painted behind
     * the button bar. primaryColor and secondaryColor are overwritten by applyThemeColor.
     */
    int colorScheme = -1;
    private int themeColor;
    private int primaryColor = -0x20000001, secondaryColor = -0x20000001;
    /**
     * Set by cacheConnection. Several context actions fall back to starting AudioCacheService with
     * an intent when it is null, while cancelling a download and resetting progress need it bound.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
     * time before onServiceConnected sets serviceBound. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity; showTrackInfo and onPrepareDialog use it to run dialog work later
     * on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Feature switches for the row context menu: each flag decides both whether
     * onCreateItemContextMenu adds the entry and whether onContextItemSelected acts on it.
     * showShareAction decides whether the toolbar share item is pinned or removed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flip-flop driven by titleBlinker: each tick shows the time text when blinkState is true and
     * hides it otherwise, then inverts the flag. The blinker runs while playback is paused;
     * callers that stop it also force the text VISIBLE because the last tick may have left it
     * hidden.
     */
    private boolean blinkState = false;
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != timeText) {
                timeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. A position of -1 means there is none, so
     * 0:00 is shown; otherwise the formatted position. It re-posts itself only while isPlaying()
     * is true, so the loop ends on its own after a pause or stop. It posts through seekBar when
     * that exists and through timeText otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item. With a title, album, artist and year follow in parentheses in
     * that order, comma separated, and only non-empty parts appear; a stream also gets its uri
     * after a space. Example: title "Song", artist "Band", year "1999", no album, not a stream
     * gives "Song (Band, 1999)". The result is finally wrapped in the playlist_track_label format
     * string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                // The parenthesis group is added only when at least one of the three parts is
                // present; for example an album "A" alone gives "Song (A)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                label = title;
            } else {
                String url = item.uri;
                if (null != url && url.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.playlist_track_label, label);
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String buildEventKey() {
        String eventKey = "Radio";
        eventKey = eventKey.toLowerCase() + "_event";
        return eventKey;
    }

    /**
     * Fixed-name preferences file holding the PLAYLIST_MODE and REPEAT_MODE choices. It is
     * separate from getPreferences(MODE_PRIVATE), which the activity uses for the list scroll
     * index and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Treats a missing TelephonyManager as having phone service; otherwise any phone type other
     * than PHONE_TYPE_NONE counts. Gates the phone ringtone menu entry and the TYPE_RINGTONE case
     * of startRingtoneService.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return null == manager || TelephonyManager.PHONE_TYPE_NONE != manager.getPhoneType();
    }

    /**
     * Below Android M there is no runtime WRITE_SETTINGS check, so the answer is true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * True only for a non-null value different from lastBadHtml, so null input gives false.
     * onPrepareDialog passes a stream uri: a uri that failed earlier gives false and the download
     * is skipped.
     */
    private boolean isNewBadHtml(String html) {
        return null != html && !html.equals(lastBadHtml);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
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
     * Kept apart from the ringtone codes 1 to 3 so onActivityResult can recognise a return from
     * the system write-settings screen.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Stores the request and the row first, because after the user comes back from the system
     * screen only these fields tell onActivityResult what to replay. OK opens
     * ACTION_MANAGE_WRITE_SETTINGS for this package; Cancel or dismissing the dialog resets both
     * fields to -1, ending the flow.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_rationale);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                // showConfirmDialog attaches this one listener to both buttons, so which tells
                // them apart; anything but the positive button clears the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Request codes that double as context-menu group ids and as runtime-permission request codes;
     * requestRingtoneSet and onRequestPermissionsResult map them to TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * -1 in either field means no ringtone request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Storage step of the ringtone chain, run after write-settings access is confirmed. If
     * WRITE_EXTERNAL_STORAGE is granted the service starts at once and the pending fields are
     * cleared. If not, it either shows a rationale whose OK button requests the permission or
     * requests it directly, leaving the pending fields set for onRequestPermissionsResult, which
     * receives the same request code.
     */
    private void requestRingtoneSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean permitted = true;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.runtime_permission_rationale_storage);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio234643.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                permitted = false;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                permitted = false;
            }
        }
        // permitted stays true only when the permission was already granted; an unknown request
        // code falls through the switch, starts nothing and still clears the pending state.
        if (permitted) {
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_REQUEST_CODE:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_REQUEST_CODE:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON file with an age limit in
     * milliseconds; callers pass 24 * 60 * 60 * 1000 = 86,400,000 or 0. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234643.PlaylistManager.action.LOAD", null,
                this, Radio234643_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234643_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resource arrays in the manager service. A shell with path,
     * current mode, repeat OFF and owner class is handed over through the static
     * setCurrentPlaylist before startService, and the intent names the four resource arrays and
     * asks for a save afterwards. The spinner starts here and stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234643.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio234643_PlaylistManager.class);
        Playlist.PlaylistExpander initializer = new Playlist.PlaylistExpander(this);
        String key = "Radio234643/radio_playlist_226377_241078_234643";
        initializer.path = key;
        initializer.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        initializer.playlistMode = getPlaylistMode();
        initializer.repeatMode = Playlist.RepeatMode.OFF;
        initializer.ownerClassName = getClass().getName();
        Radio234643_PlaylistManager.setCurrentPlaylist(initializer.build());
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_manager_files);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_manager_titles);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_manager_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_manager_urls);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234643_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressIndicator();
    }

    /**
     * Publishes the current playlist through the static setCurrentPlaylist before startService, so
     * the service can find it when it handles SAVE; the PLAYLIST_SAVED reply is not acted on by
     * the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234643.PlaylistManager.action.SAVE", null,
                this, Radio234643_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234643_playlist.json");
        Radio234643_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service holds no playlist, the
        // new list is handed over as it is.
        if (null != audioService && null != newPlaylist) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.prepare();
                // If the service's list neither matches the activity's current list nor is the
                // same as the new one, it belongs to other playback and the early return leaves it
                // untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service
                    // reports as current. Otherwise that item is searched in the new list, by item
                    // first and by uri second; for example a track at index 3 that moved to index
                    // 5 after a reload is found at 5. An index that stays -1 or is invalid leaves
                    // the new list's index unchanged.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (-1 == serviceIndex) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copies the service's playback state onto the new list, then hands it over with
                // the same player type 3 that the other hand-overs in this class set.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's results. It is registered in onStart and removed in onStop,
     * so results sent while the activity is stopped are not delivered here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.Radio234643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, because afterwards the field points at
                // the new object. A service with no playlist counts as playing this one.
                boolean playingThisPlaylist = null != audioService
                        && (null == audioService.getPlaylist()
                        || audioService.getPlaylist().isSameAs(playlist));

                // Each load resets repeat to OFF and takes the mode from getPlaylistMode, so a
                // stored mode choice is applied to the loaded list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio234643_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // After a load the title blinker resumes if this playlist's playback is
                    // paused, since updateNowPlayingUi does not start it.
                    if (null != audioService && isPlayingThisPlaylist()) {
                        if (AudioService.PlaybackState.Paused == audioService.getState()) {
                            if (null != titleBlinker) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226377.Radio234643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources; that expansion ends
                // in PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226377.Radio234643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = null != audioService
                        && (null == audioService.getPlaylist()
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio234643_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner started by expandPlaylist stops here even when no playlist came
                // back. Unlike the loaded branch, no save is sent from here; expandPlaylist
                // already passed SAVE_AFTER_EXPANDING.
                stopProgressIndicator();
            } else if (!"com.mivorio.dev241078.app226377.Radio234643.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226377.Radio234643.PlaylistManager.broadcast.ERROR".equals(action)) {
                String serializedStatus = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (null != serializedStatus) {
                    PlaylistStatus status = PlaylistStatus.valueOf(serializedStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopProgressIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for toasts; any other value throws
     * IllegalArgumentException, and the callers pass only those three constants.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int res = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone_type_phone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.ringtone_type_notification;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.ringtone_type_alarm;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(res);
    }

    /**
     * Checks run in order and the first failure shows a long toast and returns: external storage
     * mounted, playlist present, valid index with a non-null item, item not a stream, and a phone
     * present for TYPE_RINGTONE only. An index of -1, the cleared value of pendingTrackIndex,
     * fails the index check and shows ringtone_track_null. The service receives the item, the
     * playlist folder and the type.
     */
    private void startRingtoneService(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.ringtone_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (null == playlist) {
            Toast.makeText(this, R.string.ringtone_playlist_null, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (null == item) {
            Toast.makeText(this, R.string.ringtone_track_null, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isStream()) {
            Toast.makeText(this,
                    getString(R.string.ringtone_remote_link, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && RingtoneManager.TYPE_RINGTONE == ringtoneType) {
            Toast.makeText(this, R.string.ringtone_no_phone, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls. Every action is dropped unless the
     * service is playing this playlist, so playback of another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The state extra is parsed into AudioService.PlaybackState. Preparing and Stopped
            // reset the seek bar and time to 0:00; Preparing and Playing call
            // updateTransportButtons(true), Stopped and Paused false. Paused starts the blinker,
            // while the other named states stop it and force the time text visible. After any
            // state the adapter redraws so rows can show the new state.
            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (null != audioService) {
                            setNowPlayingText(audioService.getNowPlayingText());
                        }
                        updateTransportButtons(true);
                        if (null != titleBlinker && null != timeText) {
                            titleBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekBar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateTransportButtons(false);
                        if (null != titleBlinker && null != timeText) {
                            titleBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        // Clears the now-playing line unless it already shows the stopped status
                        // text; a track title is blanked, player_stopped_status is kept.
                        if (null != statusText && ! statusText.equals(getString(R.string.player_stopped_status))) {
                            setNowPlayingText("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updateTransportButtons(true);
                        if (null != titleBlinker && null != timeText) {
                            titleBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updateTransportButtons(false);
                        if (null != titleBlinker) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // playlistView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the stopped status string. A non-empty text
                // arriving while the service is stopped blanks the line instead, unless statusText
                // is null or already the stopped status, in which case the incoming text is shown.
                if (null == nowPlaying || 0 == nowPlaying.length()) {
                    nowPlaying = getString(R.string.player_stopped_status);
                } else if (null != audioService && AudioService.PlaybackState.Stopped == audioService.getState()) {
                    if (null != statusText && ! statusText.equals(getString(R.string.player_stopped_status))) {
                        nowPlaying = "";
                    }
                }
                setNowPlayingText(nowPlaying);
            } else if (!"com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setNowPlayingText(errorMessage);
                }
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so it is saved in the bundle even
     * when no view is found; the view is looked up again after onStop or playTrack cleared
     * titleText.
     */
    private void setNowPlayingText(String nowPlaying) {
        statusText = nowPlaying;
        if (null == titleText) {
            titleText = (TextView) findViewById(R.id.nowPlayingText);
        }
        if (null != titleText) {
            titleText.setText(nowPlaying);
        }
    }

    /**
     * Clears the pending load, then posts the UI work to handler so it runs on the handler's
     * thread whichever thread the loader called back from. The busy dialog is removed before the
     * info dialog is shown. With null stats, or the TrackStats.empty() object compared by
     * reference, only the item title is used; otherwise the stream's song title follows after a
     * blank line, and a block lists bitrate mode, bitrate with sample rate, channels, duration and
     * frame count.
     */
    void showTrackInfo(final AudioItem item, final TrackStats stats) {
        pendingTask = null;
        pendingItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_BUSY);
                    if (null == stats || TrackStats.empty() == stats) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String title;
                        if (stats.getSongTitle().length() > 0) {
                            String lineSeparator = System.getProperty("line.separator");
                            title = item.title + lineSeparator + lineSeparator + stats.getSongTitle();

                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        String extraInfo;
                        String sourceType;
                        if (0 != stats.variableBitrate) {
                            sourceType = getString(R.string.track_variable_bitrate);
                        } else {
                            sourceType = getString(R.string.track_fixed_bitrate);
                        }
                        String lineSeparator = System.getProperty("line.separator");
                        extraInfo = sourceType
                                + lineSeparator + getString(R.string.track_bitrate, stats.bitrate, stats.sampleRate)
                                + lineSeparator + getString(R.string.track_channels, stats.channels)
                                + lineSeparator + getString(R.string.track_duration, stats.duration)
                                + lineSeparator + getString(R.string.track_size, stats.frameCount);
                        trackInfoShoutcast = extraInfo;
                    }
                    // Artist, album and year are reset to empty here, so onPrepareDialog hides
                    // those rows; the description comes from the item and the scroll starts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ignores null or empty text; the single toast is created on first use.
     */
    private void showToast(String toastText) {
        if (null != toastText && toastText.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Saves the first fully visible row, storing -1 (no fully visible row) as 0, plus the
     * playlist's player state name and current index, into the activity-private preferences;
     * commit writes synchronously. Nothing is saved before layoutManager exists.
     * refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {
        int topIndex = 0;

        if (null != layoutManager) {
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == topIndex) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    String key = "listIndex";
                    editor.putInt(key, topIndex);
                    if (null != playlist) {
                        key = "playerState";
                        String value = playlist.playerState.name();
                        editor.putString(key, value);
                        key = "currentTrack";
                        editor.putInt(key, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Precedence: the stored PLAYLIST_MODE, then the activity's playlist, then the service's mode,
     * then SEQUENTIAL. Example: nothing stored and neither playlist nor service yet, as in
     * onCreate before loading, gives SEQUENTIAL. A stored name outside the enum makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlaylistMode playlistMode = (null != savedMode) ? Playlist.PlaylistMode.valueOf(savedMode) : null;
        if (null == playlistMode) {
            if (null != playlist) {
                playlistMode = playlist.playlistMode;
            } else if (null != audioService) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Writes the mode to the activity's playlist, the service's playlist object and the stored
     * PLAYLIST_MODE, which getPlaylistMode reads first. The toast appears only for a non-empty
     * message: the mode button passes one, the options menu passes null.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
        if (null != playlist) {
            playlist.playlistMode = playlistMode;
        }
        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.playlistMode = playlistMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                String key = "PLAYLIST_MODE";
                String value = playlistMode.name();
                editor.putString(key, value);
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True only with a service, a local playlist and isSameAs between them; the gate used by the
     * audio receiver, the transport buttons and the now-playing updates.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = null != audioService
                && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return playingThisPlaylist;
    }

    /**
     * The first call creates the adapter, later calls swap the playlist into the existing one, and
     * the saved listIndex is restored. A requested autoplay row plays only if the service is
     * stopped, or paused on another list; autoPlayTrack is reset to -1 either way, so the request
     * is tried once. Example: autoPlayTrack 2 while the service plays another list leaves that
     * playback alone and drops the request.
     */
    private void refreshPlaylistView() {
        if (null == playlistView) {
            return;
        }
        if (null == playlistView.getAdapter()) {
            playlistView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.simple_list_activated_1));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int index = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no request pending it returns before the reset below, which therefore runs
                // only after an autoplay attempt.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Starts the spinner on the refresh item if the menu exists; otherwise sets progressActive so
     * onCreateOptionsMenu starts it later. Example: an expansion begun in onCreate, before the
     * menu is built, leaves progressActive true.
     */
    private void startProgressIndicator() {
        if (null != refreshItem) {
            MenuItemProgress.start(refreshItem);
        }
        progressActive = null == refreshItem;
    }

    /**
     * Also drops any deferred start.
     */
    private void stopProgressIndicator() {
        if (null != refreshItem) {
            MenuItemProgress.stop(refreshItem);
        }
        progressActive = false;
    }

    /**
     * The play and skip-back buttons swap places: while this playlist is playing, play is GONE and
     * skip-back VISIBLE, and the reverse otherwise, including when isPlaying is true for another
     * list.
     */
    private void updateTransportButtons(boolean isPlaying) {
        boolean playActive = (isPlaying && isPlayingThisPlaylist());
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.button_play);
        }
        if (null != playButton) {
            playButton.setVisibility(playActive ? View.GONE : View.VISIBLE);
        }
        if (null == skipBackButton) {
            skipBackButton = (ImageButton) findViewById(R.id.button_skipback);
        }
        if (null != skipBackButton) {
            skipBackButton.setVisibility(playActive ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Last now-playing text, written by setNowPlayingText, compared with the stopped status string
     * by the receiver and saved as "StatusText".
     */
    private String statusText;

    /**
     * Acts only for this playlist's playback. An active service updates the time text and, while
     * playing, schedules progressUpdater after one second; otherwise the time shows 0:00. The
     * now-playing text is re-read only when titleText is null, as after onStop or playTrack.
     * Button visibility follows isPlaying.
     */
    private void updateNowPlayingUi() {
        if (null != audioService && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (null == titleText) {
                    setNowPlayingText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying()) {
                    if (null != timeText) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateTransportButtons(audioService.isPlaying());
        }
    }

    /**
     * Reconciles cache records for each playlist item with the files on disk and with what the
     * service is playing, in doInBackground. owner must be assigned before execute because
     * doInBackground dereferences it. The result is a Boolean telling onPostExecute whether rows
     * need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio234643 owner;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changes = false;

            // Without a playlist or a bound cache service there is nothing to reconcile and false
            // is returned.
            if (null != owner.playlist && null != owner.audioCacheService) {
                // The Wi-Fi and connectivity flags are read once per run and apply to every item.
                boolean isWifi = ConnectivityHelper.isWifi();
                boolean isConnected = ConnectivityHelper.canDownload();
                if (null != owner.audioService) {
                    // When another list plays, current is AudioItem.empty() rather than the
                    // service's item, and the current-item checks below also require
                    // playingThisPlaylist.
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem current = (playingThisPlaylist
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty());
                    // Stops early once the task is cancelled, which onStop does.
                    for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (null != item) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                boolean isLocal = cacheItem.downloaded;
                                if (isLocal) {
                                    // A record flagged downloaded is kept only if isWifi holds,
                                    // the file name is non-empty and that file exists under the
                                    // cache service's path; when any part is false the flag is
                                    // cleared and a change is reported.
                                    boolean isReallyCached = isWifi
                                            && null != owner.audioCacheService
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!isReallyCached) {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        changes = true;
                                    }
                                } else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state) {
                                    boolean isReallyCached = isWifi
                                            && null != owner.audioCacheService
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (isReallyCached) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only with a connection and only
                                // when downloadable and not a stream; starting a download does not
                                // count as a change.
                                if (isConnected && CacheItem.CacheState.QUEUED == cacheState) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (CacheItem.CacheState.PLAYING == cacheState
                                        || CacheItem.CacheState.STREAMING == cacheState) {
                                    if (!playingThisPlaylist || !isCurrent) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (playingThisPlaylist && isCurrent) {
                                boolean updateCache = false;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateCache = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updateCache = true;
                                }
                                if (updateCache) {
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (null != item) {
                            String url = item.uri;
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                boolean isLocal = cacheItem.downloaded;
                                if (isLocal) {
                                    boolean isReallyCached = isWifi
                                            && null != owner.audioCacheService
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!isReallyCached) {
                                        owner.audioCacheService.setDownloaded(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state) {
                                    boolean isReallyCached = isWifi
                                            && null != owner.audioCacheService
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (isReallyCached) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changes = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changes);
        }

        /**
         * A cancelled task does nothing; otherwise the adapter redraws only when something
         * changed.
         */
        @Override
        protected final void onPostExecute(Object arg) {
            Boolean changed = (Boolean) arg;

            if (!isCancelled()) {
                if (changed && null != owner.playlistView) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Looks the view up again when the field was cleared; nothing happens if the layout has no
     * timeText.
     */
    private void setTimeText(String timeString) {
        if (null == timeText) {
            timeText = (TextView) findViewById(R.id.timeText);
        }
        if (null != timeText) {
            timeText.setText(timeString);
        }
    }

    /**
     * -1 asks for a color derived from the theme, the contrast color of colorPrimary; any other
     * value is used directly. secondaryColor is the blend of colorPrimary with the chosen color,
     * or equals it when the attribute does not resolve. If -1 is passed and colorPrimary does not
     * resolve, primaryColor keeps its previous value. The chosen color tints the three transport
     * buttons and both text views.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int attr = ThemeAttributes.resolveAttribute(this, R.attr.colorPrimary);
            if (0 != attr) {
                int attrColor = ThemeAttributes.getColor(this, attr);
                primaryColor = ThemeAttributes.getContrastColor(attrColor);
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int attr = ThemeAttributes.resolveAttribute(this, R.attr.colorPrimary);
        if (attr != 0) {
            int attrColor = ThemeAttributes.getColor(this, attr);
            secondaryColor = ThemeAttributes.blendColor(attrColor, primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.button_play);
        if (null != imageView) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.button_skipback);
        if (null != imageView) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.nowPlayingText);
        if (null != textView) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.timeText);
        if (null != textView) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.button_skipforward);
        if (null != imageView) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static resolver with the "material" argument.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Both analytics values are fixed: the player title resource and the literal "Radio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_activity_player);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the radio_234643_parent_list string array.
        String[] parentList = getResources().getStringArray(R.array.radio_234643_parent_list);
        return parentList;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.player_activity);
    }

    /**
     * Binding callback for AudioService: the binder's serviceRef yields the service, the UI is
     * refreshed, and the blinker resumes if this playlist is paused. A missing or empty service
     * playlist receives this activity's list with autoplay off. If the service already holds the
     * same list, its object replaces the local one in the field and in the adapter, so both share
     * index and mode. A pending autoplay request then plays without the stopped-or-paused check
     * refreshPlaylistView applies.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (null != audioService && isPlayingThisPlaylist()) {
                if (AudioService.PlaybackState.Paused == audioService.getState()) {
                    if (null != titleBlinker) {
                        titleBlinker.start();
                    }
                }
            }
            if (null != playlist && null != audioService) {
                Playlist serviceList = audioService.getPlaylist();
                if (null == serviceList || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    boolean playingThisPlaylist = playlist.isSameAs(serviceList);
                    if (playingThisPlaylist) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService: it opens the shared "audio_cache.dat" first, then
     * merges the file "Radio234643_cache.dat" into it and deletes that file, in that order.
     * Disconnecting clears cacheBound and pendingDialog.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.openFile("audio_cache.dat");
            String cacheFile = "Radio234643_cache.dat";
            audioCacheService.mergeAndDelete(cacheFile);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingDialog = null;
        }
    };

    /**
     * Sets the playlist index first, then takes the item from the adapter, so refreshPlaylistView
     * must have created it; a null adapter or item, or a missing service, stops with only the
     * index changed. Otherwise the playlist is handed over with autoplay off and the service
     * starts its own play action with TRACK_INDEX. titleText is cleared so the next text update
     * finds the view again. When unbound, the same intent also binds and onServiceConnected
     * refreshes the UI; when bound it is refreshed here.
     */
    private void playTrack(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (null != adapter) {
            item = adapter.getItem(index);
        }
        if (null != item) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
                startService(intent);
                titleText = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.title_activity_player);
        // The stub is replaced by the buttons_head layout; with NO_ID as inflated id the inflated
        // root keeps the id from that layout, and the stub is hidden if inflation returned
        // nothing.
        ViewStub bannerStub = (ViewStub) findViewById(R.id.banner_stub);
        if (null != bannerStub) {
            bannerStub.setLayoutResource(R.layout.buttons_head);
            bannerStub.setInflatedId(View.NO_ID);
            View view = bannerStub.inflate();
            if (null == view) {
                bannerStub.setVisibility(View.GONE);
            }
        }
        // Each transport button sends its clicks to onClick; a button missing from the layout is
        // skipped.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.button_play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == skipBackButton) {
            skipBackButton = (ImageButton) findViewById(R.id.button_skipback);
        }
        if (null != skipBackButton) {
            skipBackButton.setOnClickListener(this);
        }
        if (null == skipForwardButton) {
            skipForwardButton = (ImageButton) findViewById(R.id.button_skipforward);
        }
        if (null != skipForwardButton) {
            skipForwardButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.playlist);
        playlistView.setHasFixedSize(true);
        // The LinearLayoutManager is kept in layoutManager because savePlaybackState and
        // refreshPlaylistView read and set the scroll position through it.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Fills in the default scheme only when nothing set it yet.
        if (-1 == colorScheme) {
            colorScheme = ResourceColors.getDefaultColor(this);
        }
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote, under the same keys. trackInfoPending becomes
        // true when the info dialog was showing or a load was under way, which later sets the
        // playlist age limit to 0. A saved status text is pushed to the view at once.
        if (null != savedInstanceState) {
            String key = "ShowingTrackInfo";
            trackInfoShowing = savedInstanceState.getBoolean(key);
            trackInfoPending = trackInfoShowing;
            key = "LastBad7Html";
            lastBadHtml = savedInstanceState.getString(key);
            key = "GettingTrackInfo";
            pendingItem = (AudioItem) savedInstanceState.getParcelable(key);
            if (null != pendingItem) {
                trackInfoPending = true;
            }
            key = "TrackInfoTitle";
            trackInfoTitle = savedInstanceState.getString(key);
            key = "TrackInfoAlbum";
            trackInfoAlbum = savedInstanceState.getString(key);
            key = "TrackInfoArtist";
            trackInfoArtist = savedInstanceState.getString(key);
            key = "TrackInfoYear";
            trackInfoYear = savedInstanceState.getString(key);
            key = "TrackInfoShoutcast";
            trackInfoShoutcast = savedInstanceState.getString(key);
            key = "TrackInfoDescription";
            trackInfoDescription = savedInstanceState.getString(key);
            key = "TrackInfoScrollY";
            trackInfoScrollY = savedInstanceState.getInt(key, 0);
            key = "StatusText";
            statusText = savedInstanceState.getString(key);
            if (null != statusText) {
                setNowPlayingText(statusText);
            }
            // progressActive comes back so the spinner restarts once the menu is rebuilt;
            // needsRefresh and playlistExpandable restore the menu and reload behaviour.
            key = "StartProgressWhenActionReady";
            progressActive = savedInstanceState.getBoolean(key);
            key = "NeedRefreshAction";
            needsRefresh = savedInstanceState.getBoolean(key);
            key = "PlaylistIsExpandable";
            playlistExpandable = savedInstanceState.getBoolean(key);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so a recreated activity with saved state does
        // not start the track again.
        if (null != intent && null == savedInstanceState) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // While the manager is loading or expanding, no new request is sent and this instance
        // waits for the broadcast. Only on a fresh start are needsRefresh and playlistExpandable
        // computed here, and the spinner resumes only for an expansion.
        if (Radio234643_PlaylistManager.isLoadingOrExpanding(this)) {
            if (null == savedInstanceState) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.playlist_manager_urls, R.array.playlist_manager_files);
            }
            if (Radio234643_PlaylistManager.isExpanding(this)) {
                startProgressIndicator();
            }
        } else {
            // Otherwise an expandable playlist is loaded from its saved file, and a fixed one is
            // built from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.playlist_manager_urls, R.array.playlist_manager_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The file may be up to one day old, 24 * 60 * 60 * 1000 = 86,400,000 ms; with the
                // track info dialog showing or pending the limit is 0 instead.
                long maxAge = (!trackInfoShowing && !trackInfoPending
                        ? 24 * 60 * 60 * 1000
                        : 0);
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander initializer = new Playlist.PlaylistExpander(this);
                String key = "Radio234643/radio_playlist_226377_241078_234643";
                initializer.path = key;
                initializer = initializer.fromResources(this,
                        R.array.playlist_manager_files
                        , R.array.playlist_manager_titles
                        , R.array.playlist_manager_descriptions
                        , R.array.playlist_manager_urls
                );
                initializer.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                initializer.playlistMode = getPlaylistMode();
                initializer.repeatMode = Playlist.RepeatMode.OFF;
                initializer.ownerClassName = getClass().getName();
                playlist = initializer.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adBannerLayout = (LinearLayout) findViewById(R.id.activity_root);
        AdBannerHelper.loadBanner(this, adBannerLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            int rotation = display.getRotation();
            displayRotation = rotation;
        }
        // -1 asks applyThemeColor for the theme-derived color until onToolbarSwatchReady supplies
        // one.
        applyThemeColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int trueColor) {
        // vibrantColor -1 leaves the button bar background alone; trueColor goes to
        // applyThemeColor, where -1 again means derive from the theme.
        if (vibrantColor != -1) {
            themeColor = vibrantColor;
            LinearLayout buttonsLayout
                    = (LinearLayout) findViewById(R.id.banner_stub);
            if (null != buttonsLayout) {
                buttonsLayout.setBackgroundColor(themeColor);
            }
        }
        applyThemeColor(trueColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Mirrors the keys read in onCreate. The scroll offset is read from the live dialog view
        // only while it is showing; otherwise no key is written and onCreate falls back to 0.
        // pendingItem is written only while a load is pending.
        super.onSaveInstanceState(savedInstanceState);
        if (null != pendingItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        String key = "LastBad7Html";
        savedInstanceState.putString(key, lastBadHtml);
        key = "ShowingTrackInfo";
        savedInstanceState.putBoolean(key, trackInfoShowing);
        if (trackInfoShowing && null != trackInfoView) {
            View sv = trackInfoView.findViewById(R.id.scrollView);
            if (null != sv) {
                trackInfoScrollY = sv.getScrollY();
                key = "TrackInfoScrollY";
                savedInstanceState.putInt(key, trackInfoScrollY);
            }
        }
        key = "TrackInfoTitle";
        savedInstanceState.putString(key, trackInfoTitle);
        key = "TrackInfoAlbum";
        savedInstanceState.putString(key, trackInfoAlbum);
        key = "TrackInfoArtist";
        savedInstanceState.putString(key, trackInfoArtist);
        key = "TrackInfoYear";
        savedInstanceState.putString(key, trackInfoYear);
        key = "TrackInfoShoutcast";
        savedInstanceState.putString(key, trackInfoShoutcast);
        key = "TrackInfoDescription";
        savedInstanceState.putString(key, trackInfoDescription);
        key = "StartProgressWhenActionReady";
        savedInstanceState.putBoolean(key, progressActive);
        key = "NeedRefreshAction";
        savedInstanceState.putBoolean(key, needsRefresh);
        key = "PlaylistIsExpandable";
        savedInstanceState.putBoolean(key, playlistExpandable);
        key = "StatusText";
        savedInstanceState.putString(key, statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the return from the write-settings screen is handled: with access now granted, the
        // stored request moves on to the storage-permission step provided both pending values are
        // set; without access the request is dropped. All results also reach the superclass.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtoneSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        // Binds to AudioService with the START action and player type 3 unless a binding exists or
        // is under way, then registers the three receivers. Each registration is guarded by a null
        // check and onStop nulls the field, so repeated starts register each once. On the first
        // start audioService is still null, so the closing updateNowPlayingUi does nothing and
        // onServiceConnected repeats that work.
        super.onStart();
        streamMode = PodcastPreferences.getStreamMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (null == audioServiceReceiver) {
            String xAction;
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            xAction = "com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED";
            audioFilter.addAction(xAction);
            xAction = "com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED";
            audioFilter.addAction(xAction);
            xAction = "com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED";
            audioFilter.addAction(xAction);
            xAction = "com.mivorio.dev241078.app226377.broadcast.ERROR";
            audioFilter.addAction(xAction);
            xAction = android.content.Intent.CATEGORY_DEFAULT;
            audioFilter.addCategory(xAction);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (null == ringtoneReceiver) {
            String xAction;
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            xAction = "com.mivorio.dev241078.app226377.SetRingtoneService.ERROR";
            filter.addAction(xAction);
            xAction = android.content.Intent.CATEGORY_DEFAULT;
            filter.addCategory(xAction);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (null == playlistReceiver) {
            String xAction;
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234643.PlaylistManager.broadcast.PLAYLIST_LOADED");
            xAction = "com.mivorio.dev241078.app226377.Radio234643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(xAction);
            xAction = "com.mivorio.dev241078.app226377.Radio234643.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(xAction);
            xAction = "com.mivorio.dev241078.app226377.Radio234643.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(xAction);
            xAction = "com.mivorio.dev241078.app226377.Radio234643.PlaylistManager.broadcast.ERROR";
            filter.addAction(xAction);
            xAction = android.content.Intent.CATEGORY_DEFAULT;
            filter.addCategory(xAction);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved on every pause, so refreshPlaylistView can
        // restore them when the list is rebuilt.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist reacts to a restart: status EXPANDED triggers a fresh
        // expansion, SAVED a reload with a one-day age limit, and any other status nothing.
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio234643_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache sync, unbinds and unregisters what onStart set up, and drops cached views so
        // they are looked up again. Stopping the spinner also clears progressActive.
        if (playlistExpandable) {
            if (!Radio234643_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleText = null;
        seekBar = null;
        stopProgressIndicator();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info loader and drops the pending item; audioService is cleared here
        // rather than on disconnect.
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the activity root once the superclass signals a delayed ad
        // load.
        LinearLayout layout = (LinearLayout) findViewById(R.id.activity_root);
        AdBannerHelper.loadBanner(this, layout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }
        int id = view.getId();
        switch (id) {

            case R.id.button_play:
            {
                // Play hands this playlist to the service and starts its play action at the
                // playlist's current index, or 0 without a playlist.
                if (null != audioService) {
                    String action;
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    action = audioService.getPlayAction();
                    Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                    int index = (null != playlist ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    buildEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            break;

            case R.id.button_skipback:
            {
                // The skip buttons forward the service's own previous and next actions without
                // checking whose playlist is playing.
                if (null != audioService) {
                    String action = audioService.getPreviousAction();
                    Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;

            case R.id.button_skipforward:
            {
                if (null != audioService) {
                    String action = audioService.getNextAction();
                    Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;

            case R.id.button_stop:
            {
                // isPlayingThisPlaylist() guarantees audioService is non-null here. Otherwise only
                // the local playlist's current track moves back and the service is left alone.
                if (isPlayingThisPlaylist()) {
                    String action = audioService.getStopAction();
                    Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (null != playlist) {
                        // Example: current index 0 gives previous -1, which fails isValidIndex, so
                        // the index stays at 0 and the rows just redraw.
                        int previous = playlist.getCurrentIndex() - 1;
                        if (playlist.isValidIndex(previous)) {
                            playlist.setCurrentIndex(previous);
                        }
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.ringtone_playlist_null, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            case R.id.button_playlist_playpause:
            {
                // When another playlist is in the service, this playlist's current track moves on
                // instead of pausing foreign playback.
                if (isPlayingThisPlaylist()) {
                    String action = audioService.getPauseAction();
                    Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (null != playlist) {
                        // If next fails isValidIndex the index stays where it is; the rows redraw
                        // in both cases.
                        int next = playlist.getCurrentIndex() + 1;
                        if (playlist.isValidIndex(next)) {
                            playlist.setCurrentIndex(next);
                        }
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.ringtone_playlist_null, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            case R.id.playlistModeButton:
            {
                // The button toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with a toast.
                Playlist.PlaylistMode mode = getPlaylistMode();
                if (Playlist.PlaylistMode.SEQUENTIAL == mode) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.playlist_shuffled));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.playlist_sequential));
                }
            }
            break;

            case R.id.repeatModeButton:
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist or
                // a set mode it starts from OFF.
                Playlist.RepeatMode mode = (null != playlist && null != playlist.repeatMode)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_track));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_tracks));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off));
                        break;

                    default:
                        break;
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as -1 for no position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        buildEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // The group id chooses the action and the item id carries the row index, which
        // onContextItemSelected reads back. Group 6 opens track info and is added only for a
        // non-null item, 4 shares a link, and 1 to 3 set the row as ringtone, notification or
        // alarm sound, the phone entry only when a phone is present.
        if (null == playlist || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (null != item) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, index, 0, R.string.menu_intentshare);
        } else {
            contextMenu.setHeaderTitle(R.string.menu_invalid_item);
        }
        if (ringtoneEnabled && hasPhoneService()) {
            contextMenu.add(RINGTONE_REQUEST_CODE, index, 0, R.string.menu_phone_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(NOTIFICATION_REQUEST_CODE, index, 0, R.string.menu_notification_ringtone);
        }
        if (alarmEnabled) {
            contextMenu.add(ALARM_REQUEST_CODE, index, 0, R.string.menu_alarm_ringtone);
        }
        if (shareEnabled) {
            contextMenu.add(4, index, 0, R.string.menu_share_link);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id, with the item id as the row index; an item id of -1 goes
        // straight to the superclass.
        int id = item.getItemId();
        if (-1 == id) {
            return super.onContextItemSelected(item);
        }
        boolean result = true;
        switch (item.getGroupId()) {
            // For the three sound types write-settings access is checked first: without it the
            // request waits behind the system settings screen, with it the storage-permission step
            // runs.
            case RINGTONE_REQUEST_CODE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(RINGTONE_REQUEST_CODE, id);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, id);
                    }
                }
                break;

            case NOTIFICATION_REQUEST_CODE:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(NOTIFICATION_REQUEST_CODE, id);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, id);
                    }
                }
                break;

            case ALARM_REQUEST_CODE:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(ALARM_REQUEST_CODE, id);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, id);
                    }
                }
                break;

            // Sharing a row sends its buildTrackLabel text as plain text, falling back to a label
            // from colorScheme; a missing playlist or item shows a toast instead.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (null != audioItem) {
                            String message = buildTrackLabel(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.playlist_track_label, ResourceColors.getLabel(this, colorScheme));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.ringtone_track_null, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.ringtone_playlist_null, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;

            // Track info: the item becomes pendingItem and the busy dialog is shown;
            // onPrepareDialog starts the matching loader.
            case 6:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (null != audioItem) {
                        audioItem.type.isStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_BUSY);
                    }
                }
                break;

            // Downloads the track and plays it when done. The play intent names the row, player
            // type, playlist id, manager prefix, title and a PendingIntent that reloads the saved
            // playlist. It is wrapped in a PendingIntent with a fresh IdGenerator code, so
            // PendingIntents for different rows are not merged as equal intents with the same
            // request code would be. The bound cache service takes it directly; otherwise a
            // DOWNLOAD intent with AUTOPLAY carries it.
            case 11:
            {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist servicePlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                        if (null != servicePlaylist) {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", servicePlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234643_PlaylistManager.getActionPrefix());
                        if (null != title && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio234643_PlaylistManager.createLoadIntent(this,
                                "Radio234643_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoYes = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (null != autoYes) {
                            if (null != audioCacheService) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoYes);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", autoYes);
                                startService(intent);
                            }
                            buildEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.invalid_play_action, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Download without playing, only for downloadable non-stream items; falls back to a
            // DOWNLOAD intent with AUTOPLAY false when the cache service is not bound.
            case 12:
            {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (null != audioCacheService) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
            {
                if (null != playlist && null != audioCacheService) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (null != audioItem) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            // Both ids play the row the same way a tap on it does.
            case 14:
            case 15:
                playTrack(id);
                buildEventKey();
                getActivityTitleForAnalytics();
                break;

            // Previous and next act only when this playlist is playing and the row is playable;
            // the intent carries no row index, so the service moves relative to its own current
            // track.
            case 16:
            {
                if (null != audioService && null != playlist) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrent = playingThisPlaylist && playlist.isPlayable(id);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String action = audioService.getPreviousAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case 17:
            {
                if (null != audioService && null != playlist) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrent = playingThisPlaylist && playlist.isPlayable(id);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String action = audioService.getNextAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            // Resets the row's saved progress to 0, stopping playback first when this playlist is
            // playing and the row is playable. Rows redraw only when something was done, which
            // needs the cache service except in the stopping case.
            case 18:
            {
                boolean done = false;
                if (null != audioService && null != playlist) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrent = playingThisPlaylist && playlist.isPlayable(id);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (null != audioCacheService) {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        done = true;
                    } else if (null != audioCacheService) {
                        audioCacheService.setProgress2(playlist.getUri(id), 0);
                        done = true;
                    }
                    if (done) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the cached file through the bound service, or with a DELETE intent when it
            // is not bound.
            case 19:
            {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (null != audioItem) {
                        if (null != audioCacheService) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar when showShareAction holds, otherwise removed. The
        // refresh item is kept and captured in refreshItem only when needsRefresh holds, and a
        // deferred spinner start runs now; otherwise it is removed and refreshItem nulled, so
        // later starts are only remembered in progressActive.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.player_menu_xml, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.menu_share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_variant);
                }
            }
        } else {
            menu.removeItem(R.id.menu_share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.menu_refresh);
            if (progressActive) {
                startProgressIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.menu_refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave result false are passed on to the superclass after any local handling;
        // handled items return true.
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_share:
            {
                // The share text comes from the service while it is active: the now-playing text
                // in the label format unless it is the stopped status, plus the uri for a stream.
                // Otherwise the playlist's current item is used, and an empty result falls back to
                // a label from colorScheme. Example: a stream with no now-playing text shares just
                // its uri.
                String message = "";
                if (null != audioService && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (null != nowPlaying && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.player_stopped_status))) {
                        message = getString(R.string.playlist_track_label, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (null != audioItem && audioItem.isStream()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    message = buildTrackLabel(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.playlist_track_label, ResourceColors.getLabel(this, colorScheme));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
            break;

            case R.id.menu_refresh:
                // Refresh saves the scroll position first, then rebuilds the list from resources;
                // refreshPlaylistView scrolls back when the expansion arrives.
                savePlaybackState();
                expandPlaylist();
                buildEventKey();
                getActivityTitleForAnalytics();
                break;

            case R.id.menu_playlist_order_sequential:
                // Mode items change the mode silently and return false, so the superclass also
                // sees them.
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.menu_playlist_order_shuffle:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.menu_repeat_mode_off:
                // Repeat items act only with a playlist; without one the item goes to the
                // superclass.
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.menu_repeat_mode_one:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.menu_repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.menu_pause_option:
                Toast.makeText(this, R.string.pause_message, Toast.LENGTH_LONG).show();
                break;

            // Handled like the skip-forward button in onClick, by forwarding the service's next
            // action.
            case R.id.button_skipforward:
                if (null != audioService) {
                    String action = audioService.getNextAction();
                    Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers dismissal by cancelling the dialog.
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        confirmDialog.create().show();
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Sets the mode on the service, on the local playlist and in the stored REPEAT_MODE; the
        // toast shows only for a non-empty message. The playlist receiver sets playlist.repeatMode
        // to OFF on each load or expansion.
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                String key = "REPEAT_MODE";
                String value = repeatMode.name();
                editor.putString(key, value);
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog discards them,
        // while onPrepareDialog fills them on each show. The info layout is kept in trackInfoView
        // so onPrepareDialog and onSaveInstanceState can reach its views; OK and cancel both end
        // trackInfoShowing.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.track_info, null);
                AlertDialog.Builder trackDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface arg0) {
                                trackInfoShowing = false;
                            }
                        });
                dialog = trackDialog.create();
            }
            break;

            case DIALOG_BUSY:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.dialog_busy));
                progressDialog.setIndeterminate(true);
                // Cancelling the busy dialog cancels a running loader, clears the pending item and
                // discards the dialog; with no loader the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_BUSY);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every show. For track info, each optional row shows its label, divider and value
        // only when its text is non-empty, and the title row shows a placeholder when empty. For
        // the busy dialog it starts the loader for pendingItem, or removes the dialog when nothing
        // is pending.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled once the dialog was closed or before its view exists.
                if (!trackInfoShowing || null == trackInfoView) {
                    break;
                }
                TextView textView = null;

                textView = (TextView) trackInfoView.findViewById(R.id.trackTitle);
                if (null != textView) {
                    if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_info_no_value));
                    }
                }
                View label = trackInfoView.findViewById(R.id.trackArtistLabel);
                View divider = trackInfoView.findViewById(R.id.trackArtistLabelDivider);
                textView = (TextView) trackInfoView.findViewById(R.id.trackTitleArtist);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != label) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (null != divider) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != label) {
                        label.setVisibility(View.GONE);
                    }
                    if (null != divider) {
                        divider.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.trackAlbumLabel);
                divider = trackInfoView.findViewById(R.id.trackAlbumLabelDivider);
                textView = (TextView) trackInfoView.findViewById(R.id.trackTitleAlbum);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != label) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (null != divider) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != label) {
                        label.setVisibility(View.GONE);
                    }
                    if (null != divider) {
                        divider.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.trackYearLabel);
                divider = trackInfoView.findViewById(R.id.trackYearLabelDivider);
                textView = (TextView) trackInfoView.findViewById(R.id.trackTitleYear);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != label) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (null != divider) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != label) {
                        label.setVisibility(View.GONE);
                    }
                    if (null != divider) {
                        divider.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.trackShoutcastLabel);
                divider = trackInfoView.findViewById(R.id.trackShoutcastLabelDivider);
                textView = (TextView) trackInfoView.findViewById(R.id.trackTitleShoutcast);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != label) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (null != divider) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != label) {
                        label.setVisibility(View.GONE);
                    }
                    if (null != divider) {
                        divider.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.trackDescriptionLabel);
                divider = trackInfoView.findViewById(R.id.trackDescriptionLabelDivider);
                textView = (TextView) trackInfoView.findViewById(R.id.trackTitleDescription);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != label) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (null != divider) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // description text has been laid out.
                        ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollView);
                        if (null != sv) {
                            final ScrollView scrollView = sv;
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != label) {
                        label.setVisibility(View.GONE);
                    }
                    if (null != divider) {
                        divider.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
            break;

            case DIALOG_BUSY:
                if (null != pendingItem) {
                    final AudioItem item = pendingItem;
                    // Streams are fetched with Downloader unless their uri failed last time, in
                    // which case empty stats show straight away. A non-zero status from the
                    // download records the uri in lastBadHtml and ends the load.
                    if (item.type.isStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                                @Override
                                public final void onTrackStats(TrackStats result) {
                                    pendingTask = null;
                                    pendingItem = null;
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public final void onStatus(String html, int status) {
                                    if (status != 0) {
                                        lastBadHtml = item.uri;
                                    }
                                    pendingTask = null;
                                    pendingItem = null;
                                }
                            };
                            Downloader task = new Downloader(callback);
                            pendingTask = task;
                            task.execute(new String[]{((item.uri))});
                        } else {
                            showTrackInfo(item, TrackStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                            @Override
                            public final void onTrackStats(TrackStats result) {
                                pendingTask = null;
                                pendingItem = null;
                                showTrackInfo(item, result);
                            }

                            @Override
                            public final void onStatus(String html, int status) {
                                pendingTask = null;
                                pendingItem = null;
                            }
                        };
                        // Local tracks: an asset is opened through an AssetFileDescriptor,
                        // prefixed with the playlist folder when one is set, so folder "music" and
                        // uri "a.mp3" open "music/a.mp3"; other uris go to TrackInfoLoader. If the
                        // asset cannot be opened, empty stats are shown through handler.
                        boolean isAsset = item.isAsset();
                        if (isAsset) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            pendingTask = task;
                            try {
                                String assetFileName = item.uri;
                                String folder = null != playlist ? playlist.folder : null;
                                if (null != folder && !"".equals(folder)) {
                                    assetFileName = folder + "/" + assetFileName;
                                }
                                AssetFileDescriptor afd  = getAssets().openFd(assetFileName);
                                task.execute( new AssetFileDescriptor[] { afd  } );
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, TrackStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            TrackInfoLoader task = new TrackInfoLoader(callback);
                            pendingTask = task;
                            task.execute(new String[]{((item.uri))});
                        }
                    }
                } else if (null != handler) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(DIALOG_BUSY);
                        }

                    });
                }
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code picks the sound type and only the first grant result is checked; an
        // empty result array, as for an interrupted request, starts nothing. The pending request
        // is cleared after every result, including codes passed to the superclass.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
}
