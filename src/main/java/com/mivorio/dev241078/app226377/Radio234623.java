/*
 * Runs a playlist audio screen. It builds the playlist from resource arrays or loads it through
 * Radio234623_PlaylistManager, lists it in a RecyclerView, and sends play, pause, stop, previous
 * and next requests to a bound AudioService as startService intents. onStart binds the service and
 * registers three local receivers; onStop saves the list, unbinds and unregisters them. The
 * audioConnection callback and PlaylistManagerReceiver reconcile this screen's playlist with the
 * service's and run any pending auto-play. AudioServiceReceiver, progressUpdater and a BlinkTimer
 * keep the time label, now-playing text and buttons current, and context-menu items set ringtones,
 * share, manage AudioCacheService downloads or load a track-info dialog.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

public class Radio234623 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean allowFallback = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent is
     * reachable for the "material" key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * Created on the thread that builds the activity, so runnables posted from background
     * track-info callbacks run on that thread's looper, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, read once in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * -1 means none; onServiceConnected or refreshPlaylistView plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Both colors are overwritten by applyThemeColor, which onCreate calls, so these initial
     * values only apply before that call.
     */
    private int tintColor = -536870913;
    private int currentColor = -536870913;
    /**
     * Toolbar background color from onToolbarSwatchReady, applied to the playback banner; stays 0
     * until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Set from the binder in audioConnection and dropped in onDestroy; the binder's reference may
     * also yield null, so code here checks it before use, directly or through isPlayingPlaylist.
     */
    private AudioService audioService;
    /**
     * Connection used by onStart and playTrack; its connect callback is where the service's
     * playlist and this screen's playlist are reconciled.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Order matters: the service reference is stored and the UI refreshed first, then the
        // playlists are reconciled, and only then is a pending auto-play started, since playTrack
        // needs both audioService and playlist.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused service playing this screen's list makes the time label blink until a
            // Playing, Stopped or Preparing broadcast stops it.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty list that isSameAs this one, the
                // service's object is adopted, so current index and player state come from the
                // service; a non-empty different list is left untouched. An empty or missing
                // service list is replaced by this screen's list in the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track takes priority over a generic pending auto-play, which starts
                // at index 0. Both are cleared so a later reconnect, such as after onStop and
                // onStart, does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * serviceBound is true between a connect callback and onStop's unbind; serviceBinding marks a
     * bind request already made. onStart binds only when both are false, and onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches: these four gate the ringtone, save, cache and share-track context-menu
     * entries and their handlers in onContextItemSelected; showShareAction decides whether the
     * share item stays in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean downloadEnabled = false;
    private boolean cacheEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * LocalBroadcastManager keeps the service and playlist-manager broadcasts inside this process;
     * registrations are made in onStart and removed in onStop.
     */
    private LocalBroadcastManager receiverRegistry;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private Radio234623.CacheSyncTask syncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, looked up in onCreateOptionsMenu; null before the menu exists or
     * when needRefreshAction is false and the item is removed.
     */
    private MenuItem progressMenuItem;
    /**
     * Remembers that the refresh spinner was requested before progressMenuItem existed;
     * onCreateOptionsMenu starts it then. It is saved in instance state so a recreated screen
     * keeps spinning.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the menu; set in onCreate when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from Radio234623_PlaylistManager instead of being built
     * directly; onStop saves and onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
    /**
     * This screen's playlist. It may be a different object from the service's even when isSameAs
     * matches, so the mode setters write to both.
     */
    @Nullable
    private Playlist playlist;
    /**
     * Request to start from track 0 once the service and playlist are both present; consumed
     * together with autoPlayTrack.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Cache service and its bound flag, set by cacheConnection; CacheSyncTask needs it, and
     * several context-menu actions fall back to startService intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheCallback cacheConnectionTask;
    /**
     * On connect, the shared "audio_cache.dat" file is opened first and only then is
     * mergeAndDelete called with this screen's own cache file name, so the merge has an open
     * target.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234623_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheConnectionTask = null;
        }
    };
    /**
     * -1 means unset; onCreate replaces it with ResourceColors.getDefaultColor, and the share
     * actions turn it into a fallback label through ResourceColors.getLabel.
     */
    int accentColor = -1;
    /**
     * Optional seek bar, looked up lazily when a Stopped broadcast arrives and reset to null in
     * onStop; progressUpdater and the position broadcast update it only when present.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView nowPlayingView;
    /**
     * Playback buttons are found lazily and may be absent from the inflated controls, so each use
     * checks for null.
     */
    @Nullable
    private ImageButton playButton;
    @Nullable
    private ImageButton skipButton;
    @Nullable
    private ImageButton stopButton;
    /**
     * Each tick flips the time label between visible and invisible, making it blink while the
     * service is paused; every place that stops it also forces the label visible so it is not left
     * hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility the next blink tick applies: true shows the label, false hides it. Starting at
     * false, the first tick hides the label.
     */
    private boolean blinkVisible = false;
    /**
     * Polls the service position once a second while it is playing. It reposts itself only when
     * isPlaying is true, so the loop ends by itself on pause or stop; onStop also removes any
     * pending post from both views. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int pos;
            if (audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Last text passed to setTrackName, kept even when the view is missing, saved in instance
     * state and compared with the not_set string to decide whether to blank the label on stop.
     */
    private String statusText;

    /**
     * Builds the share text for a track: the title, then a parenthesised list of the non-empty
     * album, artist and year joined by ", ", then the URI for streams. Example: title "Song", no
     * album, artist "Band", year "1999" gives "Song (Band, 1999)". With no title the bare URI is
     * used, and a null track yields an empty message; the message is then wrapped by the
     * event_share_text format.
     */
    private String formatTrackLabel(@Nullable AudioItem track) {
        String message = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    message = title + " (";
                    if (hasAlbum) {
                        message = message + album;
                        if (hasArtist) {
                            message = message + ", " + artist;
                        }
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    } else if (hasArtist) {
                        message = message + artist;
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    } else if (hasYear) {
                        message = message + year;
                    }
                    message = message + ")";
                } else {
                    message = title;
                }
                // Streams also carry their address: "Song (Band)" becomes "Song (Band) " followed
                // by the URI.
                if (track.isStream()) {
                    String uri = track.uri;
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    message = track.uri;
                }
            }
        }
        return this.getString(R.string.event_share_text, new Object[]{message});
    }

    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private StreamMode playbackSource = StreamMode.STREAM;

    /**
     * requestCode 1, 2 or 3 selects the phone ringtone, notification or alarm type, and the second
     * argument carries the playlist position that setRingtone uses as its index. Both are kept in
     * pendingRequestCode and pendingRingtoneType so the rationale dialog,
     * onRequestPermissionsResult and onActivityResult can resume the request; each path that ends
     * the request resets them to -1.
     */
    private void setRingtoneWithPermission(int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shown when Android suggests a rationale: OK asks for the storage permission with
                // the pending request code, while Cancel or dismissing the dialog drops the
                // pending request.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio234623.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.ringtone_permission_rationale), dialogClickListener, cancelListener);
                return;
            } else {
                // No rationale needed: the permission is requested directly and the pending values
                // stay set for onRequestPermissionsResult, which uses and then clears them.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted: act at once. A request code outside 1 to 3 does nothing
            // but still clears the pending values.
            switch (requestCode) {
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, accepting it only if it is younger
     * than maxAgeMillis. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, the latter leading to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234623.PlaylistManager.action.LOAD", null, this, Radio234623_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234623_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from a track-info task listener with the finished stats. It clears the task
     * references, then posts the dialog work to handler: the progress dialog is removed, the info
     * fields are filled, and showDialog triggers onPrepareDialog, which copies the fields into the
     * dialog views.
     */
    void prepareTrackInfo(@NonNull final AudioItem item, @Nullable final TrackStats stats) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ID_PROGRESS_INDETERMINATE);
                    AudioItem item2 = item;
                    TrackStats stats2 = stats;
                    String shoutcast = "";
                    // Without stats only the item title is shown. The comparison with
                    // TrackStats.empty() uses ==, so it matches only when stats is that same
                    // object.
                    if (stats2 == null || stats2 == TrackStats.empty()) {
                        trackTitle = item2.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Tune" give "Station", a
                        // blank line, then "Tune", using the platform line separator; an empty
                        // song title leaves just "Station".
                        trackTitle = stats2.getSongTitle().length() > 0 ? item2.title + newline + newline + stats2.getSongTitle() : item2.title;
                        // Five lines, in order: the live or notlive string chosen by a non-zero
                        // streamStatus, current and max listeners, uniqueListeners under the
                        // tracks_ct string, bitrate under the votes_ct string, and peakListeners.
                        shoutcast = getString(stats2.streamStatus != 0 ? R.string.live : R.string.notlive) + newline + getString(R.string.listeners, stats2.currentListeners, stats2.maxListeners) + newline + getString(R.string.tracks_ct, stats2.uniqueListeners) + newline + getString(R.string.votes_ct, stats2.bitrate) + newline + getString(R.string.peak_listener_ct, stats2.peakListeners);
                    }
                    trackShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows;
                    // infoScrollY resets so the new description opens at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item2.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's playlist, to the service's playlist, and to the shared
     * preferences read by getPlaylistMode. commit writes synchronously, so a following
     * getPlaylistMode sees the new value. The toast shows only for a non-empty status, so menu
     * callers passing null change the mode silently.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, @Nullable String status) {
        Playlist currentPlaylist;
        if (playlist != null) {
            playlist.playlistMode = mode;
        }
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = mode;
        }
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: the service is told through its setter,
     * the local playlist field is set, and the preference is committed so getRepeatMode returns
     * it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * One listener handles both buttons, telling them apart by the which value; back or an outside
     * touch reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and skip buttons swap: the skip button is visible only while the service is playing
     * this screen's playlist, and the play button otherwise. The stop button is not changed here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showStop = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.button_play);
        }
        if (playButton != null) {
            if (showStop) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (skipButton == null) {
            skipButton = (ImageButton) findViewById(R.id.button_skip);
        }
        if (skipButton != null) {
            if (showStop) {
                skipButton.setVisibility(View.VISIBLE);
            } else {
                skipButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * file at the path the cache service maps the name to.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null path not equal to lastBadHtml; with lastBadHtml null, every non-null
     * path differs. onPrepareDialog uses it to choose between downloading stream stats and showing
     * the item without them.
     */
    private boolean differsFromLastHtml(String finalPathSegment) {
        return finalPathSegment != null && !finalPathSegment.equals(lastBadHtml);
    }

    /**
     * Restored in onCreate and saved in onSaveInstanceState under the "LastBad7Html" key; read by
     * differsFromLastHtml.
     */
    volatile String lastBadHtml;

    /**
     * Used when canWriteSettings is false. The pending values are stored first; OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * resumes through setRingtoneWithPermission if access was granted there. Cancel or dismissal
     * drops the request.
     */
    private void requestWriteSettings(int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(getString(R.string.ringtone_settings_rationale), dialogClickListener, cancelListener);
    }

    // Copies the current track position and state from the service's playlist into a newly loaded one.
    private void setPlaylistFromBroadcast(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list. When the service has no list, the
        // new one is handed over directly without any index work.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the new list to playlist before calling, so this is false only
                // when the service already holds that very object. A service list that is neither
                // that object nor isSameAs the new one is left alone and the method returns early.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the service's current
                    // item; otherwise the current item is searched in the new list by equality and
                    // then by URI. Example: service index 3 but its current item sits at position
                    // 5 of the new list gives 5; no match gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reports what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Scroll offset of the track-info dialog; captured in onSaveInstanceState and reapplied after
     * the description is set in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and queried in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View infoView;
    /**
     * Texts shown in the track-info dialog; each row with a null or empty value is hidden, and all
     * six are saved and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; saved in instance state so a recreated screen knows a
     * request was in flight, and cleared when the request ends or is cancelled.
     */
    AudioItem infoItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * True while the track-info dialog should be shown; the dialog's OK and cancel listeners clear
     * it.
     */
    boolean showingTrackInfo;

    /**
     * Reuses one Toast so a new message replaces the one on screen instead of queueing behind it;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the foreground color for the playback banner. An argument of -1 means derive it from
     * the theme as the contrast color of the colorTint attribute; if that attribute cannot be
     * resolved, currentColor keeps its previous value. tintColor is then currentColor blended with
     * the colorTint color when available, and the play, skip and stop icons and the two text views
     * are tinted with currentColor.
     */
    private void applyThemeColor(int toolbarAccent) {
        if (toolbarAccent == -1) {
            int resId = ThemeAttributes.resolveAttribute(this, R.attr.colorTint);
            if (resId != 0) {
                toolbarAccent = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, resId));
                currentColor = toolbarAccent;
            }
        } else {
            currentColor = toolbarAccent;
        }
        tintColor = currentColor;
        int tintResId = ThemeAttributes.resolveAttribute(this, R.attr.colorTint);
        if (tintResId != 0) {
            tintColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, tintResId), currentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.button_play);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.button_skip);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.nowPlayingText);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        textView = (TextView) findViewById(R.id.time_view);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        imageView = (ImageView) findViewById(R.id.button_stop);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;

    /**
     * index is a playlist position. The checks run in this order: external storage mounted,
     * playlist present, item present, item not remote, and, for the phone ringtone only, a
     * telephony radio. Notification and alarm sounds are allowed without telephony.
     * SetRingtoneService does the work, given the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!externalStorageAvailable) {
            // getRingtoneTypeName throws for any type other than alarm, notification or ringtone,
            // so only those three RingtoneManager constants may be passed.
            Toast.makeText(this, getString(R.string.ringtone_needs_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            // An invalid index gives a null item and the item-not-found toast.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isStream()) {
                    Toast.makeText(this, getString(R.string.toast_ringtone_set_failed, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.toast_ringtone_phone_required, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.toast_ringtone_item_not_found, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.toast_ringtone_playlist_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up on first use; when the layout has no time_view the call does nothing.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_view);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Marks the index in the local list, fetches the item through the adapter, hands the list to
     * the service and sends the play action with TRACK_INDEX. Nothing is sent without a service or
     * when the adapter has no item at that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached view makes the next updatePlaybackUi call setTrackName with the
            // service's new now-playing text, because it only does so when nowPlayingView is null.
            nowPlayingView = null;
            // If the service is not bound yet, binding now lets onServiceConnected refresh the UI
            // once the connection arrives; otherwise the UI is refreshed immediately.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even if the view is missing so the text survives into
     * onSaveInstanceState.
     */
    private void setTrackName(String text) {
        statusText = text;
        if (nowPlayingView == null) {
            nowPlayingView = (TextView) findViewById(R.id.nowPlayingText);
        }
        if (nowPlayingView != null) {
            nowPlayingView.setText(text);
        }
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_PROGRESS_INDETERMINATE = 3;

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int strID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                strID = R.string.alarm;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strID = R.string.notification;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                strID = R.string.phone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(strID);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion from the resource arrays. The playlist skeleton (path, mode, owner
     * class) goes to the manager through its static setCurrentPlaylist before the service starts,
     * and the intent carries the four resource array ids; the manager saves the result and answers
     * with PLAYLIST_EXPANDED. Repeat mode starts OFF here, but PlaylistManagerReceiver reapplies
     * the saved repeat and playlist modes when the list arrives. The spinner starts now and stops
     * when the expansion finishes or fails.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234623.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234623_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Radio234623/radio_playlist_226377_241078_234623";
        playlistBuilder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        playlistBuilder.playlistMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();
        Radio234623_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_types);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234623_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Preference file for the playlist and repeat modes, separate from getPreferences, which
     * stores the list scroll position and player state.
     */
    @NonNull
    private SharedPreferences getPlaylistPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the saved preference, then this screen's playlist, then the service, then
     * SEQUENTIAL. A saved name that is not a PlaylistMode constant makes valueOf throw
     * IllegalArgumentException. The result can be null when the local playlist exists but has no
     * mode.
     */
    @Nullable
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        String savedMode = getPlaylistPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(savedMode);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            } else if (audioService != null) {
                return audioService.getPlaylistMode();
            } else {
                return Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Precedence: the saved preference, then a non-null mode on the local playlist, then OFF;
     * unlike getPlaylistMode, the service is not consulted and null is never returned.
     */
    @NonNull
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPlaylistPrefs().getString("REPEAT_MODE", null);
        if (savedMode != null) {
            return Playlist.RepeatMode.valueOf(savedMode);
        }
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, then runs any pending
     * auto-play. Auto-play starts only when the service is active, or when it is paused on a
     * different list, so a paused session of this same list is not restarted. Example:
     * autoPlayTrack 2 with the service paused on this list plays nothing and still resets
     * autoPlayTrack to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as the click and context-menu listener, which is why
            // onItemClick and onCreateItemContextMenu receive row positions.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.radio234623_playlist_row));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: return before clearing autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row (0 when none is) so refreshPlaylistView can scroll back
     * to it, plus the playlist's player state name and current index. Runs in onPause and before a
     * manual refresh.
     */
    private void savePlaylistState() {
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
     * True only when the service exists and its playlist isSameAs this screen's; most UI updates
     * and all AudioServiceReceiver handling depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0, writing system settings needed no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Treats a missing TelephonyManager as having telephony; only a PHONE_TYPE_NONE answer counts
     * as no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts the refresh spinner if the menu item exists; otherwise records the request so
     * onCreateOptionsMenu starts it once the menu is built.
     */
    private void updateRefreshMenu() {
        if (progressMenuItem != null) {
            MenuItemProgress.start(progressMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the spinner and cancels any deferred start.
     */
    private void hideRefreshMenu() {
        if (progressMenuItem != null) {
            MenuItemProgress.stop(progressMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the banner only while the service plays this screen's playlist. When active, the
     * now-playing text is read only if nowPlayingView was cleared, the time label shows the
     * position or "0:00", and the progress loop starts if playing; when inactive, the label shows
     * "0:00". The play and skip buttons follow isPlaying either way.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (nowPlayingView == null) {
                    setTrackName(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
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
     * The playlist reaches the manager through its static setCurrentPlaylist, not the intent, so
     * it is set before startService; the file name is the same one loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234623.PlaylistManager.action.SAVE", null, this, Radio234623_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234623_playlist.json");
        Radio234623_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and the group id as its action: 6 opens
     * track info (titled with the share string), 1 ringtone, 2 save, 3 cache, 4 share track; the
     * ringtone entry also needs telephony. onContextItemSelected reads both ids back. If the item
     * is null the header reports an error and the feature entries are still added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.share);
                } else {
                    menu.setHeaderTitle(R.string.unable_to_get_track_data);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.ringtone);
                }
                if (downloadEnabled) {
                    menu.add(2, position, 0, R.string.save);
                }
                if (cacheEnabled) {
                    menu.add(3, position, 0, R.string.cache);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.share_track);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.activity_title_radio);
    }

    @Nullable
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
        return getResources().getStringArray(R.array.podcasts_parents);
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
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If access is
     * now granted and a request is pending, the ringtone flow continues; otherwise the pending
     * request is dropped. The base class still receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the banner and transport buttons by view id; service actions go out as
     * startService intents built from the service's own action names.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.button_play) {
            // Play hands this screen's list to the service and starts at its current index, or 0
            // when there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.button_skip) {
            // The skip button, which updatePlayButtons shows while this list plays, sends the
            // service's pause action.
            if (audioService != null) {
                Intent nextIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
        } else if (id == R.id.button_stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.button_shuffle) {
            // While our playlist is playing, this asks the service for the previous track.
            // Otherwise it moves the local selection back and redraws the rows.
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
                Toast.makeText(this, R.string.toast_ringtone_playlist_not_found, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.button_repeat) {
            // Moves forward: the service's next action while this list plays, otherwise the local
            // index plus one when valid. Example: index 4 in a five-item list gives 5, which is
            // invalid, so the selection stays at 4 and the rows are just redrawn.
            if (isPlayingPlaylist()) {
                Intent shuffleIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(shuffleIntent);
            } else if (playlist != null) {
                int nextIndex = playlist.getCurrentIndex() + 1;
                if (playlist.isValidIndex(nextIndex)) {
                    playlist.setCurrentIndex(nextIndex);
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.toast_ringtone_playlist_not_found, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.button_playlist_mode) {
            // Toggle: SEQUENTIAL becomes SHUFFLE, and any other value, including null, becomes
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.toast_playlist_mode_shuffle));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.toast_playlist_mode_sequential));
            }
        } else if (id == R.id.button_repeat_mode) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.toast_playlist_repeat_one_track));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.toast_playlist_repeat_all_tracks));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.toast_playlist_repeat_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the playlist position set in onCreateItemContextMenu and the group id picks
     * the action. Unknown groups and id -1 go to the base class; every listed group returns true
     * even when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 reuse the group id as the request code, so they set the phone
            // ringtone, notification or alarm sound for the row. Write-settings access is asked
            // for first when missing; the storage permission follows in setRingtoneWithPermission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (downloadEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (cacheEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            // Shares formatTrackLabel's text for the row as plain text; with no playlist or no
            // item at the position only a toast is shown.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = formatTrackLabel(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.event_share_text, new Object[]{ResourceColors.getLabel(this, accentColor)});
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.toast_ringtone_item_not_found, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.toast_ringtone_playlist_not_found, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the info task.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isStream();
                        infoItem = audioItem;
                        showDialog(DIALOG_ID_PROGRESS_INDETERMINATE);
                    }
                }
                break;
            // Downloads the track and plays it when done. The play intent is wrapped in a
            // PendingIntent with a fresh IdGenerator request code, since PendingIntents with the
            // same request code and an equal intent would be shared; it also carries a
            // PendingIntent for reloading the saved playlist. Streams and non-downloadable items
            // are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234623_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio234623_PlaylistManager.createLoadIntent(this, "Radio234623_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same URI and
                            // autoplay intent go out as a DOWNLOAD service intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_cannot_cache_track, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without autoplay, through the bound cache service or a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 to 18 act only when the service plays this list and the position is
            // playable; 16 sends pause and 17 sends stop.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index);
                    if (isActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent skipIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(skipIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index);
                    if (isActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Stops playback and resets the row's cached progress to 0; when this list is not
            // playing, only the progress is reset, which needs the cache service. isActive is
            // reused to mean the rows need redrawing.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index);
                    if (isActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        isActive = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        isActive = true;
                    } else {
                        isActive = false;
                    }
                    if (isActive) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the row's file from the cache, directly or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Set-up order: the base class, the playback controls inflated into the toolbar stub, button
     * listeners, the RecyclerView, restored state, the auto-play extra, then the playlist itself.
     * restoringTrackInfo ends up true when the info dialog was showing or an info request was in
     * flight, which makes the playlist load ignore the saved file's age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo;
        super.onCreate(savedInstanceState);
        receiverRegistry = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.activity_title_radio);
        ViewStub playbackControlsStub = (ViewStub) findViewById(R.id.toolbarBannerStub);
        if (playbackControlsStub != null) {
            playbackControlsStub.setLayoutResource(R.layout.playback_controls);
            // NO_ID keeps the id given in the inflated layout instead of replacing it.
            playbackControlsStub.setInflatedId(View.NO_ID);
            View inflated = playbackControlsStub.inflate();
            if (inflated == null) {
                playbackControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.button_play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (skipButton == null) {
            skipButton = (ImageButton) findViewById(R.id.button_skip);
        }
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.button_stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.rv_podcast_episodes);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ResourceColors.getDefaultColor(this);
        }
        // Keys match those written in onSaveInstanceState; missing keys give null, false or 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackName(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The extra is read only on a fresh start, so a recreation after rotation does not replay
        // the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded asynchronously and arrives
        // through PlaylistManagerReceiver; otherwise the list is built synchronously from the
        // resource arrays and shown at once.
        if (!Radio234623_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.playlist_types, R.array.playlist_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start accepts a saved file up to 86,400,000 ms (24 hours) old;
                // with the info dialog showing or loading, the age limit is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio234623/radio_playlist_226377_241078_234623";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.playlist_files, R.array.playlist_titles,
                        R.array.playlist_descriptions, R.array.playlist_types);
                playlistBuilder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                playlistBuilder.playlistMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load or expansion is already running: the flags are derived only on a fresh start,
            // since they were restored otherwise, and the spinner shows if it is an expansion; the
            // result arrives as a broadcast.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.playlist_types, R.array.playlist_files);
            }
            if (Radio234623_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adbanner_layout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Theme-derived colors until onToolbarSwatchReady supplies an accent.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs on
     * every showDialog. Cancelling the progress dialog cancels the info task and removes the
     * dialog, so the next request builds a new one and onPrepareDialog starts a new task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case DIALOG_ID_PROGRESS_INDETERMINATE:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(DIALOG_ID_PROGRESS_INDETERMINATE);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is kept and pinned to the action bar only when showShareAction is set. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
     * starts as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.action_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.share_variant_white_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.action_share);
        }
        if (needRefreshAction) {
            progressMenuItem = menu.findItem(R.id.action_bar_refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            progressMenuItem = null;
            menu.removeItem(R.id.action_bar_refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adbanner_layout));
    }

    /**
     * Unbinding happens in onStop; here the running info task is cancelled and the service
     * reference dropped.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Every branch sets handled; items left unhandled go to the base class and its answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Saves the scroll position first, then rebuilds the playlist from resources with the
            // spinner running.
            case R.id.action_bar_refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.action_share:
                // Share text precedence: the active service's now-playing text, skipping the
                // not_set placeholder, plus the URI for a stream; else the local current track
                // through formatTrackLabel; else a label derived from accentColor.
                String trackLabel = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.not_set))) {
                        trackLabel = getString(R.string.event_share_text, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (trackLabel.length() > 0) {
                            trackLabel = trackLabel + " ";
                        }
                        trackLabel = trackLabel + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackLabel = formatTrackLabel(playlist.getCurrentItem());
                }
                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.event_share_text, ResourceColors.getLabel(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.action_bar_repeat_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.action_bar_repeat_one:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.action_bar_repeat_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // The mode items set handled to false, so after the mode changes the base class also
            // gets the item.
            case R.id.action_bar_playlist_mode_sequential:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.action_bar_playlist_mode_shuffle:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.button_stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.action_bar_lifetime_queued:
                Toast.makeText(this, R.string.toast_lifetime_unique_queued_audio, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five info rows, with its container and divider, is shown only when its text
        // is non-empty; the title row always shows, falling back to the untitled string.
        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && infoView != null) {
                TextView textView = (TextView) infoView.findViewById(R.id.text_view_title);
                if (textView != null) {
                    String title = null;
                    if (trackTitle != null && trackTitle.length() > 0) {
                        title = trackTitle;
                    } else {
                        title = getString(R.string.track_info_untitled);
                    }
                    textView.setText(title);
                }
                // update artist field
                View artistContainer = infoView.findViewById(R.id.artist_container);
                View artistDivider = infoView.findViewById(R.id.artist_divider);
                TextView artistView = (TextView) infoView.findViewById(R.id.artist_view);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistContainer != null) {
                        artistContainer.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistContainer != null) {
                        artistContainer.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // update album field
                View albumContainer = infoView.findViewById(R.id.album_container);
                View albumDivider = infoView.findViewById(R.id.album_divider);
                TextView albumView = (TextView) infoView.findViewById(R.id.album_view);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumContainer != null) {
                        albumContainer.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumContainer != null) {
                        albumContainer.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                // update year field
                View yearContainer = infoView.findViewById(R.id.year_container);
                View yearDivider = infoView.findViewById(R.id.year_divider);
                TextView yearView = (TextView) infoView.findViewById(R.id.year_view);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearContainer != null) {
                        yearContainer.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearContainer != null) {
                        yearContainer.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                // update shoutcast field
                View shoutcastContainer = infoView.findViewById(R.id.shoutcast_container);
                View shoutcastDivider = infoView.findViewById(R.id.shoutcast_divider);
                TextView shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast_view);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastContainer != null) {
                        shoutcastContainer.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastContainer != null) {
                        shoutcastContainer.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionContainer = infoView.findViewById(R.id.description_container);
                View descriptionDivider = infoView.findViewById(R.id.description_divider);
                TextView descriptionView = (TextView) infoView.findViewById(R.id.description_view);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionContainer != null) {
                        descriptionContainer.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable instead of immediately,
                        // after the description text has been set.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scroll_view);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionContainer != null) {
                        descriptionContainer.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_PROGRESS_INDETERMINATE) {
            // Starts the info task for infoItem. Streams whose URI differs from lastBadHtml are
            // fetched with Downloader, and a matching URI shows the item with empty stats.
            // Non-streams use AssetTrackInfoTask for assets and TrackInfoLoader otherwise. Each
            // task reports back through prepareTrackInfo.
            final AudioItem item = infoItem;
            if (item != null) {
                if (item.type.isStream()) {
                    if (differsFromLastHtml(item.uri)) {
                        infoItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackStats stats) {
                                prepareTrackInfo(item, stats);
                            }
                        };
                        Downloader downloader = new Downloader(callback);
                        infoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                    } else {
                        prepareTrackInfo(item, TrackStats.empty());
                    }
                } else {
                    infoItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackStats stats) {
                            prepareTrackInfo(item, stats);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
                        infoTask = assetTrackInfoTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String resourcePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws an IOException for a missing asset; the catch clears
                            // the request and posts the dialog removal and an error toast.
                            assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(resourcePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio234623.this.removeDialog(DIALOG_ID_PROGRESS_INDETERMINATE);
                                        Toast.makeText(Radio234623.this, R.string.unable_to_get_track_data, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoLoader trackInfoLoader = new TrackInfoLoader(callback);
                        infoTask = trackInfoLoader;
                        trackInfoLoader.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_ID_PROGRESS_INDETERMINATE);
                        Toast.makeText(Radio234623.this, R.string.unable_to_get_track_data, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Request codes 1 to 3 match those used by setRingtoneWithPermission; on a grant the stored
     * position is used as the index. A denial, or an empty result array as for an interrupted
     * request, does nothing. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For a manager-backed list, returning to the screen refreshes it according to the manager's
     * last status: EXPANDED expands again, SAVED reloads a file up to one day old, and other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus loadStatus = Radio234623_PlaylistManager.getStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Marks a configuration-change retention; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate restores. The scroll offset is saved only while the info dialog
     * shows, otherwise the key is absent and restores as 0; infoItem is written only when a
     * request is in flight.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scroller = infoView.findViewById(R.id.scroll_view);
            if (scroller != null) {
                infoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Re-reads the stream mode preference, binds the service with a START intent unless a bind is
     * done or pending, and registers the three receivers, each only if not already registered, so
     * repeated starts never double-register; onStop unregisters and nulls them. The final UI
     * refresh does nothing until the service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getStreamMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                receiverRegistry.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                receiverRegistry.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234623.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                receiverRegistry.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only manager-backed lists are saved, and not while the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio234623_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            receiverRegistry.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            receiverRegistry.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            receiverRegistry.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blinking and the progress updates restart from onStart and onServiceConnected.
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped so the next start looks them up again and updatePlaybackUi
        // re-reads the now-playing text; the spinner stops and any deferred start is cancelled.
        nowPlayingView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * A color of -1 leaves the banner background alone. The accent parameter shadows the
     * accentColor field and goes straight to applyThemeColor, where -1 means derive from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout statusLayout = (LinearLayout) findViewById(R.id.toolbarBannerStub);
            if (statusLayout != null) {
                statusLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_playlist_audio);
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
     * Handles the playlist manager's answers. Loaded and expanded lists replace this screen's
     * list, get the saved repeat and playlist modes, are reconciled with the service and shown.
     * NOT_LOADED starts an expansion, and of the error statuses only ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.Radio234623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so the comparison is with the previous
                // list: the service gets the new list only if it had none or was playing that same
                // list.
                boolean setSavedPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        setSavedPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio234623_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    setPlaylistFromBroadcast(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved again right away, so the file matches the reapplied
                    // modes and index.
                    savePlaylist();
                    if (setSavedPlaylist) {
                        // setSavedPlaylist is true only when audioService was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226377.Radio234623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226377.Radio234623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        setCurrentPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio234623_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    setPlaylistFromBroadcast(playlist);
                    refreshPlaylistView();
                    // No savePlaylist here, because expandPlaylist asked the manager to save after
                    // expanding.
                    if (setCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager had no list to give.
                hideRefreshMenu();
            } else if ("com.mivorio.dev241078.app226377.Radio234623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226377.Radio234623.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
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
     * Ignores every service broadcast unless the service is playing this screen's list, so another
     * screen's playback never changes this banner.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws
                    // otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        case Playing:
                            updatePlaybackUi();
                            updatePlayButtons(true);
                            if (blinker != null) {
                                if (timeView != null) {
                                    blinker.stop();
                                    timeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Stopped resets the seek bar, looked up on first need, and the time
                        // label, stops blinking, and blanks the now-playing text unless it already
                        // is the not_set placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) Radio234623.this.findViewById(R.id.seek_bar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinker != null) {
                                if (timeView != null) {
                                    blinker.stop();
                                    timeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                if (!statusText.equals(Radio234623.this.getString(R.string.not_set))) {
                                    setTrackName("");
                                }
                            }
                            break;
                        // Paused shows the play button and starts the blinking label.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Preparing shows the service's new now-playing text and resets the
                        // position display.
                        case Preparing:
                            if (audioService != null) {
                                setTrackName(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinker != null) {
                                if (timeView != null) {
                                    blinker.stop();
                                    timeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so their per-track state follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                    int pos;
                    if (seekBar != null) {
                        // The SEEK_POSITION extra defaults to 0, which shows the start time when
                        // it is absent.
                        pos = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        pos = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the not_set placeholder. A non-empty text arriving
                    // while the service is stopped is replaced by an empty string unless the label
                    // already shows the placeholder. Example: after a stop with the label "Song",
                    // a new text "Song" is blanked to "".
                    String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.not_set);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.not_set))) {
                                text = "";
                            }
                        }
                    }
                    setTrackName(text);
                } else if ("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                    // Service errors replace the now-playing text; a missing message leaves it as
                    // it was.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackName(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the AudioCacheService record of each item in the activity's playlist with the
     * files on disk and the service's state, off the main thread. All access goes through the
     * activity field, which must be set before execute. It returns whether anything changed, and
     * onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio234623 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean modified = false;
            if (playlist != null && activity.audioCacheService != null) {
                // cacheEnabled is ConnectivityHelper.isWifi() and downloadEnabled is
                // canDownload(); a downloaded record counts as valid only when cacheEnabled is
                // true and its file exists.
                boolean cacheEnabled = ConnectivityHelper.isWifi();
                boolean downloadEnabled = ConnectivityHelper.canDownload();
                if (activity.audioService != null) {
                    AudioItem currentAudioItem;
                    boolean currentAudioChanged;
                    CacheItem.CacheState itemState;
                    boolean currentItemInPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (currentItemInPlaylist) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }
                    int playlistSize = activity.playlist.size();
                    // The loop checks isCancelled before each item, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            // currentAudioChanged is true when this item is the service's current
                            // track. When the service is playing another list, the item is
                            // compared with AudioItem.empty() instead.
                            currentAudioChanged = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.isTracked(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                // A record flagged downloaded keeps the flag only when
                                // cacheEnabled is true and the file exists. A record in state
                                // DOWNLOADED without the flag gets the flag if the file is there,
                                // otherwise its state drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(audioUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState itemState2 = cacheItem.state;
                                // Queued items start downloading when downloads are allowed; a
                                // PLAYING or STREAMING record that is not the service's current
                                // track of this list becomes STOPPED.
                                if (downloadEnabled && itemState2 == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((itemState2 == CacheItem.CacheState.PLAYING || itemState2 == CacheItem.CacheState.STREAMING) && (!currentItemInPlaylist || !currentAudioChanged)) {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left as
                            // it is.
                            if (currentItemInPlaylist && currentAudioChanged) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        itemState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        itemState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    itemState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(audioUri, itemState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and the DOWNLOADED state are
                    // reconciled; play states are not touched.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (activity.audioCacheService.isTracked(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(audioUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            // true when any record was changed.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
