/*
 * Runs one station screen that lists a playlist, plays it through a bound AudioService and
 * reflects playback, cache and playlist-manager events coming back as local broadcasts. When the
 * track arrays can be expanded, Radio234613_PlaylistManager loads or expands the playlist in the
 * background and hands it back through its static last-playlist slot. Otherwise the playlist is
 * built directly from resource arrays. Taps, list clicks and context-menu picks become Intents
 * started on AudioService, AudioCacheService or SetRingtoneService. onCreate builds views and
 * starts the load, onStart binds and registers receivers, and onStop saves, unbinds and
 * unregisters. Ringtone requests survive permission dialogs and the system settings screen through
 * a pair of pending fields.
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

/**
 * The activity is its own click listener for the player-bar buttons, and its own row-click and
 * row-context-menu listener for the PlaylistAdapter it installs in updateAdapter.
 */
public class Radio234613 extends MivorioActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    // context menu groups, also used as permission request codes
    private final static int RINGTONE = 1;
    /**
     * Group and request code for the notification sound; requestRingtone maps it to
     * RingtoneManager.TYPE_NOTIFICATION.
     */
    private final static int NOTIFICATION = 2;
    /**
     * Group and request code for the alarm sound; requestRingtone and onRequestPermissionsResult
     * map it to RingtoneManager.TYPE_ALARM.
     */
    private final static int ALARM = 3;
    /**
     * Used only as a context-menu group: requestRingtone is called with RINGTONE, NOTIFICATION or
     * ALARM and never with this value.
     */
    private final static int SHARE = 4;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings; it is kept
     * apart from 1 to 3 so onActivityResult can tell it from the permission codes.
     */
    private final static int REQUEST_SETTINGS = 50;

    private static boolean useDefaultTheme = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it
     * this activity on each call.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet chosen; onCreate replaces it with ResourceColors.getDefaultColor, and the
     * share actions turn it into a label when they have no track text.
     */
    int accentColor = -1;

    /**
     * Holds the ringtone kind (1 to 3) while a permission dialog or the settings screen is open,
     * so the request can resume in onActivityResult or onRequestPermissionsResult; -1 means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to become a ringtone; kept and cleared together with
     * pendingRequestCode.
     */
    private int pendingTrackIndex = -1;

    /**
     * Track index from the launching Intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and updateAdapter first runs with both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int pendingAutoPlay = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton nextButton;
    /**
     * Tint for the play, pause and next buttons and both text views; applyThemeColors replaces it,
     * and this starting value stays only when no accent attribute resolves.
     */
    private int primaryColor = 0xdfffffff;
    private int toolbarColor;
    private int secondaryColor = 0xdfffffff;

    /**
     * True between onServiceConnected and onStop; playTrack and onStart use it to decide whether
     * bindService is still needed.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart or playTrack does not bind again
     * before the connection arrives; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These flags gate the matching context-menu entries. They are private and assigned nowhere
     * else in this class, so with these values onCreateItemContextMenu offers track info and share
     * only.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Last text given to setTitleText. It is saved and restored across recreation, and compared
     * with the now_playing_empty placeholder when the service stops.
     */
    private String statusText;
    /**
     * Flipped by each blinkTimer tick; false first, so the first tick hides the time text.
     */
    private boolean blinkOn = false;
    /**
     * Built on the thread that constructs the activity, the UI thread, so track-info callbacks can
     * post dialog work back to it.
     */
    private final Handler mainHandler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int lastRotation = -1;

    private CacheSyncTask syncTask;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private Playlist playlist;
    private CacheCallback cacheCallback;
    /**
     * When true, the first track is played once both the playlist and the service exist; onCreate
     * resets it to false, and pendingAutoPlay takes precedence over it.
     */
    private boolean autoPlayPending;

    /**
     * The running track-info fetch (Downloader, AssetTrackInfoTask or TrackInfoLoader). The
     * progress dialog's cancel and onDestroy cancel it; showTrackInfo clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is requested. It is saved as "GettingTrackInfo" so a fetch cut short by
     * recreation is reopened, and the progress dialog reads it in onPrepareDialog.
     */
    AudioItem trackInfoItem;

    /**
     * Stream URI for which isNewHtml returns false, so the info dialog shows empty stats for it
     * instead of downloading again; it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Decides whether onCreate loads the playlist through the manager service or builds it in
     * place, and whether onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Vertical scroll of the info dialog's text. onSaveInstanceState captures it from the live
     * view and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The trackInfo* strings hold the info dialog's contents so it can be rebuilt after
     * recreation. showTrackInfo fills them, onPrepareDialog displays them, and a row whose string
     * is null or empty is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be open; its OK and cancel handlers clear it, and
     * onCreate passes a one-day load age only when it and the restored-fetch flag are both false.
     */
    boolean showingTrackInfo;

    /**
     * The refresh action item. It is null until onCreateOptionsMenu runs, and stays null when the
     * refresh item is removed; showProgress and hideProgress drive its spinner.
     */
    private MenuItem progressMenuItem;
    // start the progress spinner once the refresh action exists
    private boolean progressRunning;
    /**
     * True only for expandable playlists; onCreateOptionsMenu keeps the refresh action when it is
     * set and removes it otherwise.
     */
    private boolean needRefreshAction;

    /**
     * Receives AudioService from bindService calls made in onStart and playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // refreshPlayback only acts when this playlist already matches the service's, so
            // before the hand-off below it shows state only for an already shared playlist.
            refreshPlayback();
            // A paused service sends no new state broadcast on connect, so the blinking started by
            // earlier broadcasts is stopped here.
            if (audioService != null && l() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            if (playlist != null && audioService != null) {
                // prefer the running service's playlist when it holds the same tracks
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it. The local object is swapped for
                // the service's only when they hold the same tracks, so the running position is
                // kept; any other playlist keeps playing untouched. A null or empty service
                // playlist is given this screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same player type value 3 is set on every hand-off in this class and
                        // sent as PLAYER_TYPE in the Intents.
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
                // A launch-requested index wins over the generic first-track auto-play, and the
                // early return keeps both from firing. Example: AutoPlayTrack=2 plays index 2 and
                // clears both flags.
                if (pendingAutoPlay >= 0) {
                    playTrack(pendingAutoPlay);
                    pendingAutoPlay = -1;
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
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes here; the audioService reference stays until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // On every connection openFile runs first and mergeAndDelete second, with the file
            // names as given.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234613_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops the callback together with the bound flag.
            cacheCallback = null;
        }
    };

    /**
     * Lowercasing "Radio" gives "radio", so the result is always "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Each tick sets the time text visible when blinkOn is true and invisible otherwise, then
     * flips the flag, so the text alternates with each tick. It does nothing until timeView has
     * been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility( (blinkOn) ? View.VISIBLE : View.INVISIBLE );
                blinkOn = ! blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second and reschedules itself only while isPlaying() is
     * true, so it ends by itself when playback stops. It posts on the seek bar when one is known
     * and on the time view otherwise. A position of -1 shows "0:00", and that -1 is also passed to
     * the seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress( position );
                        setTimeText( TimeFormatter.format(position) );
                    } else {
                        seekBar.setProgress( position );
                        setTimeText( "0:00" );
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText( TimeFormatter.format(position) );
                } else {
                    setTimeText( "0:00" );
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Stores the text even when the view is missing, so it can still be saved and restored. The
     * view is looked up lazily because playTrack and onStop null it.
     */
    private void setTitleText(final String message) {
        statusText = message;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.nowPlayingText);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Lazily finds the position text view; before the layout has it, the call does nothing.
     */
    private void setTimeText(final String currentTime) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.positionText);
        }
        if (timeView != null) {
            timeView.setText(currentTime);
        }
    }

    /**
     * True only when the service and a local playlist exist and the service holds the same tracks.
     * It keeps broadcasts and controls from another playlist's playback from changing this screen.
     */
    private boolean l() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Moves the local current index first, even when nothing can be played. Playback starts only
     * when the adapter has an item at that index and a service is connected: the playlist is
     * handed over and the play action is started with TRACK_INDEX. Without a binding it binds with
     * the same Intent and lets onServiceConnected refresh the controls; otherwise it refreshes at
     * once.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem newTrack = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (newTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // refreshPlayback sets the title only when titleView is null, so clearing it forces
            // the new track's now-playing text to be shown.
            titleView = null;
            if (! serviceBound) {
                serviceBinding = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayback();
        }
    }

    /**
     * Items that leave handled false are passed on to the superclass. That includes the shuffle and
     * sequential items after their mode is applied.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Shows a not-supported toast and reports the item as handled.
            case R.id.menu_item_party_mode:
                Toast.makeText(this, R.string.not_supported, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.menu_item_refresh:
                // Saves the list position and player state first, so updateAdapter can scroll back
                // once the expanded playlist arrives; expandPlaylist then shows the spinner.
                savePlaybackPrefs();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.menu_item_repeat_all_tracks:
                // Without a playlist the repeat items fall through to the superclass as unhandled.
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
                // Share text comes from the active service: its now-playing text, when set and not
                // the placeholder, wrapped in now_playing_title, plus " " and the URI for a stream
                // item. Without an active service the local current item is formatted instead.
                // Example: now-playing "Song X" on stream "u" gives the wrapped text, then " u".
                String trackUri = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.now_playing_empty))) {
                        trackUri = getString(R.string.now_playing_title, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (trackUri.length() > 0) {
                            trackUri += " ";
                        }
                        trackUri += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackUri = formatItemTitle(playlist.getCurrentItem());
                }
                // With no text at all, the accent color's label wrapped in now_playing_title is
                // shared instead.
                String shareText = (trackUri.length() == 0)
                        ? getString(R.string.now_playing_title, ResourceColors.getLabel(this, accentColor))
                        : trackUri;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.menu_item_play_in_sequential_order:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.menu_item_play_in_custom_order:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            // The next button's id is also handled as a menu item and starts the service's next
            // action.
            case R.id.next_button:
                if (audioService != null) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Prefers the local playlist's mode, then the service's, and returns SEQUENTIAL when neither
     * exists.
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
     * Reads only the local playlist; without one it reports OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), which savePlaybackPrefs and updateAdapter use for the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, turning NO_POSITION, for example with an empty list, into
     * 0, together with the player state and current index. commit writes synchronously, so the
     * values exist before onPause returns. Nothing is saved until the layout manager exists.
     */
    private void savePlaybackPrefs() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * Applies the mode to the local playlist and to the service's, which may be the same object,
     * then persists its name. The options menu passes null and gets no toast; the shuffle button
     * passes a message.
     */
    private void setPlaylistMode(final Playlist.PlaylistMode mode, final String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field; the
     * name is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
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

    /**
     * Builds "title (artist, album, year)" from whichever details are non-empty. Examples: all
     * three give "Song (A, B, 1999)"; album and year give "Song (B, 1999)"; only a year gives
     * "Song (1999)". Stream items get " " and the URI appended. With no title the URI alone is
     * used, and with neither the text is "".
     */
    private String formatItemTitle(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += item.artist;
                        if (hasAlbum) {
                            details += ", " + item.album;
                        }
                        if (hasYear) {
                            details += ", " + item.year;
                        }
                    } else if (! hasAlbum) {
                        if (hasYear) {
                            details += item.year;
                        }
                    } else {
                        details += item.album;
                        if (hasYear) {
                            details += ", " + item.year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty on this branch, so a stream always becomes title, one
                // space, URI.
                text = item.isStream() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // Even an empty text is wrapped in now_playing_title.
        return getString(R.string.now_playing_title, text);
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE. If it is denied and a rationale is
     * due, a confirm dialog comes first; otherwise the permission is requested directly. Either
     * way the answer comes back to onRequestPermissionsResult under the same code. If it is
     * already granted, the sound is saved at once and the pending pair cleared; a code outside 1
     * to 3 saves nothing.
     */
    private void requestRingtone(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The dialog uses one listener for both buttons, so the switch on which tells them
                // apart.
                showConfirmDialog(getString(R.string.confirm_ringtone), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio234613.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button drops the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing with back or outside the dialog also drops the pending
                        // request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission has already been granted
            switch (requestCode) {
                case RINGTONE:
                    saveRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    saveRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    saveRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when system settings cannot be written. After confirmation it opens the write-settings
     * screen for this package, and onActivityResult with REQUEST_SETTINGS resumes the request
     * through requestRingtone if the right was granted.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.confirm_settings), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                        startActivityForResult(intent, REQUEST_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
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
     * One Toast object is reused: each call sets its text and shows it again. Null or empty
     * messages are ignored.
     */
    private void showToast(final String message) {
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
     * Calls from onCreate pass -1, which as an int equals 0xffffffff, so they take the theme
     * branch. The stationAccentColor attribute, when it resolves, gives a contrast color as the
     * primary; when it does not, the primary keeps its previous value. Any other color is used as
     * given. The primary then tints the play, pause and next buttons and colors both text views.
     */
    private void applyThemeColors(int requestedColor) {
        if (requestedColor == 0xffffffff) {
            int colorTheme = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
            if (colorTheme != 0) {
                requestedColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, colorTheme));
                primaryColor = requestedColor;
            }
        } else {
            primaryColor = requestedColor;
        }
        // The secondary starts as the primary and becomes a blend of the accent color and the
        // primary whenever the attribute resolves.
        secondaryColor = primaryColor;
        int colorTheme = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
        if (colorTheme != 0) {
            secondaryColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, colorTheme), primaryColor);
        }

        ImageView buttonImage;
        buttonImage = (ImageView) findViewById(R.id.playButton);
        if (buttonImage != null) {
            buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.pauseButton);
        if (buttonImage != null) {
            buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView)findViewById(R.id.nowPlayingText);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.positionText);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        buttonImage = (ImageView) findViewById(R.id.next_button);
        if (buttonImage != null) {
            buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int currentIndex) {
        // Each entry uses the track index as its item id and the action as its group, which is how
        // onContextItemSelected gets both back. Nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(currentIndex)) {
            AudioItem item = playlist.getItem(currentIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track-info dialog; it is offered only when an item exists at
                // the index.
                menu.add(6, currentIndex, 0, R.string.track_info);
            } else {
                menu.setHeaderTitle(R.string.no_track_info);
            }

            // Setting a ringtone also needs a phone, as judged by isPhone.
            if (ringtoneEnabled && isPhone()) {
                menu.add(RINGTONE, currentIndex, 0, R.string.set_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION, currentIndex, 0, R.string.set_notification);
            }
            if (alarmEnabled) {
                menu.add(ALARM, currentIndex, 0, R.string.set_alarm);
            }
            if (shareEnabled) {
                menu.add(SHARE, currentIndex, 0, R.string.share_track);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the item goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Remembers the item and opens progress dialog 3, whose onPrepareDialog starts the
            // info fetch.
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
            // When system settings are writable it goes straight to the storage-permission step;
            // otherwise it first asks for write-settings access and resumes from onActivityResult.
            // The other two sound kinds follow the same path.
            case RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(RINGTONE, itemId);
                    } else {
                        requestWriteSettings(RINGTONE, itemId);
                    }
                }
                return true;
            case NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(NOTIFICATION, itemId);
                    }
                }
                return true;
            case ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(ALARM, itemId);
                    } else {
                        requestWriteSettings(ALARM, itemId);
                    }
                }
                return true;
            case SHARE:
                // Shares the chosen row, not the playing track, with the same empty-text fallback
                // as the menu share; a missing item or playlist gives a toast and no Intent.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String title = formatItemTitle(audioItem);
                            String shareText = (title.length() == 0)
                                    ? getString(R.string.now_playing_title, ResourceColors.getLabel(this, accentColor))
                                    : title;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.invalid_track, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Download-and-play for a downloadable non-stream item. A play Intent carrying index,
            // player type, playlist id, manager prefix and title is wrapped in a PendingIntent for
            // the cache service to fire. Fresh IdGenerator codes keep this PendingIntent and the
            // nested reload one distinct from others made for the same service.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String activationText = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234613_PlaylistManager.getActionPrefix());
                        if (activationText != null && ! activationText.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", activationText);
                        }
                        // lets the service reload this playlist when it starts playing later
                        Intent reloadIntent = Radio234613_PlaylistManager.createLoadIntent(this, "Radio234613_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));
                        // If no PendingIntent can be made, a toast is shown and nothing is
                        // downloaded.
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending == null) {
                            Toast.makeText(this, R.string.error_cannot_cache_track, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD Intent with AUTOPLAY true and the PendingIntent
                        // attached.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pending);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", pending);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Download only: as above, but with AUTOPLAY false and no play Intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isStream()) {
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
            // Cancelling needs a bound cache service; without one the pick is consumed and nothing
            // happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Both groups simply play the chosen index.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and next act only when the service holds this playlist and the chosen index is
            // playable, so a row menu cannot control another playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                return true;
            // When this playlist is playing the chosen item, playback stops and the item's cache
            // progress is reset to 0. When another playlist is playing, only the progress is
            // reset. The list is redrawn only if something changed, and without a bound cache
            // service the second case does nothing.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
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
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file, directly when the cache service is bound and through a
            // DELETE Intent otherwise.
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
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.playButton) {
            if (audioService != null) {
                // The play button hands this playlist to the service and plays its current index,
                // or 0 without a playlist; getCurrentIndex can be -1 and is passed as is.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pauseButton) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.next_button) {
            if (audioService != null) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.next_button) {
            if (l()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                if (playlist.isValidIndex(playlist.getCurrentIndex() + 1)) {
                    playlist.setCurrentIndex(playlist.getCurrentIndex() + 1);
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.previous_button) {
            if (l()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                if (playlist.isValidIndex(playlist.getCurrentIndex() - 1)) {
                    playlist.setCurrentIndex(playlist.getCurrentIndex() - 1);
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffleModeButton) {
            // Toggles between the two modes; a null or other mode counts as not sequential and
            // becomes SEQUENTIAL.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.order_shuffle_toast));
                return;
            }
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.order_sequential_toast));
        } else if (id == R.id.repeatModeButton) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each step.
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
    protected boolean isToolbarEnabled()  {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, with the "material" argument, whether the parent screen
        // can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent screens come from the parentClasses string array.
        return getResources().getStringArray(R.array.parentClasses);
    }

    /**
     * Builds a template playlist and stores it in the manager's static slot before starting
     * EXPAND, so it is already there when the service receives the Intent. The resource array ids
     * tell the manager where the tracks come from. The result returns as PLAYLIST_EXPANDED, and
     * the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234613_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio234613/radio_playlist_226377_241078_234613";
        expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        // Repeat is OFF in the template, but the receiver copies the screen's current repeat and
        // playlist modes onto the expanded playlist.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio234613_PlaylistManager.setLastPlaylist(expander.build());

        loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.TrackFileArray);
        loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.TrackTitleArray);
        loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.TrackDescArray);
        loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.TrackTypeArray);
        loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234613_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        showProgress();
    }

    /**
     * Puts the current playlist in the manager's static slot first, then asks the service to save
     * it under the same file name used for loading.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.action.SAVE", null, this, Radio234613_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234613_playlist.json");
        Radio234613_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * maxAge is sent in milliseconds; callers pass 86400000, one day, or 0. A loaded playlist
     * returns as PLAYLIST_LOADED, and a failed load as PLAYLIST_NOT_LOADED, which triggers an
     * expand.
     */
    private void loadPlaylist(final long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.action.LOAD", null, this, Radio234613_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234613_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the name is resolved
     * through the cache service before checking the disk.
     */
    private boolean cacheFileExists(final String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    // keeps the running service's current track when the reloaded playlist replaces the old one
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // The service's playlist may match neither this screen's previous playlist nor the new
        // one. In that case nothing is handed over and the other playlist keeps playing. When it
        // is the new playlist itself, the index search is skipped and only the player state is
        // copied. With no service playlist at all, the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the item actually playing.
                    // Otherwise the playing item is looked up in the new playlist, first as an
                    // item, then by URI, and with nothing playing the index is -1.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            newIndex = newPlaylist.indexOf(nowPlaying);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * On a background thread it reconciles the cache service's record for each track with the
     * files on disk and with live playback, then returns whether any record changed. onPostExecute
     * redraws the list only in that case. onStop cancels it, and the loops stop at the next item
     * once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio234613 renderer;
        public CacheSyncTask(Radio234613 renderer) {
            this.renderer = renderer;
        }
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (renderer.playlist != null && renderer.audioCacheService != null) {
                // Wi-Fi decides whether downloaded files count as present; canDownload decides
                // whether queued items are started.
                boolean hasWifi = ConnectivityHelper.isWifi();
                boolean hasMobile = ConnectivityHelper.canDownload();
                if (renderer.audioService != null) {
                    boolean active = renderer.playlist.isSameAs(renderer.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingItem = (active) ? renderer.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, size = renderer.playlist.size(); i < size && ! isCancelled(); ++i) {
                        AudioItem audioItem = renderer.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String uri = audioItem.uri;
                        boolean matching = audioItem.isSameAs(playingItem);
                        if (renderer.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = renderer.audioCacheService.getItem(uri);
                            // A downloaded flag is kept only on Wi-Fi with the file present, and
                            // is cleared otherwise. A record in state DOWNLOADED without the flag
                            // gets the flag when the file is present on Wi-Fi, and is reset to
                            // NONE when it is not.
                            if (cacheItem.downloaded) {
                                if (! (hasWifi && renderer.cacheFileExists(cacheItem.fileName))) {
                                    renderer.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (hasWifi && renderer.cacheFileExists(cacheItem.fileName)) {
                                    renderer.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    renderer.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloadable non-stream items are started when downloading is
                            // possible. Rows marked playing or streaming that are not the current
                            // item, or any when another playlist plays, are set to STOPPED.
                            if (hasMobile && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && ! audioItem.type.isStream()) {
                                    renderer.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (! active || ! matching)) {
                                renderer.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row takes STREAMING or PLAYING while the service plays and
                        // PAUSED while paused; other service states leave it unchanged.
                        if (active && matching) {
                            if (renderer.audioService.isPlaying()) {
                                renderer.audioCacheService.setItemStatus(uri, renderer.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (renderer.audioService.isPaused()) {
                                renderer.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and state are reconciled; records
                    // that already agree are skipped with continue and do not count as changes.
                    for (int i = 0, size = renderer.playlist.size(); i < size && ! isCancelled(); ++i) {
                        AudioItem audioItem = renderer.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String uri = audioItem.uri;
                        if (renderer.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = renderer.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (hasWifi && renderer.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                renderer.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (hasWifi && renderer.cacheFileExists(cacheItem.fileName)) {
                                    renderer.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    renderer.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (renderer.playlist != null) {
                AudioCacheService cacheService = renderer.audioCacheService;
            }
            return changed;
        }
        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task, a false result or a missing list leaves the rows untouched.
            if (! isCancelled() && changed && renderer.recyclerView != null) {
                RecyclerView.Adapter adapter = renderer.recyclerView.getAdapter();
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
     * Acts only when the service holds this playlist. An active service updates the title, when
     * titleView was cleared, the position text and the one-second polling; an inactive one shows
     * "0:00". The play and pause buttons are updated either way.
     */
    private void refreshPlayback() {
        if (audioService != null && l()) {
            if (audioService.isActive()) {

                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                final String timeText = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeText);

                if (audioService.isPlaying() && timeView != null) {
                    // Removing before posting keeps a single copy of progressRunnable queued, so
                    // position updates stay at one per second.
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000);
                }

            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Pause is shown and play hidden only while this playlist is playing. Example: with another
     * playlist playing, playing is true but l() is false, so play stays visible.
     */
    private void updateControls(final boolean playing) {
        final boolean isThisTrack = playing && l();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.playButton);
        }
        if (playButton != null) {
            if (isThisTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pauseButton);
        }
        if (pauseButton != null) {
            if (isThisTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23 the system decides; earlier versions need no grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_SETTINGS:
                // Coming back from the settings screen, the pending request resumes only if
                // writing is now allowed and both pending values are set; otherwise it is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtone(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                // A single permission is requested, so only the first result is checked; an empty
                // array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean isNewHtml(String url) {
        // False for null or for the URI last recorded as bad; any other URI counts as new.
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Checks run in order: external storage must be mounted, the playlist must exist, the index
     * must be valid, the item must not be a stream, and a ringtone needs a phone. Each failure
     * shows its own toast. Only then is SetRingtoneService started with the item, the playlist
     * folder and the type.
     */
    private void saveRingtone(final int trackIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, getString(R.string.ringtone_asset, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (! isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.ringtone_non_phone, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.invalid_track, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.no_sdcard, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Turns one of the three RingtoneManager types into its label; its callers pass only those
     * three, and any other value throws.
     */
    private String getRingtoneLabel(final int ringtoneType) {
        int typeTextId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeTextId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeTextId = R.string.notification;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeTextId = R.string.alarm;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeTextId);
    }

    /**
     * May be called from a fetch task's callback, so all UI work is posted to the main handler.
     * The item and task are cleared first, so a state save after this point no longer reopens the
     * fetch. The posted code closes progress dialog 3, fills the info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackStats stats) {
        trackInfoItem = null;
        trackInfoTask = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // TrackStats.empty() is compared by identity and means no stats; artist, album
                    // and year are always blanked, and the description comes from the item.
                    if (stats != null && stats != TrackStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title reported by the stream is added under the item title.
                        // Example: item "T" and song "S" give "T", a blank line, then "S".
                        trackInfoTitle = (stats.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
                        trackInfoShoutcast
                                = ( (stats.streamStatus != 0) ? getString(R.string.track_from_server) : getString(R.string.track_from_radio) ) + lineSeparator
                                + getString(R.string.bitrate, stats.bitrate, stats.sampleRate) + lineSeparator
                                + getString(R.string.stream_url, stats.currentListeners) + lineSeparator
                                + getString(R.string.server_url, stats.peakListeners) + lineSeparator
                                + getString(R.string.listeners, stats.maxListeners);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists only: an EXPANDED status expands again, and a SAVED status
        // reloads with the one-day age limit; any other status does nothing.
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio234613_PlaylistManager.getStatus(this);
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.title_activity_audio);
        // Inflates the player bar into the toolbar stub. NO_ID leaves the inflated view's own id
        // unchanged, and the stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.toolbarBannerStub);
        if (stub != null) {
            stub.setLayoutResource(R.layout.station_player_bar);
            stub.setInflatedId(View.NO_ID);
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
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pauseButton);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (nextButton == null) {
            nextButton = (ImageButton) findViewById(R.id.next_button);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // The layout must contain this list; later code calls its adapter without a null check on
        // the view.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ResourceColors.getDefaultColor(this);
        }

        boolean restoringTrackInfo;
        // Restores the info dialog and status state. A saved "GettingTrackInfo" item means a fetch
        // was cut short, so it counts as restoring track info and makes the load below use age 0
        // instead of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play index is read only on first creation, so a rotation does not replay it.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlay = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded through it; otherwise the
        // playlist is built in place from the four resource arrays and shown at once. When the
        // manager is busy, its pending broadcast supplies the playlist.
        if (! Radio234613_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.TrackTypeArray, R.array.TrackFileArray);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((! showingTrackInfo && ! restoringTrackInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio234613/radio_playlist_226377_241078_234613";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.TrackFileArray,
                        R.array.TrackTitleArray, R.array.TrackDescArray, R.array.TrackTypeArray);
                loaded.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                loaded.playlistMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // The expandable flag is computed only on first creation here; after recreation it
                // came from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.TrackTypeArray, R.array.TrackFileArray);
            }
            if (Radio234613_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.main_linear_layout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 selects the theme-derived colors; onToolbarSwatchReady may apply other colors later.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.station_options, menu);
        // The share item is forced into the toolbar with its own icon; when sharing is off it is
        // removed.
        if (showShareAction) {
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
        // Keeping the refresh item gives showProgress something to animate; a spinner requested
        // before the menu existed, recorded in progressRunning, is started here.
        if (needRefreshAction) {
            progressMenuItem = menu.findItem(R.id.menu_item_refresh);
            if (progressRunning) {
                showProgress();
            }
        } else {
            progressMenuItem = null;
            menu.removeItem(R.id.menu_item_refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.main_linear_layout));
    }

    @Override
    protected void onStart() {
        // Binding happens only when neither bound nor already binding. The START Intent carries
        // player type 3, and the connection callback finishes the playlist hand-off.
        super.onStart();
        streamMode = PodcastPreferences.getStreamMode(this);
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // A null receiver field means unregistered, so each receiver is created and registered
        // once per start and dropped in onStop.
        if (audioReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, playerFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Shows current playback right away when already bound; otherwise onServiceConnected
        // refreshes later.
        refreshPlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && ! Radio234613_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stops the cache sync so it does not keep touching the service after unbinding.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress updates restart from onServiceConnected.
        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // The cached views are dropped so the next use looks them up again.
        titleView = null;
        seekBar = null;

        hideProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch, and the bar's background is left unchanged; the text color is
        // applied either way, with -1 selecting the theme colors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.toolbarBannerStub);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.station_screen);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved at every pause, so returning from any screen restores it.
        savePlaybackPrefs();

        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.track_info_scroll_view);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_activity_audio);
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
    protected void onDestroy() {
        // Cancels an unfinished info fetch, so its callback no longer posts dialogs for this
        // instance, and stops the blinking.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    /**
     * Drops every broadcast unless this screen's playlist is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (! l()) {
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                // The STATE extra is parsed as an AudioService.PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing: shows the service's now-playing text, switches the buttons to
                    // pause, starts the blink and resets the position to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped: resets the seek bar and time, shows play, and clears the title
                    // unless it is already the empty placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekBar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && ! statusText.equals(getString(R.string.now_playing_empty))) {
                            setTitleText("");
                        }
                        break;
                    // Playing: refreshPlayback restarts the one-second polling, then the pause
                    // button and blinking are shown.
                    case Playing:
                        refreshPlayback();
                        updateControls(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: shows play and stops the blink.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they show the new playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0; the seek bar is updated only when
                    // it has been looked up.
                    final int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                final int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. Non-empty text is replaced by "" while the
                // service is stopped and the current status is not the placeholder, so a stopped
                // player shows no stale title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && ! statusText.equals(getString(R.string.now_playing_empty))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.now_playing_empty);
                }
                setTitleText(text);
                return;
            }
            // TRACK_CHANGED brings no change here; only ERROR replaces the title with its message,
            // when one is given.
            if (! "com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                final String messageString = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if (messageString != null) {
                    setTitleText(messageString);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (! "com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean foundInService = false;
            if ("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old playlist before it is replaced: the service's playlist
                // is re-pointed below only when it was empty or held the same tracks.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    foundInService = true;
                }
                // Modes are read from the old playlist first, because getPlaylistMode and
                // getRepeatMode read the local playlist that is about to change.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode1 = getPlaylistMode();
                Playlist lastPlaylist = Radio234613_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode1;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The loaded playlist is saved back right away; the button states are then
                    // refreshed, and the blink is stopped if the service is paused on it.
                    savePlaylist();
                    if (foundInService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayback();
                    if (audioService != null && l() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load rebuilds the playlist by expanding from resources.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as PLAYLIST_LOADED, without saving, because the expand request
                // already asked the manager to save; the spinner is stopped even when no playlist
                // came back.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    foundInService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode1 = getPlaylistMode();
                Playlist expandedPlaylist = Radio234613_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode1;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (foundInService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideProgress();
                return;
            }
            if (! "com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226377.Radio234613.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner; other statuses and
                // PLAYLIST_SAVED change nothing.
                String statusString = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as both row listeners, and later only
     * swaps its playlist. It then scrolls to the saved row and runs any pending auto-play.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, Radio234613.this, Radio234613.this, playlist
                    , R.layout.list_folder);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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
            if (pendingAutoPlay >= 0) {
                final boolean foundInService = playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !foundInService). Example: a paused
                // service holding this same playlist is left alone, while a paused service holding
                // another playlist is taken over.
                if (audioService.isStopped() || audioService.isPaused() && ! foundInService) {
                    playTrack(pendingAutoPlay);
                }
                pendingAutoPlay = -1;
            } else {
                // With neither auto-play request pending, the method ends here.
                if (! autoPlayPending) {
                    return;
                }
                final boolean foundInService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! foundInService) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.dialog_track_info, null);
                return new AlertDialog.Builder(Radio234613.this)
                        .setTitle(R.string.about)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not reopen the dialog.
                                Radio234613.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio234613.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                // Dialog 3 is the loading spinner; onPrepareDialog starts the fetch each time it
                // is shown.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.loading_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds and prepares it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    private void showConfirmDialog(final String message
            , final DialogInterface.OnClickListener onClickListener
            , final DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves OK and Cancel, and callers tell them apart by the which
        // argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Runs every time dialog 2 is shown. Each field's label, colon and value are shown
                // or hidden together, depending on whether its string is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View layout;
                    textView = (TextView) trackInfoView.findViewById(R.id.track_info_title_view);
                    if (textView != null) {
                        // Without a title the dialog shows the unknown_info text.
                        String dialogTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.unknown_info);
                        textView.setText(dialogTitle);
                    }

                    layout = trackInfoView.findViewById(R.id.track_info_artist_label_view);
                    View artistColonView = trackInfoView.findViewById(R.id.track_info_artist_colon_view);
                    TextView textView2 = (TextView) trackInfoView.findViewById(R.id.track_info_artist_view);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (artistColonView != null) {
                            artistColonView.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoArtist);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (artistColonView != null) {
                            artistColonView.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.track_info_album_label_view);
                    View albumColonView = trackInfoView.findViewById(R.id.track_info_album_colon_view);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.track_info_album_view);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (albumColonView != null) {
                            albumColonView.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoAlbum);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (albumColonView != null) {
                            albumColonView.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.track_info_year_label_view);
                    View yearColonView = trackInfoView.findViewById(R.id.track_info_year_colon_view);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.track_info_year_view);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (yearColonView != null) {
                            yearColonView.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoYear);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (yearColonView != null) {
                            yearColonView.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.track_info_shoutcast_label_view);
                    View shoutcastColonView = trackInfoView.findViewById(R.id.track_info_shoutcast_colon_view);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.track_info_shoutcast_view);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastColonView != null) {
                            shoutcastColonView.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoShoutcast);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (shoutcastColonView != null) {
                            shoutcastColonView.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.track_info_description_label_view);
                    View descriptionColonView = trackInfoView.findViewById(R.id.track_info_description_colon_view);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.track_info_description_view);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (descriptionColonView != null) {
                            descriptionColonView.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoDescription);
                            textView2.setVisibility(View.VISIBLE);
                            // restore the scroll position once the text is laid out
                            final ScrollView a = (ScrollView) trackInfoView.findViewById(R.id.track_info_scroll_view);
                            if (a != null) {
                                a.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // The scroll value is read when the posted task runs, not
                                        // when it is posted.
                                        a.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (descriptionColonView != null) {
                            descriptionColonView.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // Chooses the info source. A stream is downloaded unless its URI is the recorded
                // bad one, in which case empty stats are shown at once. An asset is opened from
                // the playlist folder, and anything else goes to TrackInfoLoader. Every path ends
                // in showTrackInfo or in removing this dialog.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            TrackInfoTask.Listener fileGetter = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackStats stats) {
                                    showTrackInfo(item, stats);
                                }
                            };
                            Downloader downloader = new Downloader(fileGetter);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackStats.empty());
                        return;
                    }

                    trackInfoItem = item;
                    TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackStats stats) {
                            showTrackInfo(item, stats);
                        }
                    };

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(receiver);
                        trackInfoTask = assetTask;
                        try {
                            String fromUri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses the URI alone.
                            String assetPath = (folder != null && ! "".equals(folder)) ? folder + "/" + fromUri : fromUri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the request is dropped and the
                            // spinner is removed through a post instead of from inside this
                            // callback.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    TrackInfoLoader loader = new TrackInfoLoader(receiver);
                    trackInfoTask = loader;
                    loader.execute(new String[]{item.uri});
                    return;
                }
                // With no item to fetch, for example when recreated after the fetch ended, the
                // spinner is removed.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    private void showProgress() {
        // With the refresh item present the spinner starts at once; otherwise progressRunning
        // records the request, and onCreateOptionsMenu or a restored state starts it later.
        boolean willCreate = true;
        if (progressMenuItem != null) {
            MenuItemProgress.start(progressMenuItem);
            willCreate = false;
        }
        progressRunning = willCreate;
    }

    /**
     * Stops any running spinner and clears a deferred request, so a later menu rebuild does not
     * restart it.
     */
    private void hideProgress() {
        if (progressMenuItem != null) {
            MenuItemProgress.stop(progressMenuItem);
        }
        progressRunning = false;
    }
}
