/*
 * Shows a station playlist in a RecyclerView and drives playback through a bound AudioService,
 * starting it with intents. It also covers per-row actions (details dialog, share, ringtone, cache
 * download) and keeps the UI in step with local broadcasts. onCreate either builds the playlist at
 * once from four resource arrays or asks the playlist manager service to load or expand a saved
 * JSON copy. The result comes back through PlaylistManagerReceiver and replaces the playlist
 * field. onStart binds AudioService and registers three receivers, and onStop saves, unbinds and
 * unregisters them. The service connection, the receivers and refreshList share the playlist,
 * audioService, autoPlayTrack and refreshPending fields and all run on the UI thread.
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

public class Radio234636 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Player settings (REPEAT_MODE, PLAYLIST_MODE) live in this named preferences file. Scroll
     * position and saved playback state go instead to getPreferences(), the activity's own file,
     * in refreshList and savePlaybackState.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Set in onCreate from Playlist.isExpandable and restored after recreation. When true,
     * onRestart re-expands or reloads the playlist and onStop saves it through the playlist
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoplay track is pending, the first of onServiceConnected or refreshList
     * to run with a bound service starts track 0 and clears the flag.
     */
    private boolean refreshPending;
    /**
     * Decides in onCreateOptionsMenu whether the expand (refresh) menu item is kept or removed. It
     * is saved across recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Records that the progress spinner was requested while expandMenuItem did not exist yet.
     * onCreateOptionsMenu replays the request once the menu item is available.
     */
    private boolean progressPending;
    /**
     * Holds the expand menu item only while needRefreshAction is true. It is null otherwise, and
     * the spinner helpers then fall back to progressPending.
     */
    private MenuItem expandMenuItem;

    private static boolean defaultFlag = true;

    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentCheckHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentCheckHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_audio);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    /**
     * Returns "radio_event", since "Radio".toLowerCase() gives "radio" and the suffix is appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.audio_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.station_parent_classes);
    }

    private int toolbarColor;
    /**
     * A toolbarColor of -1 means no swatch colour was found, so the stored colour and the
     * container background are left unchanged. The title colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchTitleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Colour the container under the toolbar with the toolbar colour
            LinearLayout toolbar = (LinearLayout)findViewById(R.id.stub);
            if (toolbar != null) {
                toolbar.setBackgroundColor(this.toolbarColor);
            }
        }
        // Runs for every swatch. A swatchTitleColor of -1 makes applyThemeColors derive the colour
        // from the theme attribute instead.
        applyThemeColors(swatchTitleColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Receives AudioService broadcasts about state, position, now-playing text and errors. It
     * updates the seek bar, time label, title and nav buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service's playlist is the same as this
            // screen's playlist. This keeps playback of another playlist from changing this
            // screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant, because
                // Enum.valueOf throws for any other string and for null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting, so the title is taken from the service, the
                    // stop-state buttons are shown, blinking ends and the position resets to zero.
                    case Preparing:
                        if (audioService != null) {
                            setNowPlayingText(audioService.getNowPlayingText());
                        }
                        updateNavButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setStatusText("0:00");
                        break;
                    // statusText holds the last now-playing text. The title is blanked only when
                    // something other than the "not playing" string is shown, so that string stays
                    // visible.
                    case Stopped:
                        resetProgress();
                        updateNavButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.not_playing))) {
                            setNowPlayingText("");
                        }
                        break;
                    // refreshPlaybackUi re-reads the position and restarts the one-second progress
                    // updater.
                    case Playing:
                        refreshPlaybackUi();
                        updateNavButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and makes the time label blink through
                    // BlinkTimer until another state stops it.
                    case Paused:
                        updateNavButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Redraws every row so the per-row play state matches the new service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent. When the seek bar has not been
                // looked up yet, only the time label is updated.
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setStatusText(TimeFormatter.format(newPos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    setStatusText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text is replaced by the "not playing" string. For example, an
                // empty extra shows "not playing", and a real title arriving while stopped blanks
                // the label instead.
                String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.not_playing);
                } else if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if (statusText != null && !statusText.equals(getString(R.string.not_playing))) {
                        text = "";
                    }
                }
                setNowPlayingText(text);
            } else if ("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title as it is. Otherwise the error text takes
                // the now-playing slot.
                String msg = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setNowPlayingText(msg);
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
            if ("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from the playlist manager service. It swaps in a loaded or expanded
     * playlist, falls back to expansion when nothing was loaded, and stops the spinner on
     * expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The playlist was read from the saved JSON file.
            if ("com.mivorio.dev241078.app226377.Radio234636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before the playlist field is replaced. It is true when the
                // service has no playlist or holds one that matches the current one, so the loaded
                // list may be handed to it.
                boolean play = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The user's repeat and playlist modes are read from preferences and copied onto
                // the new list, so a reload does not reset them to the file's values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio234636_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Runs before the swap, so the new list's current index points at the item the
                    // service is playing.
                    syncServicePlaylist(newPlaylist);
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    refreshList();
                    // Writes the loaded list straight back through the manager with the modes
                    // applied.
                    savePlaylist();
                    // playerType 3 is the value this activity uses for every playlist it hands to
                    // the service.
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the controls. If the service is paused on this list, blinking
                    // restarts because the UI was just rebuilt.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev241078.app226377.Radio234636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the list is rebuilt from resources by the expand
                // action.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226377.Radio234636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case, but no save is issued here. The expand intent
                // already asks the manager to save after expanding.
                boolean play = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio234636_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    syncServicePlaylist(newPlaylist);
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    refreshList();
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Always called, even when no list came back, so the spinner started by
                // expandPlaylist stops.
                showRefreshAction();
            } else if ("com.mivorio.dev241078.app226377.Radio234636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226377.Radio234636.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only an
                // expansion error changes the UI, by stopping the spinner.
                String strStatus = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch(status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            showRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True while the track details dialog is open. onPrepareDialog only fills the dialog when it
     * is set, and it is saved so the dialog survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The inflated details layout, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Text fields of the details dialog. setTrackInfoFields fills them, onSaveInstanceState stores
     * them and onCreate restores them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the details scroll view. It is restored after layout by a posted
     * scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The row whose details are being fetched. It is non-null only while a fetch is running, and
     * listeners check it to drop results after cancellation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running details fetch. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    ///////////////////////////////////////////////////////////////////////////////
    // Track info

    volatile String lastBadHtml;
    /**
     * Returns false for a null address and for the address stored in lastBadHtml, the last one
     * whose fetch reported a status. For that address onPrepareDialog skips fetching and shows
     * empty stats.
     */
    private boolean hasChangedHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * May be called from download callbacks. Posting to uiHandler moves the dialog work onto the
     * UI thread.
     */
    void showTrackInfo(final AudioItem track, final TrackStats stats) {
        // Clearing these first marks the fetch as finished, so a later onTrackStats from the same
        // task finds pendingTrackItem null and does nothing.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the progress dialog goes first, then the fields are filled.
                    // showingTrackInfo is set before showDialog because onPrepareDialog only fills
                    // the view when the flag is true.
                    Radio234636.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoFields(track, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(track.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog text. With no stats only the title is set and the info text stays empty,
     * which hides the stream section.
     */
    private void setTrackInfoFields(AudioItem track, TrackStats stats) {
        String title="";
        String info="";
        // The empty case is detected by identity with the object TrackStats.empty() returns.
        if (stats == null || stats == TrackStats.empty()) {
            title = track.title;
        } else {
            String separator = System.getProperty("line.separator");
            title = track.title;
            // A non-empty song title is appended after a blank line. For example, title "Station"
            // and song "Tune" give "Station", an empty line, then "Tune".
            if (stats.getSongTitle().length() > 0) {
                title = track.title + separator + separator + stats.getSongTitle();
            }
            // Five lines, each one string resource filled from one or two stats fields. A
            // streamStatus of 0 picks the muxed label and any other value picks the demuxed one.
            info = getString((stats.streamStatus == 0) ? R.string.muxed_stream : R.string.demuxed_stream) + separator
                + getString(R.string.audio_bitrate, stats.bitrate, stats.sampleRate) + separator
                + getString(R.string.buffer_size, stats.currentListeners) + separator
                + getString(R.string.audio_output_buffer_size, stats.peakListeners) + separator
                + getString(R.string.packet_resend_count, stats.maxListeners);
        }
        trackInfoTitle = title;
        trackInfoShoutcast = info;
        // Artist, album and year are always blank here, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Track item context menu

    private static final int MENU_GROUP_RINGTONE1 = 1;
    /**
     * Group ids identify the context action, because each added menu item's id carries the row's
     * adapter position. onContextItemSelected switches on the group id and reads the row back from
     * getItemId.
     */
    private static final int MENU_GROUP_RINGTONE2 = 2;
    private static final int MENU_GROUP_RINGTONE3 = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DETAILS = 6;
    private static final int MENU_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CACHE_DOWNLOAD = 12;
    private static final int MENU_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CACHE_REMOVE = 19;

    /**
     * These values are also matched against the group id in onContextItemSelected.
     */
    private static final int MENU_PLAYBACK_PLAY = 14;
    private static final int MENU_PLAYBACK_PLAY_NOW = 15;
    private static final int MENU_PLAYBACK_PREVIOUS = 16;
    private static final int MENU_PLAYBACK_STOP = 17;
    private static final int MENU_CACHE_STOP = 18;

    /**
     * Ringtone kinds passed to SetRingtoneService and getRingtoneTypeLabel. The request types 1, 2
     * and 3 used for permissions map onto these, with 3 becoming RINGTONE_TYPE_ALARM (4).
     */
    private static final int RINGTONE_TYPE_CALL = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Each ringtone entry is added to the row menu, and acted on when chosen, only when its flag
     * is true.
     */
    private boolean ringtone1Enabled = false;
    private boolean ringtone2Enabled = false;
    private boolean ringtone3Enabled = false;
    /**
     * shareEnabled gates the row share action. shareMenuEnabled decides whether the toolbar share
     * item is shown or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Ids used with showDialog and removeDialog, resolved in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Carry the chosen ringtone request type (1 to 3) and row across the write-settings screen and
     * the permission prompt. A value of -1 means no request is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Settings.System.canWrite exists only from API 23. Earlier versions grant write-settings at
     * install time, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        // On API 23 and later the user must allow this app on the system write-settings screen.
        if (Build.VERSION.SDK_INT >= 23) {
            boolean canWrite = Settings.System.canWrite(this);
            return canWrite;
        } else {
            return true;
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button id. The cancel listener
     * covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request, then either asks for storage permission or, if it is already granted,
     * sets the ringtone at once. The request type doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer back.
     */
    private void requestStoragePermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        // Only when the permission is missing does the asynchronous path start. The result then
        // arrives in onRequestPermissionsResult with pendingIndex still set.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // After an earlier refusal, an explanation dialog comes first, and the request is sent
            // only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.confirm_ringtone_access_necessary), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is the request code, so the answer comes back under
                                // case 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio234636.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            // Declining or dismissing drops the pending request so a later result
                            // cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });

            } else {

                // First request, so no explanation is shown. The type is again the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the request type to a ringtone kind. For example, type 2 sets the notification
            // sound, and unknown types do nothing.
            switch(type) {
                case 1:
                    setRingtone(index, RINGTONE_TYPE_CALL);
                    break;
                case 2:
                    setRingtone(index, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request has been handled synchronously, so the pending values are cleared.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * REPEAT_MODE holds an enum name written by setRepeatMode. It must stay a valid RepeatMode
     * name, or valueOf throws. A missing value gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String storedRepeatMode = getPlayerPreferences().getString("REPEAT_MODE", null);
        if (storedRepeatMode != null) {
            return Playlist.RepeatMode.valueOf(storedRepeatMode);
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Tries the stored preference first, then the current playlist's mode, then the service's
     * mode, and finally SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        String storedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        // PLAYLIST_MODE is written by setPlaylistMode through name(), and any other stored string
        // makes valueOf throw.
        Playlist.PlaylistMode mode = (storedMode != null) ? Playlist.PlaylistMode.valueOf(storedMode) : null;
        if (mode != null) {
            return mode;
        }
        // When a playlist exists its mode is returned as is, even if that field is null.
        if (playlist != null) {
            return playlist.playlistMode;
        }
        if (audioService != null) {
            return audioService.getPlaylistMode();
        }
        return Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * Row tap from PlaylistAdapter. The play request goes through playTrack.
     */
    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the adapter position as its item id
     * so onContextItemSelected can find the row again.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        // Positions outside the playlist get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem item = playlist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Details are offered only when the row has an item. A missing item gets an error
                // header but still gets the other entries.
                menu.add(MENU_GROUP_DETAILS, adapterPosition, 0, R.string.menu_show_details);
            } else {
                menu.setHeaderTitle(R.string.menu_track_error);
            }

            // The phone ringtone entry is also hidden on devices without telephony.
            if (ringtone1Enabled && isPhoneAvailable()) {
                menu.add(MENU_GROUP_RINGTONE1, adapterPosition, 0, R.string.menu_ringtone);
            }
            if (ringtone2Enabled) {
                menu.add(MENU_GROUP_RINGTONE2, adapterPosition, 0, R.string.menu_notification_sound);
            }
            if (ringtone3Enabled) {
                menu.add(MENU_GROUP_RINGTONE3, adapterPosition, 0, R.string.menu_alarm);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, adapterPosition, 0, R.string.menu_share_track);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////
    // Service binding

    private boolean cacheServiceBound;
    /**
     * The cache service reference is set only while the connection is up, and callers fall back to
     * startService intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * On connect, the shared cache file is opened before the per-activity cache file is passed to
     * mergeAndDelete. This order lets the merge target an open file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234636_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Drops the bound flag and any pending cache dialog callback when the service goes
            // away.
            cacheServiceBound = false;
            pendingDialog = null;
        }
    };

    /**
     * serviceBound is true between onServiceConnected and onStop's unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called. onStart checks it so it does not bind twice while the
     * connection callback is still pending.
     */
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    /**
     * On connect, brings the controls up to date, then reconciles the service's playlist with this
     * screen's playlist. After that it starts any pending autoplay track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The steps below check audioService for null before relying on it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first, then blinking resumes if the service is paused on this
            // list, since a fresh view shows the label steadily.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciliation needs both a playlist and a service.
            if (playlist == null || audioService == null) {
                return;
            }
            // Has current playlist been loaded already by service?
            Playlist playlistOfService = audioService.getPlaylist();
            // A service with no list, or an empty one, receives this screen's list without
            // autoplay, so connecting never starts playback by itself.
            if (playlistOfService == null || playlistOfService.size() == 0) {

                // No, so set it
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else {
                // Is service playlist the same as current playlist?
                if (playlist.isSameAs(playlistOfService)) {

                    // Yes, so replace current playlist with service object
                    playlist = playlistOfService;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter is rebound so the rows show the service's copy, including its
                    // current index.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistOfService);
                    }
                }
            }
            // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra (-1 when
            // absent). It is played once here and cleared, so refreshList will not play it a
            // second time.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                playTrack(0);
                refreshPending = false;
            }
       }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Prepares a freshly loaded list before it replaces the current one. It moves the new list's
     * current index onto the item the service is playing, copies the player state, and installs
     * the list in the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // A service without a playlist skips alignment and simply receives the new list.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service already holds this exact object, only the player state needs
                // copying.
                if (serviceList != newPlaylist) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // A different list is left alone by returning before setPlaylist, so the
                    // service keeps playing it.
                    int playedIndex = serviceList.getCurrentIndex();
                    if (playedIndex == -1 || !AudioItem.areSame(serviceList.getItem(playedIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The service's own index is used when it still points at the playing
                            // item. Otherwise the item is searched in the new list, first by value
                            // and then by uri. For example, if the playing item moved from index 2
                            // to index 5, indexOf returns 5.
                            playedIndex = newPlaylist.indexOf(currentItem);
                            if (playedIndex == -1) {
                                playedIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playedIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playedIndex)) {
                        newPlaylist.setCurrentIndex(playedIndex);
                    }
                }
                // Keeps the list's player state equal to the service's live state, since
                // savePlaybackState stores this field.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached for both a matching list and a service with no list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Instance variables

    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * The screen's playlist. It is null until it is built in onCreate or delivered by
     * PlaylistManagerReceiver, and it may be replaced by the service's matching copy on connect.
     * streamMode above is re-read from PodcastPreferences in onStart.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallback pendingDialog;
    /**
     * A single Toast is reused by showToast, so quick successive mode changes replace the text
     * instead of stacking toasts.
     */
    private Toast toast = null;

    /**
     * Both start at a fixed default and are overwritten by applyThemeColors once the theme or
     * toolbar swatch is known.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Each tick first applies blinkVisible to the time label and then flips it, so ticks alternate
     * between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * The tick does nothing until the time label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (statusView != null) {
                statusView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Called when the service reports Paused.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forcing the label visible matters, because stopping mid-cycle could otherwise leave it
     * hidden. Nothing happens while the label is unknown.
     */
    private void stopBlink() {
        if (blinkTimer != null && statusView != null) {
            blinkTimer.stop();
            statusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A Handler built with no arguments uses the Looper of the creating thread, the UI thread for
     * an activity field, so posted runnables touch views safely.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int initialRotation = -1;

    ///////////////////////////////////////////////////////////////////////////////
    // Autoplay

    private int autoPlayTrack = -1;

    ///////////////////////////////////////////////////////////////////////////////
    // Now playing data

    private TextView nowPlayingView;
    /**
     * Views are looked up lazily and cached. onStop clears nowPlayingView and seekBar so they are
     * looked up again. A null nowPlayingView also tells refreshPlaybackUi to reload the title.
     */
    private TextView statusView;
    private SeekBar seekBar;
    /**
     * Last text passed to setNowPlayingText, not the time label. It is saved as "StatusText" and
     * compared against the "not playing" string by the receivers.
     */
    private String statusText;
    /**
     * Play and skip swap visibility in updateNavButtons, and stop stays visible.
     */
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton skipButton;

    ///////////////////////////////////////////////////////////////////////////////
    // Loading and saving state

    protected RecyclerView recyclerView;
    /**
     * Used to restore and save the first fully visible row under "listIndex".
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configurationRetained;

    /**
     * Filled once from ResourceColors.getDefaultColor. It is used as the id passed to
     * ResourceColors.getLabel for the fallback share text.
     */
    int fallbackTitleId = -1;

    /**
     * Local broadcasts from AudioService, SetRingtoneService and the playlist manager arrive
     * through this manager. It must be set before onStart registers receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;


    ///////////////////////////////////////////////////////////////////////////////
    // onCreate

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views, restores saved state and obtains the playlist, either at once from
        // resources or asynchronously from the playlist manager. Service binding and receiver
        // registration wait for onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.audio_title);

        // Inflates the toolbar layout in place of the stub. If inflation returns nothing, the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.stub);
        if (stub != null) {
            stub.setLayoutResource(R.layout.toolbarlayout);
            // An inflated id of View.NO_ID (-1) tells ViewStub not to override the inflated root's
            // own id.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is wired to this activity's onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.playbutton);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (skipButton == null) {
            skipButton = (ImageButton)findViewById(R.id.skipbutton);
        }
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stopbutton);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list view must exist in the layout, because it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed only once per instance.
        if (fallbackTitleId == -1) {
            fallbackTitleId = ResourceColors.getDefaultColor(this);
        }

        boolean isOrientationReload = false;
        // Restores the details dialog fields and the state of the spinner and menu. Keys must
        // match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a details fetch was running before recreation.
            isOrientationReload = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The previous title is shown again immediately instead of waiting for a broadcast.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setNowPlayingText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        if (intent != null) {
            // Row to play automatically once a service and playlist are both available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always cleared at creation.
        refreshPending = false;

        // Skips starting a new load when the manager is already loading or expanding, so two
        // requests never race for the same file.
        if (!Radio234636_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists are loaded from the saved JSON file, while the others are built
            // synchronously from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.pls_chunk3, R.array.pls_chunk0);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of the saved copy: 0 when recreating with the details dialog
                // involved, otherwise 86400000 ms (24 × 60 × 60 × 1000, one day).
                loadPlaylist((showingTrackInfo || isOrientationReload) ? 0L : 86400000L);
            } else {
                // The non-expandable path fills the builder from the file, title, description and
                // type arrays, then applies the stored modes before building.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio234636/radio_playlist_226377_241078_234636";
                builder = builder.fromResources(this, R.array.pls_chunk0, R.array.pls_chunk1, R.array.pls_chunk2, R.array.pls_chunk3);
                builder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // Only on a fresh start are the flags recomputed. After recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.pls_chunk3, R.array.pls_chunk0);
                needRefreshAction = playlistExpandable;
            }
            // During a running expansion the spinner is started. Its result reaches
            // PlaylistManagerReceiver once onStart registers it.
            if (Radio234636_PlaylistManager.isExpanding(this)) {
                hideRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.pro_advert_container));
        // Default display rotation at creation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the colour from the theme.
        applyThemeColors(-1);
    }

    /**
     * Computes primaryColor and tints the play, skip and stop buttons and the title and time
     * labels with it.
     */
    private void applyThemeColors(int colorValue) {
        int typedResourceId;

        // -1 means no colour was supplied. The contrast of the theme's titlePrimaryTextColor is
        // used, and if that attribute cannot be resolved the previous primaryColor stays.
        if (colorValue == -1) {
            typedResourceId = ThemeAttributes.resolveAttribute(this, R.attr.titlePrimaryTextColor);
            if (typedResourceId != 0) {
                colorValue = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, typedResourceId));
                primaryColor = colorValue;
            }
        } else {
            primaryColor = colorValue;
        }
        // accentColor starts equal to primaryColor and becomes a blend with the theme colour when
        // the attribute resolves.
        accentColor = primaryColor;
        typedResourceId = ThemeAttributes.resolveAttribute(this, R.attr.titlePrimaryTextColor);
        if (typedResourceId != 0) {
            accentColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, typedResourceId), primaryColor);
        }

        // Every lookup is null-checked, so layouts without one of these views still work.
        ImageView iv = (ImageView)findViewById(R.id.playbutton);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.skipbutton);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.albumtitle);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)findViewById(R.id.status);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView)findViewById(R.id.stopbutton);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returning from the background, an expandable playlist is refreshed according to the
     * manager's stored status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Non-expandable playlists were built from resources and need no refresh.
        if (playlistExpandable) {
            AdBannerHelper.reset();
            // EXPANDED re-runs the expansion. SAVED reloads the saved copy only if it is older
            // than one day (86400000 ms).
            PlaylistStatus status = Radio234636_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist if it is older than a day
                loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Starts an expansion in the playlist manager service. The builder output goes to the manager
     * through setLoadedPlaylist, and the intent carries the four resource array ids and the file
     * name.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234636.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234636_PlaylistManager.class);
        // This builder is not filled from resources, unlike the one in onCreate. The manager
        // receives the array ids instead.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio234636/radio_playlist_226377_241078_234636";
        builder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist list = builder.build();
        // The list is handed over through a static setter rather than inside the intent.
        Radio234636_PlaylistManager.setLoadedPlaylist(list);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.pls_chunk0);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.pls_chunk1);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.pls_chunk2);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.pls_chunk3);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234636_playlist.json");
        // Asks the manager to write the JSON file itself after expanding, so the EXPANDED handler
        // does not save again.
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner, which showRefreshAction stops on an EXPANDED or ERROR_EXPANDING
        // reply.
        hideRefreshAction();
    }

    /**
     * Asks the manager to read the saved JSON file if it is no older than the given age. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiryMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234636.PlaylistManager.action.LOAD", null, this, Radio234636_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234636_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMilliSecs);
        startService(intent);
    }

    /**
     * Saves the current playlist to the JSON file. The list is passed through the manager's static
     * setter, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234636.PlaylistManager.action.SAVE", null, this, Radio234636_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234636_playlist.json");
        Radio234636_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the spinner on the expand menu item and drops any deferred request.
     */
    private void showRefreshAction() {
        if (expandMenuItem != null) {
            MenuItemProgress.stop(expandMenuItem);
        }
        progressPending = false;
    }

    /**
     * Starts the spinner on the expand menu item. Before the menu exists, it only sets
     * progressPending so onCreateOptionsMenu can start it later.
     */
    private void hideRefreshAction() {
        if (expandMenuItem != null) {
            MenuItemProgress.start(expandMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Binds the playlist to the list view, restores the saved scroll position and may start a
     * pending autoplay track. It returns early before the list view exists.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once. Later calls only swap its playlist so the view keeps its
        // state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.musicplaylistrecyclerview));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" is written by savePlaybackState, and 0 scrolls to the top.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Autoplay waits until both the playlist and the service exist, and onServiceConnected
        // handles the other order.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another list. For
                // example, with autoPlayTrack 4 and the service paused on this same list, nothing
                // plays and the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                }
                // The request is consumed whether or not it played.
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Saving and loading state

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // the flag.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its player state name and
     * current index in the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list, and that is
            // stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // playerState must be non-null here, since name() is called on it
                        // directly.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // pauses.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the details dialog, spinner and menu state so onCreate can restore them. The keys,
     * including "LastBad7Html", must match the ones read there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only stored while a fetch is running. Its presence tells onCreate this was a reload in
        // mid-fetch.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the open dialog. Otherwise the previous
        // trackInfoScrollY is not written and onCreate defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview1);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // onPause, onResume

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and playback state on every pause, then ends the
        // retained-configuration window.
        savePlaybackState();
        configurationRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    ///////////////////////////////////////////////////////////////////////////////
    // onBackPressed

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reloads the banner into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.pro_advert_container));
    }

    /**
     * While the service is playing this screen's list, the play button is hidden and the skip
     * button shown. In every other case they swap, and the stop button is never touched.
     */
    private void updateNavButtons(boolean showStopButton) {
        // For example, the Paused state passes false, so the play button reappears even though the
        // list is the service's own.
        boolean isSamePlaylist = showStopButton && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.playbutton);
        }
        if (playButton != null) {
            if (isSamePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (skipButton == null) {
            skipButton = (ImageButton)findViewById(R.id.skipbutton);
        }
        if (skipButton != null) {
            if (isSamePlaylist) {
                skipButton.setVisibility(View.VISIBLE);
            } else {
                skipButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dispatches the long-press menu. The item id is the row position set in
     * onCreateItemContextMenu and the group id is the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int adapterPosition = item.getItemId();
        // An id of -1 belongs to no row, so the item goes to the superclass.
        if (adapterPosition == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Shared by the playback cases to decide whether the service may be told to act.
        boolean enableScan;
        switch (groupId) {
            // Ringtone actions first need write-settings access, then storage permission. Both
            // paths keep the type (1 to 3) and row in pendingType and pendingIndex.
            case MENU_GROUP_RINGTONE1:
                if (ringtone1Enabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, adapterPosition);
                    } else {
                        showWriteSettingsDialog(1, adapterPosition);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_RINGTONE2:
                if (ringtone2Enabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, adapterPosition);
                    } else {
                        showWriteSettingsDialog(2, adapterPosition);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_RINGTONE3:
                if (ringtone3Enabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, adapterPosition);
                    } else {
                        showWriteSettingsDialog(3, adapterPosition);
                    }
                    return true;
                }
                break;
            // Sends the row as plain text through ACTION_SEND. A missing item or playlist shows a
            // toast instead.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem name = playlist.getItem(adapterPosition);
                        if (name != null) {
                            String title = buildShareText(name);
                            // An empty text falls back to the share string built from the app
                            // label found through fallbackTitleId.
                            if (title.length() == 0) {
                                title = ResourceColors.getLabel(this, fallbackTitleId);
                                title = getString(R.string.share_text, title);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.unable_to_find_track, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.playlist_not_available, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Sets the row as pending and shows the progress dialog. onPrepareDialog then starts
            // the fetch and showTrackInfo replaces the dialog.
            case MENU_GROUP_DETAILS:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(adapterPosition);
                    if (selectedItem != null) {
                        selectedItem.type.isStream();
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // For downloadable, non-stream rows it builds a PendingIntent that plays this row once
            // the cache service finishes downloading.
            case MENU_CACHE_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null) {
                        AudioItem cacheTrack = playlist.getItem(adapterPosition);
                        if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.type.isStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(), because PendingIntents that differ only in
                            // extras would otherwise resolve to the same one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = cacheTrack.title;
                            Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", adapterPosition);
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The manager prefix and a PendingIntent for the load action let the
                            // service reload this playlist from its JSON file when it fires.
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234636_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Radio234636_PlaylistManager.createLoadIntent(this, "Radio234636_playlist.json");
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // A null PendingIntent means the download cannot be queued, so a toast
                            // is shown and the item still counts as handled.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_cannot_cache_track, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // When bound, the cache service is called directly. Otherwise the same
                            // request is sent as a DOWNLOAD intent with autoplay set.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(cacheTrack.uri, false, true, autoplayIntent);
                            } else {
                                Intent i = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", cacheTrack.uri);
                                i.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;
            // Sends the service's previous action only when the service is playing this list and
            // the row is playable.
            case MENU_PLAYBACK_PREVIOUS:
                {
                    if (audioService != null && playlist != null) {
                        enableScan = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayable(adapterPosition);
                        if (enableScan) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(i);
                            return true;
                        }
                    }
                }
                break;
            case MENU_PLAYBACK_STOP:
                {
                    if (audioService != null && playlist != null) {
                        enableScan = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayable(adapterPosition);
                        if (enableScan) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                            return true;
                        }
                    }
                }
                break;
            // Stops playback if the row belongs to the service's current list. In either case it
            // resets the row's cached progress to 0 and redraws the list.
            case MENU_CACHE_STOP:
                {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // When the list is another one, only the cache progress is reset, and only
                        // if the cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isPlayable(adapterPosition)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(adapterPosition), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(adapterPosition), 0);
                            changed = true;
                        }
                        // True is returned only if a redraw happened. Otherwise control falls
                        // through to the final return.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;
            // Deletes the row's cached file, directly when bound or through a DELETE intent
            // otherwise.
            case MENU_CACHE_REMOVE:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(adapterPosition);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                            return true;
                        }
                    }
                }
                break;
            // Queues a download without autoplay. Streams and rows that are not downloadable are
            // skipped.
            case MENU_CACHE_DOWNLOAD:
                {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(adapterPosition);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(downloadItem.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", downloadItem.uri);
                                i.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                                startService(i);
                            }
                            return true;
                        }
                    }
                }
                break;
            // Both play entries start the row at once through playTrack.
            case MENU_PLAYBACK_PLAY:
            case MENU_PLAYBACK_PLAY_NOW:
                {
                    playTrack(adapterPosition);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Cancelling needs a bound cache service. There is no intent fallback here.
            case MENU_CACHE_CANCEL_DOWNLOAD:
                {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(adapterPosition);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                            return true;
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass. Every case that breaks out of the switch
            // reaches the final return and counts as handled.
            default:
                return super.onContextItemSelected(item);
        }
        // Reached after any case that did not return early, including ones whose preconditions
        // failed.
        return true;
    }

    /**
     * Makes the row current, hands the playlist to the service and sends a play intent with the
     * row index. The service must already be known, because otherwise only the local index
     * changes.
     */
    private void playTrack(int adapterPosition) {
        if (playlist != null) {
            // Set before the adapter lookup, so the list shows the new current row even when the
            // service is not bound.
            playlist.setCurrentIndex(adapterPosition);
        }
        // The item comes from the adapter rather than the playlist, and a null adapter means
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(adapterPosition) : null;
        if (item != null && audioService != null) {

            // autoPlay is turned off so the service plays only the requested index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", adapterPosition);
            startService(i);

            // Clearing the cached view makes refreshPlaybackUi fetch the new title from the
            // service.
            nowPlayingView = null;
            // The play intent doubles as the bind intent when no binding exists yet, and
            // serviceBindRequested blocks a second bind from onStart.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Dispatches the button bar and mode buttons by view id. Playback actions go to AudioService
     * as intents, and mode changes go to preferences.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Plays the playlist's current index, or 0 without a playlist, and only while the
            // service reference exists.
            if (viewId == R.id.playbutton) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index is read from the playlist, not the adapter, so a row picked
                    // earlier is played.
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.skipbutton) {

                // The skip button sends the service's previous action.
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stopbutton) {
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.shufflebutton) {

                // While this list is playing, the shuffle button id sends pause. Otherwise it
                // shuffles the local list and redraws it.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.shuffle();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.playlist_not_available, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.previous_button) {

                // While this list is playing, this button id sends the service's next action.
                // Otherwise it moves the local current index forward by one when that index
                // exists, and stays put on the last row.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // For example, current index 3 in a five-row list becomes 4, while current
                    // index 4 stays 4.
                    int nextIndex = playlist.getCurrentIndex() + 1;
                    if (playlist.isValidIndex(nextIndex)) {
                        playlist.setCurrentIndex(nextIndex);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.playlist_not_available, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.modebutton) {
                // Toggles between the two modes. Any mode other than SEQUENTIAL, including null,
                // switches to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.mode_shuffle));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.mode_sequential));
                }
            } else if (viewId == R.id.viewbutton) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing the new
                // mode in a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared Toast is created once with an empty
     * text and then retexted.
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
     * Applies the mode to this list, to the service's list (possibly the same object) and to
     * preferences. A null or empty message skips the toast, as the options menu does.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
        }
        // Without this the service would keep the old mode when it plays another list.
        Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.playlistMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit is synchronous, so getPlaylistMode reads the new value right away.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except the service receives the mode through setRepeatMode
     * instead of a field on its list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // Set on the service even when it holds another playlist.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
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

    ///////////////////////////////////////////////////////////////////////////////
    // onCreateOptionsMenu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, fixes the share item in the toolbar or removes it, and keeps the
        // expand item only when a refresh action is needed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_menu, menu);
        // The share item always shows as an action with the share icon.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.menu_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_menu_share);
                }
            }
        } else {
            menu.removeItem(R.id.menu_share);
        }

        // expandMenuItem is captured here so the spinner helpers can reach it later.
        if (needRefreshAction) {
            expandMenuItem = menu.findItem(R.id.menu_expand);
            // Replays a spinner request made before the menu existed, such as one from onCreate
            // during a running expansion.
            if (progressPending) {
                hideRefreshAction();
            }
        } else {
            // Cleared so the spinner helpers fall back to the progressPending flag.
            expandMenuItem = null;
            menu.removeItem(R.id.menu_expand);
        }

        // Returns through the base class's own overload, passing the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // onOptionsItemSelected

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A handled value of false passes the item to the superclass, which then handles the two
        // mode items as well as unknown ids.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_upgrade_full:
                Toast.makeText(this, R.string.purchase_upgraded, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.menu_share:
                {
                String url = "";
                // While the service is active, the share text is the now-playing title wrapped in
                // share_text, followed by a space and the stream uri when the current item is a
                // stream.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.not_playing))) {
                        url = getString(R.string.share_text, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (url.length() > 0) {
                            url = url + " ";
                        }
                        url = url + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without active playback, the playlist's current row is shared through
                    // buildShareText.
                    AudioItem currentItem = playlist.getCurrentItem();
                    url = buildShareText(currentItem);
                }
                // An empty result falls back to the share string built from the app label.
                if (url.length() == 0) {
                    String title = ResourceColors.getLabel(this, fallbackTitleId);
                    url = getString(R.string.share_text, title);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(intent);
                handled = true;
                }
                break;

            // The mode is changed silently (null message), and the item still reaches the
            // superclass.
            case R.id.menu_mode_sequential:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.menu_mode_shuffle:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            // The repeat items need a playlist. Without one they are passed on unhandled.
            case R.id.menu_repeat_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.menu_repeat_none:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.menu_repeat_one_track:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.menu_expand:
                {
                // The visible row is saved before expansion replaces the list, so refreshList can
                // scroll back to it.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // The stop button id is also accepted as a menu item and sends the service's stop
            // action.
            case R.id.stopbutton:
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Re-reads the stream mode, binds the audio service if no bind is active or pending, registers
     * the three receivers and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getStreamMode(this);

        // Both flags are checked, because a bind from playTrack may still be waiting for its
        // callback.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // A non-null receiver field means it is already registered. onStop nulls each one after
        // unregistering, so every start registers a fresh instance.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Playlist manager replies arrive only while this receiver is registered between onStart
        // and onStop.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234636.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Updates the controls when the service is already bound. A new binding refreshes them
        // again in onServiceConnected.
        refreshPlaybackUi();
    }

    /**
     * Looks up the seek bar if it is not cached and shows a zero position.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.duration);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setStatusText("0:00");
    }

    /**
     * Saves, then tears down in the reverse order of onStart: background task, binding, receivers
     * and cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding, so no second
        // write to the JSON file is queued.
        if (playlistExpandable && !Radio234636_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) allows interrupting the running background pass.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregistering through the same LocalBroadcastManager used in onStart.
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

        // These views are looked up again on next use, and a null nowPlayingView makes
        // refreshPlaybackUi reload the title.
        nowPlayingView = null;
        seekBar = null;

        // Stops the spinner, because replies that arrive after this point are no longer received.
        showRefreshAction();
    }

    ///////////////////////////////////////////////////////////////////////////////
    // onDestroy

    @Override
    protected void onDestroy() {
        // Cancels a running details fetch so its listener will not post into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Cleared before super.onDestroy.
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Background pass over every playlist row. It reconciles the cache service's record for each
     * row with the file on disk, the network type and the service's playback, and redraws the list
     * when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Radio234636 host;

        /**
         * Returns Boolean.TRUE when any cache record changed. Without a playlist or a bound cache
         * service it returns FALSE at once.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = host.playlist;
            boolean needsReload = false;
            if (currentPlaylist != null && host.audioCacheService != null) {
                // Both helpers are read once per pass, so every row is judged against the same
                // network state.
                boolean isOnWifi = ConnectivityHelper.isWifi();
                boolean isOnNetwork = ConnectivityHelper.canDownload();
                if (host.audioService != null) {
                    // Rows count as playing only when the service's playlist matches this one.
                    // Otherwise rows are compared against AudioItem.empty().
                    boolean hasPlayingPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem nowPlayingItem = hasPlayingPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int c = host.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for(int i = 0; i < c && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isTrackPlaying = item.isSameAs(nowPlayingItem);
                            if (host.audioCacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(itemUrl);
                                // A record marked downloaded is kept only on Wi-Fi with the file
                                // present. For example, on mobile data the flag is cleared even if
                                // the file exists.
                                if (cacheItem.downloaded) {
                                    boolean wantCaching = (isOnWifi) && host.isCached(cacheItem.fileName);
                                    if (!wantCaching) {
                                        host.audioCacheService.setDownloaded(itemUrl, false);
                                        needsReload = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the flag is promoted when caching
                                    // is wanted and otherwise reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean wantCaching = (isOnWifi) && host.isCached(cacheItem.fileName);
                                        if (wantCaching) {
                                            host.audioCacheService.setDownloaded(itemUrl, true);
                                        } else {
                                            host.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                        needsReload = true;
                                    }
                                }
                                // The status is read from the record fetched at the start of this
                                // row.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued rows start downloading when the network allows it, except
                                // streams and rows that are not downloadable.
                                if (isOnNetwork && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        host.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming that the service is
                                    // not playing is marked STOPPED.
                                    if (!hasPlayingPlaylist || !isTrackPlaying) {
                                        host.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        needsReload = true;
                                    }
                                }
                            }
                            // Runs for the playing row even when the cache service does not track
                            // it, setting PLAYING, STREAMING or PAUSED from the service's live
                            // state.
                            if (hasPlayingPlaylist && isTrackPlaying) {
                                if (host.audioService.isPlaying()) {
                                    if (!host.audioService.isStreaming()) {
                                        host.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    } else {
                                        host.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    needsReload = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    needsReload = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded-flag checks run, and play
                    // states are left as they are.
                    int playlistItems = host.playlist.size();
                    for(int i = 0; i < playlistItems && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (host.audioCacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    boolean wantCaching = (isOnWifi) && host.isCached(cacheItem.fileName);
                                    if (!wantCaching) {
                                        host.audioCacheService.setDownloaded(itemUrl, false);
                                        needsReload = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean wantCaching = (isOnWifi) && host.isCached(cacheItem.fileName);
                                        if (wantCaching) {
                                            host.audioCacheService.setDownloaded(itemUrl, true);
                                        } else {
                                            host.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                        needsReload = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.audioCacheService;
            }
            // The result is boxed because the raw AsyncTask passes Object to onPostExecute.
            return new Boolean(needsReload);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the list only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsReload = (Boolean) result;
            // A cancelled pass never redraws, even if it changed some records before stopping.
            if (!isCancelled()) {
                if (needsReload && host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Status handling

    private void setStatusText(String text) {
        // Shows the position or the "0:00" text in the time label, looking the label up on first
        // use.
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * Records the text and then shows it in the title label, looking the label up on first use.
     */
    private void setNowPlayingText(String text) {
        // Stored before the view lookup, so saved state and the receivers' checks see the text
        // even when the label does not exist.
        statusText = text;
        if (nowPlayingView == null) {
            nowPlayingView = (TextView)findViewById(R.id.albumtitle);
        }
        if (nowPlayingView != null) {
            nowPlayingView.setText(text);
        }
    }

    /**
     * Non-null exactly while registered with broadcastManager, between onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Creates the two dialogs. The details dialog keeps its inflated view in trackInfoView, and
     * the progress dialog can cancel the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // OK and cancel both clear showingTrackInfo, so a recreated activity does not reopen
            // the dialog.
            case DIALOG_TRACK_INFO: return new AlertDialog.Builder(this)
                    .setTitle(R.string.menu_track_info)
                    .setView(trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info_dialog, null))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            // Indeterminate progress shown while a details fetch runs.
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.finding_stream_parameters));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and clears pendingTrackItem, so a late result
                        // is dropped, then discards the dialog. With no task running the dialog is
                        // only dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Fills the details dialog from the trackInfo fields, or starts the fetch for the pending row
     * when the progress dialog is about to show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every show, so each field is set again from the current values.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.tracktitle);
                    if (tv != null) {
                        // An empty title falls back to the track_number string.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_number));
                    }

                    View tic = trackInfoView.findViewById(R.id.track_artist_container);
                    View ticsep = trackInfoView.findViewById(R.id.track_artist_separator);
                    tv = (TextView) trackInfoView.findViewById(R.id.track_artist);
                    // Each section works the same way: a non-empty value shows its container,
                    // separator and text, and an empty or null value hides all three. The same
                    // pattern repeats for album, year, stream info and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (tic != null) {
                            tic.setVisibility(View.VISIBLE);
                        }
                        if (ticsep != null) {
                            ticsep.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tic != null) {
                            tic.setVisibility(View.GONE);
                        }
                        if (ticsep != null) {
                            ticsep.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    tic = trackInfoView.findViewById(R.id.track_album_container);
                    ticsep = trackInfoView.findViewById(R.id.track_album_separator);
                    tv = (TextView) trackInfoView.findViewById(R.id.track_album);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (tic != null) {
                            tic.setVisibility(View.VISIBLE);
                        }
                        if (ticsep != null) {
                            ticsep.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tic != null) {
                            tic.setVisibility(View.GONE);
                        }
                        if (ticsep != null) {
                            ticsep.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    tic = trackInfoView.findViewById(R.id.track_year_container);
                    ticsep = trackInfoView.findViewById(R.id.track_year_separator);
                    tv = (TextView) trackInfoView.findViewById(R.id.track_year);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (tic != null) {
                            tic.setVisibility(View.VISIBLE);
                        }
                        if (ticsep != null) {
                            ticsep.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tic != null) {
                            tic.setVisibility(View.GONE);
                        }
                        if (ticsep != null) {
                            ticsep.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    tic = trackInfoView.findViewById(R.id.shout_cast_container);
                    ticsep = trackInfoView.findViewById(R.id.shout_cast_separator);
                    tv = (TextView) trackInfoView.findViewById(R.id.shout_cast);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (tic != null) {
                            tic.setVisibility(View.VISIBLE);
                        }
                        if (ticsep != null) {
                            ticsep.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tic != null) {
                            tic.setVisibility(View.GONE);
                        }
                        if (ticsep != null) {
                            ticsep.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    tic = trackInfoView.findViewById(R.id.track_description_container);
                    ticsep = trackInfoView.findViewById(R.id.track_description_separator);
                    tv = (TextView) trackInfoView.findViewById(R.id.track_description);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (tic != null) {
                            tic.setVisibility(View.VISIBLE);
                        }
                        if (ticsep != null) {
                            ticsep.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll offset is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview1);
                            if (scrollView != null) {
                                // Posting delays scrollTo until after layout, when the scroll view
                                // knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (tic != null) {
                            tic.setVisibility(View.GONE);
                        }
                        if (ticsep != null) {
                            ticsep.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO)  {
            // Chooses how to fetch details: over the network for streams, from an asset file for
            // assets, or through TrackInfoLoader for other rows.
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                // Streams whose address failed last time skip the fetch and show empty stats right
                // away.
                boolean isRemote = track.type.isStream();
                if (isRemote) {
                    // Both listeners below capture the final track rather than pendingTrackItem,
                    // which may change.
                    if (hasChangedHtml(track.uri)) {
                        pendingTrackItem = track;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {

                            @Override
                            public void onTrackStats(TrackStats stats) {
                                // Results arriving after cancellation find pendingTrackItem null
                                // and are dropped.
                                if (pendingTrackItem != null) {
                                    showTrackInfo(track, stats);
                                }
                            }

                            @Override
                            public void onStatus(String html, int status) {
                                // Remember the failing address so it is not fetched again
                                lastBadHtml = track.uri;
                                // Remembering the address makes the next request for the same
                                // stream show empty stats immediately.
                                showTrackInfo(track, TrackStats.empty());
                            }
                        };

                        // Kept in trackInfoTask so the progress dialog's cancel and onDestroy can
                        // stop it.
                        Downloader task = new Downloader(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        // Known failing address, so empty stats are shown without a network fetch.
                        showTrackInfo(track, TrackStats.empty());
                    }
                } else {
                    // Local rows use a listener that records no failing address.
                    pendingTrackItem = track;
                    Downloader.DownloadListener listener = new Downloader.DownloadListener() {

                        @Override
                        public void onTrackStats(TrackStats stats) {
                            if (pendingTrackItem != null) {
                                showTrackInfo(track, stats);
                            }
                        }

                        @Override
                        public void onStatus(String html, int status) {
                            showTrackInfo(track, TrackStats.empty());
                        }
                    };

                    // Asset rows are opened through the AssetManager and read by
                    // AssetTrackInfoTask.
                    if (track.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String activeFolder = playlist.folder;
                            String trackFileName = track.uri;
                            // The playlist folder is prefixed when set. For example, folder
                            // "tracks" and uri "a.mp3" give "tracks/a.mp3", and an empty folder
                            // leaves "a.mp3".
                            String fullPath = activeFolder != null && !"".equals(activeFolder) ? activeFolder +"/"+ trackFileName : trackFileName;
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(fullPath);
                            task.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // the progress dialog removed, without showing details.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog is posted so it runs after the current dialog
                            // preparation returns.
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {

                        // Non-asset local rows are read by TrackInfoLoader from their uri.
                        TrackInfoLoader task = new TrackInfoLoader(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }

            } else {
                // Nothing is pending, for example after a cancelled fetch, so the progress dialog
                // is removed on the next loop turn.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Stores the ringtone request and asks the user to allow writing system settings. OK opens the
     * system screen, and the flow resumes in onActivityResult.
     */
    private void showWriteSettingsDialog(final int type, final int pos) {
        pendingType = type;
        pendingIndex = pos;

        // Declining or dismissing drops the pending request.
        showConfirmDialog(getString(R.string.grant_write_settings_permission), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens this app's page of the write-settings screen. Request code 50 is
                        // what onActivityResult checks for.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;

                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Resumes a ringtone request after the write-settings screen, whatever the result code, by
     * re-checking the permission itself.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            final Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues to the storage permission step only when a request is still stored.
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                // Still not allowed, so the stored request is dropped.
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        // Called for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone request type from requestStoragePermission. A grant sets
     * the stored row as that kind of ringtone, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the prompt is interrupted, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RINGTONE_TYPE_CALL);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Always cleared, including for codes passed to the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Once a second while the service is playing, copies its position to the seek bar and time
     * label, then reposts itself. The chain ends when playback stops, and refreshPlaybackUi starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means no position is known, so the label shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setStatusText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setStatusText("0:00");
                    }
                    // The next tick is posted on the seek bar when it exists, otherwise on the
                    // time label.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setStatusText(TimeFormatter.format(pos));
                    } else {
                        setStatusText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost runs on the time label view, which must have been looked up
                        // before.
                        statusView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when a service, a playlist, and a match between them all exist. Most UI updates
     * hinge on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False without a bound cache service or for a null or empty uri. Otherwise it checks that the
     * cache service's file path for that uri exists on disk.
     */
    private boolean isCached(String uri) {
        return !(audioCacheService == null || uri == null || uri.length() <= 0) && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Brings the title, time label and buttons in line with the service. It does nothing unless
     * the service is playing this screen's list.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                // The title is reloaded only when the cached view was cleared by onStop or
                // playTrack. setNowPlayingText then finds the view again.
                if (nowPlayingView == null) {
                    String title = audioService.getNowPlayingText();
                    setNowPlayingText(title);
                }
                int pos = audioService.getPosition();
                setStatusText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying()) {
                    if (statusView != null) {
                        statusView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setStatusText("0:00");
            }
            // Playing shows skip. Any other state shows play.
            updateNavButtons(audioService.isPlaying());
        }
    }

    /**
     * A device with no TelephonyManager counts as having a phone. PHONE_TYPE_NONE, as on devices
     * without a phone radio, returns false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)Radio234636.this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the share text from the title plus any album, artist and year in parentheses, then
     * the uri for streams. The result is always wrapped in the share_text string.
     */
    private String buildShareText(AudioItem item) {
        String title = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one detail exists. For example,
                // title "Song", album "LP" and artist "Band" give "Song (LP, Band)", while an
                // artist alone gives "Song (Band)".
                if (hasAlbum || hasArtist || hasYear) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            text = text + year;
                        }
                    }
                    text = text + ")";
                }
                // Streams also get a space and their address, so the share can be opened directly.
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
                title = text;
            } else {
                // Without a title the uri is shared instead. A null item or an item with neither
                // title nor uri leaves an empty string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // Formatting happens even when the text is empty, so callers rarely see an empty string.
        title = getString(R.string.share_text, title);
        return title;
    }

    /**
     * Sends one row to SetRingtoneService as the given ringtone kind. Results come back as
     * broadcasts to SetRingtoneReceiver.
     */
    private void setRingtone(int pos, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Radio234636.this, getString(R.string.ringtone_needs_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An invalid position yields null and the "unable to find track" toast.
            AudioItem item = (playlist.isValidIndex(pos))
                ? playlist.getItem(pos)
                : null;
            if (item != null) {
                if (!item.type.isStream()) {
                    // The phone ringtone is refused on devices without telephony, while
                    // notification and alarm sounds are still allowed.
                    if (!isPhoneAvailable() && ringtoneType == RINGTONE_TYPE_CALL) {
                        Toast.makeText(Radio234636.this, R.string.phone_not_available, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder for locating the
                        // file, and the ringtone kind.
                        Intent intent = new Intent(Radio234636.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio234636.this, getString(R.string.cannot_use_remote_for, new Object[] {getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio234636.this, R.string.unable_to_find_track, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio234636.this, R.string.playlist_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RINGTONE_TYPE_CALL, _NOTIFICATION and _ALARM to their labels for toasts.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelResourceId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_CALL:
                labelResourceId = R.string.phone_ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                labelResourceId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                labelResourceId = R.string.alarm;
                break;
            default:
                // Any other value throws, so callers must pass the 1/2/4 constants and not the 1
                // to 3 request types.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelResourceId);
    }
}
