/*
 * Shows a radio playlist in a RecyclerView with a now-playing bar, and drives playback through a
 * bound AudioService. The playlist is either built directly from resource arrays or loaded and
 * expanded by the Radio234595_PlaylistManager service, which answers with local broadcasts handled
 * by PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers;
 * onStop saves, unbinds and unregisters them. Service broadcasts drive the title, timer, seek bar
 * and play/next buttons, with a blink timer and a one-second position ticker. Per-track context
 * menu entries set ringtones after permission steps, share text, open a track info dialog filled
 * by an async task, and start or cancel cache downloads through AudioCacheService.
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

public class Radio234595 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One checker shared by every instance of this activity. isParentReachable asks it whether a
     * parent activity can be reached for the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Before the bind completes
     * it is null, so nearly every playback path checks it before calling into the service.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested
     * stops onStart and playTrack from issuing a second bindService while one is already pending.
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list the adapter shows. onServiceConnected can replace it with the service's own
     * instance when the two are isSameAs, so that both sides share one current index and state.
     */
    private Playlist playlist;
    private CacheCallback cacheCallback;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Fields from trackInfoScrollY through trackInfoDescription hold the text of dialog 2.
     * showTrackInfo fills them, onSaveInstanceState and onCreate carry them across recreation, and
     * onPrepareDialog reads them to fill and hide rows.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", so after recreation a non-null value counts as restoring track info in
     * onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * Compared against an item's uri by isNewBadHtml. A stream whose uri equals this value skips
     * the network fetch and shows empty stats. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service exist.
     * onServiceConnected or refreshPlaylistAdapter consumes the flag, whichever sees both first,
     * and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays it through setRefreshPending.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh menu item. It is set only when the playlist is expandable, because only
     * then can expandPlaylist produce new content.
     */
    private boolean needRefreshAction;
    private AudioCacheService audioCacheService;
    /**
     * canSetRingtone, canSetNotification, canSetAlarm and canShare each gate both the context menu
     * entry and its handler in onContextItemSelected. A menu entry therefore never runs an action
     * that its flag disables.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    boolean showingTrackInfo;
    private boolean cacheBound;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamMode playbackMode = StreamMode.STREAM;
    /**
     * Replaced by applyThemeColors as soon as onCreate runs, and again when the toolbar swatch
     * arrives.
     */
    private int accentColor = -536870913;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    private int textColor = -536870913;
    private ImageButton playButton;
    private ImageButton nextButton;
    private ImageButton skipButton;
    /**
     * -1 means not yet resolved. onCreate fills it from ResourceColors, and the share paths use it
     * for the fallback label.
     */
    int defaultColor = -1;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * These two fields carry a ringtone request through the rationale dialog, the write-settings
     * screen and the permission result. -1 means nothing is pending, and every path that ends the
     * request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Mirrors the last text given to setTitleText, even when the view is missing. It is saved with
     * the instance state and compared with the loading string before the title is cleared.
     */
    private String statusText;
    /**
     * Created with the activity on the main thread. Task callbacks post dialog changes through it
     * so that showDialog and removeDialog run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent extra "AutoPlayTrack"; -1 means none. It takes priority
     * over autoPlayPending and is consumed once.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service reference comes from the binder's serviceRef. It may still be null here,
            // which is why each later step checks audioService.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // If this list is already paused in the service, the timer is stopped so that the
            // paused time stays visible instead of blinking.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }
            // Three cases. If the service holds a non-empty list that isSameAs ours, the activity
            // adopts the service's instance and points the adapter at it. If the service holds a
            // different non-empty list, it is left alone. If the service has no list or an empty
            // one, ours is handed over.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A specific autoPlayTrack wins. The return skips the index-0 play, and both
                // autoplay markers are cleared so that neither fires again in
                // refreshPlaylistAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect it opens the shared cache file first and then merges the activity-specific file
     * into it before deleting that file. The open must come before the merge so there is a target.
     * A disconnect drops cacheCallback with the flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234595_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallback = null;
        }
    };
    /**
     * Each tick applies blinkVisible to timeView and then flips it, so visible and invisible
     * alternate. Nothing happens until timeView has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position. -1 means no position, so the text shows "0:00". The ticker
     * reposts itself after 1000 ms only while the service reports isPlaying, so the chain ends by
     * itself when playback stops. onStop removes pending posts from timeView.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)"; a stream item then gets " " plus its uri. With no title, only the uri is used and no
     * parentheses are added. A null item gives an empty string. In each case the result is passed
     * through R.string.app_cast_text.
     */
    private String buildTrackTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    // The parenthesis lists the non-empty parts in the order artist, album, year,
                    // separated by ", ". With only an album and a year this gives "(Album, 1999)".
                    if (hasArtist) {
                        title += item.artist;
                        if (hasAlbum) {
                            title += ", " + item.album;
                        }
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        title += item.album;
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasYear) {
                        title += item.year;
                    }
                    title += ")";
                }
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return getString(R.string.app_cast_text, title);
    }

    /**
     * The request code and track are stored first, so that the asynchronous permission paths can
     * resume. If the permission is not granted (a result other than 0), it either shows a
     * rationale dialog or requests the permission directly using rc as the request code.
     * onRequestPermissionsResult then finishes the request.
     */
    private void requestStoragePermission(int rc, int trackIndex) {
        this.pendingRequestCode = rc;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.ringotne_permission_prompt), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        // The same listener serves both buttons. -1, the positive button, requests
                        // the permission with the stored code and keeps the pending values for the
                        // result callback. Any other button drops the request.
                        switch (button) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio234595.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio234595.this.pendingRequestCode);
                                return;
                            case -2:
                                Radio234595.this.pendingRequestCode = -1;
                                Radio234595.this.pendingTrackIndex = -1;
                                return;
                            default:
                                Radio234595.this.pendingRequestCode = -1;
                                Radio234595.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio234595.this.pendingRequestCode = -1;
                        Radio234595.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, rc);
            return;
        }
        // With the permission already held, rc is mapped to a ringtone type: 1 to 1, 2 to 2, and 3
        // to 4. For example, rc 3 from the alarm menu entry becomes type 4, which
        // getRingtoneTypeName names as the alarm string. Unknown codes leave -1 and nothing is
        // set.
        int ringtoneType = -1;
        switch (rc) {
            case 1:
                ringtoneType = 1;
                break;
            case 2:
                ringtoneType = 2;
                break;
            case 3:
                ringtoneType = 4;
                break;
        }
        if (ringtoneType != -1) {
            setRingtone(trackIndex, ringtoneType);
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. onCreate passes 86400000 (24 hours), or 0 when track info is being shown or
     * restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent actionIntent = new Intent("com.mivorio.dev241078.app226377.Radio234595.PlaylistManager.action.LOAD", null, this, Radio234595_PlaylistManager.class);
        actionIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234595_playlist.json");
        actionIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(actionIntent);
    }

    private void showTrackInfo(final AudioItem item, final TrackStats stats) {
        // The fetch is over, so both markers are cleared at once. A later cancel or save then no
        // longer sees a running task.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String infoText = "";
                    Radio234595.this.removeDialog(3);
                    // Only stats other than the TrackStats.empty() instance count as data. Real
                    // stats add the song title under the title and build a block of five lines:
                    // live or not, current/unique listeners, peak, max listeners and bitrate.
                    if (stats != null && stats != TrackStats.empty()) {
                        String nl = System.getProperty("line.separator");
                        String title = item.title;
                        if (stats.getSongTitle().length() > 0) {
                            title += nl + nl + stats.getSongTitle();
                        }
                        Radio234595.this.trackInfoTitle = title;
                        // A streamStatus other than 0 selects the live label; 0 selects the
                        // recorded label.
                        boolean isLive = stats.streamStatus != 0;
                        infoText = Radio234595.this.getString(isLive ? R.string.playlist_status_live : R.string.playlist_status_recorded) + nl
                                + Radio234595.this.getString(R.string.playlist_statusinfo_played, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + nl
                                + Radio234595.this.getString(R.string.playlist_statusinfo_skipped, Integer.valueOf(stats.peakListeners)) + nl
                                + Radio234595.this.getString(R.string.playlist_statusinfo_errors, Integer.valueOf(stats.maxListeners)) + nl
                                + Radio234595.this.getString(R.string.playlist_statusinfo_bytes, Integer.valueOf(stats.bitrate));
                    } else {
                        Radio234595.this.trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked so that onPrepareDialog hides their rows.
                    // The scroll is reset to the top. showingTrackInfo must be true before
                    // showDialog(2), or onPrepareDialog returns without filling the dialog.
                    Radio234595.this.trackInfoShoutcast = infoText;
                    Radio234595.this.trackInfoArtist = "";
                    Radio234595.this.trackInfoAlbum = "";
                    Radio234595.this.trackInfoYear = "";
                    Radio234595.this.trackInfoDescription = item.description;
                    Radio234595.this.trackInfoScrollY = 0;
                    Radio234595.this.showingTrackInfo = true;
                    Radio234595.this.showDialog(2);
                    Radio234595.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be
     * separate objects. It then stores the mode name under "PLAYLIST_MODE" in the named
     * preferences file. The menu passes null and gets no toast; the order button passes text and
     * gets one.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String msg) {
        if (this.playlist != null) {
            this.playlist.playlistMode = mode;
        }
        Playlist p = null;
        if (this.audioService != null) {
            p = this.audioService.getPlaylist();
        }
        if (p != null) {
            p.playlistMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service is updated through setRepeatMode and the
     * key is "REPEAT_MODE". A later PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast sets the
     * playlist's repeatMode back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on the button value. The cancel
     * listener covers dismissal by back or by a touch outside.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(17039370, onClickListener).setNegativeButton(17039360, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Returns false without a bound cache service or with an empty name. Otherwise the service
     * maps the name to a path, and the file's existence on disk decides the result.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Returns false for a null url. Otherwise it returns true unless the url equals lastBadHtml,
     * which decides whether a stream's info is fetched or shown with empty stats.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Play and next are shown as a mutually exclusive pair. A playing state only counts when the
     * service is playing this activity's list, so playback of another list shows the play button.
     * Views are looked up on first use.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlaying = playing && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.player_play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.nextButton == null) {
            this.nextButton = (ImageButton) findViewById(R.id.player_next);
        }
        if (this.nextButton != null) {
            if (isPlaying) {
                this.nextButton.setVisibility(View.VISIBLE);
            } else {
                this.nextButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used when the app cannot write system settings. The positive button opens the write-settings
     * screen for this package with request code 50. onActivityResult then checks again and
     * continues with requestStoragePermission using the stored code and track.
     */
    private void requestSettingsPermission(int rc, int trackIndex) {
        this.pendingRequestCode = rc;
        this.pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.ringotne_settings_prompt), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                        Radio234595.this.startActivityForResult(intent, 50);
                        return;
                    case -2:
                        Radio234595.this.pendingRequestCode = -1;
                        Radio234595.this.pendingTrackIndex = -1;
                        return;
                    default:
                        Radio234595.this.pendingRequestCode = -1;
                        Radio234595.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio234595.this.pendingRequestCode = -1;
                Radio234595.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands a newly loaded or expanded playlist to the service, keeping the track it is on selected.
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service holds another list that is not isSameAs the new one, the method
                // returns here and neither the index nor the service's list changes.
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item being
                    // played. Otherwise the new list is searched by item and then by uri. Example:
                    // the service is on index 4, but the current item now sits at index 6 in the
                    // new list, so indexOf gives 6. An invalid result leaves the new list's own
                    // index.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the old
                // list. When the service had no list, the new one is set without this step.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is reused, so rapid messages replace each other instead of queuing. Empty or
     * null text shows nothing.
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
     * paletteColor -1 means "derive from the theme": the contrast of the player background
     * attribute becomes the accent. If the attribute is missing, the previous accent stays.
     * textColor is a blend of background and accent, but only accentColor is applied to the icons
     * and texts below.
     */
    private void applyThemeColors(int paletteColor) {
        if (paletteColor == -1) {
            int attrId = ThemeAttributes.resolveAttribute(this, R.attr.colorPlayerBackground);
            if (attrId != 0) {
                paletteColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, attrId));
                this.accentColor = paletteColor;
            }
        } else {
            this.accentColor = paletteColor;
        }
        this.textColor = this.accentColor;
        int foreground = ThemeAttributes.resolveAttribute(this, R.attr.colorPlayerBackground);
        if (foreground != 0) {
            this.textColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, foreground), this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.player_play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.player_next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.player_status);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.player_time);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.player_skip);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage "mounted", a playlist, a valid index, not a stream, and,
     * for type 1, a device with a phone. It then hands the item, the playlist folder and the type
     * to SetRingtoneService. Each failure shows a long toast. The type must be 1, 2 or 4 for the
     * toasts that call getRingtoneTypeName.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem ri = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    ri = this.playlist.getItem(trackIndex);
                }
                if (ri != null) {
                    if (ri.type.isStream()) {
                        Toast.makeText(this, getString(R.string.ringtone_cannot_set_local, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.ringtone_cannot_set_not_phone, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", ri);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.ringtone_invalid_track, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.ringtone_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.ringtone_storage_unavailable, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view on first use. If the layout has no such view, the text is dropped
     * silently.
     */
    private void setTimeText(String time) {
        if (this.timeView == null) {
            this.timeView = (TextView) findViewById(R.id.player_time);
        }
        if (this.timeView != null) {
            this.timeView.setText(time);
        }
    }

    /**
     * Sets the current index on the activity's list and looks the item up through the adapter.
     * Nothing is played without an adapter or a service. titleView is nulled so that
     * refreshPlayerUi reads the now-playing text again, since it sets the title only when that
     * field is null. When the service is not bound, the same intent is used to bind, and
     * onServiceConnected refreshes later.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives in saved state even when
     * the view is absent.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.player_status);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Maps 1, 2 and 4 to the call, notification and alarm strings. Any other value throws
     * IllegalArgumentException, so callers must pass an already mapped ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId = -1;
        switch (type) {
            case 1:
                resourceId = R.string.settings_ringtone_call;
                break;
            case 2:
                resourceId = R.string.type_notification;
                break;
            case 4:
                resourceId = R.string.type_alarm;
                break;
        }
        if (resourceId != -1) {
            return getString(resourceId);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        String gaPlaylistName = "Radio".toLowerCase();
        return gaPlaylistName + "_event";
    }

    /**
     * Builds a playlist skeleton with path, build type, mode, repeat OFF and owner class, and
     * publishes it through the static setCurrentPlaylist before starting the service. The manager
     * takes it from there and fills it from the four resource arrays, saving afterwards. The
     * result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner starts
     * now.
     */
    private void expandPlaylist() {
        Intent actionIntent = new Intent("com.mivorio.dev241078.app226377.Radio234595.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234595_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio234595/radio_playlist_226377_241078_234595";
        builder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist pl = builder.build();
        Radio234595_PlaylistManager.setCurrentPlaylist(pl);
        actionIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio_files);
        actionIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_titles);
        actionIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_descriptions);
        actionIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_track_types);
        actionIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234595_playlist.json");
        actionIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(actionIntent);
        setRefreshPending();
    }

    private void startBlinking() {
        // Needs the time view, because the blink toggles it. The view is forced visible so the
        // cycle starts from a shown state.
        if (blinker != null && timeView != null) {
            blinker.start();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Resets the seek bar to 0 and the text to "0:00". The seek bar is looked up on first use.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.player_seek);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Handles the playlist manager's replies. SAVED is ignored. PLAYLIST_NOT_LOADED falls back to
     * expanding the resource playlist. Of the errors, only ERROR_EXPANDING stops the refresh
     * spinner. PlaylistStatus.valueOf throws if the status extra names no constant.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.Radio234595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the activity's playlist is replaced, so it compares the
                // service's list with the old one. It is true when the service has no list or is
                // on that list. getPlaylistMode below also reads the old list's mode.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist p = Radio234595_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The loaded list replaces the activity's, with repeat OFF and the old mode.
                    // It is handed to the service, shown, and saved again. refreshPlayerUi then
                    // picks up a list the service may already be playing.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            } else if ("com.mivorio.dev241078.app226377.Radio234595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226377.Radio234595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that the expanded list is not re-saved here (the
                // expand request asked the manager to save) and the player bar is not refreshed.
                // The spinner stops even if no playlist came back.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist p = Radio234595_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopProgressUpdates();
            } else if (!"com.mivorio.dev241078.app226377.Radio234595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226377.Radio234595.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgressUpdates();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. Any other tap plays that row through playTrack.
        if (position >= 0) {
            playTrack(position);
            String gaEvent = getAnalyticsEventName();
            String gaLabel = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.action_track_remove);
            } else {
                menu.setHeaderTitle(R.string.action_track_menu);
            }
            if (canSetRingtone && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.action_set_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.action_set_notification);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.action_set_alarm);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.action_share_url);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's list, so another
     * player's state never changes this bar. PlaybackState.valueOf throws if the STATE extra is
     * missing or names no constant.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing takes the title from the service, shows the playing buttons,
                        // blinks the timer and resets the progress to 0. Playing refreshes the
                        // whole bar. Paused stops the blink.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            startBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            refreshPlayerUi();
                            updatePlayButtons(true);
                            startBlinking();
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            stopBlinking();
                            break;
                        // Stopped resets the progress, shows the play button and blinks. The title
                        // is cleared unless it shows the loading text, so "loading" stays while a
                        // track starts.
                        case Stopped:
                            resetSeekBar();
                            updatePlayButtons(false);
                            startBlinking();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.playlist_loading))) {
                                setTitleText("");
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change the list is redrawn so that row indicators follow the
                    // new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int progress = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText(TimeFormatter.format(
                                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0)));
                    }
                } else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    CharSequence nowPlayingText =
                            intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the loading string. When the service is stopped and the
                    // title is not the loading string, the text is blanked instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.playlist_loading);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.playlist_loading))) {
                        nowPlayingText = "";
                    }
                    setTitleText(nowPlayingText.toString());
                } else if (!"com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                    CharSequence errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage.toString());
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
     * Reconciles the cache service's records with the playlist and the files on disk, off the main
     * thread. The activity field must be set before execute, because doInBackground uses it
     * directly. The result is a Boolean telling whether any record changed. onStop cancels a
     * running task, and the loops check isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio234595 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A file only counts as present when isWifi is true, so away from Wi-Fi each
                // record marked downloaded is cleared.
                boolean wifiOk = ConnectivityHelper.isWifi();
                boolean netOk = ConnectivityHelper.canDownload();
                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is used as the
                    // comparison item for isSameAs.
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i = 0;
                    int count = activity.playlist.size();
                    changed = false;
                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Two directions. A record flagged downloaded without its file
                                // loses the flag. A record in the DOWNLOADED state without the
                                // flag either gets the flag (file present) or drops to NONE. Both
                                // count as a change.
                                if (cacheItem.downloaded) {
                                    boolean hasFile = wifiOk && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!hasFile) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = wifiOk && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (hasFile) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;
                                // QUEUED records start downloading only when canDownload allows
                                // it, and only for downloadable non-stream items. PLAYING or
                                // STREAMING records that are not the current track of this list
                                // are set to STOPPED.
                                if (netOk && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isPlaying)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other service state the
                            // record is left as it is.
                            if (playlistPlaying && isPlaying) {
                                AudioCacheService cache;
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cache = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    cache.setItemStatus(uri, cacheState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cache = activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                    cache.setItemStatus(uri, cacheState);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a bound audio service, only the downloaded flag and state are
                    // reconciled; no download starts and no playback state is written.
                    int i = 0;
                    int count = activity.playlist.size();
                    changed = false;
                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean hasFile = wifiOk && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!hasFile) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = wifiOk && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (hasFile) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        ++i;
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // The list is redrawn only when something changed and the task was not cancelled in
            // the meantime.
            boolean updated = ((Boolean) changed).booleanValue();
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.simple_linear_list_layout);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_station_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The mode comes from the activity's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode mode = null;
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
     * Saves the first fully visible row (0 when there is none) under "listIndex" in the activity's
     * own preferences, with the player state and current track when a playlist exists.
     * refreshPlaylistAdapter scrolls back to listIndex. These preferences differ from the named
     * file used by getPrefs.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * True only when the service's list isSameAs the activity's. It gates broadcasts, UI refreshes
     * and the pause and stop buttons.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A named, private preferences file that holds the playlist and repeat modes. It is separate
     * from the activity-scoped file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity",
                MODE_PRIVATE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The dialog's scroll offset is taken only while the info dialog is up and its view exists;
     * otherwise the last stored value is written. The keys here must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.track_info_content);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean canWriteSettings() {
        // On Android 6.0 (API 23) and later the system must grant settings write access. Older
        // versions need no grant, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneCapable() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Only a manager that reports phone type 0 marks the device as having no phone. A missing
        // manager counts as a phone.
        if (tm != null && tm.getPhoneType() == 0) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Starts the spinner now if the refresh item exists. Otherwise the flag makes
     * onCreateOptionsMenu start it once the menu is built.
     */
    private void setRefreshPending() {
        boolean progressPending;
        if (this.refreshMenuItem != null) {
            MenuItemProgress.start(this.refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
        this.progressWhenReady = progressPending;
    }

    private void stopProgressUpdates() {
        if (refreshMenuItem != null) {
            MenuItemProgress.stop(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * The share item is pinned to the toolbar with a white icon, or removed when sharing is off.
     * The refresh item is kept only when needRefreshAction is set, and a pending spinner is
     * replayed onto it. The super overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_radio, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.action_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_white_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.action_share);
        }
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.action_refresh);
            if (this.progressWhenReady) {
                setRefreshPending();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * handled=false passes the item on to the super class. The shuffle items and the repeat items
     * without a playlist take that path; an unknown id returns false only if super also declines.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            case R.id.action_refresh:
                savePlaybackState();
                expandPlaylist();
                String gaEvent = getAnalyticsEventName();
                String gaLabel = getActivityTitleForAnalytics();
                break;
            case R.id.action_shuffle_sequential:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.action_shuffle:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.action_repeat_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.action_repeat_one:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.action_repeat_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.action_share:
                String shareText = "";
                // While the service is active, the share text is the now-playing text inside the
                // cast format, unless it is the loading string, followed by the uri for a stream.
                // Otherwise the current playlist track is described by buildTrackTitle. An empty
                // result falls back to the default label in the cast format.
                if (audioService != null && audioService.isActive()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.playlist_loading))) {
                        shareText = getString(R.string.app_cast_text, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildTrackTitle(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.app_cast_text,
                            ResourceColors.getLabel(this, defaultColor));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            case R.id.action_download:
                Toast.makeText(this, R.string.add_from_cloud_coming_soon_msg, Toast.LENGTH_LONG).show();
                break;
            case R.id.player_skip:
                if (audioService != null) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (!handled) {
                return false;
            }
        }
        return true;
    }

    /**
     * The item id is the track index, and -1 is passed to super. The group chooses the action: 1
     * to 3 ringtone types, 4 share, 6 info, 11 to 19 cache and playback commands. Unknown groups
     * go to super, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 1:
                if (this.canSetRingtone) {
                    // Write-settings access is checked first. Without it, the settings screen is
                    // shown, and its result resumes the request through onActivityResult with the
                    // same code and track.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (this.canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (this.canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (this.canShare) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = buildTrackTitle(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.app_cast_text, ResourceColors.getLabel(this, this.defaultColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.ringtone_invalid_track, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.ringtone_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Shows the track info dialog for the selected track.
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(trackIndex);
                    if (selected != null) {
                        selected.type.isStream();
                        this.pendingItem = selected;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    // Download-then-play is offered only for downloadable non-stream items. Each
                    // PendingIntent gets its own request code from IdGenerator.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        int autoPlayIntentId = IdGenerator.next();
                        Playlist p = this.playlist;
                        String audioTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio234595_PlaylistManager.getActionPrefix());
                        if (!(audioTitle == null || audioTitle.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", audioTitle);
                        }
                        // The wrapped load intent lets the audio service reload this playlist file
                        // itself when the download finishes and playback starts.
                        Intent intent = Radio234595_PlaylistManager.createLoadIntent(this,
                                "Radio234595_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, autoPlayIntentId, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.cache_temp_autoplay_failure,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the request directly. Otherwise the cache
                        // service is started with the same uri and autoplay extras.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent toService = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            toService.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                            toService.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                            toService.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(toService);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Previous and next are sent only when the service is on this list and the track
                // is playable, and service autoplay is turned off first.
                if (this.audioService != null && this.playlist != null && this.playlist
                        .isSameAs(this.audioService.getPlaylist()) && this.playlist
                        .isPlayable(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist
                        .isSameAs(this.audioService.getPlaylist()) && this.playlist
                        .isPlayable(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean doUpdate = false;
                    // Resetting progress: for this list's playable track, playback stops and the
                    // saved position goes to 0. For any other list, only the position is reset
                    // when the cache service is bound. The list is then redrawn.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
                        }
                        doUpdate = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
                        doUpdate = true;
                    }
                    if (doUpdate) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            // A bound cache service deletes directly. Otherwise a DELETE intent
                            // with the uri starts it.
                            this.audioCacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_radio_audio_activity_parents);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen. If access was granted and a request
        // is pending, the request continues to the storage permission step. Otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the player bar from its stub, wires the three buttons and the list, and restores
     * the dialog and status state. It reads the autoplay track, then chooses how to get the
     * playlist. Colors are applied last, after the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.app_station_name);
        ViewStub stub = (ViewStub) findViewById(R.id.player_stub);
        if (stub != null) {
            stub.setLayoutResource(R.layout.now_playing_player);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.player_play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (nextButton == null) {
            nextButton = (ImageButton) findViewById(R.id.player_next);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        if (skipButton == null) {
            skipButton = (ImageButton) findViewById(R.id.player_skip);
        }
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        if (defaultColor == -1) {
            defaultColor = ResourceColors.getDefaultColor(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem counts as restoring track info even if the info dialog was not
            // open. This makes the load below ignore a saved playlist's age.
            if (pendingItem != null) {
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
                setTitleText(statusText);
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
        // When the manager is idle, an expandable playlist is loaded, for example with a 24-hour
        // age limit on a fresh launch, and any other playlist is built at once from the resource
        // arrays. While the manager is busy, the flags are computed only on a fresh start, and the
        // spinner resumes if it is expanding.
        if (!Radio234595_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio_track_types, R.array.radio_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio234595/radio_playlist_226377_241078_234595";
                builder = builder.fromResources(this, R.array.radio_files,
                        R.array.radio_titles, R.array.radio_descriptions, R.array.radio_track_types);
                builder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.radio_track_types, R.array.radio_files);
            }
            if (Radio234595_PlaylistManager.isExpanding(this)) {
                setRefreshPending();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_placeholder_bottom));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Publishes the current playlist through the static setCurrentPlaylist before starting the
     * SAVE action, since the manager saves what it holds there.
     */
    private void savePlaylist() {
        Intent actionIntent = new Intent("com.mivorio.dev241078.app226377.Radio234595.PlaylistManager.action.SAVE", null, this, Radio234595_PlaylistManager.class);
        actionIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234595_playlist.json");
        Radio234595_PlaylistManager.setCurrentPlaylist(playlist);
        startService(actionIntent);
    }

    /**
     * The adapter is created once; later calls swap its playlist and then scroll to the saved
     * listIndex.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.now_playing_list_item));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending autoplay fires only when the service is stopped, or paused on a different
        // list, so it never interrupts current playback. For example, a launch with AutoPlayTrack
        // 2 while the service plays this list clears the marker without playing. The markers are
        // cleared in both cases.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Applies only when the service is playing this list. The title is set only when titleView is
     * null, that is after playTrack or onStop dropped it. Removing pending ticker posts before
     * posting again keeps a single one-second chain.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String text;
                if (seekPosition == -1) {
                    text = "0:00";
                } else {
                    text = TimeFormatter.format(seekPosition);
                }
                setTimeText(text);
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressTicker);
                    timeView.postDelayed(progressTicker, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Dialog 2 inflates the info view and keeps it in trackInfoView for onPrepareDialog and for
     * saving the scroll; OK and cancel both end showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the fetch only if one is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_title).
                        setView(this.trackInfoView).
                        setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.strm_getting_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio234595.this.currentTask != null) {
                            Radio234595.this.currentTask.cancel(true);
                            Radio234595.this.currentTask = null;
                            Radio234595.this.pendingItem = null;
                            Radio234595.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so that its listener does not post into a destroyed
        // activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on each pause, so they survive even if the
        // activity is killed afterwards.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleTextView;
        View labelView;
        View divider;
        TextView textView;
        switch (id) {
            case 2:
                // Runs only while showingTrackInfo is set and the view exists. Each row, the
                // artist, album, year, status block and description, hides its label, divider and
                // text when its value is empty. The title falls back to the unknown-title string.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }
                titleTextView = (TextView) this.trackInfoView.findViewById(R.id.info_title);
                if (titleTextView != null) {
                    String title;
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_title_unknown);
                    } else {
                        title = this.trackInfoTitle;
                    }
                    titleTextView.setText(title);
                }
                labelView = this.trackInfoView.findViewById(R.id.info_artist_label);
                divider = this.trackInfoView.findViewById(R.id.info_artist_divider);
                textView = (TextView) this.trackInfoView.findViewById(R.id.info_artist);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                labelView = this.trackInfoView.findViewById(R.id.info_album_label);
                divider = this.trackInfoView.findViewById(R.id.info_album_divider);
                textView = (TextView) this.trackInfoView.findViewById(R.id.info_album);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                labelView = this.trackInfoView.findViewById(R.id.info_year_label);
                divider = this.trackInfoView.findViewById(R.id.info_year_divider);
                textView = (TextView) this.trackInfoView.findViewById(R.id.info_year);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                labelView = this.trackInfoView.findViewById(R.id.info_ml_ice_label);
                divider = this.trackInfoView.findViewById(R.id.info_ml_ice_divider);
                textView = (TextView) this.trackInfoView.findViewById(R.id.info_ml_ice);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                labelView = this.trackInfoView.findViewById(R.id.info_description_label);
                divider = this.trackInfoView.findViewById(R.id.info_description_divider);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.info_description);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is restored in a post, after the dialog has laid out its
                        // content, because scrollTo before layout has nothing to scroll. It only
                        // happens when a description is shown.
                        final ScrollView scrollView =
                                (ScrollView) this.trackInfoView.findViewById(R.id.track_info_content);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                break;
            case 3:
                // A stream item fetches its info with Downloader unless its uri equals
                // lastBadHtml, in which case empty stats are shown at once. Other items are read
                // from assets or loaded by TrackInfoLoader. With no pending item, the progress
                // dialog is removed.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        if (isNewBadHtml(item.uri)) {
                            this.pendingItem = item;
                            Downloader downloader = new Downloader(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackStats stats) {
                                    showTrackInfo(item, stats);
                                }
                            });
                            currentTask = downloader;
                            downloader.execute(new String[]{item.uri});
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
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        currentTask = assetTask;
                        try {
                            String assetFileName = item.uri;
                            String folder = playlist.folder;
                            // The asset path is the playlist folder joined with the uri: folder
                            // "music" and uri "a.mp3" give "music/a.mp3". A null or empty folder
                            // gives the uri alone. If the asset cannot be opened, the state is
                            // cleared and the progress dialog is removed on the handler.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetFileName : assetFileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    TrackInfoLoader loader = new TrackInfoLoader(listener);
                    currentTask = loader;
                    loader.execute(new String[]{item.uri});
                    return;
                }
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Codes 1, 2 and 3 map to ringtone types 1, 2 and 4, as in requestStoragePermission.
     * grantResults[0] == 0 means the permission was granted, and an empty result array counts as
     * denied. The pending request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        int trackIndex;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = pendingTrackIndex;
                    setRingtone(trackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = pendingTrackIndex;
                    setRingtone(trackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = pendingTrackIndex;
                    setRingtone(trackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked. If the manager last expanded, the playlist is
        // expanded again; if it last saved, it is reloaded with the 24-hour age limit.
        if (this.playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio234595_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with the START action and player type 3, unless it is bound already
     * or a bind is pending. Each receiver is created and registered only when its field is null,
     * matching onStop, which nulls them. The player bar is refreshed at the end.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getStreamMode(this);
        if (!this.serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev241078.app226377.Radio234595.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234595.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234595.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Radio234595_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding resets both flags so that onStart binds again. The receivers are unregistered
        // and nulled for the same reason, and the cached views are dropped so that later calls
        // look them up again.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (this.timeView != null) {
            this.timeView.removeCallbacks(progressTicker);
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        titleView = null;
        this.seekBar = null;
        stopProgressUpdates();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_placeholder_bottom));
    }

    /**
     * A background color of -1 leaves the bar unchanged. The image color is passed on to
     * applyThemeColors, where -1 again means deriving the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int imageColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout toolbarContainer = (LinearLayout) findViewById(R.id.player_stub);
            if (toolbarContainer != null) {
                toolbarContainer.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(imageColor);
    }

    /**
     * Play hands this list to the service and starts the current index, or 0 without a playlist.
     * player_next sends the service's previous action and player_skip its next action. Shuffle and
     * stop act on the service when it plays this list; otherwise they change the list itself.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int rid = view.getId();
            if (rid == R.id.player_play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    String gaEvent = getAnalyticsEventName();
                    String gaLabel = getActivityTitleForAnalytics();
                }
            } else if (rid == R.id.player_next) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
            } else if (rid == R.id.player_skip) {
                if (audioService != null) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
            } else if (rid == R.id.player_shuffle) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.shuffle();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.ringtone_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (rid == R.id.player_stop) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.setAddMode(Playlist.PlaylistAddMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.ringtone_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (rid == R.id.player_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. A missing playlist or mode
                // counts as OFF, so the first press selects ONE_TRACK. The order button toggles
                // between SEQUENTIAL and SHUFFLE, and each change shows a toast.
                Playlist.RepeatMode rm = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (rm) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_track));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_tracks));
                        break;
                    default:
                        break;
                }
            } else if (rid == R.id.player_order) {
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.shuffle));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.shuffle_sequential));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
