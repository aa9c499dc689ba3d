/*
 * Presents one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with an AudioCacheService connection for downloaded copies of tracks. The playlist
 * is either built straight from resource arrays in onCreate or, when those arrays are expandable,
 * loaded, expanded and saved by the Radio234616_PlaylistManager service. That service hands the
 * result back through its static loaded-playlist slot and a local broadcast that
 * PlaylistManagerReceiver acts on. onStart binds the audio service and registers three
 * local-broadcast receivers, and onStop undoes these and saves the playlist, so service-driven UI
 * updates arrive only between those two calls. Ringtone actions carry their request code and
 * playlist index in pendingRequestCode and pendingRequestValue across the write-settings screen,
 * the storage-permission prompt and their callbacks, while track details are fetched by background
 * tasks and shown through two managed dialogs whose state survives recreation.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter, which is why refreshPlaylist passes this three
 * times to the adapter constructor. Row clicks arrive in onItemClick, and row context menus are
 * built in onCreateItemContextMenu and answered in onContextItemSelected.
 */
public class Radio234616 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Starts at -1 as a marker. onCreate replaces it with ResourceColors.getDefaultColor only
     * while it is still -1, and both share paths pass it to ResourceColors.getLabel to build the
     * fallback text when no track can be described.
     */
    int appLabelId = -1;

    static { ready = true; reachabilityHelper = new MivorioActivity.ParentChecker(); }

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. It is read from the live view
     * in onSaveInstanceState, restored in onCreate, applied in onPrepareDialog through a posted
     * scrollTo, and reset to 0 by showTrackInfo so a freshly fetched result opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the track-info dialog (id 2) displays: fillTrackInfo writes them
     * and onPrepareDialog reads them, hiding any section whose string is null or empty. They live
     * in fields rather than in the dialog so onSaveInstanceState can store them and a recreated
     * activity can redraw the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null from the context-menu selection until
     * showTrackInfo or a cancel clears it. It is saved as a Parcelable, and onCreate treats a
     * restored non-null value as a pending track-info request.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, if any. It is cancelled and cleared when the progress dialog is
     * cancelled and in onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewBadHtml: a stream whose URI equals this value skips the network fetch
     * and shows empty stats. It is volatile, so a write on one thread is seen by reads on others,
     * and it is carried across recreation under the bundle key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the station's track-type and track-file arrays
     * need expanding. It selects the manager-service route (load, expand, save) over building the
     * playlist directly, and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connects or the playlist is refreshed, unless
     * autoPlayTrack names a track. Both of those paths reset it to false after acting.
     */
    private boolean playFirstPending;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set before bindService so that a second onStart arriving before the connection callback does
     * not bind twice. onStop clears it together with serviceBound after unbinding, and playTrack
     * sets it when it binds on its own.
     */
    private boolean bindRequested = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which the framework calls when the
     * activity is recreated for a configuration change, and reset to false in onPause.
     */
    private boolean configChanging;
    private MenuItem progressMenuItem;
    /**
     * Records a request to show the refresh progress that was made before the options menu, and so
     * progressMenuItem, existed. onCreateOptionsMenu replays it, and it is saved under
     * "StartProgressWhenActionReady" so a rotation during an expansion keeps the indicator.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it true for expandable
     * playlists, and it is saved and restored with the other flags.
     */
    private boolean needsRefreshAction;
    /**
     * True while the track-info result dialog is meant to be visible. The dialog's OK and cancel
     * handlers clear it, and it is saved so onCreate knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the adapter. It may be replaced by the service's own instance on connect
     * or by a manager-loaded instance, so code keeping an older reference would be working on a
     * detached copy.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Feature switches for the context menu. Each adds its item in onCreateItemContextMenu and is
     * checked again in onContextItemSelected before acting. Of these four, only share starts
     * enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    private boolean shareEnabled = true;
    private TextView nowPlayingView;
    private TextView positionView;
    private SeekBar seekBar;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamMode streamingMode = StreamMode.STREAM;
    /**
     * One Toast reused by showToast, so repeated mode toggles update the text of the same toast
     * instead of queuing new ones.
     */
    private Toast toast = null;
    private CacheCallback cacheHelper;
    private int toolbarColor;
    private String statusText;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, which Android does on the main thread, so
     * runnables posted to it run there. showTrackInfo and the asset-error path use it to touch
     * dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate from the default display; -1 means it could not be
     * read.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh launch; -1
     * means none. It is consumed once, by onServiceConnected or refreshPlaylist, and reset to -1
     * afterwards.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    /**
     * Together with pendingRequestValue this carries a ringtone request across asynchronous steps.
     * The code is the action (1, 2 or 3, as in the context-menu groups) and the value is the
     * playlist index. A value of -1 in either means nothing is pending, and each decline or
     * completion resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    /**
     * Tint for the transport buttons and texts, overwritten by applyThemeColor, which also derives
     * darkAccentColor from it.
     */
    private int accentColor = -536870913;
    private int darkAccentColor = -536870913;
    /**
     * Cache reconciliation task; cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Assigned, together with ready, in the static initializer. It is therefore set before any
     * instance exists, and isParentReachable can call it without a null check.
     */
    private static MivorioActivity.ParentChecker reachabilityHelper;
    private static boolean ready;


    /**
     * Each added item uses its group id for the action and its item id for the playlist row, so
     * onContextItemSelected can switch on the group and read the row back from getItemId. Example:
     * long-pressing row 7 with sharing on adds an item with group 4 and id 7. An out-of-range row
     * or a missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if (playlist == null || !playlist.isValidIndex(i)) {
            return;
        }

        AudioItem item = playlist.getItem(i);
        // A null item still gets a header and any enabled ringtone or share entries. It gets no
        // track-info entry, since there is nothing to describe.
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, i, 0, R.string.context_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.context_header_untitled);
        }

        // The ringtone entry also needs a phone. isPhoneDevice counts a device without a
        // TelephonyManager as a phone.
        if (ringtoneEnabled && isPhoneDevice()) {
            contextMenu.add(1, i, 0, R.string.context_set_ringtone);
        }
        if (alarmEnabled) {
            contextMenu.add(2, i, 0, R.string.context_set_notification);
        }
        if (notificationEnabled) {
            contextMenu.add(3, i, 0, R.string.context_set_alarm);
        }
        if (shareEnabled) {
            contextMenu.add(4, i, 0, R.string.context_share_track);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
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
     * Builds the share text for one item: the title, then in parentheses whichever of artist,
     * album and year are non-empty, joined by ", ", then for streams a space and the URI. Example:
     * title "Song", empty artist, album "LP" and year "1999" give "Song (LP, 1999)". An item
     * without a title falls back to its URI, and a null item to "". The result is then placed into
     * the share_now_playing format string.
     */
    private String describeTrack(AudioItem i) {
        String track = "";
        if (i != null) {
            if (i.title != null && i.title.length() > 0) {
                String title = i.title;
                String artist = i.artist;
                String album = i.album;
                String year = i.year;
                boolean hasArtist = !(artist == null || artist.length() <= 0);
                boolean hasAlbum = !(album == null || album.length() <= 0);
                boolean hasYear = !(year == null || year.length() <= 0);
                if (hasArtist || hasAlbum || hasYear) {
                    track = title + " (";
                    if (hasArtist) {
                        track = track + artist;
                        if (hasAlbum) {
                            track = track + ", " + album;
                        }
                        if (hasYear) {
                            track = track + ", " + year;
                        }
                    } else if (hasAlbum) {
                        track = track + album;
                        if (hasYear) {
                            track = track + ", " + year;
                        }
                    } else if (hasYear) {
                        track = track + year;
                    }
                    track = track + ")";
                } else {
                    track = title;
                }
                // Streams also carry their URI after a space: a stream titled "Live" with URI u
                // and no metadata yields "Live u".
                if (i.isStream()) {
                    if (track.length() > 0) {
                        track = track + " ";
                    }
                    track = track + i.uri;
                }
            } else if (i.uri != null && i.uri.length() > 0) {
                track = i.uri;
            }
        }
        return getString(R.string.share_now_playing, new Object[]{track});
    }

    /**
     * Step of the ringtone flow that runs once write-settings access is settled. It stores the
     * request in the pending fields, then acts at once when WRITE_EXTERNAL_STORAGE is held, asks
     * the system directly, or shows a rationale first. The system prompt answers in
     * onRequestPermissionsResult, which reads the index back from pendingRequestValue because the
     * callback only gets the request code.
     */
    private void requestRingtoneAccess(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestValue = itemIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) != 0) {
            boolean requestRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            // With no rationale needed, the request goes straight to the system and the method
            // returns with the pending fields still set, since onRequestPermissionsResult needs
            // them.
            if (!requestRationale) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
                return;
            } else {
                showChoiceDialog(getString(R.string.storage_permission_rationale), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. The
                        // positive case re-requests with the field pendingRequestCode, read at
                        // click time rather than taken from the method parameter. The two hold the
                        // same value unless another request overwrites the field while the dialog
                        // is open.
                        switch (i) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio234616.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case -2:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
            }
        } else {
            // Request codes map to ringtone types: 1 to 1, 2 to 2, and 3 to 4, which are the
            // values getRingtoneTypeName knows. Any other code does nothing but still clears the
            // pending fields.
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, 1);
                    break;
                case 2:
                    setRingtone(itemIndex, 2);
                    break;
                case 3:
                    setRingtone(itemIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    // The same listener handles both the positive and the negative button.
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The cancel listener covers dismissal by the back key or a touch outside, which fires
        // neither button, so callers clear their pending state there as well.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.station_parent_classes);
    }

    /**
     * On connect, the service instance is taken from the binder and the playlists are reconciled.
     * A service with no playlist or an empty one receives this playlist. If the service already
     * holds a matching playlist, its instance is adopted here, so the activity and service share
     * one object with the service's current index and state. Pending autoplay runs last, because
     * playTrack needs audioService to be set.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service that is playing this playlist means the position text should resume
            // blinking after recreation.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The adapter gets the same service instance, so its rows follow the service's
                    // current index rather than the activity's separately loaded copy.
                    Radio234616.this.playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launching intent wins over playing the first track.
                // Each is consumed, so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The system calls this when the connection is lost unexpectedly, not after
            // unbindService. onStop's own unbind clears the flags separately.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service taken from the binder and marks it bound, then opens
     * "audio_cache.dat" before calling mergeAndDelete with the station's own cache file name.
     * onServiceDisconnected drops cacheHelper along with the flag.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234616_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialogs: the framework calls this once per id and then calls onPrepareDialog before
     * each showing, so content is set there. Id 2 is the track-info result and id 3 is the
     * indeterminate progress shown while a fetch runs; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog fills its views and onSaveInstanceState
                // reads its scroll offset; both check it for null.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.station_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear the flag, so a later save does not mark
                                // the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.track_info_loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the task and removing the dialog discards it, so the next
                        // showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
                        // The null check skips all this when the fetch has already finished and
                        // cleared the task.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * Used when the app may not change system settings. The positive button opens the system
     * MANAGE_WRITE_SETTINGS screen for this package with request code 50, and onActivityResult
     * picks up the outcome using the pending fields stored here. The negative button or a
     * dismissal clears them.
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestValue = itemIndex;
        showChoiceDialog(getString(R.string.write_settings_rationale), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                        startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        });
    }

    /**
     * Before API 23 this permission is granted at install time, so the check reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. The code checks
     * canWriteSettings again rather than using resultCode. If access is now granted and a request
     * is pending, the ringtone flow resumes at the storage-permission step; otherwise the request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    requestRingtoneAccess(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refreshes the position text, and the seek bar when one is held, then reposts itself after
     * 1000 ms while the service is playing. It therefore ticks once a second until playback stops
     * or onStop removes it. A position of -1 shows "0:00". It is posted on the seek bar when one
     * exists, else on positionView, and onStop removes it from both.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                String timeText;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                        setPositionText(timeText);
                    } else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                        setPositionText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                        return;
                    }
                    return;
                }
                position = audioService.getPosition();
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                    setPositionText(timeText);
                } else {
                    timeText = "0:00";
                    setPositionText(timeText);
                }
                if (audioService.isPlaying()) {
                    positionView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    // Blinks the position text while playback is paused.
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips visibility. Starting from blinkVisible false, the first tick hides the
        // text and the next shows it, so one on-off cycle takes two ticks.
        @Override
        public final void run() {
            if (positionView != null) {
                if (blinkVisible) {
                    positionView.setVisibility(View.VISIBLE);
                } else {
                    positionView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forces the text visible after stopping, so it is not left hidden mid-cycle. The whole step
     * is skipped while positionView is still null.
     */
    private void stopBlinking() {
        if (blinkTimer != null && positionView != null) {
            blinkTimer.stop();
            positionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up lazily because onStop drops the reference. The position text is
     * reset even when the layout has no seek bar.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekBar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setPositionText("0:00");
    }


    /**
     * Negative positions, such as -1, are ignored.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Names used in the failure toasts. The numbers match RingtoneManager's TYPE_RINGTONE (1),
     * TYPE_NOTIFICATION (2) and TYPE_ALARM (4). Any other type throws IllegalArgumentException,
     * and the callers here pass only these three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone_kind_ringtone);
            case 2:
                return getString(R.string.ringtone_kind_notification);
            case 4:
                return getString(R.string.ringtone_kind_alarm);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks conditions in order and shows a toast for the first that fails: external storage
     * mounted ("mounted" is Environment.MEDIA_MOUNTED), a playlist, a valid index with an item, a
     * non-stream item, and a phone when the type is 1. When all pass, SetRingtoneService is
     * started with the item, the playlist folder and the type.
     */
    private void setRingtone(int i, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(i)) {
                    item = playlist.getItem(i);
                }
                if (item != null) {
                    if (!item.type.isStream()) {
                        // Notification and alarm tones do not need telephony; only a ringtone
                        // (type 1) requires a phone.
                        if (isPhoneDevice() || ringtoneType != 1) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                            return;
                        }
                        Toast.makeText(this, R.string.ringtone_needs_phone, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(this, getString(R.string.ringtone_stream_refused, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.ringtone_needs_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service's local broadcasts while the activity is started. Broadcasts are
     * dropped unless the service is playing this activity's playlist, so playback of another
     * playlist leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setNowPlayingText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setPositionText("0:00");
                        break;
                    // On stop, the now-playing text is cleared unless it already shows the idle
                    // status, which is left in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.status_idle))) {
                            setNowPlayingText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position text but blinks it; Preparing, Stopped and Playing
                    // all stop the blink.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change the whole list is rebound, so row views pick up the new
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                String timeText;
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                    setPositionText(timeText);
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                setPositionText(TimeFormatter.format(position));
            } else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the idle status. A real text that arrives while
                // the service is Stopped and the screen is not showing idle is replaced by "",
                // matching the Stopped handling above.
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
            } else if (!"com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED falls through without action. ERROR shows its message when one is
                // present and leaves the text unchanged otherwise.
                String errorText = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setNowPlayingText(errorText);
                }
            }
        }
    }
    /**
     * statusText is recorded even when the view cannot be found, because it is saved across
     * recreation and compared with the idle string elsewhere. The view is looked up again after
     * onStop or playTrack clears the reference.
     */
    private void setNowPlayingText(String nowPlayingText) {
        statusText = nowPlayingText;
        if (nowPlayingView == null) {
            nowPlayingView = (TextView) findViewById(R.id.nowPlayingText);
        }
        if (nowPlayingView != null) {
            nowPlayingView.setText(nowPlayingText);
        }
    }

    private void setPositionText(String positionText) {
        if (positionView == null) {
            positionView = (TextView) findViewById(R.id.positionText);
        }
        if (positionView != null) {
            positionView.setText(positionText);
        }
    }

    /**
     * The pause control shows and the play control hides only while playing and while the service
     * plays this playlist; otherwise the reverse. The pause control is found by R.id.pauseButton
     * and held in previousButton.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
        if (previousButton == null) {
            previousButton = (ImageButton) findViewById(R.id.pauseButton);
        }
        if (previousButton != null) {
            if (showPause) {
                previousButton.setVisibility(View.VISIBLE);
            } else {
                previousButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the indicator if the menu item exists, and clears the pending flag either way so
     * onCreateOptionsMenu will not restart it.
     */
    private final void stopProgressAction() {
        if (progressMenuItem != null) {
            MenuItemProgress.stop(progressMenuItem);
        }
        progressStarted = false;
    }

    // Without a menu item yet, the progress is started once the menu is created.
    private final void startProgressAction() {
        boolean startNow = true;
        if (progressMenuItem != null) {
            MenuItemProgress.start(progressMenuItem);
            startNow = false;
        }
        progressStarted = startNow;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and a not-loaded answer starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev241078.app226377.Radio234616.PlaylistManager.action.LOAD", null,
                this, Radio234616_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234616_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist goes through the manager's static slot, set before startService so it is in
     * place when the service handles the intent, which carries only the file name. The manager
     * reports completion as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev241078.app226377.Radio234616.PlaylistManager.action.SAVE", null,
                this, Radio234616_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234616_playlist.json");
        Radio234616_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }


    /**
     * Background reconciliation of the cache service's per-URI records with the files on disk and
     * with what the audio service is playing. It reads everything through its activity field,
     * which must be set before execute. doInBackground returns whether any record changed, and
     * onPostExecute rebinds the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio234616 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both connectivity readings are taken once per run, so a change during the loop
                // is not seen until the next run.
                boolean storageAvailable = ConnectivityHelper.isWifi();
                boolean connected = ConnectivityHelper.isConnected();
                if (activity.audioService != null) {
                    // Playback status is applied only when the service plays this playlist.
                    // Otherwise checkState is false, the comparison item is AudioItem.empty(), and
                    // the playback branch further down is skipped.
                    boolean checkState = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem item = checkState ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled before each track, so cancel(true) in onStop
                    // ends it between tracks.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isSame = track.isSameAs(item);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Keeps the downloaded flag and the DOWNLOADED state consistent
                                // with the disk. If the flag is set but storageAvailable is false
                                // or the file is missing, the flag is cleared. If the flag is
                                // clear but the state is DOWNLOADED, the flag is set when the file
                                // exists, else the state drops to NONE. Example: state DOWNLOADED,
                                // flag false, file gone ends at NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the cacheItem fetched before the updates above,
                                // not from the service's updated record.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued track starts downloading once the device is connected,
                                // unless it is a stream or not downloadable.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!checkState || !isSame)) {
                                    // Reached for a row still marked PLAYING or STREAMING that is
                                    // not the service's current item, or for any such row when the
                                    // service plays another playlist; the row is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets its live status: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // that record untouched here.
                            if (checkState && isSame) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the disk-consistency part runs, and
                    // playback statuses are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
            return changed;
        }

        /**
         * The list is rebound only when the run was not cancelled, changed something, and the view
         * still exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!(isCancelled() || !changed.booleanValue() || activity.playlistView == null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Items with id -1 go straight to the superclass, since they carry no row. Otherwise the group
     * selects the action and the item id is the playlist index, as set by onCreateItemContextMenu.
     * Known groups return true even when a check fails and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Ringtone actions first check write-settings access, then continue with the storage
            // check in requestRingtoneAccess. The group number is passed on as the request code.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;
            case 2:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;
            case 3:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;
            // Shares a text/plain SEND intent built from describeTrack. An item that cannot be
            // found gets a toast and no intent.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String subject = describeTrack(audioItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.share_now_playing, new Object[]{ResourceColors.getLabel(this, appLabelId)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", subject);
                        } else {
                            Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // The progress dialog is shown first. Its onPrepareDialog reads trackInfoItem and
            // starts the fetch, and showTrackInfo later swaps it for the result dialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                // Download the track and play it when the download is done.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. Android
                        // treats PendingIntents that differ only in their extras as the same one
                        // and would hand back an earlier intent's extras.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio234616_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
                        }
                        // The manager's load intent is carried as a PendingIntent inside the play
                        // intent, under PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Radio234616_PlaylistManager.createLoadIntent(this, "Radio234616_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With a bound cache service the download starts directly. Otherwise
                            // the same request goes to AudioCacheService as a DOWNLOAD intent with
                            // the source URI, autoplay true and the PendingIntent to fire.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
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
            // Same eligibility as the download-and-play case, but autoplay is false and no
            // PendingIntent is attached.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Previous and next are sent only when the service plays this playlist and the chosen
            // row is playable. The intent carries no track index.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Resets the stored progress for the row's URI to 0 through setProgress2. It also
            // stops playback when the service plays this playlist and the row is playable. The
            // list is rebound only if something was done.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached copy, either directly through the bound service or with a DELETE
            // intent when the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Wires the views, restores saved state, then picks how to obtain the playlist. If the manager
     * is idle, an expandable playlist is loaded through it and a plain one is built from resource
     * arrays right here. If the manager is busy, its pending broadcast will deliver the playlist,
     * and only the progress indicator is restored. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.radio234616_title);
        ViewStub stub = (ViewStub) findViewById(R.id.toolbarBannerStub);
        if (stub != null) {
            stub.setLayoutResource(R.layout.station_player_bar);
            // -1 is View.NO_ID, so the inflated bar keeps the id from its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.playButton);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (previousButton == null) {
            previousButton = (ImageButton) findViewById(R.id.pauseButton);
        }
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        if (nextButton == null) {
            nextButton = (ImageButton) findViewById(R.id.skipButton);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recyclerView);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = ResourceColors.getDefaultColor(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending is true when the result dialog was open or a fetch was in progress
            // at save time. It changes the age limit used for loading below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The launch extras are read only on a fresh start, not after recreation.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        if (!Radio234616_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio234616_track_types, R.array.radio234616_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // With no track info pending, the saved playlist may be up to 86,400,000 ms (24
                // hours) old; otherwise 0 is passed as the age.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved playlist mode and repeat off, then shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio234616/radio_playlist_226377_241078_234616";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.radio234616_track_files, R.array.radio234616_track_titles,
                        R.array.radio234616_track_descriptions, R.array.radio234616_track_types);
                resourceExpander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                resourceExpander.playlistMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylist();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, no bundle supplies the expandable
                // flag, so it is computed here. The chained assignment gives needsRefreshAction
                // the same value.
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.radio234616_track_types, R.array.radio234616_track_files);
            }
            if (Radio234616_PlaylistManager.isExpanding(this)) {
                startProgressAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.main_linear_layout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColor for the theme-derived accent.
        applyThemeColor(-1);
    }


    /**
     * Items that set handled consume the event. The playlist-order items leave it false, so the
     * superclass also sees them. Refresh first stores the list position and player state, then
     * re-expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        String text;
        switch (menuItem.getItemId()) {
            case R.id.menu_item_party_mode:
                Toast.makeText(this, R.string.help_message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.menu_item_refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.menu_item_repeat_all_tracks:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.menu_item_repeat_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.menu_item_repeat_one_track:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // With an active service, the text is the service's now-playing text (ignored when it
            // equals the idle status), plus the stream URI for a stream item. Otherwise the
            // playlist's current item is described. If both give nothing, a generic line with the
            // app label is shared. Example: no active service and current index -1 yields the
            // generic line.
            case R.id.menu_item_share:
                text = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.status_idle))) {
                        text = getString(R.string.share_now_playing, new Object[]{nowPlaying});
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isStream()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.share_now_playing, new Object[]{ResourceColors.getLabel(this, appLabelId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.menu_item_play_in_sequential_order:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.menu_item_play_in_custom_order:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.skipButton:
                if (audioService != null) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    /**
     * Inflates the menu and trims it. The share item is pinned as an action (2 is
     * MenuItem.SHOW_AS_ACTION_ALWAYS) or removed. The refresh item is kept only when
     * needsRefreshAction is set; it then becomes progressMenuItem, so a progress request made
     * before the menu existed can be replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.station_options, menu);
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.menu_item_share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_station);
                }
            }
        } else {
            menu.removeItem(R.id.menu_item_share);
        }
        if (needsRefreshAction) {
            progressMenuItem = menu.findItem(R.id.menu_item_refresh);
            if (progressStarted) {
                startProgressAction();
            }
        } else {
            progressMenuItem = null;
            menu.removeItem(R.id.menu_item_refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancelling here stops a running fetch when the activity goes away, and the service reference
     * is dropped.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saving here stores the scroll position and player state each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * For id 2, copies the stored strings into the result dialog, hiding each section (top
     * divider, bottom divider and value) as a whole when its string is null or empty. For id 3,
     * starts the fetch that will replace the progress dialog: streams use Downloader unless their
     * URI equals lastBadHtml, assets use AssetTrackInfoTask on an opened file descriptor, and
     * other items use TrackInfoLoader on the URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.playerTitle);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_info_untitled));
                }
                View artistLine = trackInfoView.findViewById(R.id.artist_divider_top);
                View artistView = trackInfoView.findViewById(R.id.artist_divider_bottom);
                TextView artistValue = (TextView) trackInfoView.findViewById(R.id.artistText);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                    if (artistValue != null) {
                        artistValue.setVisibility(View.GONE);
                    }
                } else {
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.VISIBLE);
                    }
                    if (artistValue != null) {
                        artistValue.setText(trackInfoArtist);
                        artistValue.setVisibility(View.VISIBLE);
                    }
                }
                View albumLine = trackInfoView.findViewById(R.id.album_divider_top);
                View albumView = trackInfoView.findViewById(R.id.album_divider_bottom);
                TextView albumValue = (TextView) trackInfoView.findViewById(R.id.albumText);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                    if (albumValue != null) {
                        albumValue.setVisibility(View.GONE);
                    }
                } else {
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.VISIBLE);
                    }
                    if (albumValue != null) {
                        albumValue.setText(trackInfoAlbum);
                        albumValue.setVisibility(View.VISIBLE);
                    }
                }
                View yearLine = trackInfoView.findViewById(R.id.year_divider_top);
                View yearView = trackInfoView.findViewById(R.id.year_divider_bottom);
                TextView yearValue = (TextView) trackInfoView.findViewById(R.id.yearText);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                    if (yearValue != null) {
                        yearValue.setVisibility(View.GONE);
                    }
                } else {
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.VISIBLE);
                    }
                    if (yearValue != null) {
                        yearValue.setText(trackInfoYear);
                        yearValue.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_divider_top);
                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_divider_bottom);
                TextView shoutcastValue = (TextView) trackInfoView.findViewById(R.id.shoutcastText);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                    if (shoutcastValue != null) {
                        shoutcastValue.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastValue != null) {
                        shoutcastValue.setText(trackInfoShoutcast);
                        shoutcastValue.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionLine = trackInfoView.findViewById(R.id.description_divider_top);
                View descriptionView = trackInfoView.findViewById(R.id.description_divider_bottom);
                TextView descriptionValue = (TextView) trackInfoView.findViewById(R.id.descriptionText);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                    if (descriptionValue != null) {
                        descriptionValue.setVisibility(View.GONE);
                    }
                    return;
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.VISIBLE);
                }
                if (descriptionValue != null) {
                    descriptionValue.setText(trackInfoDescription);
                    descriptionValue.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.trackInfoScroll);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out its content.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isStream()) {
                    // A stream whose URI equals lastBadHtml skips the network fetch and shows its
                    // item data with empty stats.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        Downloader downloader = new Downloader(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackStats stats) {
                                showTrackInfo(item, stats);
                            }
                        });
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackStats.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackStats stats) {
                        showTrackInfo(item, stats);
                    }
                };
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "radio" and URI "a.mp3" open "radio/a.mp3"; a null or
                        // empty folder opens "a.mp3" from the asset root.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and empty
                        // stats are shown through the handler, so the user still gets the result
                        // dialog.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                TrackInfoLoader loader = new TrackInfoLoader(listener);
                trackInfoTask = loader;
                loader.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed in a
            // posted runnable that runs after this prepare call.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The mode goes to both this playlist and the service's, which can be separate objects. It is
     * saved under "PLAYLIST_MODE" so getPlaylistMode and later loads pick it up, and commit writes
     * synchronously. A toast appears only for a non-empty message, which the menu path does not
     * pass.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
        }
        SharedPreferences sharedPreferences = getActivityPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern for repeat mode, stored under "REPEAT_MODE". The service is told through
     * setRepeatMode rather than through a field on its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getActivityPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the toast on first use and only replaces its text afterwards. Null or empty messages
     * show nothing.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Stored values come from mode.name(), so valueOf reads them back. With nothing stored the
     * mode is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getActivityPreferences().getString("REPEAT_MODE", null);
        return (savedMode != null) ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    // The saved mode, else the playlist's, the service's, or SEQUENTIAL.
    private Playlist.PlaylistMode getPlaylistMode() {
        String savedMode = getActivityPreferences().getString("PLAYLIST_MODE", null);
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
        Playlist.PlaylistMode mode = (savedMode != null) ? Playlist.PlaylistMode.valueOf(savedMode) : null;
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the ones requestRingtoneAccess passed, mapped to ringtone types as there
     * (3 becomes 4), and the index comes from pendingRequestValue. Unknown codes go to the
     * superclass. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A grant is acted on only when grantResults is non-empty and grantResults[0] is 0
                // (PERMISSION_GRANTED). An interrupted request gives an empty array.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRequestValue, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRequestValue, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRequestValue, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }


    /**
     * Marks that a configuration change is under way before deferring to the superclass; onPause
     * resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match those read in onCreate, including the spelling "LastBad7Html". The
     * scroll offset is read from the live dialog only while it is open; otherwise no offset is
     * stored and onCreate reads 0. trackInfoItem is stored only when a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.trackInfoScroll);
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
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with flag 1 (Context.BIND_AUTO_CREATE), so the service is created if needed. The null
     * checks on the receivers keep repeated onStart calls from registering twice, and onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamingMode = PodcastPreferences.getStreamMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, 1);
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
                    "com.mivorio.dev241078.app226377.Radio234616.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234616.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234616.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Acts only when the service plays this playlist. The now-playing text is pulled from the
     * service only when nowPlayingView is null, as after onStop or playTrack clear it; otherwise
     * broadcasts keep it current. The updater is removed before being reposted, so this call does
     * not add a second pending copy on positionView.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            int position;
            String text;
            if (audioService.isActive()) {
                if (nowPlayingView == null) {
                    text = audioService.getNowPlayingText();
                    setNowPlayingText(text);
                }
                position = audioService.getPosition();
                if (position != -1) {
                    text = TimeFormatter.format(position);
                    setPositionText(text);
                } else {
                    text = "0:00";
                    setPositionText(text);
                }
                if (audioService.isPlaying() && positionView != null) {
                    positionView.removeCallbacks(progressUpdater);
                    positionView.postDelayed(progressUpdater, 1000);
                }
            } else {
                text = "0:00";
                setPositionText(text);
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Playlist.matches decides whether the service's playlist is this station's. A missing service
     * or playlist counts as not playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Steps run in order: a playlist save (expandable playlists only, skipped while the manager is
     * already saving or expanding), cancelling the cache task, unbinding, removing the receivers,
     * and stopping the UI timers. View references are dropped so the lazy lookups run again after
     * a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio234616_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blinking and the progress updates restart from onServiceConnected.
        stopBlinking();
        if (positionView != null) {
            positionView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        nowPlayingView = null;
        seekBar = null;
        stopProgressAction();
    }


    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Seeds the manager's static slot with a playlist built from the station's path, modes and
     * owner but without the resource arrays. It then sends the four resource-array ids for the
     * manager to expand, asking it to save afterwards. The outcome arrives as PLAYLIST_EXPANDED or
     * as an ERROR with ERROR_EXPANDING, either of which stops the progress started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev241078.app226377.Radio234616.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio234616_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio234616/radio_playlist_226377_241078_234616";
        playlistExpander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        playlistExpander.playlistMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio234616_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio234616_track_files);
        expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio234616_track_titles);
        expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio234616_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio234616_track_types);
        expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234616_playlist.json");
        expandIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startProgressAction();
    }

    /**
     * Stores the first fully visible row (-1, meaning no such row, becomes 0), plus the playlist's
     * player state and current index, in the activity's own file from getPreferences(0), which is
     * separate from getActivityPreferences. refreshPlaylist reads listIndex back to restore the
     * scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Runs when the stopped activity comes back. For expandable playlists, the manager's status
     * decides: EXPANDED triggers a new expansion, and SAVED a reload that accepts data up to 24
     * hours old. Other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus playlistStatus = Radio234616_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Shared file for the mode preferences, opened with MODE_PRIVATE. Its name is fixed, so any
     * activity using the same name reads the same modes.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A primary colour of -1 leaves the bar alone. The accent is passed on in every case, and -1
     * there makes applyThemeColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.toolbarBannerStub);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }


    // -1 takes the accent colour from the theme attribute.
    private void applyThemeColor(int customColor) {
        // With -1, the accent becomes the contrast colour of the stationAccentColor theme
        // attribute, or stays at its previous value if the attribute does not resolve.
        // darkAccentColor is then the theme colour blended with that accent. The accent tints the
        // play, pause and skip buttons and the now-playing and position texts.
        int customAttr;
        if (customColor == -1) {
            customAttr = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
            if (customAttr != 0) {
                accentColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, customAttr));
            }
        } else {
            accentColor = customColor;
        }

        darkAccentColor = accentColor;
        customAttr = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
        if (customAttr != 0) {
            darkAccentColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, customAttr), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.playButton);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pauseButton);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvCurrentlyPlaying = (TextView) findViewById(R.id.nowPlayingText);
        if (tvCurrentlyPlaying != null) {
            tvCurrentlyPlaying.setTextColor(accentColor);
        }

        TextView tvPosition = (TextView) findViewById(R.id.positionText);
        if (tvPosition != null) {
            tvPosition.setTextColor(accentColor);
        }

        ImageView nextBtn = (ImageView) findViewById(R.id.skipButton);
        if (nextBtn != null) {
            nextBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Delegates to the static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        String key = "material";
        return reachabilityHelper.isReachable(this, key);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The banner is requested again after the superclass's delayed load step has run.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.main_linear_layout));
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
     * Dispatches on view id. Play hands the playlist to the service and starts it at the
     * playlist's current index, or 0 without a playlist. The pauseButton view sends the service's
     * previous action, and skipButton sends its next action. The shuffle button toggles between
     * SEQUENTIAL and SHUFFLE, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.playButton) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int index = 0;
                if (this.playlist != null) {
                    index = this.playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pauseButton) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.skipButton) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.next_button) {
            // When the service plays this playlist this button stops it. Otherwise it moves the
            // current index back.
            if (isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                // From index 3 this tries 2. The index moves only when isValidIndex accepts the
                // neighbour, but the list is rebound either way.
                int previousIndex = this.playlist.getCurrentIndex() - 1;
                if (this.playlist.isValidIndex(previousIndex)) {
                    this.playlist.setCurrentIndex(previousIndex);
                }
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.previous_button) {
            if (isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                // Mirror of the branch above: it tries one row forward, moves only when
                // isValidIndex accepts the target, and rebinds the list regardless.
                int nextIndex = this.playlist.getCurrentIndex() + 1;
                if (this.playlist.isValidIndex(nextIndex)) {
                    this.playlist.setCurrentIndex(nextIndex);
                }
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.shuffleModeButton) {
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.order_shuffle_toast));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.order_sequential_toast));
            }
        } else if (id == R.id.repeatModeButton) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_toast));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_toast));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off_toast));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.radio234616_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.station_screen);
    }

    /**
     * True for any non-null URL that differs from lastBadHtml. With lastBadHtml null, every
     * non-null URL counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Fetch listeners call this. It clears the fetch state at once, then posts the dialog work to
     * the handler so it runs on the main thread whatever thread the listener used. There, the
     * progress dialog is removed, the fields are filled, the scroll is reset and the result dialog
     * is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Example with stats: item title "Station" and song title "Tune" give "Station", a blank line,
     * then "Tune". The stream block lists, one per line: online or offline (non-zero streamStatus
     * means online), current and unique listeners, peak, maximum, and bitrate. With null stats, or
     * the same reference TrackStats.empty() returns, only the item title is used. Artist, album
     * and year are blanked so their sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackStats stats) {
        String shoutcastInfo;
        if (stats != null && stats != TrackStats.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + separator + separator + stats.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder().append(getString(stats.streamStatus != 0 ? R.string.stream_online : R.string.stream_offline))
                    .append(separator)
                    .append(getString(R.string.stream_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(separator).append(getString(R.string.stream_peak_listeners, Integer.valueOf(stats.peakListeners))).append(separator)
                    .append(getString(R.string.stream_max_listeners, Integer.valueOf(stats.maxListeners))).append(separator)
                    .append(getString(R.string.stream_bitrate, Integer.valueOf(stats.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE, so any radio type counts as a phone, and a missing
     * manager is treated as one too.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != 0 ? true : false;
    }

    // Keeps the service's playlist and current track in step with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a different but matching instance, its current track is
                // carried over. The service's own index is kept if it still points at the
                // service's current item; otherwise the current item's position in the new list is
                // looked up, first by item and then by URI. A non-matching service playlist ends
                // the method without handing anything over.
                if (audioServicePlaylist != newPlaylist) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int i = audioServicePlaylist.getCurrentIndex();
                    if (i == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            i = newPlaylist.indexOf(currentItem);
                            if (i == -1) {
                                i = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                // The new playlist takes the service's real playback state. When the service
                // already holds this same instance, only this copy and the handover below apply.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Acts on the manager's broadcasts. LOADED and EXPANDED install the manager's playlist with
     * the saved repeat and order modes, sync it into the service and refresh the list. LOADED also
     * saves it and restarts blinking when paused. NOT_LOADED starts an expansion, SAVED takes no
     * action, and an ERROR with ERROR_EXPANDING stops the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.Radio234616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the
                // playlist shown before the load. It is true when the service has no playlist or
                // was playing this station.
                boolean playAfterLoad = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Radio234616_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylist();
                    savePlaylist();
                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev241078.app226377.Radio234616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226377.Radio234616.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playAfterLoad = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Radio234616_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylist();
                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopProgressAction();
            } else if (!"com.mivorio.dev241078.app226377.Radio234616.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev241078.app226377.Radio234616.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that names no PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgressAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, then scrolls to the
     * row saved by savePlaybackState. With the service bound, pending autoplay runs only when the
     * service is stopped, or paused on another playlist, so playback already under way is not
     * interrupted. The autoplay index is dropped either way.
     */
    private void refreshPlaylist() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.radio234616_playlist_row));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int i = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.playFirstPending) {
                boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(0);
                }
            } else {
                return;
            }
            this.playFirstPending = false;
        }
    }


    /**
     * Sets the playlist's current index, then needs both an adapter item at that index and a
     * service. The service gets the playlist and a play intent carrying the index, and
     * nowPlayingView is cleared so refreshPlaybackUi reloads the text. Without a live binding, the
     * same intent is used to bind, and the UI refresh is left to onServiceConnected.
     */
    private void playTrack(int streamIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(streamIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(streamIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", streamIndex);
            this.startService(intent);
            this.nowPlayingView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, 1);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Yields "radio_event": the lower-cased type name with a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
}
